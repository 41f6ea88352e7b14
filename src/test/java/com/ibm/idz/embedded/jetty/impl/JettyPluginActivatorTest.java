/*
 * Starts an OSGi framework, installs the built plugin and its dependency jars into it, then checks
 * that stopping the plugin bundle also stops its Jetty server. Reflection goes through the
 * plugin's classes because it runs in its own class space.
 */
package com.ibm.idz.embedded.jetty.impl;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class JettyPluginActivatorTest {

	@Test
	public void stoppingThePluginStopsTheServer() throws Exception {
		// This takes the first framework implementation on the classpath and uses a fresh temp
		// storage folder, so no bundle state carries over from earlier runs.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("target/dependency"))) {
				for (Path jar : jars) {
					context.installBundle(jar.toUri().toString());
				}
			}
			// A reference location makes the framework use the compiled classes folder in place.
			Bundle plugin = context.installBundle("reference:" + Path.of("target/classes").toUri());
			plugin.start();

			Class<?> serverClass = plugin.loadClass("com.ibm.idz.embedded.jetty.JettyServer");
			// This must be the bundle's copy of ResourceHandler, or the getMethod lookup below
			// would not match the parameter type.
			Class<?> handlerClass = plugin.loadClass("org.eclipse.jetty.server.handler.ResourceHandler");
			Object server = serverClass.getMethod("getInstance").invoke(null);
			serverClass.getMethod("addStaticHandler", String.class, handlerClass)
					.invoke(server, "/site", handlerClass.getConstructor().newInstance());
			int port = (int) serverClass.getMethod("getPortNumber").invoke(server);
			// This throws ConnectException unless the server is already listening.
			new Socket("localhost", port).close();

			plugin.stop();
			assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
		} finally {
			framework.stop();
			// Waits up to 10 seconds for the framework to finish stopping.
			framework.waitForStop(10000);
		}
	}
}
