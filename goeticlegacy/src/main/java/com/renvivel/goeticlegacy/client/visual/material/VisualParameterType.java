/*
 * Kinds of material parameter: three uniform shapes and one texture.
 */
package com.renvivel.goeticlegacy.client.visual.material;

public enum VisualParameterType {
    FLOAT,
    VEC2,
    VEC3,
    TEXTURE
}
