package org.ow2.jasmine.rules.cluster.ejb;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.EJBObject;
import javax.management.remote.JMXServiceURL;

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
import org.ow2.util.pool.api.IPoolConfiguration;

/**
 * Remote view on the server cluster view manager, exposing information
 * related to the clustering framework.
 */
public interface IEJBServerClusterViewManager {

    /**
     * Add an object in the cluster dictionary.
     * @param clusteredObjectInfo the ClusteredObjectInfo representing the object to register in the cluster
     * @param cmiReference the CMIReference describing the object provider to register
     * @throws ServerClusterViewManagerException if the object is not registered
     */
    void addObjectInstance(ClusteredObjectInfo clusteredObjectInfo, CMIReference cmiReference) throws ServerClusterViewManagerException;
    
    /**
     * Mark pool of objects for the given object as empty.
     * @param objectName name of the object to mark pool as empty.
     */
    void addPoolToEmpty(final String objectName);
    
    /**
     * Add the server to the black list.
     * @param serverRef the CMI reference of the server
     */
    void addServerToBlackList(ServerRef serverRef);
    
    /**
     * Get the list of all the algorithm values available (policies and strategies).
     * @return Map<String, Set<String>> available algorithms. The key is the type 
     * of algorithm (policy or strategy) and the value is the set of class names
     * available. 
     */
    Map<String, Set<String>> getAvailablePoliciesAndStrategies();
    
    /**
     * Get the business name used by the interface to a given object name.
     * @param objectName the name of the object requested.
     * @return the business name.
     * @throws ObjectNotFoundException
     */
    String getBusinessName(final String objectName) throws ObjectNotFoundException;
    
    /**
     * Get all CMI references for a given object name.
     * @param objectName the name of the object requested
     * @return the list of CMI references
     * @throws ObjectNotFoundException if no CMIReferences was found for the object
     */
    List<CMIReference> getCMIReferences(final String objectName) throws ObjectNotFoundException;

    /**
     * Gets the registered cluster names.
     * @return set of cluster names
     */
    Set<String> getClusterNames();
    
    /**
     * Get the inetAddress that is serving this node on the network.
     * @return the inetAddress of this node
     */
    InetAddress getInetAddress();
    
    /**
     * Get the itf name used to access a given object name.
     * @param objectName the name of the object requested.
     * @return the interface name.
     * @throws ObjectNotFoundException
     */
    String getItfName(String objectName) throws ObjectNotFoundException;
    
    /** 
     * Retrieve the JMX Service URL for a given protocol.
     * @param protocolName the protocol name requested
     * @return the JMX service URL for this protocol
     */
    JMXServiceURL getJMXServiceURL(String protocolName);
    
    /**
     * Get the number of clients connected to the provider.
     * @return number of client connections
     */
    int getNbClientsConnectedToProvider();

    /**
     * Return this cluster elements names. 
     * @return the set of elements names for this cluster.
     */
    Set<String> getObjectNames();
    
    /**
     * Return the object names of a given cluster. 
     * @param clusterName name of the cluster
     * @return the set of elements names for this cluster.
     */
    Set<String> getObjectNames(String clusterName);
    
    /**
     * Get provider URLs (server URLs) for a given protocol.
     * @param protocolName the protocol requested
     * @return the server URLs that provide this protocol
     * @throws ServerClusterViewManagerException
     */
    List<String> getProviderURLs(String protocolName) throws ServerClusterViewManagerException;
    
    /**
     * Retrieve the CMI server reference for a given protocol name.
     * @param protocolName the protocol requested
     * @return the server reference this protocol
     */
    ServerRef getRefOnLocalRegistry(String protocolName);
    
    /**
     * Get the set of object names for a given protocol and server URL.
     * @param serverUrl the server URL requested
     * @param protocolName the protocol requested
     * @return the set of all objects that are available in the server 
     * for the requested protocol
     * @throws ServerClusterViewManagerException
     */
    Set<String> getServerObjectForProtocol(String serverUrl, String protocolName) throws ServerClusterViewManagerException;
    
    /**
     * Get the list of server refs for a given protocol name.
     * @param protocolName the protocol requested
     * @return the server ids for this protocol name
     * @throws ServerClusterViewManagerException
     */
    Set<ServerId> getServerRefs(String protocolName) throws ServerClusterViewManagerException;

    /**
     * Detect if replication manager is started.
     * @return true if the replication manager is started.
     */
    boolean isReplicationManagerStarted();
    
