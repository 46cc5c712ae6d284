/*
 * Tests EJBServerClusterViewManager deployed the way a host deploys it, in a fresh framework for
 * each test, with a ServerClusterViewManager for the jrmp server LOCAL already registered as a
 * service. Each test drives the bean only through IEJBServerClusterViewManager and checks its
 * answers against what it registered through the bean: names and clusters, references per
 * protocol, load-balancing settings, pools, black list and load factors, topology, and the
 * exceptions for unknown names. The info helper builds the ClusteredObjectInfo every test
 * registers and is public because ClientTest reuses it.
 */
package org.ow2.jasmine.rules.cluster.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBObject;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.cmi.controller.server.ServerClusterViewManagerException;
import org.ow2.cmi.info.ClusteredObjectInfo;
import org.ow2.cmi.lb.policy.RandomPolicy;
import org.ow2.cmi.lb.policy.RoundRobinPolicy;
import org.ow2.cmi.lb.strategy.LocalPreferenceStrategy;
import org.ow2.cmi.lb.strategy.NoStrategy;
import org.ow2.cmi.reference.CMIReference;
import org.ow2.cmi.reference.ObjectNotFoundException;
import org.ow2.cmi.reference.ServerNotFoundException;
import org.ow2.cmi.reference.ServerRef;
import org.ow2.util.pool.api.IPoolConfiguration;

import stubs.Host;

/**
 * The bean joined as a host joins it: a Felix framework, the cluster view registered as an OSGi
 * service, the bean deployed with the framework's bundle context.
 */
public class EJBServerClusterViewManagerTest {

	/**
	 * The local server of the registered view; the answers of getRefOnLocalRegistry,
	 * getInitialContextFactoryName and getJMXServiceURL, and the loopback check, rest on it.
	 */
	public static final ServerRef LOCAL = new ServerRef("jrmp", "rmi://localhost:1099");

	/**
	 * A second jrmp server, known to the view only once a test adds a reference on it; before
	 * that, getLoadFactor on it throws.
	 */
	private static final ServerRef OTHER = new ServerRef("jrmp", "rmi://localhost:2099");

	/**
	 * The only non-jrmp server, used to tell protocols apart in getCMIReferences and getProtocols.
	 */
	private static final ServerRef IIOP = new ServerRef("iiop", "iiop://localhost:2001");

	/**
	 * Declared as the EJB remote class of every info, so getRemoteClass can be compared with it.
	 */
	private interface Legacy extends EJBObject {
	}

	private Framework framework;

	private ServiceRegistration<?> registration;

	/**
	 * Kept so describesThisServerAndTheTopology can check that the bean answers the URL given to
	 * the view.
	 */
	private JMXServiceURL jmxServiceURL;

	private IEJBServerClusterViewManager bean;

	@Before
	public void deploy() throws Exception {
		framework = Host.startFramework();
		jmxServiceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:1099/jmxrmi");
		// The registration is kept so followsTheClusterViewService can withdraw the service.
		registration = register(new ServerClusterViewManager(LOCAL, "factory", jmxServiceURL));
		bean = (IEJBServerClusterViewManager) Host.deploy(EJBServerClusterViewManager.class, framework.getBundleContext());
	}

	@After
	public void stopFramework() throws Exception {
		// A new framework per test drops every service and object, so no view state carries from
		// one test to the next.
		Host.stopFramework(framework);
	}

	private ServiceRegistration<?> register(ServerClusterViewManager view) {
		// Registered under ServerClusterViewManager's class name, with no service properties.
		return framework.getBundleContext().registerService(ServerClusterViewManager.class.getName(), view, null);
	}

	/**
	 * Every object declares Runnable as interface, the name plus Business as business name
	 * (aBusiness for a), Legacy as remote class, no state, replicated, IOException as its only
	 * application exception, and round robin with no strategy and weight 1.
	 */
	public static ClusteredObjectInfo info(String name, String clusterName) {
		return new ClusteredObjectInfo(name, clusterName, Runnable.class, name + "Business", Legacy.class, false, true,
				Collections.singleton("java.io.IOException"), RoundRobinPolicy.class.getName(), NoStrategy.class.getName(),
				Collections.<String, Object>singletonMap("weight", 1));
	}

	@SafeVarargs
	private static <T> Set<T> set(T... items) {
		// A HashSet is enough: Set.equals compares elements only, so it equals the sorted sets the
		// view returns.
		return new HashSet<>(Arrays.asList(items));
	}

