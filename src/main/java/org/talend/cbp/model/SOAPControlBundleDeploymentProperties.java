/*
 * Holds deployment state for a SOAP Control bundle, which carries a list of endpoints, each to be
 * bound to one bundle. A bundle looks up its endpoint by symbolic name and id and falls back to a
 * free one. Once every endpoint is finalized, the instance reports CBP as disabled.
 */
package org.talend.cbp.model;

import java.util.List;
import java.util.Objects;

/**
 * Used instead of {@link DeploymentProperties} for SOAP Control bundle deployment
 */
public class SOAPControlBundleDeploymentProperties extends DeploymentProperties {

    final List<SOAPEndpoint> endpoints;
    volatile boolean allEndpointsAuthorizationFinalized = false;

    public SOAPControlBundleDeploymentProperties(boolean enableCBP, boolean isRootJob, String executionId,
            String jobExecutionId, boolean isManaged, List<SOAPEndpoint> endpoints, String bundleSymbolicName,
            long bundleId) {
        // The build, version and job type fields are passed as null.
        super(enableCBP, isRootJob, null, null, executionId, jobExecutionId, null, null,
                null, isManaged, bundleSymbolicName, bundleId);
        this.endpoints = endpoints;
    }

    @Override
    public boolean isEnableCBP() {
        // Once all endpoints are finalized this returns false, even if CBP was enabled at
        // construction.
        return !allEndpointsAuthorizationFinalized && super.isEnableCBP();
    }

    /**
     * Returns null when no endpoint matches exactly and none is free.
     */
    public SOAPEndpoint getAssignedEndpoint(String bundleSymbolicName, long bundleId) {
        SOAPEndpoint soapEndpoint = null;
        for (SOAPEndpoint endpoint : endpoints) {
            // Without an exact match, the first still unassigned endpoint is used
            if (soapEndpoint == null && !endpoint.isAuthorizationFinalized()
                    && endpoint.getBundleId() == SOAPEndpoint.UNSET_BUNDLE_ID
                    && Objects.equals(endpoint.getBundleSymbolicName(),
                            SOAPEndpoint.UNSET_BUNDLE_SYMBOLIC_NAME)) {
                soapEndpoint = endpoint;
            }
            if (endpoint.getBundleId() == bundleId
                    && Objects.equals(endpoint.getBundleSymbolicName(), bundleSymbolicName)) {
                return endpoint;
            }
        }
        return soapEndpoint;
    }

    /**
     * Uses Objects.equals, so a null id matches an endpoint whose assigned id is null.
     */
    public boolean isAssignedJobExecutionId(String jobExecutionId) {
        return endpoints.stream().anyMatch(endpoint -> Objects.equals(endpoint.getAssignedJobExecutionId(), jobExecutionId));
    }

    /**
     * Returns the held list itself.
     */
    public List<SOAPEndpoint> getEndpoints() {
        return endpoints;
    }

    public boolean isAllEndpointsAuthorizationFinalized() {
        return allEndpointsAuthorizationFinalized;
    }

    public void setAllEndpointsAuthorizationFinalized(boolean allEndpointsAuthorizationFinalized) {
        this.allEndpointsAuthorizationFinalized = allEndpointsAuthorizationFinalized;
    }

}
