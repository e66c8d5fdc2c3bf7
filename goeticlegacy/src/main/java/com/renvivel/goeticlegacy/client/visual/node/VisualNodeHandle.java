/*
 * Declares a path-identified handle for overriding a node's translation, rotation, scale,
 * visibility and morph weights, and for clearing those overrides.
 */
package com.renvivel.goeticlegacy.client.visual.node;

public interface VisualNodeHandle {
    String path();

    void setTranslation(float x, float y, float z);

    void setRotation(float x, float y, float z, float w);

    void setScale(float x, float y, float z);

    void setVisible(boolean visible);

    void setMorphWeights(float... weights);

    void clearMorphWeights();

    void clearTransformOverrides();
}
