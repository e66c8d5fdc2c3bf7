/*
 * Draws a rotating, bobbing miniature of a structure preview inside a tooltip box, using the block
 * textures from the client's baked models. render sizes and places the miniature from box
 * fractions, rotates every preview block about the footprint centre, and sorts the blocks from far
 * to near. Each block is then emitted either as a projected textured cube with up to three visible
 * faces or as its model's own quads. Colours pass through themedColor, which blends each block's
 * texture tint with a rarity colour and a time-driven highlight. All vertices go to one consumer
 * at one depth, so draw order alone decides what covers what.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/** Textured tooltip miniature rendered from the current client block model directly into the tooltip buffer. */
public final class EchoTooltipVoxelRenderer {
    /**
     * Default placement puts the footprint centre 76% across and 70% down the box, and limits the
     * footprint to 30% of the box width and the height to 56% of the box height.
     */
    public static void render(TooltipRenderContext context, StructurePreviewData preview, PrefabRarity rarity) {
        render(context, preview, rarity, 0.76F, 0.70F, 0.30F, 0.56F);
    }

    /**
     * Same miniature, but standing in the middle of the box and filling most of it, for panels
     * that show one structure on its own.
     */
    public static void renderCentered(TooltipRenderContext context, StructurePreviewData preview, PrefabRarity rarity) {
        render(context, preview, rarity, 0.50F, 0.80F, 0.60F, 0.72F);
    }

