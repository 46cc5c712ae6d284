package org.ow2.cmi.reference;

/**
 * Stand-in for the clustering framework's exception: the cluster view knows no such server.
 */
public class ServerNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerNotFoundException(String message) {
		super(message);
	}
}
