/*
 * Keeps one in-memory record per clustered object name, created by the first addObjectInstance for
 * that name and dropped when removeCMIReference takes away its last reference. Per-object getters
 * and setters look the record up through object(), which throws ObjectNotFoundException for an
 * unknown name; addPoolToEmpty and removePoolToEmpty skip such a name instead. The set of known
 * servers is not stored but rebuilt on each call from the local reference plus the server of each
 * reference. A server therefore drops out once its last reference is removed, while its black-list
 * entry and any stored load factor stay, and getLoadFactor still answers a stored factor.
 */
package org.ow2.cmi.controller.server;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.ejb.EJBObject;
import javax.management.remote.JMXServiceURL;

import org.ow2.cmi.ha.SessionId;
import org.ow2.cmi.info.ClusteredObjectInfo;
import org.ow2.cmi.lb.policy.IPolicy;
import org.ow2.cmi.lb.policy.RandomPolicy;
import org.ow2.cmi.lb.policy.RoundRobinPolicy;
import org.ow2.cmi.lb.strategy.IStrategy;
import org.ow2.cmi.lb.strategy.LocalPreferenceStrategy;
import org.ow2.cmi.lb.strategy.NoStrategy;
import org.ow2.cmi.reference.CMIReference;
import org.ow2.cmi.reference.ObjectNotFoundException;
import org.ow2.cmi.reference.ServerId;
import org.ow2.cmi.reference.ServerNotFoundException;
import org.ow2.cmi.reference.ServerRef;
import org.ow2.util.pool.api.IPoolConfiguration;

/**
 * Stand-in for the clustering framework's cluster view manager of a server, which the host registers
 * as an OSGi service under this class's name. It keeps the cluster view in memory: the clustered
 * objects registered on it, their references and load-balancing settings, and the servers' black list
 * and load factors; the servers are the local one and those that provide a reference. It has no
 * replication manager and no client sessions: isReplicationManagerStarted answers false,
 * getNbClientsConnectedToProvider 0 and getSessionId null.
 */
public class ServerClusterViewManager {

	/** Load factor of a known server that was given none. */
	private static final int DEFAULT_LOAD_FACTOR = 100;

	private final ServerRef localRef;

	private final String initialContextFactoryName;

	private final JMXServiceURL jmxServiceURL;

	private final UUID uuid = UUID.randomUUID();

	private final Map<String, ClusteredObject> objects = new TreeMap<>();

	private final Set<ServerRef> blackList = new HashSet<>();

	private final Map<ServerRef, Integer> loadFactors = new HashMap<>();

	private int delayToRefresh;

	/** A clustered object: what it declared and what was set since. */
	private static final class ClusteredObject {
		private final ClusteredObjectInfo info;
		private final List<CMIReference> references = new ArrayList<>();
		private String policyClassName;
		private String strategyClassName;
		private Map<String, Object> properties;
		private long dateOfProperties = System.currentTimeMillis();
		private IPoolConfiguration poolConfiguration;
		private boolean poolToEmpty;

		private ClusteredObject(ClusteredObjectInfo info) {
			this.info = info;
			policyClassName = info.getPolicyClassName();
			strategyClassName = info.getStrategyClassName();
			properties = info.getProperties() == null ? new HashMap<>()
					: new HashMap<>(info.getProperties());
		}
	}

	public ServerClusterViewManager(ServerRef localRef, String initialContextFactoryName, JMXServiceURL jmxServiceURL) {
		this.localRef = localRef;
		this.initialContextFactoryName = initialContextFactoryName;
		this.jmxServiceURL = jmxServiceURL;
	}

	public void addObjectInstance(ClusteredObjectInfo clusteredObjectInfo, CMIReference cmiReference)
			throws ServerClusterViewManagerException {
		if (!clusteredObjectInfo.getName().equals(cmiReference.getObjectName())) {
			throw new ServerClusterViewManagerException(cmiReference + " is no instance of " + clusteredObjectInfo.getName());
		}
		ClusteredObject object = objects.get(clusteredObjectInfo.getName());
		if (object == null) {
			object = new ClusteredObject(clusteredObjectInfo);
			objects.put(clusteredObjectInfo.getName(), object);
		}
		if (!object.references.contains(cmiReference)) {
			object.references.add(cmiReference);
		}
	}

	public void removeCMIReference(CMIReference cmiReference) {
		ClusteredObject object = objects.get(cmiReference.getObjectName());
		if (object != null && object.references.remove(cmiReference) && object.references.isEmpty()) {
			objects.remove(cmiReference.getObjectName());
		}
	}

	private ClusteredObject object(String objectName) throws ObjectNotFoundException {
		ClusteredObject object = objects.get(objectName);
		if (object == null) {
			throw new ObjectNotFoundException("No clustered object " + objectName);
		}
		return object;
	}

	public Set<String> getObjectNames() {
		return new TreeSet<>(objects.keySet());
	}

