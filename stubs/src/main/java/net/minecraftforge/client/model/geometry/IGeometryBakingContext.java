// Stand-in for Forge's net.minecraftforge.client.model.geometry.IGeometryBakingContext (host type; what a geometry sees while baking).
package net.minecraftforge.client.model.geometry;

import com.mojang.math.Transformation;

import net.minecraft.client.resources.model.Material;

public interface IGeometryBakingContext {
    /** The material a texture name (such as "#all") stands for. */
    Material getMaterial(String name);

    Transformation getRootTransform();
}
