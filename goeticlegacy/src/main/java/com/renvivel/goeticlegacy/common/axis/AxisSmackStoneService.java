/*
 * Tracks Smack Stone casts as combat streams keyed by a cast UUID held in a static map. begin
 * opens a stream for a cast. spawned and split then find the stream through the "AxisCastId"
 * persistent tag on a stone, record and emit an event, and stamp the activity tick. The server
 * tick handler ends and drops any stream idle for more than 100 game ticks, and server stop clears
 * the map. adjustCooldown is a separate hook that reshapes the spell cooldown when the staff
 * enhancement is active.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.api.attribute.TimingBounds;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AxisSmackStoneService {
    /**
     * Keyed by cast UUID. Entries are added only by begin and removed only by the idle sweep in
     * tick or by stopped.
     */
    private static final Map<UUID, Entry> STREAMS = new HashMap<>();
    private static final TimingBounds COOLDOWN_BOUNDS = new TimingBounds(5, 0.20D);

    private AxisSmackStoneService() {
    }

    /**
     * Returns duration unchanged unless all three checks pass: the item is a focus with a spell,
     * the spell is a SmackStoneSpell or a subclass of it, and the shotgun feature is active on
     * either of the two held stacks. Only then is the value passed through COOLDOWN_BOUNDS
     * together with the spell's default cooldown.
     */
    public static int adjustCooldown(Player player, Item item, int duration) {
        if (!(item instanceof IFocus focus) || focus.getSpell() == null) {
            return duration;
        }
        ISpell spell = focus.getSpell();
        // Matched by class name so the spell class itself need not be referenced
        boolean smackStone = false;
        // Walks up the superclass chain, so a subclass of the named spell also counts as a match.
        for (Class<?> type = spell.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("com.Polarice3.Goety.common.magic.spells.geomancy.SmackStoneSpell")) {
                smackStone = true;
                break;
            }
        }
        if (!smackStone) {
            return duration;
        }
        boolean enhanced = AxisStaffEnhancement.isActive(player, player.m_21205_(), AxisStaffEnhancement.Feature.SMACK_STONE_SHOTGUN)
                || AxisStaffEnhancement.isActive(player, player.m_21206_(), AxisStaffEnhancement.Feature.SMACK_STONE_SHOTGUN);
        if (!enhanced) {
            return duration;
        }
        return COOLDOWN_BOUNDS.apply(duration, spell.defaultSpellCooldown(), 2.0D);
    }

    /**
     * Calling this again with the same castId replaces the earlier entry, and the activity tick
     * starts at the current game time. The same UUID is passed twice to the stream constructor,
     * and the area is built from a zero-size box at origin through m_82400_(96.0D).
     */
    public static void begin(ServerLevel level, UUID castId, Vec3 origin) {
        AxisCombatStream stream = new AxisCombatStream(level, castId, castId, new AABB(origin, origin).m_82400_(96.0D), 1L);
        STREAMS.put(castId, new Entry(stream, level.m_46467_()));
    }

    /**
     * Returns silently if the stone is not in a ServerLevel, has no "AxisCastId" tag, or belongs
     * to a cast whose stream has already been swept. Otherwise it builds the spawn from the
     * stone's stored generation and expiry, and from scale(generation).
     */
    public static void spawned(Entity stone, UUID parent) {
        if (!(stone.m_9236_() instanceof ServerLevel level) || !stone.getPersistentData().m_128403_("AxisCastId")) {
            return;
        }
        UUID cast = stone.getPersistentData().m_128342_("AxisCastId");
        Entry entry = STREAMS.get(cast);
        if (entry == null) {
            return;
        }
        int generation = stone.getPersistentData().m_128451_("AxisGeneration");
        AxisCombatData.StoneSpawn spawn = new AxisCombatData.StoneSpawn(
                ref(stone), generation, parent, scale(generation), stone.getPersistentData().m_128454_("AxisExpires"));
        // The event is recorded on the stream before it is emitted. Stamping lastActivity
        // afterwards keeps the stream alive for another 100 ticks.
        entry.stream.observe(spawn);
        entry.stream.emit(spawn);
        entry.lastActivity = level.m_46467_();
    }

    /**
     * Uses the same lookup and silent-return rules as spawned, keyed on the parent stone's cast
     * id.
     */
    public static void split(
            Entity parent,
            int generation,
            Vec3 position,
            List<Vec3> directions,
            List<AxisCombatData.EntityRef> children
    ) {
        if (!(parent.m_9236_() instanceof ServerLevel level) || !parent.getPersistentData().m_128403_("AxisCastId")) {
            return;
        }
        Entry entry = STREAMS.get(parent.getPersistentData().m_128342_("AxisCastId"));
        if (entry == null) {
            return;
        }
        AxisCombatData.StoneSplit split = new AxisCombatData.StoneSplit(
                parent.m_20148_(), generation, position, directions, children);
        entry.stream.observe(split);
        entry.stream.emit(split);
        entry.lastActivity = level.m_46467_();
    }

    public static AxisCombatData.EntityRef ref(Entity entity) {
        return new AxisCombatData.EntityRef(entity.m_19879_(), entity.m_20148_());
    }

    /**
     * Generation 0 gives 1.80 and generation 1 gives 1.25. Every other value, including negative
     * ones, falls through to 0.78.
     */
    public static double scale(int generation) {
        return generation == 0 ? 1.80D : generation == 1 ? 1.25D : 0.78D;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, only in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Removal goes through the iterator, because removing from a HashMap by key while looping
        // over it would throw ConcurrentModificationException.
        Iterator<Entry> iterator = STREAMS.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Each entry compares against its own stream's level clock. For example, last activity
            // at 1000 ends the stream when the game time reaches 1101.
            if (entry.stream.level.m_46467_() - entry.lastActivity > 100L) {
                entry.stream.end(AxisCombatData.Reason.COMPLETED, false, false, 0L);
                iterator.remove();
            }
        }
    }

    /**
     * The map is static, so without this clear, streams from one server session would carry into
     * the next one started in the same JVM.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        STREAMS.clear();
    }

    /**
     * lastActivity is mutable and is written by spawned and split; the stream reference never
     * changes.
     */
    private static final class Entry {
        final AxisCombatStream stream;
        long lastActivity;

        Entry(AxisCombatStream stream, long lastActivity) {
            this.stream = stream;
            this.lastActivity = lastActivity;
        }
    }
}
