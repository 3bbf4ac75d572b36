/*
 * Stand-in for the data-read tracking library: the provider of clients.
 */
package org.talend.metrics;

public interface ICBPClientProvider {

    @Deprecated
    ICBPClient getCBPClient(boolean enableCBP, boolean isRootJob, String jobType, String studioBuildId,
            boolean allowFallbackToHttp);
}
