/*
 * Checks an embedded Jetty server through its `getInstance` object by adding contexts to it and
 * then fetching real HTTP responses from the port it reports. The `Api` handler echoes each
 * request path, so a response shows which context answered. One test mixes a file-serving context
 * with an API context. The other test stops the server and then checks that adding a context
 * brings back every earlier context.
 */
package com.ibm.idz.embedded.jetty;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.junit.Test;

public class JettyServerTest {

	private final JettyServer server = JettyServer.getInstance();

	/** Answers with the path it was asked for. */
	private static class Api extends Handler.Abstract {
		@Override
		public boolean handle(Request request, Response response, Callback callback) {
			// Writes the request path as the whole body and marks it last, which completes the
			// response; returning true tells Jetty that this handler took the request.
			Content.Sink.write(response, true, request.getHttpURI().getPath(), callback);
			return true;
		}
	}

	private String get(String path) throws Exception {
		// The port is read at call time, so the server's current port is used after a restart;
		// openStream throws for error statuses, and the body is decoded with the platform default
		// charset.
		try (var in = new URL("http://localhost:" + server.getPortNumber() + path).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void servesStaticFilesAndApis() throws Exception {
		Path folder = Files.createTempDirectory("site");
		Files.writeString(folder.resolve("index.txt"), "static text");
		ResourceHandler files = new ResourceHandler();
		files.setBaseResourceAsString(folder.toString());

		IContextState site = server.addStaticHandler("/site", files);
		IContextState members = server.addApiHandler("/members", new Api());

		assertTrue(site.isContextStarted());
		assertTrue(members.isContextStarted());
		// The "/site" prefix is removed before the file lookup, so this reads index.txt from the
		// temp folder.
		assertEquals("static text", get("/site/index.txt"));
		// The echoed path keeps its context prefix.
		assertEquals("/members/x", get("/members/x"));
	}

	@Test
	public void stopsAndRestartsWithEveryContext() throws Exception {
		server.addApiHandler("/first", new Api());
		IContextState running = server.addApiHandler("/running", new Api());
		int port = server.getPortNumber();
		server.stop();
		assertFalse(running.isContextStarted());
		// After stop, nothing should listen on the old port, so connecting is refused.
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());

		// Adding a context after stop is expected to restart the server with all earlier contexts.
		IContextState after = server.addApiHandler("/after", new Api());
		assertTrue(running.isContextStarted());
		assertTrue(after.isContextStarted());
		assertEquals("/first/", get("/first/"));
		assertEquals("/running/", get("/running/"));
		assertEquals("/after/", get("/after/"));

		// Last: a context that failed stays in the collection, and every later restart fails
		IContextState failed = server.addApiHandler("/failed", new Api() {
			@Override
			protected void doStart() throws Exception {
				throw new Exception("cannot start");
			}
		});
		assertFalse(failed.isContextStarted());
	}
}
