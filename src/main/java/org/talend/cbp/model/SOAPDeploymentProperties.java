/*
 * Deployment properties for a SOAP job: shared values go up to DeploymentProperties, with several
 * constructor arguments passed as null, and the endpoint list is kept here. Setting the finalized
 * flag to true makes isEnableCBP report false whatever the base value is.
 */
package org.talend.cbp.model;

import java.util.List;

public class SOAPDeploymentProperties extends DeploymentProperties {

    final List<SOAPEndpoint> endpoints;

    /**
     * Once all endpoints have their authorization finalized, CBP is reported as disabled.
     */
    boolean allEndpointsAuthorizationFinalized = false;

    public SOAPDeploymentProperties(boolean enableCBP,
                                    boolean isRootJob,
                                    String executionId,
                                    String jobExecutionId,
                                    boolean isManaged,
                                    List<SOAPEndpoint> endpoints,
                                    String bundleSymbolicName,
                                    long bundleId) {
        super(enableCBP, isRootJob, null, null, executionId, jobExecutionId, null, null, null,
                isManaged, bundleSymbolicName, bundleId);
        this.endpoints = endpoints;
    }

    @Override
    public boolean isEnableCBP() {
        // The base value counts only while the flag is false, so a flag of true with a base value
        // of true still gives false.
        return !allEndpointsAuthorizationFinalized && super.isEnableCBP();
    }

    public List<SOAPEndpoint> getEndpoints() {
        return endpoints;
    }

    public void setAllEndpointsAuthorizationFinalized(boolean allEndpointsAuthorizationFinalized) {
        this.allEndpointsAuthorizationFinalized = allEndpointsAuthorizationFinalized;
    }
}
