/*
 * Tests Client.main against a Host started on a free local port by checking what it prints, and
 * checks that an exception thrown by the view reaches a remote caller through the proxy found by
 * JNDI. startHost publishes the chosen port as the provider URL system property before anything
 * reads it, since the Host, the test's server reference and the JNDI lookup all take it from
 * there. stopHost stops the host and clears the property.
 */
package org.ow2.jasmine.rules.cluster.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.carol.jndi.spi.MultiOrbInitialContextFactory;
import org.ow2.cmi.reference.CMIReference;
import org.ow2.cmi.reference.ObjectNotFoundException;
import org.ow2.cmi.reference.ServerRef;
import org.ow2.jasmine.rules.cluster.ejb.EJBServerClusterViewManager;
import org.ow2.jasmine.rules.cluster.ejb.EJBServerClusterViewManagerTest;
import org.ow2.jasmine.rules.cluster.ejb.IEJBServerClusterViewManager;

import stubs.Host;

/**
 * The Client against the host stand-in started on a free port, through the JNDI provider.
 */
public class ClientTest {

	private static Host host;

	private static IEJBServerClusterViewManager view;

	@BeforeClass
	public static void startHost() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so the host can
		// bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(Context.PROVIDER_URL, "rmi://localhost:" + socket.getLocalPort());
		}
		host = new Host(System.getProperty(Context.PROVIDER_URL), EJBServerClusterViewManager.class.getName());
		Hashtable<String, Object> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, MultiOrbInitialContextFactory.class.getName());
		// The name is the bean class name, an underscore, the remote interface name and @Remote.
		// The environment names only the factory; InitialContext takes the provider URL from the
		// system property set above.
		view = (IEJBServerClusterViewManager) new InitialContext(environment).lookup(
				EJBServerClusterViewManager.class.getName() + "_" + IEJBServerClusterViewManager.class.getName() + "@Remote");
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
		// Cleared so later test classes in the same JVM do not inherit this port.
		System.clearProperty(Context.PROVIDER_URL);
	}

	@Test
	public void listsTheClusteredObjects() throws Exception {
		ServerRef server = new ServerRef("jrmp", System.getProperty(Context.PROVIDER_URL));
		// b is registered before a, so the sorted output expected below shows that names are
		// printed in order, not in registration order.
		for (String name : new String[] {"b", "a"}) {
			view.addObjectInstance(EJBServerClusterViewManagerTest.info(name, "c1"), new CMIReference(server, name));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is swapped for a buffer only around the call and restored in finally, so a
		// failing main does not leave later output going into the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			Client.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// %n makes the expected text use the platform line separator.
		assertEquals(String.format("Clustered objects:%n* a%n* b%n"), out.toString());
	}

	@Test
	public void remoteCallerGetsTheViewsException() {
		// Nothing named none is registered; the view's ObjectNotFoundException must reach the
		// caller through the proxy with its own type.
		assertThrows(ObjectNotFoundException.class, () -> view.getBusinessName("none"));
	}
}
