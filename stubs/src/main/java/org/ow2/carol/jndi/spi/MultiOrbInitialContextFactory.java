package org.ow2.carol.jndi.spi;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import stubs.RemoteInvoker;

/**
 * Stand-in for the JNDI factory of the multi-protocol naming layer, on RMI alone: its context is the
 * RMI registry at java.naming.provider.url (default rmi://localhost:1099), and a lookup of a bean's
 * remote view answers a proxy of its interface whose calls reach the bean.
 */
public class MultiOrbInitialContextFactory implements InitialContextFactory {

	public static final String DEFAULT_PROVIDER_URL = "rmi://localhost:1099";

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Hashtable<Object, Object> registryEnvironment = new Hashtable<>(environment);
		registryEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		if (!registryEnvironment.containsKey(Context.PROVIDER_URL)) {
			registryEnvironment.put(Context.PROVIDER_URL, DEFAULT_PROVIDER_URL);
		}
		return new InitialContext(registryEnvironment) {
			@Override
			public Object lookup(String name) throws NamingException {
				Object bound = super.lookup(name);
				return bound instanceof RemoteInvoker ? proxy((RemoteInvoker) bound) : bound;
			}
		};
	}

	private static Object proxy(RemoteInvoker invoker) throws NamingException {
		try {
			Class<?> itf = Class.forName(invoker.getInterfaceName(), true, Thread.currentThread().getContextClassLoader());
			return Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[] {itf},
					(proxy, method, args) -> invoker.invoke(method.getName(), method.getParameterTypes(), args));
		} catch (RemoteException | ClassNotFoundException e) {
			CommunicationException exception = new CommunicationException("Cannot reach the remote view");
			exception.setRootCause(e);
			throw exception;
		}
	}
}