    /**
     * The fractions place the footprint centre (anchorShareX, anchorShareY of the box) and bound the
     * footprint span (widthShare of the box width) and the projected height (heightShare of the
     * box height).
     */
    private static void render(TooltipRenderContext context, StructurePreviewData preview, PrefabRarity rarity,
                               float anchorShareX, float anchorShareY, float widthShare, float heightShare) {
        // With no blocks nothing is drawn, and the closing graphics call at the end is skipped
        // too.
        if (preview.blocks().isEmpty()) return;

        float boxWidth = context.width();
        float boxHeight = context.height();
        // The footprint diagonal scaled by 0.58 bounds how wide the rotated footprint can get. For
        // sizeX = sizeZ = 10 this gives 14.14 * 0.58 = 8.20, so footprintSpan is 16.40 and
        // projectedHeight is sizeY + 4.27.
        float halfDiagonal = (float) Math.hypot(preview.sizeX(), preview.sizeZ()) * 0.58F;
        float footprintSpan = Math.max(1.0F, halfDiagonal * 2.0F);
        float projectedHeight = Math.max(1.0F, preview.sizeY() + halfDiagonal * 0.52F);
        // The scale is the tighter of the width and height limits. In a 200x100 box with default
        // shares and sizeY 5, the width limit is 60 / 16.40 = 3.66 and the height limit is 56 /
        // 9.27 = 6.04, so one block spans 3.66 units.
        float scale = Math.min(
                (boxWidth * widthShare) / footprintSpan,
                (boxHeight * heightShare) / projectedHeight);
        // The 0.28 floor keeps very large structures visible, even if they then spill past their
        // share of the box.
        scale = Math.max(scale, 0.28F);

        float anchorX = context.left() + boxWidth * anchorShareX;
        float anchorY = context.top() + boxHeight * anchorShareY;
        Minecraft mc = Minecraft.m_91087_();
        // When mc.f_91073_ is present, the angle follows m_46467_() plus the m_91296_() fraction.
        // Otherwise wall-clock milliseconds modulo 120000, divided by 50, give a value from 0 to
        // 2400.
        float rotationTicks = mc.f_91073_ != null
                ? mc.f_91073_.m_46467_() + mc.m_91296_()
                : (System.currentTimeMillis() % 120000L) / 50.0F;
        // At 0.0105 radians per unit, a full turn takes about 598 units.
        float yaw = rotationTicks * 0.0105F;
        float cos = (float) Math.cos(yaw);
        float sin = (float) Math.sin(yaw);
        // screenRight and screenDown are the screen-space steps of one block along world +X and
        // +Z. The vertical part is squashed by 0.45. At yaw 0 they are (1, 0.45) and (-1, 0.45),
        // which forms a diamond footprint.
        float screenRightX = cos - sin;
        float screenRightY = (cos + sin) * 0.45F;
        float screenDownX = -sin - cos;
        float screenDownY = (-sin + cos) * 0.45F;
        // These give the change in depth (rotatedX + rotatedZ) for one step along +X and along +Z.
        // A non-negative value means that side faces the viewer.
        float depthTowardEastX = cos + sin;
        float depthTowardSouthZ = cos - sin;
        // Centre of the index range: sizeX 10 gives 4.5, so indices 0..9 sit symmetrically around
        // it.
        float localCenterX = (preview.sizeX() - 1) * 0.5F;
        float localCenterZ = (preview.sizeZ() - 1) * 0.5F;
        // Vertical bob of up to ±1.35 units, with a period of about 96.7 units of rotationTicks.
        float hover = (float) Math.sin(rotationTicks * 0.065F) * 1.35F;

        List<RenderVoxel> voxels = new ArrayList<>(preview.blocks().size());
        // Position-to-state lookup used for neighbour occlusion. A later entry at the same
        // position replaces an earlier one.
        Map<BlockPos, Integer> occupied = new HashMap<>(preview.blocks().size() * 2);
        for (StructurePreviewData.BlockInfo voxel : preview.blocks()) {
            occupied.put(new BlockPos(voxel.x(), voxel.y(), voxel.z()), voxel.blockStateId());
            float localX = voxel.x() - localCenterX;
            float localZ = voxel.z() - localCenterZ;
            float rotatedX = localX * cos - localZ * sin;
            float rotatedZ = localX * sin + localZ * cos;
            // Depth grows toward the viewer. Deeper voxels are drawn lower on screen and later in
            // the order.
            voxels.add(new RenderVoxel(voxel, rotatedX, rotatedZ, rotatedX + rotatedZ));
        }
        // Painter's order: farther voxels first, and at equal depth lower voxels first, so nearer
        // and higher blocks paint over the ones behind and beneath them.
        voxels.sort(Comparator
                .comparingDouble(RenderVoxel::depth)
                .thenComparingInt(voxel -> voxel.voxel().y()));

        Matrix4f matrix = context.graphics().m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = context.graphics().m_280091_()
                .m_6299_(ModRenderTypes.tooltipTexturedVoxelOverlay());
        // The cache lives for one render call and holds sprite and tint per state and face. Themed
        // colours are not cached because they depend on position and time.
        Map<Long, FaceMaterial> materialCache = new HashMap<>();
        // Every vertex shares this one depth, just in front of context.z.
        float faceDepth = context.z() + 0.015F;

        for (RenderVoxel render : voxels) {
            // cameraX is the screen x of the voxel's vertical axis. bottomCenterY is the screen y
            // of its bottom face centre: depth moves it down, height moves it up by one scale per
            // level.
            float cameraX = anchorX + (render.rotatedX() - render.rotatedZ()) * scale;
            float bottomCenterY = anchorY
                    + render.depth() * scale * 0.45F
                    - render.voxel().y() * scale + hover;
            BlockPos position = new BlockPos(render.voxel().x(), render.voxel().y(), render.voxel().z());
            int stateId = render.voxel().blockStateId();
            BlockState state = Block.m_49803_(stateId);
            // Only the +X or -X side, and the +Z or -Z side, that faces the viewer is ever drawn.
            Direction positiveX = depthTowardEastX >= 0 ? Direction.EAST : Direction.WEST;
            Direction positiveZ = depthTowardSouthZ >= 0 ? Direction.SOUTH : Direction.NORTH;

            // A face is hidden only when the neighbour on that side is a full cube. An empty
            // neighbour leaves it visible.
            boolean topVisible = !fullyOccludedBy(mc, occupied.get(position.m_7494_()));
            boolean xVisible = !fullyOccludedBy(mc, occupied.get(position.m_121945_(positiveX)));
            boolean zVisible = !fullyOccludedBy(mc, occupied.get(position.m_121945_(positiveZ)));
            // Blocks that isFullCube rejects are drawn from their model quads, and the three
            // visibility flags are not applied to them.
            if (!isFullCube(mc, state)) {
                drawBakedModel(
                        consumer, matrix, mc, state, render.voxel(), preview, rarity, rotationTicks,
                        localCenterX, localCenterZ, anchorX, anchorY, hover, scale,
                        cos, sin, faceDepth, positiveX, positiveZ);
                continue;
            }

            FaceAppearance top = appearance(
                    mc, materialCache, stateId, Direction.UP,
                    render.voxel(), preview, rarity, rotationTicks);
            FaceAppearance xFace = appearance(
                    mc, materialCache, stateId, positiveX,
                    render.voxel(), preview, rarity, rotationTicks);
            FaceAppearance zFace = appearance(
                    mc, materialCache, stateId, positiveZ,
                    render.voxel(), preview, rarity, rotationTicks);

            drawProjectedCube(consumer, matrix, cameraX, bottomCenterY, faceDepth,
                    scale, screenRightX, screenRightY, screenDownX, screenDownY,
                    depthTowardEastX, depthTowardSouthZ,
                    topVisible, xVisible, zVisible, top, xFace, zFace);
        }

        context.graphics().m_280262_();
    }

