/*
 * Command-line client that looks up the remote cluster EJB through JNDI using the Carol multi-ORB
 * context factory, casts it to IEJBServerClusterViewManager and prints each clustered object name
 * that getObjectNames returns.
 */
package org.ow2.jasmine.rules.cluster.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.ow2.jasmine.rules.cluster.ejb.IEJBServerClusterViewManager;

public class Client {

	public static void main(String[] args) throws Exception {
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> env = new Hashtable(1);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.ow2.carol.jndi.spi.MultiOrbInitialContextFactory");
		InitialContext initialContext = new InitialContext(env);

		// The lookup name joins the bean class name, the interface name and "@Remote", so renaming
		// either type changes it.
		Object clusterViewManager = initialContext.lookup("org.ow2.jasmine.rules.cluster.ejb.EJBServerClusterViewManager_" + IEJBServerClusterViewManager.class.getName() + "@Remote");

		System.out.println("Clustered objects:");
		for(String objectName : ((IEJBServerClusterViewManager) clusterViewManager).getObjectNames()){
			System.out.println("* " + objectName);			
		}
	}
}
