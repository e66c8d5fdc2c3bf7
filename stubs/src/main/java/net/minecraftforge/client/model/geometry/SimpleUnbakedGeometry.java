// Stand-in for Forge's net.minecraftforge.client.model.geometry.SimpleUnbakedGeometry (host type; a geometry that bakes by adding quads).
package net.minecraftforge.client.model.geometry;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.model.IModelBuilder;

/**
 * Unlike Forge's class, this one has no bake method, so nothing here calls addQuads.
 */
public abstract class SimpleUnbakedGeometry<T extends SimpleUnbakedGeometry<T>> implements IUnbakedGeometry<T> {
    protected abstract void addQuads(IGeometryBakingContext owner, IModelBuilder<?> modelBuilder, ModelBaker baker,
                                     Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelTransform,
                                     ResourceLocation modelLocation);
}