	public Set<String> getObjectNames(String clusterName) {
		Set<String> names = new TreeSet<>();
		for (ClusteredObject object : objects.values()) {
			if (object.info.getClusterName().equals(clusterName)) {
				names.add(object.info.getName());
			}
		}
		return names;
	}

	public Set<String> getClusterNames() {
		Set<String> names = new TreeSet<>();
		for (ClusteredObject object : objects.values()) {
			names.add(object.info.getClusterName());
		}
		return names;
	}

	public boolean isClustered(String objectName) {
		return objects.containsKey(objectName);
	}

	public String getClusterName(String objectName) throws ObjectNotFoundException {
		return object(objectName).info.getClusterName();
	}

	public String getBusinessName(String objectName) throws ObjectNotFoundException {
		return object(objectName).info.getBusinessName();
	}

	public String getItfName(String objectName) throws ObjectNotFoundException {
		return object(objectName).info.getItf().getName();
	}

	public Class<?> getInterface(String objectName) throws ObjectNotFoundException {
		return object(objectName).info.getItf();
	}

	public Class<? extends EJBObject> getRemoteClass(String objectName) throws ObjectNotFoundException {
		return object(objectName).info.getRemoteClass();
	}

	public boolean hasState(String objectName) throws ObjectNotFoundException {
		return object(objectName).info.hasState();
	}

	public boolean isReplicated(String objectName) throws ObjectNotFoundException {
		return object(objectName).info.isReplicated();
	}

	public Set<String> getApplicationExceptionNames(String objectName) throws ObjectNotFoundException {
		return new TreeSet<>(object(objectName).info.getApplicationExceptionNames());
	}

	public List<CMIReference> getCMIReferences(String objectName) throws ObjectNotFoundException {
		return new ArrayList<>(object(objectName).references);
	}

	public List<CMIReference> getCMIReferences(String objectName, String protocolName)
			throws ObjectNotFoundException {
		List<CMIReference> references = new ArrayList<>();
		for (CMIReference reference : object(objectName).references) {
			if (reference.getServerRef().getProtocol().equals(protocolName)) {
				references.add(reference);
			}
		}
		return references;
	}

	public Map<String, Set<String>> getAvailablePoliciesAndStrategies() {
		Map<String, Set<String>> algorithms = new HashMap<String, Set<String>>();
		algorithms.put("policy", new TreeSet<>(Arrays.asList(RoundRobinPolicy.class.getName(), RandomPolicy.class.getName())));
		algorithms.put("strategy", new TreeSet<>(Arrays.asList(NoStrategy.class.getName(), LocalPreferenceStrategy.class.getName())));
		return algorithms;
	}

	public void setPolicyClassName(String objectName, String policyClassName) throws ObjectNotFoundException {
		object(objectName).policyClassName = policyClassName;
	}

	public void setStrategyClassName(String objectName, String strategyClassName) throws ObjectNotFoundException {
		object(objectName).strategyClassName = strategyClassName;
	}

	public void setPropertiesForPolicy(String objectName, Map<String, Object> properties)
			throws ObjectNotFoundException {
		ClusteredObject object = object(objectName);
		object.properties = new HashMap<>(properties);
		object.dateOfProperties = System.currentTimeMillis();
	}

	public void setPropertyForPolicy(String objectName, String propertyName, Object propertyValue)
			throws ObjectNotFoundException {
		ClusteredObject object = object(objectName);
		object.properties.put(propertyName, propertyValue);
		object.dateOfProperties = System.currentTimeMillis();
	}

	public void setAlgorithmForPolicy(String objectName, String policyClassName, String strategyClassName,
			Map<String, Object> properties) throws ObjectNotFoundException {
		setPolicyClassName(objectName, policyClassName);
		setStrategyClassName(objectName, strategyClassName);
		setPropertiesForPolicy(objectName, properties);
	}

	public String getPolicyClassName(String objectName) throws ObjectNotFoundException {
		return object(objectName).policyClassName;
	}

	public String getStrategyClassName(String objectName) throws ObjectNotFoundException {
		return object(objectName).strategyClassName;
	}

	public Map<String, Object> getPropertiesForPolicy(String objectName) throws ObjectNotFoundException {
		return new HashMap<>(object(objectName).properties);
	}

	public Object getPropertyForPolicy(String objectName, String propertyName) throws ObjectNotFoundException {
		return object(objectName).properties.get(propertyName);
	}

	public long getDateOfProperties(String objectName) throws ObjectNotFoundException {
		return object(objectName).dateOfProperties;
	}

	@SuppressWarnings("unchecked")
	public Class<? extends IPolicy<?>> getPolicyClass(String objectName) throws ObjectNotFoundException {
		return (Class<? extends IPolicy<?>>) load(getPolicyClassName(objectName));
	}

	@SuppressWarnings("unchecked")
	public Class<? extends IStrategy<?>> getStrategyClass(String objectName) throws ObjectNotFoundException {
		return (Class<? extends IStrategy<?>>) load(getStrategyClassName(objectName));
	}

