/*
 * Checks CBPHelper's reading of an authorization response: an AUTHORIZED status needs a grace
 * period of zero or more, an ERROR passes its exception message through, and UNREACHABLE is a
 * plain failure. It also checks that only a managed job's unreachable agent is retried later, and
 * how AuthCheck builds log messages from the reason, bundle id, deployment kind, execution id and
 * action.
 */
package org.talend.cbp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talend.cbp.client.model.AuthResponse;
import org.talend.cbp.client.model.AuthStatus;
import org.talend.cbp.logging.DeploymentAuthAction;
import org.talend.cbp.model.AuthCheck;
import org.talend.cbp.model.CBPException;

class AuthorizationRulesTest {

    /**
     * Every check uses execution id e1, a managed deployment, bundle id 42 and the
     * CONTINUE_RUNNING action.
     */
    static AuthCheck check(AuthStatus status, Long gracePeriod, CBPException exception) {
        AuthResponse response = AuthResponse.builder().status(status).gracePeriod(gracePeriod).exception(exception).build();
        return CBPHelper.isAuthorized(response, "e1", true, 42, DeploymentAuthAction.CONTINUE_RUNNING);
    }

    @Test
    void isAuthorizedNeedsAGracePeriodOfZeroOrMore() {
        // assertSame shows that success is the shared SUCCESS instance rather than a new object.
        assertSame(AuthCheck.SUCCESS, check(AuthStatus.AUTHORIZED, 0L, null));
        // The log message adds the bundle, deployment kind, execution id and action after the
        // reason; the exception message holds the reason alone.
        assertEquals("Invalid grace period -1 in the authorization response. The bundle Id 42 from the managed "
                + "deployment with execution Id e1 cannot get authorization to continue running",
                check(AuthStatus.AUTHORIZED, -1L, null).logMessage());
        assertEquals("Invalid grace period null in the authorization response", check(AuthStatus.AUTHORIZED, null, null).exceptionMessage());
        assertEquals("down", check(AuthStatus.ERROR, 100L, new CBPException("down")).exceptionMessage());
        // An unreachable agent gives the shared FAILURE instance.
        assertSame(AuthCheck.FAILURE, check(AuthStatus.UNREACHABLE, null, null));
    }

    @Test
    void onlyAnUnreachableAgentOfAManagedJobIsRetriedLater() {
        AuthResponse unreachable = AuthResponse.builder().status(AuthStatus.UNREACHABLE).build();
        // Retry needs both an UNREACHABLE status and a managed deployment; an ERROR is never
        // retried, even when managed.
        assertTrue(CBPHelper.shouldRetryLater(unreachable, true));
        assertFalse(CBPHelper.shouldRetryLater(unreachable, false));
        assertFalse(CBPHelper.shouldRetryLater(AuthResponse.builder().status(AuthStatus.ERROR).build(), true));
    }

    @Test
    void authCheckMessages() {
        AuthCheck check = AuthCheck.failure("Denied", "e1", false, 7, DeploymentAuthAction.START);
        assertFalse(check.isSuccess());
        assertEquals("Denied", check.exceptionMessage());
        assertEquals("Denied. The bundle Id 7 from the unmanaged deployment with execution Id e1 cannot get "
                + "authorization to start", check.logMessage());
        // With a null reason there is nothing to log, so the log message is null.
        assertNull(AuthCheck.failure(null, "e1", true, 7, DeploymentAuthAction.START).logMessage());
    }
}
