package org.ow2.cmi.controller.server;

/**
 * Stand-in for the clustering framework's exception: a cluster view operation failed, such as a registration.
 */
public class ServerClusterViewManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerClusterViewManagerException(String message) {
		super(message);
	}
}
