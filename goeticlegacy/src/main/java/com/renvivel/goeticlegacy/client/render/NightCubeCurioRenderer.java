/*
 * Draws a worn night cube orbiting each visible player during the world render stage instead of
 * through the Curios layer. The client tick keeps one orbit motion per player whose curio slots
 * show a cube, and drops players who leave, die, turn invisible or stop showing one. The world
 * stage samples each motion, culls by distance and frustum, and draws three layers through a
 * private immediate buffer. A change of level or a logout clears all motion state. A resource
 * reload discards the cached model and texture flag so they are rebuilt on the next draw.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.model.NightCubeModel;
import com.renvivel.goeticlegacy.client.visual.nightcube.NightCubeOrbitMotion;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public class NightCubeCurioRenderer implements ICurioRenderer {
    /**
     * The three layers are drawn in this order: the lit base, the full-bright glow, then the
     * outline.
     */
    private static final ResourceLocation BASE_TEX = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/3d/night_cube");
    private static final ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/3d/night_cube_layer");
    private static final ResourceLocation OUTLINE_TEX = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/3d/night_cube_outline");
    /**
     * Applied with x and y negated in world(), so the model is flipped on those axes as well as
     * shrunk.
     */
    private static final float SCALE = 0.675F;
    /**
     * Holds one orbit motion per player; weak keys let a player object that is no longer
     * referenced drop out without an explicit removal.
     */
    private static final Map<Player, NightCubeOrbitMotion> STATES = new WeakHashMap<>();
    /**
     * The level the states belong to; world() draws only when the current level matches it, so a
     * frame rendered after a level switch but before the next tick draws nothing stale.
     */
    private static ClientLevel trackedLevel;

    /**
     * Holds the lazily built model and texture flag; the reload listener resets both fields on
     * this one instance.
     */
    private static final NightCubeCurioRenderer WORLD = new NightCubeCurioRenderer();
    /**
     * Owned by this renderer alone; draw() may replace both the builder and the buffer source
     * after a failed draw.
     */
    private static BufferBuilder builder = new BufferBuilder(4096);
    private static MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(builder);
    private static long drawCount;

    private NightCubeModel<?> model;
    private boolean texturesReady;

    /**
     * Built on first use rather than at class load; the reload listener sets the field back to
     * null so the next call bakes the layer again.
     */
    private NightCubeModel<?> model() {
        if (this.model == null) this.model = new NightCubeModel<>(Minecraft.m_91087_().m_167973_().m_171103_(ModModelLayers.NIGHT_CUBE));
        return this.model;
    }

    /**
     * Registers textures once per resource reload, not once per frame.
     */
    private void ensureTextures() {
        if (!this.texturesReady) {
            NightCubeItemRenderer.registerTextures();
            this.texturesReady = true;
        }
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer, int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // The cube is drawn from the world render stage instead; see world().
    }

    /**
     * Returns the first night cube found in any slot whose render flag is on, checking slot types
     * in map order. For each slot a non-empty cosmetic stack takes priority over the real one,
     * e.g. a cube in the real slot with an empty cosmetic slot is returned, but another item in
     * the cosmetic slot hides it. Slots beyond either the stack count or the render-flag count are
     * ignored; a player with no curios inventory yields the empty stack.
     */
    public static ItemStack visibleCube(Player player) {
        return CuriosApi.getCuriosInventory(player).map(inventory -> {
            for (var handler : inventory.getCurios().values()) {
                var stacks = handler.getStacks();
                var cosmetic = handler.hasCosmetic() ? handler.getCosmeticStacks() : null;
                var renders = handler.getRenders();
                for (int slot = 0; slot < stacks.getSlots() && slot < renders.size(); slot++) {
                    if (!renders.get(slot)) continue;
                    var stack = cosmetic != null && slot < cosmetic.getSlots() && !cosmetic.getStackInSlot(slot).m_41619_() ? cosmetic.getStackInSlot(slot) : stacks.getStackInSlot(slot);
                    if (stack.m_41720_() instanceof NightCubeItem) return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        var minecraft = Minecraft.m_91087_();
        // A new level, or none, invalidates every stored orbit, so the map is emptied before
        // anything else.
        if (minecraft.f_91073_ != trackedLevel) {
            STATES.clear();
            trackedLevel = minecraft.f_91073_;
        }
        // While paused no motion is ticked, so orbits freeze in place.
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        // Prunes players who no longer qualify, including those whose level differs or who are
        // missing from the current level's player list, before the current players are ticked.
        STATES.keySet().removeIf(player -> player.m_213877_()
            || !player.m_6084_()
            || player.m_9236_() != minecraft.f_91073_
            || !minecraft.f_91073_.m_6907_().contains(player)
            || player.m_5833_()
            || player.m_20145_()
            || visibleCube(player).m_41619_());

        for (var player : minecraft.f_91073_.m_6907_()) {
            if (player.m_213877_()
                || !player.m_6084_()
                || player.m_5833_()
                || player.m_20145_()
                || visibleCube(player).m_41619_()) continue;
            // A qualifying player gets a motion on first sight; each tick feeds it the
            // bounding-box centre and the player's tick count.
            STATES.computeIfAbsent(player, ignored -> new NightCubeOrbitMotion())
                .tick(player.m_20191_().m_82399_(), player.f_19797_);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        trackedLevel = null;
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Draws only once, after entities, so the cubes are depth-tested against them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        var minecraft = Minecraft.m_91087_();
        var level = minecraft.f_91073_;
        // Nothing is drawn until a tick has tracked this level and created at least one motion.
        if (level == null || level != trackedLevel || STATES.isEmpty()) return;
        WORLD.ensureTextures();
        var model = WORLD.model();
        var camera = event.getCamera().m_90583_();

        // The effect render state is opened around the whole loop and closed when it ends, even if
        // a draw throws.
        try (var saved = EffectRenderState.world()) {
            for (var entry : STATES.entrySet()) {
                var player = entry.getKey();
                if (player.m_213877_()
                    || !player.m_6084_()
                    || player.m_5833_()
                    || player.m_20145_()
                    || visibleCube(player).m_41619_()) continue;
                // The local player's own cube is hidden in first-person view.
                if (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) continue;
                // While paused the sample input is fixed at 1 rather than the event's partial
                // tick.
                var frame = entry.getValue().sample(minecraft.m_91104_() ? 1 : event.getPartialTick());
                if (frame == null) continue;
                // The squared distance limits drawing to 64 blocks: a cube 70 blocks away gives
                // 4900, above 4096, and is skipped.
                if (frame.position().m_82557_(camera) > 64 * 64) continue;
                // The zero-size box at the cube's position is grown by 0.5 in every direction,
                // giving a one-block box for the frustum test.
                if (!event.getFrustum().m_113029_(new AABB(frame.position(), frame.position()).m_82400_(0.5))) continue;

                var pose = event.getPoseStack();
                // Every transform below is undone by the pop in the finally block, even if drawing
                // fails.
                pose.m_85836_();
                try {
                    // Positions are made relative to the camera before translating.
                    var relative = frame.position().m_82546_(camera);
                    pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
                    pose.m_252781_(frame.rotation());
                    pose.m_85841_(-SCALE, -SCALE, SCALE);
                    // Applied after the rotation and flip, so 0.3125 model units is about 0.21
                    // blocks along the rotated, flipped y axis.
                    pose.m_252880_(0.0F, 0.3125F, 0.0F);
                    // Light is sampled at the block holding the cube and used only for the base
                    // layer.
                    int emission = LevelRenderer.m_109541_(level, BlockPos.m_274446_(frame.position()));
                    draw(model, pose, emission);
                    drawCount++;
                } finally {
                    pose.m_85849_();
                }
            }
        }
    }

    /**
     * Draws the three layers and flushes each one before the next is requested, so they reach the
     * screen in order. On any runtime exception or error it clears the render state of the layer
     * in progress, discards what the builder holds (replacing the builder if that fails), rebuilds
     * the buffer source, and rethrows with cleanup failures attached as suppressed.
     */
    private static void draw(NightCubeModel<?> model, PoseStack pose, int emission) {
        // Tracks the layer being drawn so the failure path knows whose render state to clear.
        RenderType layer = null;
        try {
            layer = model.m_103119_(BASE_TEX);
            model.renderBody(pose, buffers.m_6299_(layer), emission, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            buffers.m_109911_();
            layer = model.m_103119_(GLOW_TEX);
            // The glow and outline layers use full-bright light instead of the sampled value.
            model.renderBody(pose, buffers.m_6299_(layer), 0x00F000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            buffers.m_109911_();
            layer = ModRenderTypes.glowEyesLequal(OUTLINE_TEX);
            model.renderOutline(pose, buffers.m_6299_(layer), 0x00F000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            buffers.m_109911_();
        } catch (RuntimeException | Error exception) {
            try {
                if (layer != null) layer.m_110188_();
            } catch (Throwable cleanup) {
                exception.addSuppressed(cleanup);
            }
            try {
                // A builder left mid-batch is finished and its result released before it is
                // cleared.
                if (builder.m_85732_()) builder.m_231175_().m_231200_();
                builder.m_85730_();
            } catch (Throwable cleanup) {
                exception.addSuppressed(cleanup);
                builder = new BufferBuilder(4096);
            }
            // The buffer source is rebuilt even when the builder survived, so it always wraps the
            // current builder.
            buffers = MultiBufferSource.m_109898_(builder);
            throw exception;
        }
    }

    /**
     * Registered on the mod bus because reload listeners are registered there.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                WORLD.model = null;
                WORLD.texturesReady = false;
            });
        }
    }
}
