package com.welvatia.iam.client;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.welvatia.iam.config.ClientConfiguration;
import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.constants.ClientAuthType;
import com.nimbusds.oauth2.sdk.util.URLUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides static utility methods used by the {@link IAMClient}
 */
public class OIDCUtils {
    /**
     * Representation of FORM url encoded content type used in Http headers
    */
    public static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Method which constructs a {@link Request} object based on the clientAuthentication specified within the {@link ClientConfiguration}
     * Note: Both <code>headers</code> and <code>params</code> will be sent as Http headers and body respectively.
     * @param path URL to which the client request will be sent
     * @param headers Http headers
     * @param params Http body
     * @param clientConfiguration Client configurations
     * @return Http Request
     */
    public static Request buildClientAuthenticationRequest(URL path, Map<String, String> headers, Map<String, String> params, ClientConfiguration clientConfiguration) {
        String clientAuthentication = clientConfiguration.getClientAuthentication();
        String clientId = clientConfiguration.getClientId();
        String clientSecret = clientConfiguration.getClientSecret();

        // Request Builder which will modified depending on the authentication method
        Request.Builder req = new Request.Builder().url(path);
        // Caller headers are added before credentials, so an "Authorization" entry here would sit
        // beside the Basic header rather than be replaced.
        headers.forEach((k, v) -> req.addHeader(k, v));
        
        FormBody.Builder body= new FormBody.Builder();
        // In "post" mode the client_id and client_secret fields are appended after these
        // parameters.
        params.forEach((k, v) -> body.add(k, v));        
        
        // Matching ignores case, so "BASIC" and "Post" are accepted; any other value is logged and
        // the request goes out with no client credentials.
        switch (clientAuthentication.toLowerCase()) {
            case ClientAuthType.BASIC:
                // Sends "Basic " followed by the Base64 of clientId:clientSecret.
                req.addHeader("Authorization", Credentials.basic(clientId, clientSecret));
                break;

            case ClientAuthType.POST:
                body.add("client_id", clientId).add("client_secret", clientSecret);
                break;

            default:
                logger.error("Unsupported Client Authentication type: " + clientAuthentication);
                break;
        }
        return req.post(body.build()).build();
    }

    /**
     * Parse response body string into map containing key/value pairs
     * @param response JSON string
     * @return Map object containing response values
     */
    public static Map<String, String> parseResponse(String response) {
        return new Gson().fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
    }

    /**
     * This method is used to join multiple strings with white space
     * @param strings A list of strings
     * @return A string containing the elements of <code>strings</code> joined by white space
     */
    public static String merge(String... strings) {
        // A single space is the separator used for the OAuth scope parameter, e.g. ("openid",
        // "profile") gives "openid profile".
        return Joiner.on(" ").join(strings);
    }

    /**
     * Splits a string by white space into a list of strings
     * @param multiValueString
     * @return List of strings
     */
    public static List<String> split(String multiValueString) {
        // Splits on each single space, so "a  b" yields ["a", "", "b"].
        return Splitter.on(" ").splitToList(multiValueString);
    }

    /**
     * Creates a random string which will be used as the request state unique identifier
     * @return Random string
     */
    public static String createIdentifier() {
        // A uniformly random value in [0, 2^130) rendered in decimal, up to 40 digits, which needs
        // no escaping in cookies or URLs.
        return new BigInteger(130, new SecureRandom()).toString();
    }

    /**
     * Parses an authentication map containing an error for a detailed message formatted with code, description & uri
     * @param authenticationResponse Callback map containing error
     * @return Parsed error message containing a detailed description of the error
     */
    public static String parseAuthenticationError(Map<String, String> authenticationResponse) {
        // A map with no "error" entry still yields "Code: [null]". Example: error "invalid_grant"
        // with description "expired" gives "Code: [invalid_grant], Description: [expired]".
        String detailedMessage = "Code: [" + authenticationResponse.get("error") + "]";
        String description = authenticationResponse.get("error_description");
        if (StringUtils.isNotBlank(description)) {
            detailedMessage += ", Description: [" + description + "]";
        }
        String uri = authenticationResponse.get("error_uri");
        if (StringUtils.isNotBlank(uri)) {
            detailedMessage += ", See: [" + uri + "]";
        }
        return detailedMessage;
    }

    /**
     * Retrieve specific cookie by its name
     * @param cookieName Name of requested cookie
     * @param request HttpServletRequest containing list of cookies
     * @return The specified cookie, Optional.empty() otherwise if not found or unavailable
     */
    public static Optional<Cookie> getCookieByName(String cookieName, HttpServletRequest request){
    	 // With duplicate names the first cookie in request order wins.
    	 Cookie namedCookie = null;
         
         Cookie[] cookies = request.getCookies();
         if(cookies != null){
             for(int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                 if(cookie.getName().equals(cookieName)){
                     namedCookie = cookie;
                     break;
                 }
             }
         } else {
             // A request without cookies is logged and treated the same as the named cookie being
             // absent.
             logger.error("Request get cookies returned null");
         }
         return Optional.ofNullable(namedCookie);
    }

    /**
     * Decodes a Query string into a map of key/value pairs
     * @param queryString Request's query string
     * @return Map object containing the parsed key/value pairs
     * @throws IAMException
     */
    public static Map<String, String> parseQueryString(String queryString) throws IAMException {
        try {
            // Any parse failure is rethrown as IAMException so callers handle a single exception
            // type.
            return URLUtils.parseParameters(queryString);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IAMException("Failed to parse query string", e);
        }
    }

    /**
     * Extracts access token from authorization header if present
     * @param request Http request
     * @return Access token from the authorization header
     */
    public static String getAuthorizationHeaderToken(HttpServletRequest request) {
        // if we receive an Authorization header, we assume it includes an access token.
        return StringUtils.substringAfter(request.getHeader("Authorization"), BEARER_SPACE);
    }

    private final static Logger logger = LoggerFactory.getLogger(OIDCUtils.class);
    private static final String BEARER_SPACE = "Bearer ";
}
