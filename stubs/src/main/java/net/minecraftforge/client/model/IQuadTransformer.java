// Stand-in for Forge's net.minecraftforge.client.model.IQuadTransformer (host type; changes a baked quad's vertex data).
package net.minecraftforge.client.model;

import net.minecraft.client.renderer.block.model.BakedQuad;

@FunctionalInterface
public interface IQuadTransformer {
    /** Ints per vertex in a baked quad: position (3), colour, uv (2), light, normal. */
    int STRIDE = 8;
    int POSITION = 0;
    int NORMAL = 7;

    void processInPlace(BakedQuad quad);
}
