/*
 * Each server tick, this finds every illager servant within the configured aura radius of its
 * owning player, where that player passes ownerEligible, and gives it attribute modifiers that
 * raise damage, movement and attack speed to configured factors, plus a short marker effect.
 * TARGETS keeps, per server, weak references to the servants handled on the previous tick. A
 * servant missing from the new set has its modifiers and marker removed. The join, leave and
 * server-stopping handlers also clear servants. externalChanged lets other code recompute a
 * tracked servant at once after its own Inspiration modifiers change.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.Config;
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
     * Each new marker lasts this many ticks and is replaced once AURA_RENEWAL_THRESHOLD_TICKS or
     * fewer remain, so a servant that stays in range keeps its marker without a gap.
     */
    private static final int AURA_MARKER_TICKS = 20;
    private static final int AURA_RENEWAL_THRESHOLD_TICKS = 10;
    private static final UUID DAMAGE = UUID.fromString("30c156f9-a0f9-44e8-90e0-31f264771c11");
    private static final UUID MOVEMENT = UUID.fromString("30c156f9-a0f9-44e8-90e0-31f264771c12");
    private static final UUID ATTACK_SPEED = UUID.fromString("30c156f9-a0f9-44e8-90e0-31f264771c13");
    /**
     * The map is keyed by server identity, and its inner map by entity UUID; weak references keep
     * the map from holding removed entities in memory.
     */
    private static final Map<MinecraftServer, Map<UUID, WeakReference<AbstractIllagerServant>>> TARGETS = new IdentityHashMap<>();

    private GodfatherInspirationService() {
    }

    /**
     * The player-list lookup by the owner's UUID must return this exact object, not merely one
     * with the same UUID, and GodfatherBookEffects.correction must also pass.
     */
    private static boolean ownerEligible(ServerPlayer owner) {
        return owner.m_6084_() && !owner.m_213877_() && !owner.m_5833_()
                && owner.f_8924_.m_6846_().m_11259_(owner.m_20148_()) == owner
                && GodfatherBookEffects.correction(owner);
    }

    /**
     * This is the single-servant form of the test tick uses: the owner must be a ServerPlayer in
     * the same level within the squared radius (a radius of 8 gives 64).
     */
    public static boolean applies(AbstractIllagerServant servant) {
        if (servant.m_9236_().f_46443_ || !servant.m_6084_() || servant.m_213877_())
            return false;
        if (!(servant.getTrueOwner() instanceof ServerPlayer owner))
            return false;
        return owner.m_9236_() == servant.m_9236_()
                && owner.m_20280_(servant) <= Math.pow(Config.read(Config.BOOKS.illWillAuraRadius), 2.0)
                && ownerEligible(owner);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Running only in the END phase limits the work to once per server tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        MinecraftServer server = event.getServer();
        Map<UUID, AbstractIllagerServant> current = new HashMap<>();
        for (ServerPlayer owner : server.m_6846_().m_11314_()) {
            if (!ownerEligible(owner))
                continue;
            // The owner's box grown by the radius gives a coarse search; the predicate then trims
            // it to a sphere and to servants whose true owner is this player.
            for (AbstractIllagerServant servant : owner.m_284548_().m_6443_(AbstractIllagerServant.class,
                    owner.m_20191_().m_82400_(Config.read(Config.BOOKS.illWillAuraRadius)),
                    entity -> entity.m_6084_() && !entity.m_213877_()
                            && entity.getTrueOwner() == owner
                            && owner.m_20280_(entity) <= Math.pow(Config.read(Config.BOOKS.illWillAuraRadius), 2.0)))
                current.put(servant.m_20148_(), servant);
        }
        // The previous set is removed rather than read, so when nothing is in range the server has
        // no entry at all.
        Map<UUID, WeakReference<AbstractIllagerServant>> previous = TARGETS.remove(server);
        if (previous != null) {
            previous.forEach((id, ref) -> {
                AbstractIllagerServant old = ref.get();
                // This clears a servant that has left the aura, or whose UUID now maps to a
                // different object.
                if (old != null && current.get(id) != old)
                    clear(old);
            });
        }
        // An empty set returns here, leaving TARGETS without an entry for this server.
        if (current.isEmpty())
            return;
        Map<UUID, WeakReference<AbstractIllagerServant>> next = new HashMap<>();
        current.forEach((id, servant) -> {
            reconcile(servant);
            WeakReference<AbstractIllagerServant> reference = previous == null ? null : previous.get(id);
            // The existing weak reference is reused when it still points to the same servant
            // object.
            next.put(id, reference != null && reference.get() == servant ? reference : new WeakReference<>(servant));
        });
        TARGETS.put(server, next);
    }

    private static void reconcile(AbstractIllagerServant servant) {
        attributes(servant);
        // The marker's icon is hidden while the servant has its own Inspiration effect, so the two
        // effects never both show an icon.
        boolean showIcon = !servant.m_21023_(ModEffects.INSPIRATION.get());
        if (needsAuraRefresh(servant.m_21124_(ModEffects.INSPIRATION_AURA.get()), showIcon))
            servant.m_7292_(
                    new MobEffectInstance(ModEffects.INSPIRATION_AURA.get(), AURA_MARKER_TICKS, 1, true, false, showIcon));
    }

    /**
     * The marker is re-applied when it is absent, when 10 or fewer ticks remain, or when any
     * setting differs from the instance reconcile creates.
     */
    static boolean needsAuraRefresh(MobEffectInstance marker, boolean showIcon) {
        return marker == null
                || marker.m_19557_() <= AURA_RENEWAL_THRESHOLD_TICKS
                || marker.m_19564_() != 1
                || !marker.m_19571_()
                || marker.m_19572_()
                || marker.m_19575_() != showIcon;
    }

    private static void attributes(AbstractIllagerServant servant) {
        // Each factor is 1 plus the config value, so 0.3 gives a target of 1.3 times the base
        // value.
        residual(servant, Attributes.f_22281_, InspirationEffect.DAMAGE, DAMAGE,
                1.0 + Config.read(Config.BOOKS.inspirationDamageII));
        residual(servant, Attributes.f_22279_, InspirationEffect.MOVEMENT, MOVEMENT,
                1.0 + Config.read(Config.BOOKS.inspirationMovement));
        residual(servant, Attributes.f_22283_, InspirationEffect.ATTACK_SPEED, ATTACK_SPEED,
                1.0 + Config.read(Config.BOOKS.inspirationAttackSpeed));
    }

    /**
     * Only servants tracked on the previous tick are touched; they are recomputed or cleared now
     * instead of on the next tick.
     */
    public static void externalChanged(AbstractIllagerServant servant) {
        if (servant.m_9236_().f_46443_)
            return;
        Map<UUID, WeakReference<AbstractIllagerServant>> targets = TARGETS.get(servant.m_9236_().m_7654_());
        if (targets == null || !targets.containsKey(servant.m_20148_()))
            return;
        if (applies(servant))
            attributes(servant);
        else
            clear(servant);
    }

    // Adds only the multiplier still missing on top of an existing external modifier to reach the desired factor.
    private static void residual(AbstractIllagerServant servant, Attribute attribute,
            UUID externalId, UUID auraId, double desiredFactor) {
        AttributeInstance instance = servant.m_21051_(attribute);
        if (instance == null)
            return;
        AttributeModifier external = instance.m_22111_(externalId);
        double externalFactor = external == null ? 1.0 : 1.0 + external.m_22218_();
        // With a desired factor of 1.3 and an external amount of 0.1, the result is 1.3 / 1.1 - 1
        // ≈ 0.1818. An external amount of 0.5 would give a negative value, which is clamped to 0,
        // so no aura modifier is kept.
        double amount = Math.max(0.0, desiredFactor / externalFactor - 1.0);
        AttributeModifier old = instance.m_22111_(auraId);
        // An unchanged amount returns early, so the modifier is not removed and re-added every
        // tick.
        if (old != null && Math.abs(old.m_22218_() - amount) < 1.0E-10)
            return;
        // The old modifier must be removed first, because AttributeInstance rejects a second
        // modifier with the same UUID.
        instance.m_22120_(auraId);
        if (amount > 1.0E-10)
            instance.m_22118_(new AttributeModifier(auraId,
                    "Godfather Inspiration contribution", amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Only the aura's own UUIDs are removed, so the modifiers under InspirationEffect's UUIDs stay
     * in place.
     */
    private static void clear(AbstractIllagerServant servant) {
        remove(servant, Attributes.f_22281_, DAMAGE);
        remove(servant, Attributes.f_22279_, MOVEMENT);
        remove(servant, Attributes.f_22283_, ATTACK_SPEED);
        servant.m_21195_(ModEffects.INSPIRATION_AURA.get());
    }

    private static void remove(AbstractIllagerServant servant,
            Attribute attribute, UUID id) {
        AttributeInstance instance = servant.m_21051_(attribute);
        if (instance != null)
            instance.m_22120_(id);
    }

    /**
     * Aura modifiers on an entity entering a level are dropped; the next tick adds them back if
     * the servant is still in range.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof AbstractIllagerServant servant)
            clear(servant);
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_)
            return;
        if (event.getEntity() instanceof AbstractIllagerServant servant) {
            clear(servant);
            // Dropping the entry keeps the next tick from comparing against an entity that has
            // left.
            Map<UUID, WeakReference<AbstractIllagerServant>> targets = TARGETS.get(event.getLevel().m_7654_());
            if (targets != null)
                targets.remove(servant.m_20148_());
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Every servant still tracked is cleared before shutdown, and the server's entry is
        // removed.
        Map<UUID, WeakReference<AbstractIllagerServant>> targets = TARGETS.remove(event.getServer());
        if (targets != null) {
            targets.values().forEach(ref -> {
                AbstractIllagerServant servant = ref.get();
                if (servant != null)
                    clear(servant);
            });
        }
    }
}