    /**
     * Without a level, state.m_60815_() decides. With one, the state's shape at BlockPos.f_121853_
     * is tested with Block.m_49916_.
     */
    private static boolean isFullCube(Minecraft mc, BlockState state) {
        return mc.f_91073_ == null
                ? state.m_60815_()
                : Block.m_49916_(state.m_60768_(mc.f_91073_, BlockPos.f_121853_));
    }

    /**
     * A null state id means no block there, which never occludes.
     */
    private static boolean fullyOccludedBy(Minecraft mc, Integer stateId) {
        return stateId != null && isFullCube(mc, Block.m_49803_(stateId));
    }

    /**
     * Quads are taken from the culled lists for the three viewer-facing directions, then from the
     * unculled list filtered by each quad's direction. Quads facing down or away are skipped. The
     * fixed seed makes the same model quads come back every frame.
     */
    private static void drawBakedModel(
            VertexConsumer consumer, Matrix4f matrix, Minecraft mc,
            BlockState state, StructurePreviewData.BlockInfo voxel, StructurePreviewData preview,
            PrefabRarity rarity, float rotationTicks, float localCenterX, float localCenterZ,
            float anchorX, float anchorY, float hover, float scale,
            float cos, float sin, float faceDepth, Direction positiveX, Direction positiveZ) {
        BakedModel model = mc.m_91289_().m_110910_(state);
        RandomSource random = RandomSource.m_216335_(voxel.blockStateId() * 31L);
        for (Direction face : new Direction[] { Direction.UP, positiveX, positiveZ }) {
            for (BakedQuad quad : model.m_213637_(state, face, random)) {
                drawBakedQuad(consumer, matrix, mc, state, quad, voxel, preview, rarity, rotationTicks,
                        localCenterX, localCenterZ, anchorX, anchorY, hover, scale, cos, sin, faceDepth);
            }
        }
        for (BakedQuad quad : model.m_213637_(state, null, random)) {
            Direction face = quad.m_111306_();
            if (face == Direction.UP || face == positiveX || face == positiveZ) {
                drawBakedQuad(consumer, matrix, mc, state, quad, voxel, preview, rarity, rotationTicks,
                        localCenterX, localCenterZ, anchorX, anchorY, hover, scale, cos, sin, faceDepth);
            }
        }
    }

