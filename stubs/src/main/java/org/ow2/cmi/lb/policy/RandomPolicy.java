package org.ow2.cmi.lb.policy;

import java.io.Serializable;

/**
 * Stand-in for a load-balancing policy that the cluster view offers; it holds no balancing logic.
 */
public class RandomPolicy<T> implements IPolicy<T>, Serializable {

	private static final long serialVersionUID = 1L;
}