	@Test
	public void followsTheClusterViewService() throws Exception {
		bean.addObjectInstance(info("a", "c1"), new CMIReference(LOCAL, "a"));
		// With the first view withdrawn, a bean deployed now finds no view, and the view
		// registered next is new and empty.
		registration.unregister();
		Object late = Host.deploy(EJBServerClusterViewManager.class, framework.getBundleContext());
		ServiceRegistration<?> next = register(new ServerClusterViewManager(LOCAL, "factory", null));
		// Both beans answer an empty set: the object a added to the withdrawn view is not seen
		// through the new one.
		assertEquals(set(), bean.getObjectNames());
		assertEquals(set(), ((IEJBServerClusterViewManager) late).getObjectNames());

		((EJBServerClusterViewManager) late).stop();
		((EJBServerClusterViewManager) bean).stop();
		// Once both beans have stopped, no bundle uses the new view's service.
		assertNull(next.getReference().getUsingBundles());
		// A view that already holds z, registered after stop, must not reach the stopped bean,
		// which still answers an empty set.
		ServerClusterViewManager after = new ServerClusterViewManager(LOCAL, "factory", null);
		after.addObjectInstance(info("z", "c1"), new CMIReference(LOCAL, "z"));
		register(after);
		assertEquals(set(), bean.getObjectNames());
	}

	@Test
	public void registersAndDescribesClusteredObjects() throws Exception {
		CMIReference a1 = new CMIReference(LOCAL, "a");
		CMIReference a2 = new CMIReference(IIOP, "a");
		bean.addObjectInstance(info("a", "c1"), a1);
		// Registering a again, now with an IIOP reference, adds a second reference to the same
		// object rather than a second object.
		bean.addObjectInstance(info("a", "c1"), a2);
		bean.addObjectInstance(info("b", "c2"), new CMIReference(OTHER, "b"));
		assertEquals(set("a", "b"), bean.getObjectNames());
		// Only a is in c1; b is in c2.
		assertEquals(set("a"), bean.getObjectNames("c1"));
		assertEquals(set("c1", "c2"), bean.getClusterNames());
		assertTrue(bean.isClustered("b"));
		assertEquals("c2", bean.getClusterName("b"));
		assertEquals("aBusiness", bean.getBusinessName("a"));
		assertEquals(Runnable.class.getName(), bean.getItfName("a"));
		assertEquals(Runnable.class, bean.getInterface("a"));
		assertEquals(Legacy.class, bean.getRemoteClass("a"));
		assertFalse(bean.hasState("a"));
		assertTrue(bean.isReplicated("a"));
		assertEquals(set("java.io.IOException"), bean.getApplicationExceptionNames("a"));
		// References keep the order in which they were added.
		assertEquals(Arrays.asList(a1, a2), bean.getCMIReferences("a"));
		// Filtering by iiop keeps only a2, the reference on IIOP.
		assertEquals(Arrays.asList(a2), bean.getCMIReferences("a", "iiop"));

		bean.removeCMIReference(a1);
		assertEquals(Arrays.asList(a2), bean.getCMIReferences("a"));
		// Removing the last reference removes a altogether, so it is no longer clustered.
		bean.removeCMIReference(a2);
		assertFalse(bean.isClustered("a"));
	}

	@Test
	public void setsTheLoadBalancing() throws Exception {
		bean.addObjectInstance(info("a", "c1"), new CMIReference(LOCAL, "a"));
		// The view offers two policies under the key policy and two strategies under the key
		// strategy.
		Map<String, Set<String>> available = bean.getAvailablePoliciesAndStrategies();
		assertEquals(set(RoundRobinPolicy.class.getName(), RandomPolicy.class.getName()), available.get("policy"));
		assertEquals(set(NoStrategy.class.getName(), LocalPreferenceStrategy.class.getName()), available.get("strategy"));
		// Before any change the policy is the round robin that info declares.
		assertEquals(RoundRobinPolicy.class, bean.getPolicyClass("a"));
		// Timestamp of the properties as registered, compared after the change below.
		long registered = bean.getDateOfProperties("a");

		bean.setPolicyClassName("a", RandomPolicy.class.getName());
		bean.setStrategyClassName("a", LocalPreferenceStrategy.class.getName());
		assertEquals(RandomPolicy.class.getName(), bean.getPolicyClassName("a"));
		assertTrue(bean.getPolicy("a") instanceof RandomPolicy);
		assertEquals(LocalPreferenceStrategy.class, bean.getStrategyClass("a"));
		// Waits so the change below gets a later millisecond timestamp; in the same millisecond
		// the strict comparison could fail.
		Thread.sleep(5);
		bean.setPropertyForPolicy("a", "retries", 3);
		assertEquals(3, bean.getPropertyForPolicy("a", "retries"));
		assertTrue(bean.getDateOfProperties("a") > registered);

		Map<String, Object> properties = new HashMap<>();
		properties.put("weight", 2);
		// The whole map is replaced: weight 1 becomes 2 and retries 3 is dropped, so the
		// properties read back equal exactly this map.
		bean.setPropertiesForPolicy("a", properties);
		assertEquals(properties, bean.getPropertiesForPolicy("a"));
		// Sets policy, strategy and properties in one call, taking weight from 2 to 5.
		bean.setAlgorithmForPolicy("a", RoundRobinPolicy.class.getName(), NoStrategy.class.getName(),
				Collections.<String, Object>singletonMap("weight", 5));
		assertEquals(RoundRobinPolicy.class.getName(), bean.getPolicyClassName("a"));
		assertEquals(NoStrategy.class.getName(), bean.getStrategyClassName("a"));
		assertEquals(5, bean.getPropertyForPolicy("a", "weight"));
	}

