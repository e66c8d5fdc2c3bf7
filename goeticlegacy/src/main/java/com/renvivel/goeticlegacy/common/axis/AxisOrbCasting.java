/*
 * Tracks, per casting entity, the progress of holding an AxisMundiItem staff, and mirrors it as
 * PacketOrbCast messages to the owner and to players tracking it. observe is fed the use age,
 * opens or replaces a Session, and resends when the phase changes or every 4 ticks. discharged
 * marks a release and stop marks an end, while the server tick stops sessions whose owner, staff,
 * focus or updates no longer match. Phase is 0 before the charge point, 1 after it, 2 when stopped
 * and 3 when discharged. Sessions sit in a static map keyed by entity UUID and are cleared when
 * the server stops.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.renvivel.goeticlegacy.common.item.AxisMundiItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisOrbCasting {
    private AxisOrbCasting() {
    }

    /**
     * Holds at most one session per owner UUID. nextSession is never reset, so session ids keep
     * rising even after the map is cleared.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static long nextSession;

    /**
     * Picks a charge length by spell type, otherwise using duration, then clamps it to 0 to
     * duration. For example, a VoidShockSpell with the feature active asks for 30, but a duration
     * of 20 gives 20.
     */
    public static int chargeTicks(com.Polarice3.Goety.api.magic.ISpell spell, LivingEntity owner,
                                  ItemStack staff, int duration) {
        int result = duration;
        if (spell instanceof com.Polarice3.Goety.api.magic.IChargingSpell charging) {
            result = charging.castUp(owner, staff);
        } else if (spell instanceof com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell) {
            result = spell.defaultCastDuration() + 1;
        } else if (spell instanceof com.Polarice3.Goety.common.magic.spells.void_spells.VoidShockSpell) {
            result = AxisStaffEnhancement.isActive(owner, staff,
                AxisStaffEnhancement.Feature.STELLAR_METEOR) ? 30 : 10;
        } else if (spell instanceof com.Polarice3.Goety.common.magic.spells.geomancy.ScatterSpell) {
            result = 5;
        } else if (spell instanceof com.Polarice3.Goety.common.magic.spells.storm.ThunderstormSpell) {
            result = 20;
        }
        return Math.max(0, Math.min(duration, result));
    }

    public static void observe(LivingEntity owner, ItemStack staff, com.Polarice3.Goety.api.magic.ISpell spell, int age) {
        if (!(owner.m_9236_() instanceof ServerLevel) || !(staff.m_41720_() instanceof AxisMundiItem)) return;
        if (spell == null) return;
        var session = SESSIONS.get(owner.m_20148_());
        // The staff is compared by identity and the spell by exact class. An age lower than the
        // stored one means a new use has begun, so that also forces a fresh session.
        if (session == null || session.staff != staff || session.spell.getClass() != spell.getClass()
            || session.level != owner.m_9236_()
            || !ItemStack.m_41728_(session.focus, IWand.getFocus(staff))
            || age < session.age) {
            // The old session gets its phase 2 packet before it is replaced.
            if (session != null) stop(owner);
            session = new Session(owner, staff, spell);
            SESSIONS.put(owner.m_20148_(), session);
        }
        session.age = Math.max(0, Math.min(72000, age));
        // Phase is 1 only when the charge point falls before the end of the use. When charge
        // equals duration, the phase stays 0. With charge 20 and duration 72000, an age of 20
        // gives 1.
        int phase = session.age >= session.charge && session.charge < session.duration ? 1 : 0;
        boolean changed = session.phase != phase;
        session.phase = phase;
        // A sent value of -1 means this session has never been sent.
        if (changed || session.sent < 0L
            || owner.m_9236_().m_46467_() - session.sent >= 4L) {
            send(session);
        }
    }

    private static void send(Session session) {
        // revision counts the sends of this session, and each packet carries the current value.
        session.revision++;
        session.sent = session.owner.m_9236_().m_46467_();
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> session.owner),
            session.packet());
    }

    public static void stop(LivingEntity owner) {
        // The session is removed first, so calling stop again for the same owner does nothing.
        var session = SESSIONS.remove(owner.m_20148_());
        if (session == null) return;
        session.phase = 2;
        send(session);
    }

    public static void discharged(LivingEntity owner, ItemStack staff, com.Polarice3.Goety.api.magic.ISpell spell) {
        if (!(owner.m_9236_() instanceof ServerLevel) || !(staff.m_41720_() instanceof AxisMundiItem)) return;
        // The staff must be the very stack in the main or off hand.
        if (owner.m_21205_() != staff && owner.m_21206_() != staff) return;
        var session = SESSIONS.get(owner.m_20148_());
        if (session != null && session.staff != staff) return;
        // Charging spells never reach phase 3 here. Other spells do when there is no session or
        // the charge spans the whole use. A session may be created only to build the packet, and
        // it is removed straight away.
        if (!(spell instanceof com.Polarice3.Goety.api.magic.IChargingSpell)
            && (session == null || session.charge >= session.duration)) {
            if (session == null) session = new Session(owner, staff, spell);
            session.phase = 3;
            send(session);
            SESSIONS.remove(owner.m_20148_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates over a copy because stop removes entries from SESSIONS.
        for (var session : List.copyOf(SESSIONS.values())) {
            var owner = session.owner;
            if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != session.level
                || !owner.m_6117_() || owner.m_21211_() != session.staff
                || !ItemStack.m_41728_(session.focus, IWand.getFocus(session.staff))
                || owner.m_9236_().m_46467_() - session.sent > 8L) {
                stop(owner);
            }
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking the owner gets the current state, without revision or sent
        // changing.
        var session = SESSIONS.get(event.getTarget().m_20148_());
        if (session == null || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> viewer), session.packet());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        stop(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        stop(event.getEntity());
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    private static final class Session {
        final LivingEntity owner;
        final Level level;
        final ItemStack staff;
        final ItemStack focus;
        final InteractionHand hand;
        final long id = ++nextSession;
        final int duration;
        final int charge;
        final com.Polarice3.Goety.api.magic.ISpell spell;
        int age;
        int revision;
        int phase;
        long sent = -1L;

        Session(LivingEntity owner, ItemStack staff, com.Polarice3.Goety.api.magic.ISpell spell) {
            this.owner = owner;
            this.level = owner.m_9236_();
            this.staff = staff;
            this.spell = spell;
            this.focus = IWand.getFocus(staff).m_41777_();
            // The hand is the main hand when that slot holds this exact stack, and the off hand
            // otherwise.
            this.hand = owner.m_21205_() == staff ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            // The duration is clamped to 0 through 72000, the same cap observe puts on age.
            this.duration = Math.max(0, Math.min(72000, staff.m_41779_()));
            this.charge = chargeTicks(spell, owner, staff, duration);
        }

        PacketOrbCast packet() {
            return new PacketOrbCast(level.m_46472_().m_135782_(), owner.m_20148_(), id,
                revision, hand, ForgeRegistries.ITEMS.getKey(focus.m_41720_()), age, duration, charge, phase);
        }
    }
}
