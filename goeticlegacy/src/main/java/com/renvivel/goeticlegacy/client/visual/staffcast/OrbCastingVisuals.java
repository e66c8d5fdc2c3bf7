/*
 * Draws orb-cast charge visuals on staff items for the entity casting. Packets arrive through
 * receive and are kept per owner in a timeline. When an item renders, resolve checks the render
 * context, hand, exact stack and wand focus against that owner's latest packet and yields age and
 * fade values. render passes those values to the core glow and charge passes, and castMotion turns
 * them into a motion intensity. Cached state is cleared on resource reload, on logout and whenever
 * the client level object changes.
 */
package com.renvivel.goeticlegacy.client.visual.staffcast;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.beam.StaffBeamSocket;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbChargeItemPass;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbCoreGlow;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbMotion;
import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;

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
    /**
     * Keyed by owner UUID; expired timelines are purged on each packet, and new owners are
     * admitted only below 128 entries.
     */
    private static final Map<UUID, OrbCastTimeline> CASTS = new LinkedHashMap<>();
    /**
     * Compared only by identity, to notice a level change.
     */
    private static Object world;

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener) r -> clear());
        }
    }

    private OrbCastingVisuals() {
    }

    /**
     * Any level change, including to or from null, clears casts and the glow and charge caches
     * before the new level is recorded.
     */
    private static boolean ensureWorld() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            clear();
            world = current;
        }
        return current != null;
    }

    private static double now() {
        Minecraft mc = Minecraft.m_91087_();
        // Dereferences the level directly, so callers check ensureWorld first.
        return mc.f_91073_.m_46467_() + (double) mc.getPartialTick();
    }

    public static void receive(PacketOrbCast packet) {
        if (!ensureWorld() || !packet.dimension().equals(
                Minecraft.m_91087_().f_91073_.m_46472_().m_135782_())) {
            return;
        }
        double now = now();
        CASTS.values().removeIf(t -> t.expired(now));
        // An owner already present is always updated; a new owner needs fewer than 128 entries.
        if (CASTS.containsKey(packet.owner()) || CASTS.size() < 128) {
            CASTS.computeIfAbsent(packet.owner(), k -> new OrbCastTimeline()).accept(packet, now);
        }
    }

    public static void clear() {
        CASTS.clear();
        OrbChargeItemPass.clear();
        OrbCoreGlow.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
        world = null;
    }

    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers) {
        // Nothing draws without the gfbs_gltf mod, or while the mirror renderer is capturing.
        if (!ensureWorld() || !ModList.get().isLoaded("gfbs_gltf")
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        RenderState view = resolve(stack, context);
        if (view == null) {
            return;
        }
        // First-person views always draw; others stop beyond a distance value of 1024.
        if (!view.first() && view.distance() > 1024) {
            return;
        }
        LivingEntity owner = view.owner();
        PacketOrbCast p = view.packet();
        float remaining = view.remaining();
        float age = view.age();
        boolean first = view.first();
        boolean flash = p.phase() == 3;
        // Phase 3 is a flash that starts at 1.25 and falls with remaining squared, so remaining
        // 0.5 gives 0.3125. Other phases use coreStrength.
        float strength = flash ? 1.25F * remaining * remaining : coreStrength(p, age, remaining);
        if (remaining > 0) {
            OrbCoreGlow.submit(owner.m_20148_(), stack, pose, first, strength, view.distance());
        }
        // The charge pass also needs a positive duration and is skipped during the flash.
        if (remaining > 0 && !flash && p.duration() > 0) {
            OrbChargeItemPass.submit(owner.m_20148_(), pose, age, p.duration(),
                    remaining, first, view.distance());
        }
    }

    public record CastMotion(UUID owner, float intensity) {
    }

    public static CastMotion castMotion(ItemStack stack, ItemDisplayContext context) {
        RenderState view = resolve(stack, context);
        if (view == null) {
            return null;
        }
        PacketOrbCast packet = view.packet();
        // No motion without a duration, after motion has faded, or for a third-person view beyond
        // 1024. A negative intensity from OrbMotion also yields null.
        if (packet.duration() <= 0 || view.motionRemaining() <= 0
                || !view.first() && view.distance() > 1024) {
            return null;
        }
        float intensity = OrbMotion.castIntensity(packet.phase(), view.age(), packet.duration(),
                packet.chargeTicks(), view.motionRemaining());
        return intensity < 0 ? null : new CastMotion(view.owner().m_20148_(), intensity);
    }

    private record RenderState(LivingEntity owner, PacketOrbCast packet,
            float age, float remaining, float motionRemaining, boolean first, double distance) {
    }

    private static RenderState resolve(ItemStack stack, ItemDisplayContext context) {
        if (!ensureWorld()) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The owner comes from StaffBeamSocket, not the stack, so this resolves only during a
        // render that has set it.
        LivingEntity owner = StaffBeamSocket.renderingOwner();
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != mc.f_91073_) {
            return null;
        }
        boolean first = context.m_269069_();
        boolean third = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Only the camera entity renders in first person, and it is skipped in third person while the camera is first person.
        if (!first && !third
                || first && owner != mc.m_91288_()
                || !first && owner == mc.m_91288_()
                && mc.f_91066_.m_92176_().m_90612_()) {
            return null;
        }
        OrbCastTimeline timeline = CASTS.get(owner.m_20148_());
        if (timeline == null) {
            return null;
        }
        double now = now();
        PacketOrbCast p = timeline.state();
        float remaining = timeline.remaining(now);
        float motionRemaining = timeline.motionRemaining(now);
        // Both fades at zero means the cast is finished for drawing and motion alike.
        if (remaining <= 0 && motionRemaining <= 0) {
            return null;
        }
        boolean left = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // The drawn side maps to a hand through the owner's main arm, so a left-side stack on a
        // left-armed owner is the main hand. The packet's hand, the exact stack object held there,
        // and the focus registry key must all match.
        InteractionHand hand = left == (owner.m_5737_() == HumanoidArm.LEFT)
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (hand != p.hand() || owner.m_21120_(hand) != stack
                || !p.focus().equals(ForgeRegistries.ITEMS
                .getKey(IWand.getFocus(stack).m_41720_()))) {
            return null;
        }
        double distance = owner.m_20238_(mc.f_91063_.m_109153_().m_90583_());
        float age = timeline.age(now);
        return new RenderState(owner, p, age, remaining, motionRemaining, first, distance);
    }

    private static float coreStrength(PacketOrbCast p, float age, float remaining) {
        float strength = OrbCoreGlow.envelope(age, p.duration(), remaining);
        // Sustain shaping applies only when charging ends before the cast duration.
        if (p.chargeTicks() < p.duration()) {
            strength *= OrbMotion.sustainIntensity(age, p.chargeTicks());
        }
        return strength;
    }
}
