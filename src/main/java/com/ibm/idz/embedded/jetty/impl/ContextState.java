/*
 * Reports whether a wrapped Jetty context handler is currently started, by comparing its lifecycle
 * state string with the started constant.
 */
package com.ibm.idz.embedded.jetty.impl;

import com.ibm.idz.embedded.jetty.IContextState;

import org.eclipse.jetty.server.handler.ContextHandler;

public class ContextState implements IContextState {

	private ContextHandler contextHandler;

	public ContextState(ContextHandler contextHandler) {
		this.contextHandler = contextHandler;
	}

	@Override
	public boolean isContextStarted() {
		return contextHandler.getState().equals(ContextHandler.STARTED);
	}

}
