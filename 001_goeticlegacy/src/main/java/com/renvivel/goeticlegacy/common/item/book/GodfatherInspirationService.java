/*
 * Each server tick, collects the illager servants within 32 blocks of eligible owners, refreshes a
 * short INSPIRATION_AURA effect on them and tops up three attribute modifiers so the combined
 * factor with any external Inspiration modifier reaches a target. TARGETS remembers per server
 * which servants got the bonus last tick, so the next tick can clear those that dropped out. The
 * join, leave and stopping handlers also clear modifiers so nothing lingers, and externalChanged
 * lets callers redo the top-up between ticks.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.common.effects.InspirationEffect;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GodfatherInspirationService {
    /**
     * Fixed ids let residual and remove find and replace this class's own modifiers instead of
     * stacking new ones.
     */
    private static final UUID DAMAGE = UUID.fromString("30c156f9-a0f9-44e8-90e0-31f264771c11");
    private static final UUID MOVEMENT = UUID.fromString("30c156f9-a0f9-44e8-90e0-31f264771c12");
    private static final UUID ATTACK_SPEED = UUID.fromString("30c156f9-a0f9-44e8-90e0-31f264771c13");
    /**
     * Keyed by server identity; the weak references mean a servant unloaded without a leave event
     * is not held in memory here.
     */
    private static final Map<MinecraftServer, Map<UUID, WeakReference<AbstractIllagerServant>>> TARGETS = new IdentityHashMap<>();

    private GodfatherInspirationService() {}

    /**
     * Besides the liveness checks, the owner must still be the exact instance the server's player
     * list maps to its UUID, so a stale player object fails, and GodfatherBookEffects.correction
     * must pass.
     */
    private static boolean ownerEligible(ServerPlayer owner) {
        return owner.m_6084_() && !owner.m_213877_() && !owner.m_5833_()
                && owner.f_8924_.m_6846_().m_11259_(owner.m_20148_()) == owner
                && GodfatherBookEffects.correction(owner);
    }

    /**
     * Live form of the tick's test: same level as the owner, squared distance at most 1024 (32
     * blocks), and an eligible owner.
     */
    public static boolean applies(AbstractIllagerServant servant) {
        if (servant.m_9236_().f_46443_ || !servant.m_6084_() || servant.m_213877_()
                || !(servant.getTrueOwner() instanceof ServerPlayer owner)) return false;
        return owner.m_9236_() == servant.m_9236_() && owner.m_20280_(servant) <= 32.0D * 32.0D && ownerEligible(owner);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        Map<UUID, AbstractIllagerServant> current = new HashMap<>();
        for (ServerPlayer owner : server.m_6846_().m_11314_()) {
            if (!ownerEligible(owner)) continue;
            // The inflated box only gathers candidates; the filter enforces the true 32-block
            // radius and the owner match, so each servant is found under one owner.
            for (AbstractIllagerServant servant : owner.m_284548_().m_6443_(AbstractIllagerServant.class, owner.m_20191_().m_82400_(32.0D), entity -> entity.m_6084_() && !entity.m_213877_() && entity.getTrueOwner() == owner && owner.m_20280_(entity) <= 32.0D * 32.0D)) {
                current.put(servant.m_20148_(), servant);
            }
        }
        // Removing the old map first means a tick whose set comes out empty leaves no entry
        // behind.
        Map<UUID, WeakReference<AbstractIllagerServant>> previous = TARGETS.remove(server);
        if (previous != null) previous.forEach((id, ref) -> {
            AbstractIllagerServant old = ref.get();
            // Clears a servant that left the set, or whose UUID now maps to a different entity
            // instance.
            if (old != null && current.get(id) != old) clear(old);
        });
        if (current.isEmpty()) return;
        Map<UUID, WeakReference<AbstractIllagerServant>> next = new HashMap<>();
        current.forEach((id, servant) -> { reconcile(servant); next.put(id, new WeakReference<>(servant)); });
        TARGETS.put(server, next);
    }

    private static void reconcile(AbstractIllagerServant servant) {
        attributes(servant);
        // The 3-tick duration is renewed every tick, so the aura lapses within a few ticks once
        // the servant drops out; its icon flag is on only when the servant lacks the INSPIRATION
        // effect.
        servant.m_7292_(new MobEffectInstance(ModEffects.INSPIRATION_AURA.get(), 3, 1, true, false, !servant.m_21023_(ModEffects.INSPIRATION.get())));
    }

    private static void attributes(AbstractIllagerServant servant) {
        residual(servant, Attributes.f_22281_, InspirationEffect.DAMAGE, DAMAGE, 1.25D);
        residual(servant, Attributes.f_22279_, InspirationEffect.MOVEMENT, MOVEMENT, 1.4D);
        residual(servant, Attributes.f_22283_, InspirationEffect.ATTACK_SPEED, ATTACK_SPEED, 1.1D);
    }

    public static void externalChanged(AbstractIllagerServant servant) {
        if (servant.m_9236_().f_46443_) return;
        Map<UUID, WeakReference<AbstractIllagerServant>> targets = TARGETS.get(servant.m_9236_().m_7654_());
        // Only servants recorded by the last tick are touched; applies then decides between
        // recomputing and stripping.
        if (targets == null || !targets.containsKey(servant.m_20148_())) return;
        if (applies(servant)) attributes(servant); else clear(servant);
    }

    // Adds only what the external Inspiration modifier lacks so the combined factor reaches desiredFactor.
    private static void residual(AbstractIllagerServant servant, Attribute attribute, UUID externalId, UUID auraId, double desiredFactor) {
        AttributeInstance instance = servant.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier external = instance.m_22111_(externalId);
        double externalFactor = external == null ? 1.0D : 1.0D + external.m_22218_();
        // Worked: an external amount of 0.25 gives factor 1.25, so for damage (desired 1.25) the
        // aura adds 1.25/1.25-1 = 0; with no external modifier it adds 0.25; a stronger external
        // 0.5 also clamps to 0.
        double amount = Math.max(0.0D, desiredFactor / externalFactor - 1.0D);
        AttributeModifier old = instance.m_22111_(auraId);
        // An unchanged amount returns early, avoiding a remove and re-add every tick.
        if (old != null && Math.abs(old.m_22218_() - amount) < 1.0E-10D) return;
        instance.m_22120_(auraId);
        // Near-zero amounts leave no aura modifier at all.
        if (amount > 1.0E-10D) instance.m_22118_(new AttributeModifier(auraId, "Godfather Inspiration contribution", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void clear(AbstractIllagerServant servant) {
        remove(servant, Attributes.f_22281_, DAMAGE);
        remove(servant, Attributes.f_22279_, MOVEMENT);
        remove(servant, Attributes.f_22283_, ATTACK_SPEED);
        servant.m_21195_(ModEffects.INSPIRATION_AURA.get());
    }

    private static void remove(AbstractIllagerServant servant, Attribute attribute, UUID id) {
        AttributeInstance instance = servant.m_21051_(attribute);
        if (instance != null) instance.m_22120_(id);
    }

    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        // Modifiers saved with the entity are stripped on join; the next tick re-adds them if the
        // servant still qualifies.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof AbstractIllagerServant servant) clear(servant);
    }

    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof AbstractIllagerServant servant)) return;
        clear(servant);
        Map<UUID, WeakReference<AbstractIllagerServant>> targets = TARGETS.get(event.getLevel().m_7654_());
        // Dropping the record stops externalChanged from acting on an unloaded servant.
        if (targets != null) targets.remove(servant.m_20148_());
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Clears each still-referenced servant and drops the server's entry before shutdown.
        Map<UUID, WeakReference<AbstractIllagerServant>> targets = TARGETS.remove(event.getServer());
        if (targets != null) targets.values().forEach(ref -> {
            AbstractIllagerServant servant = ref.get();
            if (servant != null) clear(servant);
        });
    }
}
