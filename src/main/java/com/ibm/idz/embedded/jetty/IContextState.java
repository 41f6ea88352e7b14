/*
 * Declares a check for whether a registered web context has started.
 */
package com.ibm.idz.embedded.jetty;

public interface IContextState {
	
	public boolean isContextStarted();

}