	@Test
	public void marksAndConfiguresPools() throws Exception {
		bean.addObjectInstance(info("a", "c1"), new CMIReference(LOCAL, "a"));
		bean.addObjectInstance(info("b", "c1"), new CMIReference(LOCAL, "b"));
		// The mark is per object: marking a leaves b unmarked.
		bean.addPoolToEmpty("a");
		assertTrue(bean.isPoolToEmpty("a"));
		assertFalse(bean.isPoolToEmpty("b"));
		bean.removePoolToEmpty("a");
		assertFalse(bean.isPoolToEmpty("a"));

		// An anonymous configuration is enough, since assertSame checks only that this very
		// instance comes back.
		IPoolConfiguration configuration = new IPoolConfiguration() {
			private static final long serialVersionUID = 1L;
		};
		bean.setPoolConfiguration("b", configuration);
		assertSame(configuration, bean.getPoolConfiguration("b"));
		// a never got a configuration, so it answers null rather than throwing.
		assertNull(bean.getPoolConfiguration("a"));
	}

	@Test
	public void blackListsAndWeighsServers() throws Exception {
		// The reference on OTHER makes that server known to the view.
		bean.addObjectInstance(info("a", "c1"), new CMIReference(OTHER, "a"));
		bean.addServerToBlackList(OTHER);
		assertTrue(bean.isServerBlackListed(OTHER));
		assertFalse(bean.isServerBlackListed(LOCAL));
		bean.removeServerFromBlackList(OTHER);
		assertFalse(bean.isServerBlackListed(OTHER));

		// The factor 7 replaces the default the view gives a known server.
		bean.setLoadFactor(OTHER, 7);
		assertEquals(7, bean.getLoadFactor(OTHER));
	}

	@Test
	public void describesThisServerAndTheTopology() throws Exception {
		bean.addObjectInstance(info("a", "c1"), new CMIReference(OTHER, "a"));
		bean.addObjectInstance(info("b", "c1"), new CMIReference(IIOP, "b"));
		// LOCAL and OTHER give jrmp and IIOP gives iiop; LOCAL counts even though no reference is
		// on it.
		assertEquals(set("iiop", "jrmp"), bean.getProtocols());
		// Provider URLs come back sorted, so the one on port 1099 comes before the one on 2099.
		assertEquals(Arrays.asList(LOCAL.getProviderURL(), OTHER.getProviderURL()), bean.getProviderURLs("jrmp"));
		assertEquals(set(LOCAL, OTHER), bean.getServerRefs("jrmp"));
		// Only a has a reference on OTHER; b is on IIOP.
		assertEquals(set("a"), bean.getServerObjectForProtocol(OTHER.getProviderURL(), "jrmp"));
		// The local answers exist only for jrmp, the protocol of LOCAL.
		assertEquals(LOCAL, bean.getRefOnLocalRegistry("jrmp"));
		assertEquals("factory", bean.getInitialContextFactoryName("jrmp"));
		assertEquals(jmxServiceURL, bean.getJMXServiceURL("jrmp"));
		// localhost in LOCAL's URL resolves to a loopback address.
		assertTrue(bean.getInetAddress().isLoopbackAddress());
		assertNotNull(bean.getUUID());
		// No session id, no connected clients and no replication manager are expected here.
		assertNull(bean.getSessionId());
		assertEquals(0, bean.getNbClientsConnectedToProvider());
		assertFalse(bean.isReplicationManagerStarted());
		// The delay is only stored and read back.
		bean.setDelayToRefresh(30);
		assertEquals(30, bean.getDelayToRefresh());
	}

	@Test
	public void unknownObjectOrServerAndFailedRegistrationThrow() throws Exception {
		// Nothing is registered yet, so any object name is unknown.
		assertThrows(ObjectNotFoundException.class, () -> bean.getBusinessName("none"));
		// OTHER has neither a reference nor a set load factor, so it is no known server.
		assertThrows(ServerNotFoundException.class, () -> bean.getLoadFactor(OTHER));
		// The info names a but the reference names b, so registration fails and, as the last
		// assertion checks, nothing of a is kept.
		assertThrows(ServerClusterViewManagerException.class,
				() -> bean.addObjectInstance(info("a", "c1"), new CMIReference(LOCAL, "b")));
		assertFalse(bean.isClustered("a"));
	}
}
