package stubs;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in's own remote side of a bean's remote interface: Host binds one for each interface, and the
 * stand-in JNDI factory turns it back into a proxy of that interface.
 */
public interface RemoteInvoker extends Remote {

	String getInterfaceName() throws RemoteException;

	/** Calls the bean's method; throws what the bean threw. */
	Object invoke(String methodName, Class<?>[] parameterTypes, Object[] args) throws Exception;
}
