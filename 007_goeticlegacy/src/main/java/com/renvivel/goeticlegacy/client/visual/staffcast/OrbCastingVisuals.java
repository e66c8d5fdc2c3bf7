/*
 * Tracks orb-casting animations reported by the server and draws their glow and charge effects on
 * a staff held in first or third person. receive stores each packet in a per-owner
 * OrbCastTimeline, and item rendering calls render and castMotion, which both go through resolve
 * to match the stack being drawn to its owner's timeline. All state is static and is dropped
 * whenever the client level changes, on logout and on resource reload. ensureWorld must succeed
 * before now() is used, since now() reads the current level without a null check.
 */
package com.renvivel.goeticlegacy.client.visual.staffcast;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.beam.StaffBeamSocket;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbChargeItemPass;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbCoreGlow;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbMotion;
import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class OrbCastingVisuals {
    private static final Map<UUID, OrbCastTimeline> CASTS = new LinkedHashMap<>();
    /**
     * Last level seen by ensureWorld, compared by identity only, so any switch to another level
     * instance clears all cast state.
     */
    private static Object world;

    private OrbCastingVisuals() {}

    public static void receive(PacketOrbCast packet) {
        // Packets for another dimension id than the current level's are ignored rather than
        // stored.
        if (!ensureWorld() || !packet.dimension().equals(Minecraft.m_91087_().f_91073_.m_46472_().m_135782_())) {
            return;
        }
        double now = now();
        // Expired timelines are pruned before the cap check, so finished casts free their slots
        // for new owners.
        CASTS.values().removeIf(timeline -> timeline.expired(now));
        // Cap the number of tracked casters; existing owners may still update
        if (!CASTS.containsKey(packet.owner()) && CASTS.size() >= 128) return;
        // One timeline per owner; a later packet from the same owner is merged into the existing
        // timeline.
        CASTS.computeIfAbsent(packet.owner(), ignored -> new OrbCastTimeline()).accept(packet, now);
    }

    /**
     * Clears the timelines and the two effect passes together, so no glow or charge effect
     * outlives its timeline.
     */
    public static void clear() {
        CASTS.clear();
        OrbChargeItemPass.clear();
        OrbCoreGlow.clear();
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Any client resource reload drops every tracked cast.
            event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> clear());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        world = null;
    }

    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers) {
        // Effects are only drawn when the gfbs_gltf mod is loaded, and never while the mirror
        // reflection is being captured.
        if (!ensureWorld() || !ModList.get().isLoaded("gfbs_gltf") || MirrorReflectionRenderer.isCapturing()) return;
        RenderState state = resolve(stack, context);
        if (state == null) return;
        // distance is squared; skip third-person casts further than 32 blocks
        if (!state.first() && state.distance() > 1024.0) return;
        LivingEntity owner = state.owner();
        PacketOrbCast packet = state.packet();
        float remaining = state.remaining();
        float age = state.age();
        boolean first = state.first();
        // Phase 3 takes the flash path: strength falls off with the square of remaining, e.g.
        // remaining 0.5 gives 1.25 × 0.25 = 0.3125.
        boolean flash = packet.phase() == 3;
        float strength = flash
                ? 1.25F * remaining * remaining
                : coreStrength(packet, age, remaining);
        // resolve can return a state whose glow time has ended while motion time remains, so the
        // glow is checked separately here.
        if (remaining > 0.0F) {
            OrbCoreGlow.submit(owner.m_20148_(), stack, pose, first, strength, state.distance());
        }
        // The charge pass is skipped during the flash and when the packet has no positive
        // duration.
        if (remaining > 0.0F && !flash && packet.duration() > 0) {
            OrbChargeItemPass.submit(
                    owner.m_20148_(),
                    pose,
                    age,
                    packet.duration(),
                    remaining,
                    first,
                    state.distance()
            );
        }
    }

    /**
     * Returns null when there is no cast, no duration, no motion time left, the viewer is out of
     * range, or OrbMotion reports a negative intensity.
     */
    public static CastMotion castMotion(ItemStack stack, ItemDisplayContext context) {
        RenderState state = resolve(stack, context);
        if (state == null) return null;
        PacketOrbCast packet = state.packet();
        if (packet.duration() <= 0 || state.motionRemaining() <= 0.0F) return null;
        if (!state.first() && state.distance() > 1024.0) return null;
        float intensity = OrbMotion.castIntensity(
                packet.phase(),
                state.age(),
                packet.duration(),
                packet.chargeTicks(),
                state.motionRemaining()
        );
        if (intensity < 0.0F) return null;
        return new CastMotion(state.owner().m_20148_(), intensity);
    }

    private static RenderState resolve(ItemStack stack, ItemDisplayContext context) {
        if (!ensureWorld()) return null;
        Minecraft minecraft = Minecraft.m_91087_();
        LivingEntity owner = StaffBeamSocket.renderingOwner();
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != minecraft.f_91073_) return null;
        boolean first = context.m_269069_();
        boolean third = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (!first && !third) return null;
        // First-person contexts only apply to the m_91288_ entity; in third person that same
        // entity is skipped when the m_92176_().m_90612_() option check is true.
        if (first && owner != minecraft.m_91288_()) return null;
        if (!first && owner == minecraft.m_91288_()
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            return null;
        }
        OrbCastTimeline timeline = CASTS.get(owner.m_20148_());
        if (timeline == null) return null;
        double now = now();
        PacketOrbCast packet = timeline.state();
        float remaining = timeline.remaining(now);
        float motionRemaining = timeline.motionRemaining(now);
        if (remaining <= 0.0F && motionRemaining <= 0.0F) return null;
        boolean leftHand = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        boolean leftArm = owner.m_5737_() == HumanoidArm.LEFT;
        // Maps the drawn side to a hand: for an owner whose arm is not LEFT, a right-hand context
        // gives MAIN_HAND and a left-hand context gives OFF_HAND.
        InteractionHand hand = leftHand == leftArm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // The stack must be the same object the owner holds in that hand, and its resolved focus
        // must have the registry key named in the packet.
        if (hand != packet.hand() || owner.m_21120_(hand) != stack
                || !packet.focus().equals(ForgeRegistries.ITEMS.getKey(WandFocusCompat.resolveFocus(stack, owner).m_41720_()))) {
            return null;
        }
        // This squared distance is the value compared with 1024 in render and castMotion.
        double distance = owner.m_20238_(minecraft.f_91063_.m_109153_().m_90583_());
        float age = timeline.age(now);
        return new RenderState(owner, packet, age, remaining, motionRemaining, first, distance);
    }

    private static float coreStrength(PacketOrbCast packet, float age, float remaining) {
        // When chargeTicks is below duration, the envelope is further scaled by
        // OrbMotion.sustainIntensity for the current age.
        float strength = OrbCoreGlow.envelope(age, packet.duration(), remaining);
        if (packet.chargeTicks() < packet.duration()) {
            strength *= OrbMotion.sustainIntensity(age, packet.chargeTicks());
        }
        return strength;
    }

    private static boolean ensureWorld() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // A change to a null level also clears state, and the method then reports false.
        if (world != current) { clear(); world = current; }
        return current != null;
    }

    private static double now() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Adding the partial tick gives a fractional time, so age and remaining move smoothly
        // between ticks.
        return minecraft.f_91073_.m_46467_() + minecraft.getPartialTick();
    }

    private record RenderState(LivingEntity owner, PacketOrbCast packet, float age,
                               float remaining, float motionRemaining, boolean first,
                               double distance) {}
    /**
     * Owner UUID plus the motion intensity computed by OrbMotion.castIntensity.
     */
    public record CastMotion(UUID owner, float intensity) {}
}