	@SuppressWarnings("unchecked")
	public IPolicy<CMIReference> getPolicy(String objectName) throws ObjectNotFoundException {
		try {
			return (IPolicy<CMIReference>) getPolicyClass(objectName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the policy of " + objectName, e);
		}
	}

	private static Class<?> load(String className) {
		try {
			return className == null ? null : Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No class " + className, e);
		}
	}

	public void addPoolToEmpty(String objectName) {
		if (objects.containsKey(objectName)) {
			objects.get(objectName).poolToEmpty = true;
		}
	}

	public void removePoolToEmpty(String objectName) {
		if (objects.containsKey(objectName)) {
			objects.get(objectName).poolToEmpty = false;
		}
	}

	public boolean isPoolToEmpty(String objectName) throws ObjectNotFoundException {
		return object(objectName).poolToEmpty;
	}

	public void setPoolConfiguration(String objectName, IPoolConfiguration poolConfiguration)
			throws ObjectNotFoundException {
		object(objectName).poolConfiguration = poolConfiguration;
	}

	public IPoolConfiguration getPoolConfiguration(String objectName) throws ObjectNotFoundException {
		return object(objectName).poolConfiguration;
	}

	public void addServerToBlackList(ServerRef serverRef) {
		blackList.add(serverRef);
	}

	public void removeServerFromBlackList(ServerRef serverRef) {
		blackList.remove(serverRef);
	}

	public boolean isServerBlackListed(ServerRef serverRef) {
		return blackList.contains(serverRef);
	}

	public void setLoadFactor(ServerRef serverRef, int loadFactor) {
		loadFactors.put(serverRef, loadFactor);
	}

	public int getLoadFactor(ServerRef serverRef) throws ServerNotFoundException {
		if (loadFactors.containsKey(serverRef)) {
			return loadFactors.get(serverRef);
		}
		if (!servers().contains(serverRef)) {
			throw new ServerNotFoundException("No server " + serverRef);
		}
		return DEFAULT_LOAD_FACTOR;
	}

	private Set<ServerRef> servers() {
		Set<ServerRef> servers = new HashSet<>();
		servers.add(localRef);
		for (ClusteredObject object : objects.values()) {
			for (CMIReference reference : object.references) {
				servers.add(reference.getServerRef());
			}
		}
		return servers;
	}

	private Set<ServerRef> servers(String protocolName) throws ServerClusterViewManagerException {
		Set<ServerRef> servers = new HashSet<>();
		for (ServerRef server : servers()) {
			if (server.getProtocol().equals(protocolName)) {
				servers.add(server);
			}
		}
		if (servers.isEmpty()) {
			throw new ServerClusterViewManagerException("No server for protocol " + protocolName);
		}
		return servers;
	}

	public Set<String> getProtocols() {
		Set<String> protocols = new TreeSet<>();
		for (ServerRef server : servers()) {
			protocols.add(server.getProtocol());
		}
		return protocols;
	}

	public List<String> getProviderURLs(String protocolName) throws ServerClusterViewManagerException {
		List<String> urls = new ArrayList<>();
		for (ServerRef server : servers(protocolName)) {
			urls.add(server.getProviderURL());
		}
		Collections.sort(urls);
		return urls;
	}

	public Set<ServerId> getServerRefs(String protocolName) throws ServerClusterViewManagerException {
		return new HashSet<>(servers(protocolName));
	}

	public Set<String> getServerObjectForProtocol(String serverUrl, String protocolName)
			throws ServerClusterViewManagerException {
		ServerRef server = new ServerRef(protocolName, serverUrl);
		if (!servers(protocolName).contains(server)) {
			throw new ServerClusterViewManagerException("No server " + server);
		}
		Set<String> names = new TreeSet<>();
		for (ClusteredObject object : objects.values()) {
			for (CMIReference reference : object.references) {
				if (reference.getServerRef().equals(server)) {
					names.add(reference.getObjectName());
				}
			}
		}
		return names;
	}

	public ServerRef getRefOnLocalRegistry(String protocolName) {
		return localRef.getProtocol().equals(protocolName) ? localRef : null;
	}

	public String getInitialContextFactoryName(String protocolName) {
		return localRef.getProtocol().equals(protocolName) ? initialContextFactoryName : null;
	}

	public JMXServiceURL getJMXServiceURL(String protocolName) {
		return localRef.getProtocol().equals(protocolName) ? jmxServiceURL : null;
	}

	public InetAddress getInetAddress() {
		try {
			return InetAddress.getByName(URI.create(localRef.getProviderURL()).getHost());
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public UUID getUUID() {
		return uuid;
	}

	public SessionId getSessionId() {
		return null;
	}

	public int getNbClientsConnectedToProvider() {
		return 0;
	}

	public boolean isReplicationManagerStarted() {
		return false;
	}

	public void setDelayToRefresh(int delay) {
		delayToRefresh = delay;
	}

	public int getDelayToRefresh() {
		return delayToRefresh;
	}
}
