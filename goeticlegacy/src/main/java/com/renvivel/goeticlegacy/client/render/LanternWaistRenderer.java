/*
 * Draws the lanterns worn in the Curios "lantern" slot of each player in the client level in world
 * space rather than on the player model, which is why the curio render callback is empty. At the
 * end of each client tick, the handler refreshes a per-player, per-slot motion state and feeds it
 * how submerged the lantern is. At AFTER_ENTITIES, the render handler samples that motion and
 * draws each lantern. With a shader pack active, only the base is drawn there, and the glow is
 * queued with its matrices and then replayed at AFTER_LEVEL. AFTER_SKY, a change of level and
 * logout all discard the shared state.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.lantern.FloatingLanternMotion;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LanternWaistRenderer implements ICurioRenderer {
    /**
     * Maps each player to a slot index and that slot's motion state. The weak keys let dropped
     * players be collected, and tick also evicts stale entries explicitly.
     */
    private static final Map<Player, Map<Integer, Tracked>> STATES = new WeakHashMap<>();
    /**
     * Holds the level that STATES was built for. If it differs at tick time, everything is wiped,
     * and renderWorld draws nothing until tick has caught up.
     */
    private static ClientLevel trackedLevel;
    private static long drawCount;
    /**
     * Holds the glow draws captured at AFTER_ENTITIES under a shader pack. Past MAX_DEFERRED_GLOWS
     * further glows are dropped, while their bases still draw.
     */
    private static final List<DeferredGlow> DEFERRED = new ArrayList<>();
    private static final int MAX_DEFERRED_GLOWS = 256;
    /**
     * Records the level, render tick and camera matrices at capture time. renderDeferred replays
     * only when the level and tick still match.
     */
    private static ClientLevel deferredLevel;
    private static int deferredTick;
    private static Matrix4f deferredView;
    private static Matrix4f deferredProjection;

    /**
     * Empties the queue and its capture context. It is called before each capture, after each
     * replay, on errors, on level change and on logout, so a queue never outlives a frame.
     */
    static void clearDeferred() {
        DEFERRED.clear();
        deferredLevel = null;
        deferredView = null;
        deferredProjection = null;
    }

    /**
     * Draws nothing, because renderWorld draws the lanterns in world space instead.
     */
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
            SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource buffer, int light, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The tick handler runs only in the END phase, so it does its work once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A change of level, including a change to null, drops all tracked and deferred state
        // before anything else happens.
        if (mc.f_91073_ != trackedLevel) {
            STATES.clear();
            clearDeferred();
            trackedLevel = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        // Evicts players that fail any of these checks before the per-player pass, so that the map
        // only keeps entries the loop below can refresh.
        STATES.keySet().removeIf(player -> player.m_213877_() || !player.m_6084_()
                || player.m_9236_() != mc.f_91073_ || !mc.f_91073_.m_6907_().contains(player));
        for (Player player : mc.f_91073_.m_6907_()) {
            Map<Integer, Tracked> slots = STATES.computeIfAbsent(player, ignored -> new HashMap<>());
            Optional<ICuriosItemHandler> inventory = CuriosApi.getCuriosInventory(player).resolve();
            // This is null when the player has no Curios inventory or no slot type keyed
            // "lantern".
            ICurioStacksHandler lantern = inventory.isPresent() ? inventory.get().getCurios().get("lantern") : null;
            // Drops entries whose index is past the current slot count: if the count shrinks from
            // 3 to 2, index 2 goes. If there is no lantern slot type, every entry goes.
            slots.entrySet().removeIf(entry -> lantern == null
                    || entry.getKey() >= lantern.getStacks().getSlots());
            if (lantern == null) {
                continue;
            }
            for (int i = 0; i < lantern.getStacks().getSlots(); i++) {
                ItemStack stack = lantern.getStacks().getStackInSlot(i);
                boolean dark = stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get());
                // A slot qualifies only when the player passes its checks, the stack is one of the
                // two lantern items, the slot's render flag exists and is on, and the cosmetic
                // stack at that index passes the m_41619_ check or has no slot there.
                boolean valid = player.m_6084_() && !player.m_20145_() && !player.m_213877_()
                        && (dark || stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()))
                        && i < lantern.getRenders().size() && lantern.getRenders().get(i)
                        && (i >= lantern.getCosmeticStacks().getSlots()
                                || lantern.getCosmeticStacks().getStackInSlot(i).m_41619_());
                if (!valid) {
                    slots.remove(i);
                    continue;
                }
                Tracked state = slots.get(i);
                // The state is rebuilt when the lantern switches between dark and cursed, because
                // dark is fixed into FloatingLanternMotion at construction. For the seed, UUID low
                // bits L in slot 2 give L + 15838, which stays stable per slot.
                if (state == null || state.dark != dark) {
                    state = new Tracked(dark,
                            player.m_20148_().getLeastSignificantBits() + i * 7919L);
                    slots.put(i, state);
                }
                // The stack is refreshed every tick so that rendering uses the item currently
                // worn.
                state.stack = stack;
                Vec3 center = player.m_20191_().m_82399_();
                // The tilt applies only when m_20206_ is below 1.5 times m_20205_. For example,
                // 0.6 is less than 0.9, so pitch becomes 90 degrees plus m_146909_, converted to
                // radians; otherwise pitch is 0.
                float pitch = player.m_20206_() < player.m_20205_() * 1.5F
                        ? (float) Math.toRadians(90.0F + player.m_146909_()) : 0.0F;
                Quaternionf rotation = new Quaternionf()
                        .rotationY((float) Math.toRadians(-player.f_20883_)).rotateX(pitch);
                FloatingLanternMotion.Frame previous = state.motion.latest();
                // Fluid is sampled at the lantern's last frame position, or at the box center
                // before the first frame exists.
                Vec3 water = previous == null ? center : previous.position();
                // Fraction of three sample points around the lantern that lie inside a fluid
                double submerged = 0;
                for (double offset : new double[]{-0.28, 0, 0.28}) {
                    BlockPos pos = BlockPos.m_274446_(water.m_82520_(0, offset, 0));
                    FluidState fluid = mc.f_91073_.m_6425_(pos);
                    // A sample counts when the fluid check passes and its height lies below the
                    // cell floor plus m_76155_. For example, y 64.5 in cell 64 with the value 0.9
                    // counts, because 64.5 is less than 64.9.
                    if (!fluid.m_76178_() && water.f_82480_ + offset < pos.m_123342_()
                            + fluid.m_76155_(mc.f_91073_, pos)) {
                        submerged += 1.0 / 3.0;
                    }
                }
                state.motion.tick(center, rotation, submerged);
            }
            // Players with no valid slots are removed, so renderWorld never iterates empty maps.
            if (slots.isEmpty()) {
                STATES.remove(player);
            }
        }
    }

    @SubscribeEvent
    public static void renderWorld(RenderLevelStageEvent event) {
        // While the mirror capture runs, this handler does nothing, so it neither draws lanterns
        // nor clears or replays the queue.
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        // AFTER_SKY starts a frame, so leftover captures are discarded here.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            clearDeferred();
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            renderDeferred(event);
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Each AFTER_ENTITIES pass starts from an empty queue, so only this frame's glows are
        // replayed.
        clearDeferred();
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn until tick has rebuilt STATES for the current level.
        if (mc.f_91073_ == null || mc.f_91073_ != trackedLevel) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        if (STATES.isEmpty()) {
            return;
        }
        // With a shader pack the glow pass is deferred until after the level has been drawn
        boolean shaders = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        if (shaders) {
            // Copies the camera matrices, because renderDeferred writes them back into
            // RenderSystem before replaying.
            deferredLevel = mc.f_91073_;
            deferredTick = event.getRenderTick();
            deferredView = new Matrix4f(RenderSystem.getModelViewMatrix());
            deferredProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        }
        try (EffectRenderState ignored = EffectRenderState.world()) {
            for (Map.Entry<Player, Map<Integer, Tracked>> entry : STATES.entrySet()) {
                Player player = entry.getKey();
                // Skips players that fail these checks, and skips the client's own player when the
                // camera-type check in the options holds.
                if (player.m_20145_() || !player.m_6084_() || player.m_213877_()
                        || player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
                    continue;
                }
                for (Tracked state : entry.getValue().values()) {
                    FloatingLanternMotion.Frame frame = state.motion.sample(
                            mc.m_91104_() ? 1 : event.getPartialTick());
                    // Lanterns further than 64 blocks away are culled by comparing the squared
                    // distance with 64 * 64, which is 4096.
                    if (frame == null || frame.position().m_82557_(camera) > 64 * 64) {
                        continue;
                    }
                    // The frustum test uses the lantern's point box widened by m_82400_(1).
                    AABB bounds = new AABB(frame.position(), frame.position()).m_82400_(1);
                    if (!event.getFrustum().m_113029_(bounds)) {
                        continue;
                    }
                    PoseStack pose = event.getPoseStack();
                    pose.m_85836_();
                    try {
                        // Translates relative to the camera, then applies the lantern's own
                        // rotation.
                        Vec3 offset = frame.position().m_82546_(camera);
                        pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
                        pose.m_252781_(frame.rotation());
                        int light = LevelRenderer.m_109541_(mc.f_91073_,
                                BlockPos.m_274446_(frame.position()));
                        if (shaders) {
                            FloatingLanternRenderer.drawBase(state.dark, state.stack, frame, pose,
                                    light, player.m_20148_());
                            // With a shader pack, the glow is queued with copies of the stack and
                            // of the pose and normal matrices, because the live pose is popped
                            // right after.
                            if (DEFERRED.size() < MAX_DEFERRED_GLOWS) {
                                DEFERRED.add(new DeferredGlow(state.dark, state.stack.m_41777_(),
                                        frame, new Matrix4f(pose.m_85850_().m_252922_()),
                                        new Matrix3f(pose.m_85850_().m_252943_()), player.m_20148_()));
                            }
                        } else {
                            FloatingLanternRenderer.draw(state.dark, state.stack, frame, pose,
                                    light, player.m_20148_());
                        }
                        drawCount++;
                    } finally {
                        // The pose is popped in the finally block so that a draw that throws still
                        // leaves the shared pose stack balanced.
                        pose.m_85849_();
                    }
                }
            }
            if (!DEFERRED.isEmpty()) {
                // Requests WorldEffectDepth only when glows were queued, ahead of the
                // WorldEffectDepth.begin call in renderDeferred.
                WorldEffectDepth.request();
            }
        } catch (RuntimeException | Error error) {
            clearDeferred();
            throw error;
        }
    }

    /**
     * Replays glows only if they were captured in the same level and render tick and a shader pack
     * is still active. The finally block clears the queue in every case.
     */
    private static void renderDeferred(RenderLevelStageEvent event) {
        try {
            if (DEFERRED.isEmpty() || deferredLevel != Minecraft.m_91087_().f_91073_
                    || deferredTick != event.getRenderTick()
                    || !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
                return;
            }
            try (EffectRenderState ignored = EffectRenderState.world();
                    var depth = WorldEffectDepth.begin(event)) {
                // Restores the saved camera matrices so that the captured pose matrices line up
                // with them.
                RenderSystem.getModelViewMatrix().set(deferredView);
                RenderSystem.getProjectionMatrix().set(deferredProjection);
                for (DeferredGlow draw : DEFERRED) {
                    // Each glow gets a fresh pose stack whose top entry is overwritten with the
                    // captured matrices.
                    PoseStack pose = new PoseStack();
                    pose.m_85850_().m_252922_().set(draw.pose());
                    pose.m_85850_().m_252943_().set(draw.normal());
                    FloatingLanternRenderer.drawGlow(draw.dark(), draw.stack(), draw.frame(), pose,
                            draw.owner());
                }
            }
        } finally {
            clearDeferred();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        clearDeferred();
        trackedLevel = null;
    }

    /**
     * Holds one slot's lantern kind, its motion, and the stack that tick last saw, which stays
     * empty until the first assignment.
     */
    private static final class Tracked {
        final boolean dark;
        final FloatingLanternMotion motion;
        ItemStack stack = ItemStack.f_41583_;

        Tracked(boolean dark, long seed) {
            this.dark = dark;
            this.motion = new FloatingLanternMotion(dark, seed);
        }
    }

    /**
     * Holds the inputs that drawGlow takes, copied at AFTER_ENTITIES time. The owner field is the
     * wearer's UUID.
     */
    private record DeferredGlow(boolean dark, ItemStack stack, FloatingLanternMotion.Frame frame,
            Matrix4f pose, Matrix3f normal, UUID owner) {
    }
}
