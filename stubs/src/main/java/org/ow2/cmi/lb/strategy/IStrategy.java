package org.ow2.cmi.lb.strategy;

/**
 * Stand-in for a load-balancing strategy, which narrows the T that a policy picks among.
 */
public interface IStrategy<T> {
}
