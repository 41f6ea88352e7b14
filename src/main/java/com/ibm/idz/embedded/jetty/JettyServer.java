/*
 * Runs one lazily created embedded Jetty server on a system-chosen port and registers URL contexts
 * on it. Each add method wraps a handler in a context and places it in the shared collection. It
 * then starts the server if none exists or it has stopped, starts the context, and returns a view
 * of its state. Stopping and then adding again builds a new server over the same collection.
 */
package com.ibm.idz.embedded.jetty;

import com.ibm.idz.embedded.jetty.impl.ContextState;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class JettyServer {

	private static JettyServer instance;
	
	/**
	 * Port the running server is bound to; zero until a start succeeds.
	 */
	private int port = 0;
	
	private Server server = null;
	
	/**
	 * Outlives each server, so contexts added earlier are served again after a restart; the true
	 * flag lets contexts be added while the server is running.
	 */
	private ContextHandlerCollection contextCollection = new ContextHandlerCollection(true);
	
	private JettyServer() 
	{
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized JettyServer getInstance()
	{
		if(instance == null)
		{
			instance = new JettyServer();
		}
		return instance;
	}
	
	public synchronized IContextState addStaticHandler(String urlContext, ResourceHandler handler)
	{
		ContextHandler contextHandler = new ContextHandler(handler,urlContext);
		contextCollection.addHandler(contextHandler);
		// Managed, so the context stops and starts together with the collection and the server.
		contextCollection.manage(contextHandler);
		start();	
		try {
			// Started separately because a context added to an already running collection is not
			// started by it; failures are only printed, so callers should check the returned
			// state.
			contextHandler.start();
		} catch (Exception exc) {
			System.out.println("Context handler error:" + exc);
		}
		return new ContextState(contextHandler);		
	}
	
	public synchronized IContextState addApiHandler(String urlContext, Handler.Abstract handler)
	{
		ContextHandler contextHandler = new ContextHandler(handler,urlContext);
		contextCollection.addHandler(contextHandler);
		contextCollection.manage(contextHandler);
		start();	
		try {
			contextHandler.start();
		} catch (Exception exc) {
			System.out.println("Context handler error:" + exc);
		}
		return new ContextState(contextHandler);		
	}
	
	public int getPortNumber()
	{
		return port;
	}

	public void stop()
	{
		if(server != null)
		{
			try {
				server.stop();
			} catch (Exception e) {
			
			}
		}
	}
	
	private void start()
	{
		// Each restart builds a new thread pool, server and connector.
		if(server == null || server.getState().equals(Server.STOPPED))
		{
			QueuedThreadPool threadPool = new QueuedThreadPool();
			threadPool.setName("Idz server");
			server = new Server(threadPool);
			ServerConnector connector = new ServerConnector(server);
			// Port 0 lets the system pick a free port
			connector.setPort(0);
			
			server.addConnector(connector);
			server.setHandler(contextCollection);
				
			try {
				server.start();
				// Reads the port the system actually assigned, since the connector was configured
				// with zero.
				port = connector.getLocalPort();
				System.out.println("IDz embedded Server started on:" +port);
			} catch(Exception exc) {
				System.out.println(exc);
			}
		}	

	}
	
}