    private static void drawBakedQuad(
            VertexConsumer consumer, Matrix4f matrix, Minecraft mc,
            BlockState state, BakedQuad quad, StructurePreviewData.BlockInfo voxel,
            StructurePreviewData preview, PrefabRarity rarity, float rotationTicks,
            float localCenterX, float localCenterZ, float anchorX, float anchorY,
            float hover, float scale, float cos, float sin, float faceDepth) {
        // Untinted quads keep white. A tinted quad uses the colour from m_92577_, and -1 from it
        // is also treated as white.
        int tint = 0xFFFFFF;
        if (quad.m_111304_()) {
            tint = mc.m_91298_().m_92577_(
                    state, mc.f_91073_, BlockPos.f_121853_, quad.m_111305_());
            if (tint == -1) tint = 0xFFFFFF;
        }
        // Per-direction light factors imitate a fixed light. The top is brightened, X sides are
        // darkest, Z sides are in between, and any other direction gets 0.55.
        float faceShade = switch (quad.m_111306_()) {
            case UP -> 1.08F;
            case EAST, WEST -> 0.68F;
            case NORTH, SOUTH -> 0.86F;
            default -> 0.55F;
        };
        int color = shade(themedColor(tint & 0xFFFFFF, voxel, preview, rarity, rotationTicks),
                faceShade, 240);
        // The packed vertex data holds four vertices of equal stride. Ints 0-2 are the model-space
        // position floats and ints 4-5 are the atlas UV.
        int[] data = quad.m_111303_();
        int stride = data.length / 4;
        for (int i = 0; i < 4; i++) {
            int offset = i * stride;
            float localX = Float.intBitsToFloat(data[offset]);
            float localY = Float.intBitsToFloat(data[offset + 1]);
            float localZ = Float.intBitsToFloat(data[offset + 2]);
            // Model coordinates run 0..1 inside the block, so subtracting 0.5 centres them on the
            // voxel's axis, as the cube path does. For x = 2 and localCenterX 4.5, model x 0 gives
            // -3.0 and model x 1 gives -2.0. The same rotation and projection as render's then
            // follow.
            float x = voxel.x() + localX - 0.5F - localCenterX;
            float z = voxel.z() + localZ - 0.5F - localCenterZ;
            float rotatedX = x * cos - z * sin;
            float rotatedZ = x * sin + z * cos;
            float sx = anchorX + (rotatedX - rotatedZ) * scale;
            // Model y is added to the voxel level with no shift, so model y 0 lands on
            // bottomCenterY's level.
            float sy = anchorY
                    + (rotatedX + rotatedZ) * scale * 0.45F
                    - (voxel.y() + localY) * scale + hover;
            float u = Float.intBitsToFloat(data[offset + 4]);
            float v = Float.intBitsToFloat(data[offset + 5]);
            consumer.m_252986_(matrix, sx, sy, faceDepth).m_193479_(color).m_7421_(u, v).m_5752_();
        }
    }

    /**
     * Returns an ARGB colour with alpha 230. The callers pass it to shade, which keeps only the
     * RGB and sets its own alpha.
     */
    private static int themedColor(int source, StructurePreviewData.BlockInfo voxel,
            StructurePreviewData preview, PrefabRarity rarity, float rotationTicks) {
        float red = (source >> 16 & 0xFF) / 255.0F;
        float green = (source >> 8 & 0xFF) / 255.0F;
        float blue = (source & 0xFF) / 255.0F;
        // Luma with Rec. 709 weights lets brighter textures get a slightly stronger lift below.
        float sourceLuma = red * 0.2126F + green * 0.7152F + blue * 0.0722F;
        // Height spans 0..1 across the levels, with the divisor at least 1, and the plan offsets
        // slant the phase, so highlight bands sweep diagonally through the structure over time.
        float heightMix = voxel.y() / Math.max(1.0F, preview.sizeY() - 1.0F);
        float planMix = voxel.x() / Math.max(1.0F, preview.sizeX());
        float depthMix = voxel.z() / Math.max(1.0F, preview.sizeZ());
        float phase = heightMix * 0.42F + planMix * 0.18F - depthMix * 0.13F
                + rotationTicks * 0.0022F;

        int rarityColor = rarity == PrefabRarity.TRANSCENDENT
                ? spectralColor(phase)
                : rarityColor(rarity);
        // The lift ranges from 0.78 for black to 1.12 for white. White 0xFFFFFF becomes 285 per
        // channel and is clamped to 255.
        int sourceLit = scaleRgb(source, 0.78F + sourceLuma * 0.34F);
        float rarityWeight = rarity == PrefabRarity.TRANSCENDENT ? 0.23F : 0.14F;
        int themed = mixColor(sourceLit, rarityColor, rarityWeight, 230);
        // Sparkle mixes in 2.5% to 8% of near-white, peaking where the phase sine is positive.
        float sparkle = 0.025F + 0.055F * Math.max(0.0F,
                (float) Math.sin(phase * Math.PI * 2.0));
        return mixColor(themed, 0xF8FBFF, sparkle, 230);
    }

