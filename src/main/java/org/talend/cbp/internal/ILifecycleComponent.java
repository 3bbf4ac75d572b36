/*
 * Hooks a component gets when its owning bundle starts and stops.
 */
package org.talend.cbp.internal;

public interface ILifecycleComponent {
	void onBundleStart();

	void onBundleStop();
}
