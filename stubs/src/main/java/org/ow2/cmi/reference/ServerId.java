package org.ow2.cmi.reference;

import java.io.Serializable;

/**
 * Stand-in for the clustering framework's identifier of a server, as the cluster view answers it.
 */
public interface ServerId extends Serializable {
}