    private static int rarityColor(PrefabRarity rarity) {
        return switch (rarity) {
            case INITIATE -> 0xD8E6F7;
            case COMMON -> 0x8290A6;
            case UNCOMMON -> 0x48D47A;
            case RARE -> 0x5482FF;
            case EPIC -> 0xF4A62A;
            case TRANSCENDENT -> 0xB868FF;
        };
    }

    /**
     * Cosine palette with channels offset by 0.32 and 0.65 of a cycle. Each channel stays between
     * 0.16 and 1.0 of full, which is 41 to 255.
     */
    private static int spectralColor(float phase) {
        float tau = 6.2831855F;
        int red = Math.round((0.58F + 0.42F * (float) Math.cos(tau * phase)) * 255);
        int green = Math.round((0.58F + 0.42F * (float) Math.cos(tau * (phase + 0.32F))) * 255);
        int blue = Math.round((0.58F + 0.42F * (float) Math.cos(tau * (phase + 0.65F))) * 255);
        return clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    /**
     * amount is clamped to 0..1, then each channel is interpolated linearly, and the given alpha
     * goes in the top byte.
     */
    private static int mixColor(int from, int to, float amount, int alpha) {
        amount = Math.max(0.0F, Math.min(1.0F, amount));
        int red = Math.round(((from >> 16) & 0xFF) * (1.0F - amount)
                + ((to >> 16) & 0xFF) * amount);
        int green = Math.round(((from >> 8) & 0xFF) * (1.0F - amount)
                + ((to >> 8) & 0xFF) * amount);
        int blue = Math.round((from & 0xFF) * (1.0F - amount)
                + (to & 0xFF) * amount);
        return alpha << 24 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    /**
     * The result carries no alpha byte. Channels are clamped to 0..255 after scaling.
     */
    private static int scaleRgb(int color, float factor) {
        return clamp(Math.round(((color >> 16) & 0xFF) * factor)) << 16
                | clamp(Math.round(((color >> 8) & 0xFF) * factor)) << 8
                | clamp(Math.round((color & 0xFF) * factor));
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    private EchoTooltipVoxelRenderer() {}

    /**
     * depth is rotatedX + rotatedZ and serves as the primary sort key.
     */
    private record RenderVoxel(StructurePreviewData.BlockInfo voxel,
            float rotatedX, float rotatedZ, float depth) {}

    private static FaceAppearance appearance(
            Minecraft mc, Map<Long, FaceMaterial> cache, int stateId,
            Direction face, StructurePreviewData.BlockInfo voxel, StructurePreviewData preview,
            PrefabRarity rarity, float rotationTicks) {
        // The direction ordinal fits in the low 3 bits and the state id is shifted above it in a
        // long, so each state and face pair gets its own key.
        long key = ((long) stateId << 3) | face.ordinal();
        FaceMaterial material = cache.computeIfAbsent(key,
                ignored -> faceMaterial(mc, stateId, face));
        return new FaceAppearance(material.sprite(),
                themedColor(material.tint(), voxel, preview, rarity, rotationTicks));
    }

    /**
     * Only the first quad on the face supplies the sprite and tint. A face with no quads falls
     * back to model.m_6160_() with a white tint.
     */
    private static FaceMaterial faceMaterial(Minecraft mc, int stateId, Direction face) {
        BlockState state = Block.m_49803_(stateId);
        BakedModel model = mc.m_91289_().m_110910_(state);
        List<BakedQuad> quads = model.m_213637_(
                state, face, RandomSource.m_216335_(stateId * 31L + face.ordinal()));
        if (quads.isEmpty()) return new FaceMaterial(model.m_6160_(), 0xFFFFFF);
        BakedQuad quad = quads.get(0);
        int tint = 0xFFFFFF;
        if (quad.m_111304_()) {
            tint = mc.m_91298_().m_92577_(
                    state, mc.f_91073_, BlockPos.f_121853_, quad.m_111305_());
            if (tint == -1) tint = 0xFFFFFF;
        }
        return new FaceMaterial(quad.m_173410_(), tint & 0xFFFFFF);
    }

    /**
     * Cached per state and face: sprite and RGB tint without alpha.
     */
    private record FaceMaterial(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            int tint) {}
    /**
     * Per-voxel result: cached sprite plus the themed colour.
     */
    private record FaceAppearance(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            int color) {}

    private static void drawProjectedCube(
            VertexConsumer consumer, Matrix4f matrix,
            float centerX, float bottomCenterY, float z, float size,
            float rightX, float rightY, float downX, float downY,
            float depthTowardEastX, float depthTowardSouthZ,
            boolean drawTop, boolean drawXFace, boolean drawZFace,
            FaceAppearance top, FaceAppearance xFace, FaceAppearance zFace) {
        // Half-block offsets along world X (e) and world Z (n). For yaw 0 and size 4 they are (2,
        // 0.9) and (-2, 0.9).
        float ex = rightX * size * 0.5F;
        float ey = rightY * size * 0.5F;
        float nx = downX * size * 0.5F;
        float ny = downY * size * 0.5F;

        // Corner suffixes give the X then Z side, with 0 for minus and 1 for plus. The y values
        // are bottom corners, and the toY values are the same corners lifted by one block height.
        // In the example, corner 00 sits 1.8 above the centre and 11 sits 1.8 below it.
        float y00 = bottomCenterY - ey - ny;
        float y10 = bottomCenterY + ey - ny;
        float y11 = bottomCenterY + ey + ny;
        float y01 = bottomCenterY - ey + ny;
        float toY00 = y00 - size, toY10 = y10 - size;
        float toY11 = y11 - size, toY01 = y01 - size;
        float x00 = centerX - ex - nx;
        float bX10 = centerX + ex - nx;
        float bX11 = centerX + ex + nx;
        float bX01 = centerX - ex + nx;

        int topColor = shade(top.color(), 1.08F, 240);
        int eastColor = shade(xFace.color(), 0.68F, 236);
        int southColor = shade(zFace.color(), 0.86F, 238);

        if (drawTop) {
            texturedQuad(consumer, matrix,
                    x00, toY00, bX10, toY10, bX11, toY11, bX01, toY01,
                    z, top.sprite(), topColor);
        }
        // When the +X side faces the viewer its edge is corners 10 and 11, otherwise the -X edge
        // 00 and 01. Each edge is listed top pair then bottom pair, so the texture's top row lands
        // on the upper edge.
        if (drawXFace && depthTowardEastX >= 0) {
            texturedQuad(consumer, matrix,
                    bX10, toY10, bX11, toY11, bX11, y11, bX10, y10,
                    z, xFace.sprite(), eastColor);
        } else if (drawXFace) {
            texturedQuad(consumer, matrix,
                    x00, toY00, bX01, toY01, bX01, y01, x00, y00,
                    z, xFace.sprite(), eastColor);
        }
        // Same choice for Z: the +Z edge 01 and 11 when it faces the viewer, otherwise the -Z edge
        // 00 and 10. The face keeps southColor's shading either way.
        if (drawZFace && depthTowardSouthZ >= 0) {
            texturedQuad(consumer, matrix,
                    bX01, toY01, bX11, toY11, bX11, y11, bX01, y01,
                    z, zFace.sprite(), southColor);
        } else if (drawZFace) {
            texturedQuad(consumer, matrix,
                    x00, toY00, bX10, toY10, bX10, y10, x00, y00,
                    z, zFace.sprite(), southColor);
        }
    }

    /**
     * The sprite's full UV rectangle is mapped in vertex order: first u0v0, then u1v0, u1v1 and
     * u0v1.
     */
    private static void texturedQuad(VertexConsumer consumer, Matrix4f matrix,
            float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
            float z, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int color) {
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        consumer.m_252986_(matrix, x1, y1, z).m_193479_(color).m_7421_(u0, v0).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z).m_193479_(color).m_7421_(u1, v0).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z).m_193479_(color).m_7421_(u1, v1).m_5752_();
        consumer.m_252986_(matrix, x4, y4, z).m_193479_(color).m_7421_(u0, v1).m_5752_();
    }

    /**
     * Only an upper clamp is applied, since the factors used here are positive. Any alpha in the
     * input is dropped and replaced.
     */
    private static int shade(int color, float factor, int alpha) {
        int red = Math.min(255, Math.round(((color >> 16) & 0xFF) * factor));
        int green = Math.min(255, Math.round(((color >> 8) & 0xFF) * factor));
        int blue = Math.min(255, Math.round((color & 0xFF) * factor));
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
