/*
 * Lifecycle states for construction designs and blueprint archive status.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

public enum ConstructionDesignState { ACTIVE, TRASHED, PURGED }
