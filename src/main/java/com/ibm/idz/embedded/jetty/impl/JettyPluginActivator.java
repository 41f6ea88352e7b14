/*
 * Stops the shared embedded Jetty server when the plug-in bundle stops, before the normal plug-in
 * shutdown runs.
 */
package com.ibm.idz.embedded.jetty.impl;

import com.ibm.idz.embedded.jetty.JettyServer;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class JettyPluginActivator extends Plugin {
	
	@Override
	public void stop(BundleContext context) throws Exception {
		JettyServer jettyServer = JettyServer.getInstance();
		jettyServer.stop();
		super.stop(context);
	}

}
