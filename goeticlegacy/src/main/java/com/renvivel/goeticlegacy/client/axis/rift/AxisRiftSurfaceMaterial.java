/*
 * Looks up the sprite and RGB tint for one face of a block state from its baked model and caches
 * the results in a static map. resolve checks the cache and falls through to resolveUncached,
 * which picks a quad for the face and hands it to fromQuad. red, green and blue then scale the
 * tint's channels by a light factor.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

record AxisRiftSurfaceMaterial(TextureAtlasSprite sprite, int tint) {
    private static final Map<Key, AxisRiftSurfaceMaterial> CACHE = new HashMap<>();
    private static ClientLevel ownerLevel;
    private static long ownerTick = Long.MIN_VALUE;

    private record Key(BlockState state, BlockPos pos, Direction face) {}

    static AxisRiftSurfaceMaterial resolve(Minecraft mc, BlockState state, BlockPos pos, Direction face) {
        long tick = mc.f_91073_ == null ? Long.MIN_VALUE : mc.f_91073_.m_46467_();
        // The cache lives for a single level object and tick value. Any change, including the
        // level becoming null, empties it first.
        if (mc.f_91073_ != ownerLevel || tick != ownerTick) {
            clear();
            ownerLevel = mc.f_91073_;
            ownerTick = tick;
        }
        Key key = new Key(state, pos.m_7949_(), face);
        AxisRiftSurfaceMaterial cached = CACHE.get(key);
        if (cached != null) return cached;
        AxisRiftSurfaceMaterial material = resolveUncached(mc, state, pos, face);
        // Past 4096 entries, results are still returned but are no longer stored.
        if (CACHE.size() < 4096) CACHE.put(key, material);
        return material;
    }

    static void clear() { CACHE.clear(); ownerLevel = null; ownerTick = Long.MIN_VALUE; }

    private static AxisRiftSurfaceMaterial resolveUncached(Minecraft mc, BlockState state, BlockPos pos, Direction face) {
        BakedModel model = mc.m_91289_().m_110910_(state);
        ModelData data = model.getModelData(mc.f_91073_, pos, state, ModelData.EMPTY);
        long seed = state.m_60726_(pos);
        // Face-specific quads are searched first, then the null-side list, and each search gets a
        // fresh random source from the same state-and-position seed. With no match, the particle
        // sprite and white are used.
        for (BakedQuad quad : model.getQuads(state, face, RandomSource.m_216335_(seed), data, null))
            if (quad.m_111306_() == face) return fromQuad(mc, state, pos, quad);
        for (BakedQuad quad : model.getQuads(state, null, RandomSource.m_216335_(seed), data, null))
            if (quad.m_111306_() == face) return fromQuad(mc, state, pos, quad);
        return new AxisRiftSurfaceMaterial(model.getParticleIcon(data), 0xFFFFFF);
    }

    private static AxisRiftSurfaceMaterial fromQuad(Minecraft mc, BlockState state, BlockPos pos, BakedQuad quad) {
        // A quad without a tint, or a value of -1 from the color lookup, ends up white.
        int tint = quad.m_111304_()
            ? mc.m_91298_().m_92577_(state, mc.f_91073_, pos, quad.m_111305_())
            : -1;
        return new AxisRiftSurfaceMaterial(quad.m_173410_(), tint == -1 ? 0xFFFFFF : tint);
    }

    /**
     * Channels come from bits 16–23, 8–15 and 0–7, so tint 0x80FF00 at light 0.5 gives about 0.25,
     * 0.5 and 0.
     */
    float red(float light) { return ((tint >> 16) & 0xFF) / 255.0F * light; }
    float green(float light) { return ((tint >> 8) & 0xFF) / 255.0F * light; }
    float blue(float light) { return (tint & 0xFF) / 255.0F * light; }
}
