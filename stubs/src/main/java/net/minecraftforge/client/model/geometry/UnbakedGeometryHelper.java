// Stand-in for Forge's net.minecraftforge.client.model.geometry.UnbakedGeometryHelper (host type; only what the mod uses).
package net.minecraftforge.client.model.geometry;

import org.joml.Matrix4f;

import com.mojang.math.Transformation;

import net.minecraft.client.resources.model.ModelState;

public class UnbakedGeometryHelper {
    /** The state with the root transform applied after its own rotation (the state itself for the identity). */
    public static ModelState composeRootTransformIntoModelState(ModelState modelState, Transformation rootTransform) {
        if (rootTransform == null || rootTransform == Transformation.IDENTITY) return modelState;
        Transformation composed = new Transformation(new Matrix4f(modelState.m_6189_().m_252783_()).mul(rootTransform.m_252783_()));
        boolean uvLocked = modelState.m_7538_();
        return new ModelState() {
            @Override
            public Transformation m_6189_() {
                return composed;
            }

            @Override
            public boolean m_7538_() {
                return uvLocked;
            }
        };
    }
}
