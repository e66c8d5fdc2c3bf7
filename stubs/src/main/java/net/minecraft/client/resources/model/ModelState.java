// Stand-in for net.minecraft.client.resources.model.ModelState (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

/** The rotation a model is baked with. */
public interface ModelState {
    default Transformation m_6189_() {
        return Transformation.IDENTITY;
    }

    default boolean m_7538_() {
        return false;
    }
}
