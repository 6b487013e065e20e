package com.welvatia.iam.client;

import com.welvatia.iam.probes.ProbeManager;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class contains all the requests made by the IAMClient to OpenID Connect
 * endpoints.
 *
 */
public class HttpClient {
	private OkHttpClient client;
	
	public HttpClient() {
		this.client = new OkHttpClient();
	}
	
	/**
	 * Wrapper method for all network requests made by the IAMClient
	 * @param request Request to be executed
	 * @param probeScopeId Unique identifier which will be tracked
	 * @return Http Response
	 * @throws IOException
	 */
	public Response executeRequest(Request request, String probeScopeId) throws IOException {
		// The finally block makes every startTracking get a matching stopTracking even when the
		// call throws.
		ProbeManager.startTracking(probeScopeId);
		try {
			// Tracking stops once the response headers arrive; the caller reads the body
			// afterwards, outside the tracked scope.
			return client.newCall(request).execute();
		} finally {
			ProbeManager.stopTracking(probeScopeId);
		}
	}
	
	/**
	 * Wrapper method for all redirect instructions sent by the client
	 * @param response Http Response to be modified
	 * @param redirectUri Redirect URI
	 * @param probeScopeId Unique identifier which will be tracked
	 * @throws IOException
	 */
	public void sendHttpRedirect(HttpServletResponse response, String redirectUri, String probeScopeId) throws IOException {
		ProbeManager.startTracking(probeScopeId);
		try {
			response.sendRedirect(redirectUri);
		} finally {
			ProbeManager.stopTracking(probeScopeId);
		}
	}
	
}
