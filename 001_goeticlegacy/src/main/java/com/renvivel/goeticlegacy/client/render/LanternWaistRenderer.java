/*
 * Tracks the lanterns each player wears in the Curios "lantern" slots and draws them as
 * free-floating lanterns after entities are rendered. On every client tick end, tick() reconciles
 * the per-player, per-slot state with the slots and advances each lantern's FloatingLanternMotion.
 * renderWorld() only reads that state, samples an interpolated frame and hands it to
 * FloatingLanternRenderer. STATES and trackedLevel are shared by all handlers and are reset when
 * the level changes or the client logs out.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.lantern.FloatingLanternMotion;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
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

import org.joml.Quaternionf;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** Draws worn lanterns as floating lanterns in the world and owns their movement state. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LanternWaistRenderer implements ICurioRenderer {

    /**
     * Per-player map from lantern slot index to motion state. Weak keys let a player entry
     * disappear once nothing else references that Player.
     */
    private static final Map<Player, Map<Integer, Tracked>> STATES = new WeakHashMap<>();
    /**
     * Level that STATES belongs to; renderWorld refuses to draw unless the current level is this
     * same object.
     */
    private static ClientLevel trackedLevel;
    /**
     * Incremented once per lantern actually drawn.
     */
    private static long drawCount;

    /**
     * Draws nothing itself; worn lanterns are drawn from renderWorld at world scale.
     */
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slot,
            PoseStack poseStack, RenderLayerParent<T, M> parent, MultiBufferSource multiBufferSource, int packedLight,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }

    /**
     * Advances motion once per tick and keeps STATES in step with what each player currently
     * wears.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Clears before the null check below, so leaving a level drops all state even when no new
        // level exists yet.
        if (minecraft.f_91073_ != trackedLevel) {
            STATES.clear();
            trackedLevel = minecraft.f_91073_;
        }
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;

        // Drops players that are gone or no longer listed in the current level before the new pass
        // over m_6907_().
        STATES.keySet().removeIf(player ->
                player.m_213877_() || !player.m_6084_() || player.m_9236_() != minecraft.f_91073_ || !minecraft.f_91073_.m_6907_().contains(player));
        for (Player player : minecraft.f_91073_.m_6907_()) {
            Map<Integer, Tracked> byIndex = STATES.computeIfAbsent(player, ignored -> new HashMap<>());
            Optional<ICuriosItemHandler> handler = CuriosApi.getCuriosInventory(player).resolve();
            ICurioStacksHandler lanterns = handler.isPresent() ? handler.get().getCurios().get("lantern") : null;
            // Removes states for slot indexes that no longer exist, or every state when the player
            // has no lantern handler.
            byIndex.entrySet().removeIf(entry -> lanterns == null || entry.getKey() >= lanterns.getStacks().getSlots());
            if (lanterns != null) {
                for (int index = 0; index < lanterns.getStacks().getSlots(); index++) {
                    ItemStack stack = lanterns.getStacks().getStackInSlot(index);
                    boolean dark = stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get());
                    // A slot is drawn only if it holds one of the two lantern items, its render
                    // toggle exists and is on, and any cosmetic stack at the same index passes
                    // m_41619_ (an index past the cosmetic slot count also counts).
                    boolean visible = player.m_6084_() && !player.m_20145_() && !player.m_213877_() &&
                            (dark || stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get())) &&
                            index < lanterns.getRenders().size() && lanterns.getRenders().get(index) &&
                            (index >= lanterns.getCosmeticStacks().getSlots() || lanterns.getCosmeticStacks().getStackInSlot(index).m_41619_());
                    // Removing the state means the lantern restarts its motion from scratch if it
                    // becomes visible again.
                    if (!visible) {
                        byIndex.remove(index);
                        continue;
                    }

                    Tracked state = byIndex.get(index);
                    // Swapping between the two lantern types replaces the state, because dark is
                    // fixed per FloatingLanternMotion. The seed for slot 2 is the UUID's low bits
                    // plus 15838.
                    if (state == null || state.dark != dark) {
                        long seed = player.m_20148_().getLeastSignificantBits() + index * 7919L;
                        byIndex.put(index, state = new Tracked(dark, seed));
                    }
                    state.stack = stack;
                    Vec3 bodyCenter = player.m_20191_().m_82399_();
                    // Tilts by 90 degrees plus m_146909_() when m_20206_() is under 1.5 times
                    // m_20205_(); otherwise the rotation is only about Y.
                    float pitch = player.m_20206_() < player.m_20205_() * 1.5F
                            ? (float) Math.toRadians(90.0F + player.m_146909_()) : 0.0F;
                    Quaternionf rotation = new Quaternionf()
                            .rotationY((float) Math.toRadians(-player.f_20883_))
                            .rotateX(pitch);

                    // Three fixed sample heights estimate how far the lantern is submerged in fluid.
                    FloatingLanternMotion.Frame mounted = state.motion.latest();
                    // Samples around the lantern's last frame, falling back to the body center on
                    // the first tick.
                    Vec3 surfaceSample = mounted == null ? bodyCenter : mounted.position();
                    double submerged = 0;
                    // Each sample inside the fluid's height adds a third: two of three submerged
                    // gives about 0.667, all three give 1.0.
                    for (double offset : new double[]{-0.28, 0, 0.28}) {
                        BlockPos samplePos = BlockPos.m_274446_(surfaceSample.m_82520_(0, offset, 0));
                        FluidState fluid = minecraft.f_91073_.m_6425_(samplePos);
                        if (!fluid.m_76178_() && surfaceSample.f_82480_ + offset < samplePos.m_123342_() + fluid.m_76155_(minecraft.f_91073_, samplePos)) {
                            submerged += 0.3333333333333333;
                        }
                    }
                    state.motion.tick(bodyCenter, rotation, submerged);
                }
            }
            // Players with no visible lanterns are removed so renderWorld skips them.
            if (byIndex.isEmpty()) STATES.remove(player);
        }
    }

    /**
     * Draws every tracked lantern once per frame at the AFTER_ENTITIES stage, interpolating
     * between ticks.
     */
    @SubscribeEvent
    public static void renderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips frames where the level has changed but tick() has not yet cleared the old state.
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != trackedLevel) return;
        Vec3 camera = event.getCamera().m_90583_();
        if (STATES.isEmpty()) return;
        // The effect render state stays open across all lanterns and closes once the loop ends.
        try (EffectRenderState effect = EffectRenderState.world()) {
            for (Map.Entry<Player, Map<Integer, Tracked>> owned : STATES.entrySet()) {
                Player player = owned.getKey();
                // Also hides the local player's own lanterns when the m_92176_().m_90612_() check
                // on the options holds.
                if (player.m_20145_() || !player.m_6084_() || player.m_213877_() ||
                        (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_())) {
                    continue;
                }
                for (Tracked state : owned.getValue().values()) {
                    FloatingLanternMotion.Frame frame = state.motion.sample(
                            minecraft.m_91104_() ? 1 : event.getPartialTick());
                    // Culls lanterns whose m_82557_ value to the camera exceeds 4096, then those
                    // whose one-block-padded box is outside the frustum.
                    if (frame == null || frame.position().m_82557_(camera) > 64 * 64) continue;
                    if (!event.getFrustum().m_113029_(new AABB(frame.position(), frame.position()).m_82400_(1))) {
                        continue;
                    }

                    PoseStack poseStack = event.getPoseStack();
                    // The push is paired with a pop in finally, so a failing draw cannot leave the
                    // shared pose stack unbalanced.
                    poseStack.m_85836_();
                    try {
                        // Translates relative to the camera, because the event's pose stack is
                        // camera-based.
                        Vec3 offset = frame.position().m_82546_(camera);
                        poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
                        poseStack.m_252781_(frame.rotation());
                        int light = LevelRenderer.m_109541_(minecraft.f_91073_, BlockPos.m_274446_(frame.position()));
                        FloatingLanternRenderer.draw(state.dark, state.stack, frame, poseStack, light, player.m_20148_());
                        ++drawCount;
                    } finally {
                        poseStack.m_85849_();
                    }
                }
            }
        }
    }

    /**
     * Drops all state on logout so nothing carries over to the next session.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        trackedLevel = null;
    }

    /**
     * Motion and last-seen item for one lantern slot. stack starts as f_41583_ and is overwritten
     * every visible tick.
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
}
