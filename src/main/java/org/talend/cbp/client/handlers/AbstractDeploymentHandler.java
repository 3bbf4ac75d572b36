/*
 * Base for deployment handlers. It owns one pooled Apache HTTP client built with the system
 * default SSL context and connect and response timeouts in seconds. It sends JSON POST requests
 * for metrics and for authorization, and two response-handler records turn HTTP status codes into
 * results or exceptions. Subclasses call sendMetricsRequest and sendAuthRequest, and close()
 * releases the client's connections.
 */
package org.talend.cbp.client.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.HttpResponseException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.model.AuthResponse;
import org.talend.cbp.client.model.AuthStatus;
import org.talend.cbp.model.CBPException;

public abstract class AbstractDeploymentHandler implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(AbstractDeploymentHandler.class);

    @VisibleForTesting
    public static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * One mapper is shared by both response handlers of this instance.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClientResponseHandler<AuthResponse> authResponseHandler = new AuthResponseHandler(objectMapper);
    private final HttpClientResponseHandler<Boolean> metricsResponseHandler = new MetricsResponseHandler(objectMapper);

    private final int timeoutConnect;
    private final int timeoutRead;

    @VisibleForTesting
    private final CloseableHttpClient httpClient;

    /**
     * The timeout fields must be assigned before the client is built, because the builder reads
     * them through getTimeoutConnect and getTimeoutRead.
     */
    protected AbstractDeploymentHandler(int timeoutConnect, int timeoutRead) {
        this.timeoutConnect = timeoutConnect;
        this.timeoutRead = timeoutRead;

        SSLContext sslContext = SSLContexts.createSystemDefault();
        SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(sslContext)
                .build();
        HttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(sslSocketFactory)
                .build();
        httpClient = HttpClients
                .custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(getTimeoutConnect(), TimeUnit.SECONDS)
                        .setResponseTimeout(getTimeoutRead(), TimeUnit.SECONDS)
                        .build())
                .build();
    }

    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (IOException e) {
            // IOException is rethrown unchecked so close() can satisfy callers that catch a
            // general Exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inclusive 2xx range: 200 and 204 pass, while 199 and 300 do not.
     */
    protected static boolean isSuccessful(int code) {
        return 200 <= code && code <= 299;
    }

    protected boolean sendMetricsRequest(String url, String executionId, String jsonInputString, String authHeader) throws Exception {
        // Execution id is appended as a path segment, for example "x/metrics/cbp" with "e1" posts
        // to "x/metrics/cbp/e1". Because MetricsResponseHandler throws on non-2xx, this method
        // only returns true or throws.
        HttpPost httpPost = new HttpPost("%s/%s".formatted(url, executionId));
        httpPost.setEntity(new StringEntity(jsonInputString));
        httpPost.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        httpPost.setHeader(HttpHeaders.ACCEPT, "application/json");
        if (authHeader != null) {
            httpPost.setHeader(HEADER_AUTHORIZATION, authHeader);
        }

        boolean sent = executeSendRequest(httpPost, metricsResponseHandler);

        if (sent) {
            log.debug("Successfully sent the metrics {} at {} for the deployment with execution Id {}", jsonInputString, url, executionId);
        }

        return sent;
    }

    /**
     * Connection-level failures are logged with their own message. The exception is always
     * rethrown unchanged so callers can tell the failure kinds apart.
     */
    private <T> T executeSendRequest( HttpPost httpPost, HttpClientResponseHandler<T> responseHandler) throws Exception {
        try {
            return httpClient.execute(httpPost, responseHandler);
        } catch (SocketException | SocketTimeoutException e) {
            log.debug("Failed to send request due to connection issues", e);
            throw e;
        } catch (Exception e) {
            log.debug("Error while sending request", e);
            throw e;
        }
    }

    /**
     * Unlike metrics, fullUrl is used as given with nothing appended; executionId and bundleId
     * appear only in the log message.
     */
    protected AuthResponse sendAuthRequest(String fullUrl, String jsonInputString, String executionId, long bundleId)
            throws Exception {
        HttpPost httpPost = new HttpPost(fullUrl);
        httpPost.setEntity(new StringEntity(jsonInputString));
        httpPost.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        httpPost.setHeader(HttpHeaders.ACCEPT, "application/json");

        AuthResponse authResponse = executeSendRequest(httpPost, authResponseHandler);

        // AUTHORIZED is set only by the 2xx branch of AuthResponseHandler, so only a successful
        // response is logged here.
        if (AuthStatus.AUTHORIZED == authResponse.getStatus()) {
            log.debug("Successfully got authorized with grace period until {} at {} for the bundle Id {} from the deployment with execution Id {}", authResponse.getGracePeriod(), fullUrl, bundleId, executionId);
        }
        return authResponse;
    }

    /**
     * Wraps the cause with the target URL so callers can record it in a result instead of
     * throwing.
     */
    protected CBPException getFailedToSendRequestException(String url, Exception e) {
        return new CBPException("Failed to send request to the CBP agent at %s".formatted(url), e);
    }

    public int getTimeoutConnect() {
        return timeoutConnect;
    }

    public int getTimeoutRead() {
        return timeoutRead;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * A 2xx response has its body parsed and its status forced to AUTHORIZED. A 401 or 403 yields
     * a bare UNAUTHORIZED response with no other fields, and any other code throws
     * HttpResponseException to the caller.
     */
    private record AuthResponseHandler(ObjectMapper objectMapper) implements HttpClientResponseHandler<AuthResponse> {
        @Override
        public AuthResponse handleResponse(ClassicHttpResponse response) throws IOException {
            int code = response.getCode();
            String reasonPhrase = response.getReasonPhrase();
            log.debug("Auth response is HTTP {}: {}", code, reasonPhrase);
            if (isSuccessful(code)) {
                String body = new String(response.getEntity().getContent().readAllBytes());
                AuthResponse authResponse = objectMapper.readValue(body, AuthResponse.class);
                return authResponse.toBuilder().status(AuthStatus.AUTHORIZED).build();
            } else if (code == HttpStatus.SC_FORBIDDEN || code == HttpStatus.SC_UNAUTHORIZED) {
                return AuthResponse.builder().status(AuthStatus.UNAUTHORIZED).build();
            } else {
                throw new HttpResponseException(code, reasonPhrase);
            }
        }
    }

    /**
     * Returns true on 2xx and throws otherwise, so it never yields false.
     */
    private record MetricsResponseHandler(ObjectMapper objectMapper) implements HttpClientResponseHandler<Boolean> {
        @Override
        public Boolean handleResponse(ClassicHttpResponse response) throws HttpResponseException {
            int code = response.getCode();
            String reasonPhrase = response.getReasonPhrase();
            log.debug("Metrics response is HTTP {}: {}", code, reasonPhrase);
            if (isSuccessful(code)) {
                return true;
            }
            throw new HttpResponseException(code, reasonPhrase);
        }
    }
}