    /**
     * Detect if the server is in the black list.
     * @param serverRef the server id requested
     * @return true if the server is in the black list
     */
    boolean isServerBlackListed(ServerRef serverRef);

    /**
     * Remove an object from cluster dictionary by specifying its CMIReference.
     * @param cmiReference the CMIReference provider to delete from 
     * the cluster dictionary
     */
    void removeCMIReference(final CMIReference cmiReference);
    
    /**
     * Unmark pool of objects for the given object as empty.
     * @param objectName name of the object to remove the pool to empty for it.
     */
    void removePoolToEmpty(final String objectName);

    /**
     * Remove the server from the black list.
     * @param serverRef the CMI reference of the server
     */
    void removeServerFromBlackList(final ServerRef serverRef);
    
    /**
     * Set algorithms (both policy and strategy) with associated properties
     * related to the policy.
     * @param objectName name of the object
     * @param policyClassName the policy class
     * @param strategyClassName the strategy class
     * @param properties properties associated to this node
     * @throws ObjectNotFoundException
     */
    void setAlgorithmForPolicy(String objectName, String policyClassName, String strategyClassName, Map<String, Object> properties) throws ObjectNotFoundException;
    
    /**
     * Set the delay to refresh object if this delay elapsed between two try to get the object
     * @param delay the new updateDelay
     */
    void setDelayToRefresh(final int delay);
    
    /**
     * Set the load factor for a given server reference.
     * @param serverRef the server reference of the server
     * @param loadFactor the load factor to assign
     */
    void setLoadFactor(ServerRef serverRef, int loadFactor);
    
    /**
     * Set the policy class name of a given object.
     * @param objectName the name of the object 
     * @param  policyClassName the class name requested of this policy
     * @throws ObjectNotFoundException
     */
    void setPolicyClassName(String objectName, String policyClassName) throws ObjectNotFoundException;
    
    /**
     * Set the pool configuration to use.
     * @param objectName the name of the object 
     * @param poolConfiguration the pool configuration to apply
     * @throws ObjectNotFoundException
     */
    void setPoolConfiguration(String objectName, IPoolConfiguration poolConfiguration) throws ObjectNotFoundException;
    
    /**
     * Apply properties to the policy created.
     * @param objectName name of the object
     * @param properties the properties configuration to apply for the policy
     * @throws ObjectNotFoundException
     */
    void setPropertiesForPolicy(String objectName, Map<String, Object> properties) throws ObjectNotFoundException;
    
    /**
     * Set a property for a policy.
     * @param objectName name of the object
     * @param propertyName name of the property
     * @param propertyValue value of the property
     * @throws ObjectNotFoundException
     */
    void setPropertyForPolicy(String objectName, String propertyName, Object propertyValue) throws ObjectNotFoundException;
    
    /**
     * Sets the strategy configuration of the policy for the clustered object.
     * @param objectName name of the object
     * @param strategyClassName the strategy class name requested of this policy
     * @throws ObjectNotFoundException
     */
    void setStrategyClassName(String objectName, String strategyClassName) throws ObjectNotFoundException;

    /**
     * Get the set of application exceptions for the given object.
     * @param objectName name of the object
     * @return set of names of all application exceptions for the object.
     * @throws ObjectNotFoundException
     */
    Set<String> getApplicationExceptionNames(String objectName) throws ObjectNotFoundException;

    /**
     * Get all CMI references for a given object name and protocol name.
     * @param objectName the name of the object requested
     * @param protocolName the name of the protocol 
     * @return the list of CMI references
     * @throws ObjectNotFoundException if no CMIReferences was found for the object
     */
    List<CMIReference> getCMIReferences(final String objectName, final String protocolName) throws ObjectNotFoundException;

    /**
     * Get the cluster name hosting a given object name.
     * @param objectName the objectName to find.
     * @return the cluster name for this object
     * @throws ObjectNotFoundException
     */
    String getClusterName(String objectName) throws ObjectNotFoundException;

    /**
     * Get the date of the properties associated with this policy.
     * @param objectName name of the object
     * @return date property
     * @throws ObjectNotFoundException
     */
    long getDateOfProperties(String objectName) throws ObjectNotFoundException;

    /**
     * Get the delay to refresh object if this delay elapsed between two try to get the object
     * @return the delay to refresh
     */
    int getDelayToRefresh();

    /**
     * Return the ICF name requested to access this object. 
     * @param protocolName the protocol requested
     * @return the context factory name for a given protocol
     */
    String getInitialContextFactoryName(String protocolName);

