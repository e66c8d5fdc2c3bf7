/*
 * Unchecked error VisualMaterial.bind throws when its shader or a uniform is missing.
 */
package com.renvivel.goeticlegacy.client.visual.material;

public final class VisualMaterialBindingException extends RuntimeException {
    public VisualMaterialBindingException(String message) {
        super(message);
    }
}
