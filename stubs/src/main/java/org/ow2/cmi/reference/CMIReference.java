package org.ow2.cmi.reference;

import java.io.Serializable;

/**
 * Stand-in for the clustering framework's reference on an instance of a clustered object: the server
 * that provides it and the object's name. Two references are equal when both are.
 */
public class CMIReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ServerRef serverRef;

	private final String objectName;

	public CMIReference(ServerRef serverRef, String objectName) {
		this.serverRef = serverRef;
		this.objectName = objectName;
	}

	public ServerRef getServerRef() {
		return serverRef;
	}

	public String getObjectName() {
		return objectName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CMIReference && serverRef.equals(((CMIReference) other).serverRef)
				&& objectName.equals(((CMIReference) other).objectName);
	}

	@Override
	public int hashCode() {
		return 31 * serverRef.hashCode() + objectName.hashCode();
	}

	@Override
	public String toString() {
		return objectName + "@" + serverRef;
	}
}
