/*
 * Stateless remote EJB that forwards each IEJBServerClusterViewManager call unchanged to a
 * ServerClusterViewManager taken from the OSGi service registry. start, run after injection,
 * registers a service listener filtered on that class and then fetches any service already
 * registered. The listener swaps the shared volatile fields as the service comes and goes, and
 * stop removes the listener and releases the held reference. Return values and exceptions of the
 * service pass straight through. When no service is bound the field is null, and every forwarding
 * method throws NullPointerException.
 */
package org.ow2.jasmine.rules.cluster.ejb;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJBObject;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.management.remote.JMXServiceURL;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.cmi.controller.server.ServerClusterViewManagerException;
import org.ow2.cmi.ha.SessionId;
import org.ow2.cmi.info.ClusteredObjectInfo;
import org.ow2.cmi.lb.policy.IPolicy;
import org.ow2.cmi.lb.strategy.IStrategy;
import org.ow2.cmi.reference.CMIReference;
import org.ow2.cmi.reference.ObjectNotFoundException;
import org.ow2.cmi.reference.ServerId;
import org.ow2.cmi.reference.ServerNotFoundException;
import org.ow2.cmi.reference.ServerRef;
import org.ow2.easybeans.osgi.annotation.OSGiResource;
import org.ow2.util.pool.api.IPoolConfiguration;

@Stateless
@Remote(IEJBServerClusterViewManager.class)
public class EJBServerClusterViewManager implements IEJBServerClusterViewManager {
	
	/**
	 * Injected by EasyBeans before start runs; start and stop use it without a null check, so the
	 * bean needs to run inside an OSGi framework that supplies it.
	 */
	@OSGiResource
	private BundleContext bundleContext = null;

	/**
	 * Written by the listener on framework event threads and read by bean methods on request
	 * threads, hence volatile. Each forwarding method reads it once, so a concurrent
	 * unregistration yields either the old service or null.
	 */
	private volatile ServerClusterViewManager clusterViewManager;
	/**
	 * Last reference obtained through getService, released again in stop.
	 */
	private volatile ServiceReference clusterViewManagerReference;
	/**
	 * Kept so stop can remove the same listener instance that start added.
	 */
	private ServiceListener clusterViewManagerListener;
	