    /**
     * Get the interface class for a given object.
     * @param objectName the objectName to find.
     * @return the interface class for this object
     * @throws ObjectNotFoundException
     */
    Class<?> getInterface(String objectName) throws ObjectNotFoundException;

    /**
     * Get the load factor for a given server reference.
     * @param serverReference the server id to check
     * @throws ServerNotFoundException if server id is unknown
     * @return the load factor configured for this server
     */
    int getLoadFactor(ServerRef serverReference) throws ServerNotFoundException;

    /**
     * Get the policy that is associated with a given object name.
     * @param objectName the objectName to find.
     * @return the generic policy object for this object name.
     * @throws ObjectNotFoundException if the object is not created in the cluster
     */
    IPolicy<CMIReference> getPolicy(String objectName) throws ObjectNotFoundException;

    /**
     * Get the class of the policy used to distribute the calls between the servers.
     * @param objectName the objectName to find.
     * @return the class of the policy
     * @throws ObjectNotFoundException
     */
    Class<? extends IPolicy<?>> getPolicyClass(String objectName) throws ObjectNotFoundException;

    /**
     * Get the name of policy class that is associated with a given object name.
     * @param objectName the objectName to find.
     * @return the name of the policy configured for this object
     * @throws ObjectNotFoundException
     */
    String getPolicyClassName(String objectName) throws ObjectNotFoundException;

    /**
     * Get the pool configuration which applies for the given object.
     * @param objectName the objectName to find.
     * @return the configuration
     * @throws ObjectNotFoundException
     */
    IPoolConfiguration getPoolConfiguration(String objectName) throws ObjectNotFoundException;

    /**
     * Get the properties for the policy for the given clustered object.
     * @param objectName name of the object
     * @return all the properties for the policy.
     * @throws ObjectNotFoundException
     */
    Map<String, Object> getPropertiesForPolicy(String objectName) throws ObjectNotFoundException;

    /**
     * Get a property for a policy.
     * @param objectName name of the object
     * @param propertyName name of the property
     * @return the property requested
     * @throws ObjectNotFoundException
     */
    Object getPropertyForPolicy(String objectName, String propertyName) throws ObjectNotFoundException;

    /**
     * Get the registered protocols on the cluster.
     * @return set of protocols
     */
    Set<String> getProtocols();

    /**
     * Get the EJB remote interface class for a given object.
     * @param objectName the objectName to find.
     * @return the EJB remote class for this object
     * @throws ObjectNotFoundException
     */
    Class<? extends EJBObject> getRemoteClass(String objectName) throws ObjectNotFoundException;

    /**
     * Get the session id of the session for this subject in this cluster.
     * @return the session identifier for this cluster. null if the client is not connected with this cluster
     */
    SessionId getSessionId();

    /**
     * Get the strategy that is associated with a given object name.
     * @param objectName the objectName to find.
     * @return the strategy class for this policy.
     * @throws ObjectNotFoundException
     */
    Class<? extends IStrategy<?>> getStrategyClass(String objectName) throws ObjectNotFoundException;

    /**
     * Get the strategy canonical class name that is associated with the given object name.
     * @param objectName the objectName to find
     * @return the strategy canonical class name for this policy.
     * @throws ObjectNotFoundException
     */
    String getStrategyClassName(String objectName) throws ObjectNotFoundException;

    /**
     * Get the UUID of this server.
     * @return the UUID
     */
    UUID getUUID();

    /**
     * Return if the object has a state.
     * @param objectName the objectName to find
     * @return {@code true} if the object is stateful, {@code false} if it is stateless
     * @throws ObjectNotFoundException
     */
    boolean hasState(String objectName) throws ObjectNotFoundException;

    /**
     * Return if object is a clustered object.
     * @param objectName name of the object
     * @return true if the object is a clustered object, false otherwise.
     */
    boolean isClustered(String objectName);
    
    /**
     * Detect if the pool of objects for the given object is marked as empty.
     * @param objectName name of the object
     * @return true if the pool is empty, else false.
     * @throws ObjectNotFoundException if the object is not created in the cluster
     */
    boolean isPoolToEmpty(String objectName) throws ObjectNotFoundException;

    /**
     * Return if the object is replicated.
     * @param objectName the objectName to find.
     * @return true if the object is replicated, else false.
     * @throws ObjectNotFoundException if the object is not created in the cluster
     */
    boolean isReplicated(String objectName) throws ObjectNotFoundException;

}
