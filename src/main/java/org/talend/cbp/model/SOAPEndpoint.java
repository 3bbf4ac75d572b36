/*
 * Represents one SOAP endpoint, tied at construction to a job execution id and unbound at first;
 * setAuthorizationFinalized later binds it to a bundle. Until then its bundle id of -1 and null
 * name mark it as free for getAssignedEndpoint.
 */
package org.talend.cbp.model;

public class SOAPEndpoint {

    static final String UNSET_BUNDLE_SYMBOLIC_NAME = null;
    static final long UNSET_BUNDLE_ID = -1L;

    // Not modifiable after construction
    private final String assignedJobExecutionId;
    private final boolean isManaged;

    // Modifiable
    private String bundleSymbolicName = UNSET_BUNDLE_SYMBOLIC_NAME;
    /**
     * These fields are not volatile, unlike the flags of the deployment properties.
     */
    private long bundleId = UNSET_BUNDLE_ID;
    private boolean authorizationFinalized = false;
    private boolean isBeanDestroyed = false;

    public SOAPEndpoint(String assignedJobExecutionId, boolean isManaged) {
        this.assignedJobExecutionId = assignedJobExecutionId;
        this.isManaged = isManaged;
    }

    /**
     * Binding and finalizing happen together, so a finalized endpoint is no longer picked as free
     * but still matches its own bundle exactly.
     */
    public void setAuthorizationFinalized(String bundleSymbolicName, long bundleId) {
        this.bundleSymbolicName = bundleSymbolicName;
        this.bundleId = bundleId;
        this.authorizationFinalized = true;
    }

    public String getAssignedJobExecutionId() {
        return assignedJobExecutionId;
    }

    public boolean isManaged() {
        return isManaged;
    }

    public String getBundleSymbolicName() {
        return bundleSymbolicName;
    }

    public long getBundleId() {
        return bundleId;
    }

    public boolean isAuthorizationFinalized() {
        return authorizationFinalized;
    }

    public boolean isBeanDestroyed() {
        return isBeanDestroyed;
    }

    public void setBeanDestroyed(boolean isBeanDestroyed) {
        this.isBeanDestroyed = isBeanDestroyed;
    }

}
