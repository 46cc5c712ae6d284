package org.ow2.cmi.ha;

import java.io.Serializable;

/**
 * Stand-in for the clustering framework's identifier of a client session in a cluster.
 */
public class SessionId implements Serializable {

	private static final long serialVersionUID = 1L;
}