	@PostConstruct
	public void start() {
		// Follow registration and unregistration of the cluster view manager service
		clusterViewManagerListener = new ServiceListener() {
			@Override
			public void serviceChanged(ServiceEvent event) {
				ServiceReference ref = event.getServiceReference();
				// Other event types, such as property modifications, fall through the switch and
				// leave the fields as they are.
				switch (event.getType()) {
				// Each REGISTERED event fetches the service anew, so a later registration replaces
				// the earlier one in both fields.
				case ServiceEvent.REGISTERED:
					clusterViewManagerReference = ref;
					clusterViewManager = (ServerClusterViewManager) bundleContext.getService(ref);
					break;
				case ServiceEvent.UNREGISTERING:
					// The field is cleared before ungetService so new calls stop reaching the
					// service while it is released.
					clusterViewManager = null;
					bundleContext.ungetService(ref);
					break;
				}
			}
		};
		try {
			// The filter reads "(objectClass=" plus the service class name plus ")". The listener
			// is added before the direct lookup below, so a registration happening between the two
			// steps still reaches the listener.
			bundleContext.addServiceListener(clusterViewManagerListener, "(objectClass=" + ServerClusterViewManager.class.getName() + ")");
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		// getServiceReference returns null when no such service is registered; the field then
		// stays null until a REGISTERED event arrives.
		clusterViewManagerReference = bundleContext.getServiceReference(ServerClusterViewManager.class.getName());
		if (clusterViewManagerReference != null) {
			clusterViewManager = (ServerClusterViewManager) bundleContext.getService(clusterViewManagerReference);
		}
	}
	
	@PreDestroy
	public void stop() {
		// The null check covers a bean destroyed before start finished adding the listener.
		if (clusterViewManagerListener != null) {
			bundleContext.removeServiceListener(clusterViewManagerListener);
		}
		// Balances the getService call made for the stored reference so the framework's usage
		// count returns to its prior value.
		if (clusterViewManagerReference != null) {
			bundleContext.ungetService(clusterViewManagerReference);
		}
	}

	@Override
	public void addObjectInstance(ClusteredObjectInfo clusteredObjectInfo,
			CMIReference cmiReference) throws ServerClusterViewManagerException {
		// Exceptions from the service, such as ServerClusterViewManagerException, propagate
		// unchanged to the remote caller.
		clusterViewManager.addObjectInstance(clusteredObjectInfo, cmiReference);
	}

	@Override
	public void addPoolToEmpty(String objectName) {
		clusterViewManager.addPoolToEmpty(objectName);
	}

	@Override
	public void addServerToBlackList(ServerRef serverRef) {
		clusterViewManager.addServerToBlackList(serverRef);
	}

	@Override
	public Map<String, Set<String>> getAvailablePoliciesAndStrategies() {
		// Like every read here, the result comes straight from the service with no caching in the
		// bean, so repeated calls see the current cluster state.
		return clusterViewManager.getAvailablePoliciesAndStrategies();
	}

	@Override
	public String getBusinessName(String objectName) throws ObjectNotFoundException {
		return clusterViewManager.getBusinessName(objectName);
	}

	@Override
	public List<CMIReference> getCMIReferences(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getCMIReferences(objectName);
	}

	@Override
	public Set<String> getClusterNames() {
		return clusterViewManager.getClusterNames();
	}

	@Override
	public InetAddress getInetAddress() {
		return clusterViewManager.getInetAddress();
	}

	@Override
	public String getItfName(String objectName) throws ObjectNotFoundException {
		return clusterViewManager.getItfName(objectName);
	}

	@Override
	public JMXServiceURL getJMXServiceURL(String protocolName) {
		return clusterViewManager.getJMXServiceURL(protocolName);
	}

	@Override
	public int getNbClientsConnectedToProvider() {
		return clusterViewManager.getNbClientsConnectedToProvider();
	}

	@Override
	public Set<String> getObjectNames() {
		// This no-argument overload is the one the command-line client calls to list clustered
		// objects.
		return clusterViewManager.getObjectNames();
	}

	@Override
	public Set<String> getObjectNames(String clusterName) {
		// The clusterName argument is passed through without checks; how unknown names are handled
		// is left to the service.
		return clusterViewManager.getObjectNames(clusterName);
	}

	@Override
	public List<String> getProviderURLs(String protocolName)
			throws ServerClusterViewManagerException {
		return clusterViewManager.getProviderURLs(protocolName);
	}

	@Override
	public ServerRef getRefOnLocalRegistry(String protocolName) {
		return clusterViewManager.getRefOnLocalRegistry(protocolName);
	}

	@Override
	public Set<String> getServerObjectForProtocol(String serverUrl, String protocolName)
			throws ServerClusterViewManagerException {
		return clusterViewManager.getServerObjectForProtocol(serverUrl, protocolName);
	}

	@Override
	public Set<ServerId> getServerRefs(String protocolName)
			throws ServerClusterViewManagerException {
		return clusterViewManager.getServerRefs(protocolName);
	}

	@Override
	public boolean isReplicationManagerStarted() {
		return clusterViewManager.isReplicationManagerStarted();
	}

	@Override
	public boolean isServerBlackListed(ServerRef serverRef) {
		return clusterViewManager.isServerBlackListed(serverRef);
	}

	@Override
	public void removeCMIReference(CMIReference cmiReference) {
		clusterViewManager.removeCMIReference(cmiReference);
	}

	@Override
	public void removePoolToEmpty(String objectName) {
		clusterViewManager.removePoolToEmpty(objectName);
	}

	@Override
	public void removeServerFromBlackList(ServerRef serverRef) {
		clusterViewManager.removeServerFromBlackList(serverRef);
	}

	@Override
	public void setAlgorithmForPolicy(String objectName, String policyClassName, String strategyClassName,
			Map<String, Object> properties) throws ObjectNotFoundException {
		// Policy, strategy and properties are passed in one call rather than through the separate
		// setters below.
		clusterViewManager.setAlgorithmForPolicy(objectName, policyClassName, strategyClassName, properties);
	}

	@Override
	public void setDelayToRefresh(int delay) {
		// The delay is forwarded with no range check; zero or negative values are whatever the
		// service makes of them.
		clusterViewManager.setDelayToRefresh(delay);
	}

	@Override
	public void setLoadFactor(ServerRef serverRef, int loadFactor) {
		// No validation of loadFactor happens in the bean; the value reaches the service as given.
		clusterViewManager.setLoadFactor(serverRef, loadFactor);
	}

	@Override
	public void setPolicyClassName(String objectName, String policyClassName)
			throws ObjectNotFoundException {
		clusterViewManager.setPolicyClassName(objectName, policyClassName);
	}

	@Override
	public void setPoolConfiguration(String objectName, IPoolConfiguration poolConfiguration)
			throws ObjectNotFoundException {
		clusterViewManager.setPoolConfiguration(objectName, poolConfiguration);
	}

	@Override
	public void setPropertiesForPolicy(String objectName, Map<String, Object> properties)
			throws ObjectNotFoundException {
		// The properties map is handed over as received, replacing the whole set in one call,
		// unlike setPropertyForPolicy, which changes a single entry.
		clusterViewManager.setPropertiesForPolicy(objectName, properties);
	}

	@Override
	public void setPropertyForPolicy(String objectName, String propertyName, Object propertyValue)
			throws ObjectNotFoundException {
		clusterViewManager.setPropertyForPolicy(objectName, propertyName, propertyValue);
	}

	@Override
	public void setStrategyClassName(String objectName, String strategyClassName)
			throws ObjectNotFoundException {
		clusterViewManager.setStrategyClassName(objectName, strategyClassName);
	}

	@Override
	public Set<String> getApplicationExceptionNames(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getApplicationExceptionNames(objectName);
	}

	@Override
	public List<CMIReference> getCMIReferences(String objectName, String protocolName)
			throws ObjectNotFoundException {
		// Overload that narrows the references to one protocol; the one-argument version above
		// takes no protocol.
		return clusterViewManager.getCMIReferences(objectName, protocolName);
	}

	@Override
	public String getClusterName(String objectName) throws ObjectNotFoundException {
		return clusterViewManager.getClusterName(objectName);
	}

	@Override
	public long getDateOfProperties(String objectName) throws ObjectNotFoundException {
		return clusterViewManager.getDateOfProperties(objectName);
	}

	@Override
	public int getDelayToRefresh() {
		return clusterViewManager.getDelayToRefresh();
	}

	@Override
	public String getInitialContextFactoryName(String protocolName) {
		return clusterViewManager.getInitialContextFactoryName(protocolName);
	}

	@Override
	public Class<?> getInterface(String objectName) throws ObjectNotFoundException {
		return clusterViewManager.getInterface(objectName);
	}

	@Override
	public int getLoadFactor(ServerRef serverRef) throws ServerNotFoundException {
		return clusterViewManager.getLoadFactor(serverRef);
	}

	@Override
	public IPolicy<CMIReference> getPolicy(String objectName)
			throws ObjectNotFoundException {
		// The stateless bean keeps no per-object data, so policy lookups always reach the service.
		return clusterViewManager.getPolicy(objectName);
	}

	@Override
	public Class<? extends IPolicy<?>> getPolicyClass(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getPolicyClass(objectName);
	}

	@Override
	public String getPolicyClassName(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getPolicyClassName(objectName);
	}

	@Override
	public IPoolConfiguration getPoolConfiguration(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getPoolConfiguration(objectName);
	}

	@Override
	public Map<String, Object> getPropertiesForPolicy(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getPropertiesForPolicy(objectName);
	}

	@Override
	public Object getPropertyForPolicy(String objectName, String propertyName)
			throws ObjectNotFoundException {
		return clusterViewManager.getPropertyForPolicy(objectName, propertyName);
	}

	@Override
	public Set<String> getProtocols() {
		return clusterViewManager.getProtocols();
	}

	@Override
	public Class<? extends EJBObject> getRemoteClass(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getRemoteClass(objectName);
	}

	@Override
	public SessionId getSessionId() {
		// The bean holds no session state of its own; the session id is the service's.
		return clusterViewManager.getSessionId();
	}

	@Override
	public Class<? extends IStrategy<?>> getStrategyClass(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getStrategyClass(objectName);
	}

	@Override
	public String getStrategyClassName(String objectName)
			throws ObjectNotFoundException {
		return clusterViewManager.getStrategyClassName(objectName);
	}

	@Override
	public UUID getUUID() {
		return clusterViewManager.getUUID();
	}

	@Override
	public boolean hasState(String objectName) throws ObjectNotFoundException {
		return clusterViewManager.hasState(objectName);
	}

	@Override
	public boolean isClustered(String objectName) {
		return clusterViewManager.isClustered(objectName);
	}

	@Override
	public boolean isPoolToEmpty(String objectName) throws ObjectNotFoundException {
		return clusterViewManager.isPoolToEmpty(objectName);
	}

	@Override
	public boolean isReplicated(String objectName) throws ObjectNotFoundException {
		// Last forwarding method; like the rest, it adds no behavior beyond dereferencing the
		// shared field.
		return clusterViewManager.isReplicated(objectName);
	}

}
