package org.ow2.cmi.info;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 * Stand-in for what registering a clustered object declares to the cluster view: its name and cluster,
 * its interface and business name, its EJB remote class if any, whether it has a state and is
 * replicated, its application exceptions, and its load-balancing policy, strategy and properties.
 */
public class ClusteredObjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String clusterName;

	private final Class<?> itf;

	private final String businessName;

	private final Class<? extends EJBObject> remoteClass;

	private final boolean stateful;

	private final boolean replicated;

	private final Set<String> applicationExceptionNames;

	private final String policyClassName;

	private final String strategyClassName;

	private final Map<String, Object> properties;

	public ClusteredObjectInfo(String name, String clusterName, Class<?> itf, String businessName,
			Class<? extends EJBObject> remoteClass, boolean stateful, boolean replicated,
			Set<String> applicationExceptionNames, String policyClassName, String strategyClassName,
			Map<String, Object> properties) {
		this.name = name;
		this.clusterName = clusterName;
		this.itf = itf;
		this.businessName = businessName;
		this.remoteClass = remoteClass;
		this.stateful = stateful;
		this.replicated = replicated;
		this.applicationExceptionNames = applicationExceptionNames;
		this.policyClassName = policyClassName;
		this.strategyClassName = strategyClassName;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String getClusterName() {
		return clusterName;
	}

	public Class<?> getItf() {
		return itf;
	}

	public String getBusinessName() {
		return businessName;
	}

	public Class<? extends EJBObject> getRemoteClass() {
		return remoteClass;
	}

	public boolean hasState() {
		return stateful;
	}

	public boolean isReplicated() {
		return replicated;
	}

	public Set<String> getApplicationExceptionNames() {
		return applicationExceptionNames;
	}

	public String getPolicyClassName() {
		return policyClassName;
	}

	public String getStrategyClassName() {
		return strategyClassName;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
