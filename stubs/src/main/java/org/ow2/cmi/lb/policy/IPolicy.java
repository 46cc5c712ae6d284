package org.ow2.cmi.lb.policy;

/**
 * Stand-in for a load-balancing policy, which picks among the T of a clustered object.
 */
public interface IPolicy<T> {
}
