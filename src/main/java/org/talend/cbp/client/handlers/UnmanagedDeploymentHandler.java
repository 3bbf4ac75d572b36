package org.talend.cbp.client.handlers;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.model.AuthResponse;
import org.talend.cbp.client.model.AuthStatus;
import org.talend.cbp.model.CBPException;
import org.talend.cbp.model.MultiCBPException;

/**
 * Class managing requests for unmanaged deployments.
 * It keeps a pointer to the active CBP Agent and relies on it as much as possible. When the active agent becomes unreachable, it automatically switches to a
 * new one.
 */
public class UnmanagedDeploymentHandler extends AbstractDeploymentHandler {

    private static final Logger log = LoggerFactory.getLogger(UnmanagedDeploymentHandler.class);

    /**
     * Holds the agent URL currently in use for one endpoint kind. activeUrl is read without
     * locking on every request, and it is written only under failoverLock.
     */
    private static class ActiveEndpointManager {

        /**
         * Volatile so a URL written inside the failover lock is seen by threads that read it
         * without the lock. It stays null until a request first succeeds through failover.
         */
        private volatile String activeUrl;

        private final Object failoverLock = new Object();

        private final List<String> availableUrls;

        public ActiveEndpointManager(final List<String> urls) {
            this.activeUrl = null;
            this.availableUrls = urls;
        }

    }

    private final ActiveEndpointManager unmanagedAuthUrls;

    private final ActiveEndpointManager unmanagedMetricsUrls;

    public UnmanagedDeploymentHandler(final List<String> unmanagedAuthUrls, final List<String> unmanagedMetricsUrls, final int timeoutConnect, final int timeoutRead) {
        super(timeoutConnect, timeoutRead);
        this.unmanagedAuthUrls = new ActiveEndpointManager(unmanagedAuthUrls);
        this.unmanagedMetricsUrls = new ActiveEndpointManager(unmanagedMetricsUrls);
    }

    public List<String> getAuthUrls() {
        return unmanagedAuthUrls.availableUrls;
    }

    @VisibleForTesting
    public List<String> getMetricsUrls() {
        return unmanagedMetricsUrls.availableUrls;
    }

    /**
     * Sends a JSON {@link org.talend.cbp.client.model.CBPMetric} object to an active CBP Agent.
     * If the request fails, it automatically switches the active agent and retries sending the request.
     * If all the Urls have failed, then it just stops there.
     */
    public boolean sendDeploymentCounter(final String executionId, final String jsonInputString, final String authHeader) {
        // Read once so the URL that is tried is the same one handed to failover as the failed one,
        // even if another thread changes activeUrl meanwhile.
        final var url = unmanagedMetricsUrls.activeUrl;

        if (url != null) {
            try {
                return sendMetricsRequest(url, executionId, jsonInputString, authHeader);
              }
              catch (final Exception e) {
                log.debug("Error while sending metrics for the unmanaged deployment with execution Id {} to the CBP agent at {}: {}", executionId, url, e.getMessage());
                log.debug("Failover for metrics endpoint begins");
            }
        }
        // Reached when there is no active URL yet or it just failed. Metrics failures are only
        // logged: the collected exceptions are dropped and false is returned.
        return this.failoverToCorrectAgent(
          unmanagedMetricsUrls,
          url,
          (newUrl) -> sendMetricsRequest(newUrl, executionId, jsonInputString, authHeader),
          (lastException) -> Boolean.FALSE
        );
    }

    @FunctionalInterface
    interface RequestAPIProvider<T> {

        T executeRequest(String url) throws Exception;

    }

    @FunctionalInterface
    interface DefaultValueProvider<T> {

        T getDefaultValue(List<CBPException> exceptions);

    }

