/*
 * Draws structured summon gates as real block models and supplies the aperture frame that portal
 * interiors use. For each variant it loads an NBT structure (palette, blocks, size) and a JSON
 * aperture shape, keeping only model-rendered blocks. It caches the result in an EnumMap tied to
 * the ResourceManager that produced it. A resource reload, a change of manager or clear() empties
 * the cache. render sets the RenderSystem matrices from the event, draws every in-range structured
 * gate through a buffer clipped at its anchor height, then flushes and restores the previous
 * matrices.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.sage.SageDoorClipper;
import com.renvivel.goeticlegacy.client.visual.sage.SagePortalBuffers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Registered on the MOD bus for the reload-listener event; render, frame and clear are called
 * directly from PortalVisuals.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StructureGateRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A block state placed at its position inside the structure.
     */
    private record Piece(BlockPos pos, BlockState state) {}

    /**
     * Structure dimensions are clamped to at least 1. The frame at offset 0 is computed once,
     * because the fully open gate is the most common case.
     */
    private record GateMesh(List<Piece> pieces, int width, int depth, int height,
                            StructuredGateMesh.Shape aperture, PortalMesh.Frame openFrame) {}

    /**
     * Packed light with block and sky light at maximum, so gate blocks ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final Map<StructuredGateVariant, GateMesh> meshes =
            new EnumMap<>(StructuredGateVariant.class);
    /**
     * The resource manager the cached meshes were loaded from; a different manager invalidates
     * them.
     */
    private static ResourceManager owner;
    private StructureGateRenderer() {}

    public static void clear() { meshes.clear(); owner = null; }

    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // Any client resource reload empties the cache, so the next use reloads assets from the
        // new resources.
        event.registerReloadListener((ResourceManagerReloadListener)
                resourceManager -> clear());
    }

    public static void render(RenderLevelStageEvent event,
                              List<PortalSession.Entry> entries, double now) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || entries.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Copies are taken because the live matrices are overwritten below; the finally block puts
        // them back.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f previousView = new Matrix4f(RenderSystem.getModelViewMatrix());
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
        // The view holds only camera rotation, pitch then yaw plus 180 degrees; translation is
        // applied per gate by subtracting the camera position.
        RenderSystem.getModelViewMatrix().set(new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0f)));
        try {
            for (PortalSession.Entry e : entries) {
                if (e.style() != PortalStyle.STRUCTURED_SUMMON) continue;
                GateMesh mesh = ensureMesh(mc, e.variant());
                if (mesh == null) continue;
                Vec3 anchor = e.anchor();
                // This is a squared distance; 16384 is 128², so gates beyond 128 blocks are
                // skipped.
                double distance = anchor.m_82557_(camera);
                if (distance > 16384.0) continue;
                double reveal = StructuredGateMotion.reveal(e, now);
                if (reveal <= 0.001F) continue;
                PoseStack pose = new PoseStack();
                pose.m_85836_();
                pose.m_85837_(anchor.f_82479_ - camera.f_82479_, anchor.f_82480_ - camera.f_82480_,
                        anchor.f_82481_ - camera.f_82481_);
                // After the yaw turn, shifting by half the width and depth centres the structure
                // on the anchor horizontally, and the motion offset raises or lowers it.
                pose.m_252781_(Axis.f_252436_.m_252961_((float) e.yaw()));
                pose.m_85837_(-mesh.width() * 0.5f,
                        StructuredGateMotion.offset(e, now, mesh.height()),
                        -mesh.depth() * 0.5f);
                // clip gate geometry below the anchor's ground plane
                MultiBufferSource clipped = new SagePortalBuffers(buffers,
                        new SageDoorClipper.Plane(0, 1, 0, anchor.f_82480_ - camera.f_82480_));
                // Each piece is pushed, translated to its block position, rendered at full
                // brightness through the clipped buffer, then popped.
                for (Piece piece : mesh.pieces()) {
                    pose.m_85836_();
                    pose.m_252880_(piece.pos().m_123341_(), piece.pos().m_123342_(), piece.pos().m_123343_());
                    mc.m_91289_().m_110912_(piece.state(), pose, clipped,
                            FULL_BRIGHT, OverlayTexture.f_118083_);
                    pose.m_85849_();
                }
                pose.m_85849_();
            }
        } finally {
            // Buffered geometry is flushed while the gate matrices are still set, and only then
            // are the previous matrices restored.
            buffers.m_109911_();
            RenderSystem.getProjectionMatrix().set(previousProjection);
            RenderSystem.getModelViewMatrix().set(previousView);
        }
    }

    /**
     * Returns null when the mesh cannot be loaded. At offset 0 it reuses the precomputed open
     * frame; otherwise it rebuilds the aperture frame at that offset.
     */
    public static PortalMesh.Frame frame(PortalSession.Entry entry, double now) {
        GateMesh mesh = ensureMesh(Minecraft.m_91087_(), entry.variant());
        if (mesh == null) return null;
        double offset = StructuredGateMotion.offset(entry, now, mesh.height());
        return offset == 0.0 ? mesh.openFrame() : StructuredGateMesh.atOffset(mesh.aperture(), offset);
    }

    /**
     * Both the NBT and JSON names derive from variant.asset(). Successful loads are cached, but a
     * null result is not stored, so the next call tries the load again.
     */
    private static GateMesh ensureMesh(Minecraft mc, StructuredGateVariant variant) {
        ResourceLocation asset = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                variant.asset() + ".nbt");
        ResourceLocation shape = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                variant.asset() + ".json");
        ResourceManager resources = mc.m_91098_();
        if (owner != resources) { clear(); owner = resources; }
        GateMesh cached = meshes.get(variant);
        if (cached != null) return cached;
        Optional<Resource> resource = resources.m_213713_(asset);
        if (resource.isEmpty()) {
            LOGGER.warn("[StoneGate] NBT asset not found: {}", asset);
            return null;
        }
        try (InputStream in = resource.get().m_215507_()) {
            CompoundTag root = NbtIo.m_128939_(in);
            // Type 10 is the NBT compound tag id, so only compound entries are read from palette
            // and blocks.
            ListTag paletteTag = root.m_128437_("palette", 10);
            ListTag blocksTag = root.m_128437_("blocks", 10);
            // An empty palette or block list returns null without logging.
            if (paletteTag.isEmpty() || blocksTag.isEmpty()) return null;
            List<BlockState> palette = new ArrayList<>(paletteTag.size());
            for (int i = 0; i < paletteTag.size(); i++) {
                palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                        paletteTag.m_128728_(i)));
            }
            List<Piece> pieces = new ArrayList<>(blocksTag.size());
            // The size may be stored either as a list or as an int array. Missing components
            // default to 1, so size [5, 7, 3] gives width 5, height 7 and depth 3.
            int[] declaredSize = readIntVector(root, "size");
            int width = declaredSize.length > 0 ? declaredSize[0] : 1;
            int depth = declaredSize.length > 2 ? declaredSize[2] : 1;
            for (int i = 0; i < blocksTag.size(); i++) {
                CompoundTag block = blocksTag.m_128728_(i);
                int stateIndex = block.m_128451_("state");
                // Blocks whose state index lies outside the palette, or whose position has fewer
                // than three components, are dropped.
                if (stateIndex < 0 || stateIndex >= palette.size()) continue;
                int[] position = readIntVector(block, "pos");
                if (position.length < 3) continue;
                BlockState state = palette.get(stateIndex);
                // Only states whose render shape is MODEL, and that pass the second check, are
                // kept.
                if (state.m_60799_() != RenderShape.MODEL || state.m_60795_()) continue;
                pieces.add(new Piece(new BlockPos(position[0], position[1], position[2]), state));
            }
            if (pieces.isEmpty()) {
                LOGGER.warn("[StoneGate] NBT gate has no renderable block-model pieces: {}", asset);
                return null;
            }
            int height = declaredSize.length > 1 ? declaredSize[1] : 1;
            StructuredGateMesh.Shape aperture;
            // A failure opening or parsing the shape file ends in the catch below and yields null.
            try (InputStreamReader shapeReader = new InputStreamReader(
                    resources.m_215593_(shape).m_215507_(), StandardCharsets.UTF_8)) {
                aperture = StructuredGateMesh.read(shapeReader);
            }
            // Pieces are stored as an immutable copy, and each dimension is clamped to at least 1.
            GateMesh built = new GateMesh(List.copyOf(pieces), Math.max(1, width),
                    Math.max(1, depth), Math.max(1, height), aperture,
                    StructuredGateMesh.atOffset(aperture, 0));
            meshes.put(variant, built);
            LOGGER.info("[StoneGate] Loaded NBT gate {}: pieces={}, size={}x{}x{}",
                    variant, pieces.size(), width, height, depth);
            return built;
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("[StoneGate] Failed to build NBT gate mesh from {}", asset, failure);
            return null;
        }
    }

    /**
     * Reads a list tag by converting each element to an int; any other tag is read as an int
     * array, and callers check the resulting length.
     */
    private static int[] readIntVector(CompoundTag tag, String key) {
        Tag raw = tag.m_128423_(key);
        if (raw instanceof ListTag list) {
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) values[i] = list.m_128763_(i);
            return values;
        }
        return tag.m_128465_(key);
    }
}
