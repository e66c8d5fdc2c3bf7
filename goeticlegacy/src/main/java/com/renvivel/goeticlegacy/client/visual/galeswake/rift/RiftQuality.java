/*
 * Three quality levels that a render context carries for layers to read.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

public enum RiftQuality { LOW, MEDIUM, HIGH }