    /**
     * Tries in order: an active URL set by another thread, the same check again under the lock,
     * then each configured URL except the last failed one. Only a success in the list loop becomes
     * the active URL. When all fail, the exceptions go to defaultValueProvider in attempt order.
     */
    private <T> T failoverToCorrectAgent(
      final ActiveEndpointManager endpointManager,
      String failedUrl,
      final RequestAPIProvider<T> requestAPIProvider,
      final DefaultValueProvider<T> defaultValueProvider
    ) {
        var currentUrl = endpointManager.activeUrl;

        final List<CBPException> exceptions = new ArrayList<>();

      // Check:
      // 1. if another thread has already succeeded to fail over
      // 2. whether the active URL has been updated in parallel
        if (currentUrl != null && !currentUrl.equals(failedUrl)) {
            try {
                return requestAPIProvider.executeRequest(currentUrl);
              }
              catch (final Exception e) {
                failedUrl = currentUrl; // this url has failed too... onto the next one
                exceptions.add(getFailedToSendRequestException(failedUrl, e));
            }
        }

        // Every remaining agent is called while the lock is held, so concurrent failovers wait
        // here instead of probing the list in parallel.
        synchronized (endpointManager.failoverLock) {
            // Check again to see if some other thread has already succeeded to fail over
            currentUrl = endpointManager.activeUrl;
            if (currentUrl != null && !currentUrl.equals(failedUrl)) {
                try {
                    return requestAPIProvider.executeRequest(currentUrl);
                  }
                  catch (final Exception e) {
                    failedUrl = currentUrl; // this url has failed too... onto the next one
                    exceptions.add(getFailedToSendRequestException(failedUrl, e));
                }
            }

            // everything else has failed, try the next available URL
            for (final String availableUrl : endpointManager.availableUrls) {

                // Only the latest failure is skipped. If A failed and then the active B failed,
                // failedUrl is B, so A is tried again.
                if (availableUrl.equals(failedUrl)) {
                    continue;
                }
                try {
                    final T response = requestAPIProvider.executeRequest(availableUrl);
                    log.debug("Successfully sent request to CBP agent at {}, failover complete", availableUrl);
                    // The active URL never goes back to null. It changes only when another agent
                    // succeeds.
                    endpointManager.activeUrl = availableUrl;
                    return response;
                  }
                  catch (final Exception e) {
                    log.debug("Error while sending request to CBP agent at {}", availableUrl, e);
                    exceptions.add(getFailedToSendRequestException(availableUrl, e));
                }
            }
        }
        // The list is empty only when no URL was tried, e.g. no configured URLs and no active one.
        return defaultValueProvider.getDefaultValue(exceptions);
    }

    /**
     * Sends an {@link org.talend.cbp.client.model.AuthRequest} object to an active CBP Agent.
     * If the request fails, it automatically switches the active agent and retries sending the request.
     * If all the Urls have failed, then it just stops there.
     */
    public AuthResponse authorizeDeployment(final String executionId, final long bundleId, final String jsonInputString) {
        final var url = unmanagedAuthUrls.activeUrl;

        if (url != null) {
            try {
                return sendAuthRequest(url, jsonInputString, executionId, bundleId);
              }
              catch (final Exception e) {
                log.warn("Error while authorizing the bundle Id {} from the unmanaged deployment with execution Id {} with the CBP agent at {}: {}", bundleId, executionId, url, e.getMessage());
                log.warn("Failover for authorization endpoint begins");
                // Failover does not record a failure for the URL it is given, so that failure is
                // built here and put first to keep attempt order.
                final var firstException = getFailedToSendRequestException(url, e);
                return this.failoverToCorrectAgent(
                  unmanagedAuthUrls,
                  url,
                  (newUrl) -> sendAuthRequest(newUrl, jsonInputString, executionId, bundleId),
                  (exceptions) -> {
                      // ensure first exception is added
                      exceptions.add(0, firstException);
                      return getValueFrom(exceptions);
                  }
                );
            }
        }
        // No active agent yet. Passing null means no configured URL is skipped.
        return this.failoverToCorrectAgent(
          unmanagedAuthUrls,
          null,
          (newUrl) -> sendAuthRequest(newUrl, jsonInputString, executionId, bundleId),
          this::getValueFrom
        );

    }

  @VisibleForTesting
  AuthResponse getValueFrom(@NonNull final List<CBPException> exceptions) {
    final CBPException exception;

    if (exceptions.isEmpty()) {
        final String message = "No available agent URL to authorize the unmanaged deployment bundle, the agent URLs configured for unmanaged deployments are: %s".formatted(unmanagedAuthUrls.availableUrls);
        exception = new CBPException(message);
    }
    else {
        exception = new MultiCBPException(
          "All CBP agents failed to authorize the unmanaged deployment bundle", exceptions
        );
      }
    return AuthResponse.builder()
      .status(AuthStatus.ERROR)
      .exception(exception)
      .build();
  }

}
