package org.ow2.cmi.reference;

/**
 * Stand-in for the clustering framework's exception: no clustered object has the given name.
 */
public class ObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
