/*
 * Servlet listener that acts only when a request ends.
 */
package org.talend.cbp.internal;

import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;

import org.talend.cbp.common.DataReadTrackerSafeAPI;

public class ThreadLocalCleanerServletListener implements ServletRequestListener {

	@Override
	public void requestInitialized(ServletRequestEvent servletRequestEvent) {
		// nothing to do
	}

	@Override
	public void requestDestroyed(ServletRequestEvent servletRequestEvent) {
		// Resets the data-read tracker when each request finishes, so what it holds for this
		// request is not seen by a later request on the same thread.
		DataReadTrackerSafeAPI.reset();
	}
}
