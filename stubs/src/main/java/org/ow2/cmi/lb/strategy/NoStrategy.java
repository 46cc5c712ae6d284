package org.ow2.cmi.lb.strategy;

import java.io.Serializable;

/**
 * Stand-in for a load-balancing strategy that the cluster view offers; it holds no balancing logic.
 */
public class NoStrategy<T> implements IStrategy<T>, Serializable {

	private static final long serialVersionUID = 1L;
}
