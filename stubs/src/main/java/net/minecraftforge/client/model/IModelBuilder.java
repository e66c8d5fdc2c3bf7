// Stand-in for Forge's net.minecraftforge.client.model.IModelBuilder (host type; collects the quads of a model being baked).
package net.minecraftforge.client.model;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

public interface IModelBuilder<T extends IModelBuilder<T>> {
    T addCulledFace(Direction facing, BakedQuad quad);

    T addUnculledFace(BakedQuad quad);
}
