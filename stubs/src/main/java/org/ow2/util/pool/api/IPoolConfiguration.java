package org.ow2.util.pool.api;

import java.io.Serializable;

/**
 * Stand-in for the configuration of a pool of instances.
 */
public interface IPoolConfiguration extends Serializable {
}
