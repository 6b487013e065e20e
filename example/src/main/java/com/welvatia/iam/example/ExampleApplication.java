/*
 * Runs an embedded Jetty server whose single servlet routes GET requests by path to the library's
 * client and token validator. The configuration built first is shared by the client and the
 * validator. The client drives the authorization code and client credentials flows, and the
 * validator checks access tokens against the provider's discovery data. /login starts sign-in by
 * redirecting to the provider, and /home finishes it from the callback, printing the subject and
 * the validated claims. /token fetches a client credentials token, /api validates the bearer token
 * of the request, and any IAMException becomes a 401 whose body is the exception message.
 */
package com.welvatia.iam.example;

import com.welvatia.iam.client.BaseIAMClient;
import com.welvatia.iam.client.OIDCUtils;
import com.welvatia.iam.client.TokenValidator;
import com.welvatia.iam.config.IAMClientConfiguration;
import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.domain.OIDCTokens;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A short web application on http://localhost:8080 that signs users in through the provider at
 * http://localhost:8081/default and checks tokens with the library.
 */
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // The redirect URI must point back at the /home route below, because that is where the
        // provider returns the code and state; the audience is what /home and /api check the aud
        // claim of access tokens against.
        IAMClientConfiguration config = new IAMClientConfiguration.Builder()
                .providerLocation("http://localhost:8081/default")
                .clientId("example-client")
                .clientSecret("example-secret")
                .redirectUri("http://localhost:8080/home")
                .audience("example-client")
                .scopes("openid profile")
                .build();
        BaseIAMClient client = new BaseIAMClient(config);
        // The validator is built from the provider location alone and takes the configuration on
        // each call, so it checks tokens with the same audience and client credentials as the
        // client.
        TokenValidator validator = new TokenValidator(config.getProviderLocation());

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("text/plain");
                try {
                    switch (request.getPathInfo()) {
                        case "/login":
                            // Repeated scope parameters, such as scope=openid&scope=email, replace
                            // the configured scopes for this redirect; without any, the configured
                            // "openid profile" is sent.
                            String[] scopes = request.getParameterValues("scope");
                            if (scopes != null) {
                                client.sendAuthorizationCodeRedirect(response, scopes);
                            } else {
                                client.sendAuthorizationCodeRedirect(response);
                            }
                            break;
                        case "/home":
                            // Reads code and state from the callback, compares the state with the
                            // cookie set during /login, and exchanges the code for tokens; a
                            // failure at any step throws IAMException and lands in the 401 branch.
                            OIDCTokens tokens = client.processAuthenticationResponse(request);
                            response.getWriter().println("subject: " + tokens.getIdToken().getSubject());
                            response.getWriter().println("claims: " + validator.validateAccessToken(tokens.getAccessToken(), config));
                            break;
                        case "/token":
                            response.getWriter().println(client.requestClientCredentialsAccessToken());
                            break;
                        case "/api":
                            response.getWriter().println("claims: " + validator.validateAccessToken(
                                    OIDCUtils.getAuthorizationHeaderToken(request), config));
                            break;
                        default:
                            response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                } catch (IAMException e) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    response.getWriter().println(e.getMessage());
                }
            }
        }), "/*");

        Server server = new Server(8080);
        server.setHandler(context);
        server.start();
        // join blocks the main thread until the server stops, which keeps the process alive after
        // start returns.
        server.join();
    }
}
