/*
 * Stand-in for the data-read tracking library: the answer of the deprecated authorize call.
 */
package org.talend.metrics;

public class CBPAuthResponse {
}
