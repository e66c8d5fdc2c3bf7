/*
 * Runs timed groups of allied summons for four lantern soul kinds and keeps their state in player
 * and entity persistent data. activate starts the item cooldown and writes one group record per
 * kind (group UUID, vessel, deadline, dimension). It then spawns a roster of goety entities near
 * the player, and each one carries a source tag that copies the group's owner, id, deadline and
 * dimension. join passes that tag on to entities that later spawn from a member, and it cancels
 * any member that is no longer valid. tick runs per player: it ends groups whose deadline,
 * dimension or soul no longer holds, and it heals the player near heresiarch pillars. end wipes
 * the group record and disposes every entity that carries the group UUID.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith;
import com.renvivel.goeticlegacy.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class LanternSoulSupportSummons {
    /**
     * Key in an entity's persistent data for its source compound; having that compound is what
     * marked() treats as membership.
     */
    public static final String SOURCE = "goeticlegacy:lantern_support_summon";
    /**
     * Key in the player's persistent data for a compound that holds one state compound per kind
     * string.
     */
    private static final String DATA = "goeticlegacy:lantern_support_actives";
    /**
     * The only soul ids valid() accepts, and the kinds that tick, clearSource and endAll loop
     * over.
     */
    private static final List<String> KINDS = List.of("heresiarch", "brood_mother", "redstone_golem", "minister");
    /**
     * Holds the marked entity that is ticking on this thread, set through tickScope, so join can
     * adopt entities spawned during that tick whose owner chain does not reach a marked entity.
     */
    private static final ThreadLocal<Entity> TICK_SOURCE = new ThreadLocal<>();
    /**
     * No-op scope, returned when tickScope has nothing to set or restore.
     */
    private static final Scope EMPTY_SCOPE = () -> {
    };

    private LanternSoulSupportSummons() {}

    public static boolean activateHeresiarch(ServerPlayer player) {
        return activate(player, "heresiarch");
    }

    public static boolean activateBroodMother(ServerPlayer player) {
        return activate(player, "brood_mother");
    }

    public static boolean activateRedstone(ServerPlayer player) {
        return activate(player, "redstone_golem");
    }

    public static boolean activateMinister(ServerPlayer player) {
        return activate(player, "minister");
    }

    /**
     * Returns the ticks left in this kind's group, clamped to 0..1200, or 0 when there is no group
     * or the player is in another dimension; with deadline 5000 and time 4700 it returns 300, and
     * with deadline 9000 it returns 1200. It reads through the getters, so unlike state() it never
     * creates entries.
     */
    public static int visualTicks(ServerPlayer player, LanternSoulKind kind) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(DATA, 10)) return 0;
        CompoundTag state = root.m_128469_(DATA).m_128469_(kind.id().m_135815_());
        if (!state.m_128403_("Group") || !player.m_9236_().m_46472_().m_135782_().toString().equals(state.m_128461_("Dimension"))) return 0;
        return (int) Math.max(0, Math.min(1200, state.m_128454_("Deadline") - player.f_8924_.m_129783_().m_46467_()));
    }

    /**
     * Returns false only when no active soul of this kind is found, the server check fails or the
     * cooldown refuses to start. Because the cooldown is taken before the group check, activating
     * again while a group is alive spends the cooldown and returns true without spawning more.
     */
    private static boolean activate(ServerPlayer player, String kind) {
        var soul = soul(player, kind);
        if (soul == null || !player.f_8924_.m_18695_()) return false;
        CompoundTag state = state(player, kind);
        int fullCooldown = switch (kind) {
            case "heresiarch" -> Config.read(Config.LANTERN_SOULS.heresiarchCooldownTicks);
            case "redstone_golem" -> Config.read(Config.LANTERN_SOULS.redstoneCooldownTicks);
            case "minister" -> Config.read(Config.LANTERN_SOULS.ministerCooldownTicks);
            default -> Config.read(Config.LANTERN_SOULS.broodCooldownTicks);
        };
        if (!LanternItemCooldowns.tryStart(player, soul.kind(), fullCooldown)) return false;
        if (state.m_128403_("Group")) return true;
        // Corrected needs both a correction on the kind and the soul's context enabling it; it
        // picks the lifetime, the heresiarch copy count, the spawn radius and later the heal
        // radius.
        boolean corrected = soul.kind().correction() != null && soul.context().correctionEnabled(soul.kind().correction());
        int ticks = switch (kind) {
            case "heresiarch" -> Config.read(corrected ? Config.LANTERN_SOULS.heresiarchCorrectedSummonLifetimeTicks : Config.LANTERN_SOULS.heresiarchSummonLifetimeTicks);
            case "redstone_golem" -> Config.read(corrected ? Config.LANTERN_SOULS.redstoneCorrectedSummonLifetimeTicks : Config.LANTERN_SOULS.redstoneSummonLifetimeTicks);
            case "minister" -> Config.read(Config.LANTERN_SOULS.ministerSummonLifetimeTicks);
            default -> Config.read(Config.LANTERN_SOULS.broodSummonLifetimeTicks);
        };
        // Corrected heresiarch and minister spread summons over radius 8; the other cases use 6.
        int radius = ("heresiarch".equals(kind) && corrected) || "minister".equals(kind) ? 8 : 6;
        long now = player.f_8924_.m_129783_().m_46467_();
        UUID group = UUID.randomUUID();
        state.m_128405_("Version", 1);
        state.m_128362_("Group", group);
        state.m_128362_("Vessel", soul.vesselId());
        state.m_128356_("Deadline", now + ticks);
        // The first heresiarch heal check happens 40 ticks after activation.
        state.m_128356_("NextHeal", now + 40);
        state.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        state.m_128379_("Corrected", corrected);
        // Pillars starts empty; spawn appends each monolith that is actually added.
        state.m_128365_("Pillars", new ListTag());
        List<String> roster = new ArrayList<>();
        if ("heresiarch".equals(kind)) {
            // Each heresiarch copy adds four entries, so 2 copies give 8 mobs, 2 of them
            // monoliths.
            for (int i = 0; i < Config.read(corrected ? Config.LANTERN_SOULS.heresiarchCorrectedSummonCopies : Config.LANTERN_SOULS.heresiarchSummonCopies); i++) {
                roster.add("obsidian_monolith"); roster.add("maverick_servant"); roster.add("heretic_servant"); roster.add("reprobate_servant");
            }
        } else if ("brood_mother".equals(kind)) {
            roster.add("brood_mother_servant");
        } else if ("redstone_golem".equals(kind)) {
            roster.add("redstone_golem");
        } else {
            int pillagers = Config.read(Config.LANTERN_SOULS.ministerPillagerCount); int vindicators = Config.read(Config.LANTERN_SOULS.ministerVindicatorCount);
            // Pillagers and vindicators alternate until the larger count runs out: 3 pillagers and
            // 1 vindicator give pillager, vindicator, pillager, pillager.
            for (int i = 0; i < Math.max(pillagers, vindicators); i++) { if (i < pillagers) roster.add("pillager_servant"); if (i < vindicators) roster.add("vindicator_servant"); }
            for (int i = 0; i < Config.read(Config.LANTERN_SOULS.ministerPikerCount); i++) roster.add("piker_servant");
            for (int i = 0; i < Config.read(Config.LANTERN_SOULS.ministerCryologerCount); i++) roster.add("cryologer_servant");
            for (int i = 0; i < Config.read(Config.LANTERN_SOULS.ministerRipperCount); i++) roster.add("ripper_servant");
            for (int i = 0; i < Config.read(Config.LANTERN_SOULS.ministerRavagerCount); i++) roster.add("ravager");
        }
        int added = 0;
        for (String type : roster) if (spawn(player, kind, type, radius, ticks, state)) added++;
        // With nothing spawned, end clears the group so the next activation can spawn again; the
        // cooldown stays spent and true is still returned.
        if (added == 0) end(player, kind);
        return true;
    }

    /**
     * Builds a single goety:<type> entity and adds it only if it is a Mob implementing IOwned, has
     * a valid spot and passes the final space checks. Every failure path removes the entity and
     * returns false. The limited life is the group lifetime plus 40 ticks.
     */
    private static boolean spawn(ServerPlayer player, String kind, String type, int radius, int ticks, CompoundTag group) {
        ServerLevel level = player.m_284548_();
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("goety", type));
        if (entityType == null) return false;
        Entity made = entityType.m_20615_(level);
        if (!(made instanceof Mob mob) || !(made instanceof IOwned owned)) { if (made != null) made.m_146870_(); return false; }
        boolean pillar = "obsidian_monolith".equals(type);
        CompoundTag source = new CompoundTag(); source.m_128405_("Version", 1); source.m_128362_("Owner", player.m_20148_()); source.m_128362_("Group", group.m_128342_("Group")); source.m_128359_("Soul", kind); source.m_128356_("Deadline", group.m_128454_("Deadline")); source.m_128359_("Dimension", group.m_128461_("Dimension")); source.m_128379_("Root", true); source.m_128379_("Pillar", pillar);
        mob.getPersistentData().m_128365_(SOURCE, source);
        mob.getPersistentData().m_128359_("GLMyriadOrigin", "temporary_summon");
        owned.setTrueOwner(player); owned.setHostile(false); owned.setNatural(false); owned.setLimitedLife(ticks + 40);
        // A monolith is aged straight to its emerging time and left inactive before it is placed.
        if (pillar && mob instanceof AbstractObsidianMonolith monolith) { monolith.setAge((int) monolith.localEmergingTime()); monolith.setActivate(false); monolith.m_6210_(); }
        if (!position(player, mob, radius)) { dispose(mob); return false; }
        ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        // Owner, hostility, natural flag and lifespan are set again after onFinalizeSpawn, so the
        // mob keeps these values whatever the finalize step set.
        owned.setTrueOwner(player); owned.setHostile(false); owned.setNatural(false); owned.setLimitedLife(ticks + 40);
        if (pillar && mob instanceof AbstractObsidianMonolith monolith) { monolith.shouldSpawnHeretics = false; monolith.m_21557_(true); monolith.setAge((int) monolith.localEmergingTime()); monolith.setActivate(false); monolith.m_6210_(); }
        // Marks the mob persistent and zeroes its drop chance in every equipment slot; health is
        // refreshed through the lantern helpers before it is filled to the new maximum.
        mob.m_21530_(); for (EquipmentSlot slot : EquipmentSlot.values()) mob.m_21409_(slot, 0.0F); LanternSoulHealth.refresh(mob); LanternSoulRedstoneEffects.refresh(mob); mob.m_21153_(mob.m_21233_());
        // The box is checked again after finalize, because the mob may have changed since
        // position() accepted the spot.
        if (!loaded(level, mob.m_20191_()) || !level.m_45756_(mob, mob.m_20191_()) || level.m_46855_(mob.m_20191_())) { dispose(mob); return false; }
        if (!level.m_7967_(mob)) { dispose(mob); return false; }
        // Only monoliths that were really added go into Pillars, and tick reads this list for its
        // heal check.
        if (pillar) { ListTag pillars = group.m_128437_("Pillars", 10); CompoundTag entry = new CompoundTag(); entry.m_128362_("UUID", mob.m_20148_()); pillars.add(entry); group.m_128365_("Pillars", pillars); }
        return true;
    }

    /**
     * Tries 48 random offsets in a square of side 2*radius+1. It keeps only those whose squared
     * distance lies between 4 and radius squared: with radius 6, (5,4) gives 41 > 36 and is
     * rejected, and (1,1) gives 2 < 4 and is rejected. The height offset is -1, 0 or 1.
     */
    private static boolean position(ServerPlayer player, Mob mob, int radius) {
        ServerLevel level = player.m_284548_();
        for (int attempt = 0; attempt < 48; attempt++) {
            int x = player.m_217043_().m_188503_(radius * 2 + 1) - radius; int z = player.m_217043_().m_188503_(radius * 2 + 1) - radius;
            if (x * x + z * z > radius * radius || x * x + z * z < 4) continue;
            BlockPos pos = player.m_20183_().m_7918_(x, player.m_217043_().m_188503_(3) - 1, z);
            // Both the spot and the block below must be loaded, and the block below needs a sturdy
            // upward face.
            if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7495_()) || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) continue;
            Vec3 destination = Vec3.m_82539_(pos); mob.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), 0);
            AABB box = mob.m_20191_();
            // Accepts the spot only inside the radius, in loaded chunks, within the world border,
            // free of liquid and collisions, and when a ray from the player's eyes to half a block
            // above the mob hits no block collider.
            if (player.m_20280_(mob) <= radius * radius && loaded(level, box) && level.m_6857_().m_61935_(box) && !level.m_46855_(box) && level.m_45756_(mob, box) && level.m_45547_(new ClipContext(player.m_146892_(), mob.m_20182_().m_82520_(0, 0.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * Turns the box's floored block bounds into chunk coordinates with >> 4, so a box from x 15.2
     * to 16.4 covers chunks 0 and 1; it fails on the first chunk the chunk source reports as not
     * loaded.
     */
    private static boolean loaded(ServerLevel level, AABB box) {
        int minX = Mth.m_14107_(box.f_82288_) >> 4; int maxX = Mth.m_14107_(box.f_82291_) >> 4; int minZ = Mth.m_14107_(box.f_82290_) >> 4; int maxZ = Mth.m_14107_(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (!level.m_7726_().m_5563_(x, z)) return false;
        return true;
    }

    /**
     * Runs only on the server side. An entity that joins unmarked inherits a marked ancestor's
     * tag; any marked entity that then fails valid() is cancelled and disposed.
     */
    public static void join(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity(); if (event.getLevel().f_46443_) return;
        if (!marked(entity)) {
            Entity owner = immediateOwner(entity); Entity parent = owner; int depth = 0;
            while (parent != null && depth++ < 16 && !marked(parent)) parent = immediateOwner(parent);
            // Fallback: the entity ticking on this thread is used as parent only when the
            // newcomer's direct owner traces back to that entity's owner player.
            Entity ticking = TICK_SOURCE.get(); if (parent == null && ticking != null && owner != null && belongs(owner, source(ticking).m_128342_("Owner"))) parent = ticking;
            // Checked again because the loop can stop at its hop limit without reaching a marked
            // entity.
            if (parent != null && marked(parent)) {
                // The inherited copy sets Root and Pillar to false, so descendants never end a
                // brood group on death and never count as heal pillars.
                CompoundTag inherited = source(parent).m_6426_(); inherited.m_128379_("Root", false); inherited.m_128379_("Pillar", false); entity.getPersistentData().m_128365_(SOURCE, inherited); entity.getPersistentData().m_128359_("GLMyriadOrigin", "temporary_summon");
                // Lifespan is capped at ticks left to the deadline plus 40, at least 1, and keeps
                // any shorter existing lifespan: deadline 2000 at time 1900 gives 140, and an
                // existing 100 stays 100.
                if (entity instanceof IOwned owned) { int cap = (int) Math.max(1, Math.min(Integer.MAX_VALUE, inherited.m_128454_("Deadline") - entity.m_20194_().m_129783_().m_46467_() + 40)); owned.setLimitedLife(owned.hasLifespan() && owned.getLifespan() > 0 ? Math.min(cap, owned.getLifespan()) : cap); }
            }
        }
        if (marked(entity) && !valid(entity)) { event.setCanceled(true); dispose(entity); }
    }

    public static boolean marked(Entity entity) { return entity != null && entity.getPersistentData().m_128425_(SOURCE, 10); }
    private static CompoundTag source(Entity entity) { return entity.getPersistentData().m_128469_(SOURCE); }
    public static boolean pillar(Entity entity) { return marked(entity) && source(entity).m_128471_("Pillar"); }
    /**
     * Passes only when the tag is version 1 with a known soul, owner and group; the owner is
     * online with the soul still active, in the same level and the tagged dimension, before the
     * deadline; the owner chain reaches that player; and the player's current group UUID equals
     * the tag's. Any member of an ended or replaced group therefore fails.
     */
    public static boolean valid(Entity entity) {
        CompoundTag source = source(entity); if (source.m_128451_("Version") != 1 || !KINDS.contains(source.m_128461_("Soul")) || !source.m_128403_("Owner") || !source.m_128403_("Group") || entity.m_20194_() == null || entity.m_213877_()) return false;
        ServerPlayer player = entity.m_20194_().m_6846_().m_11259_(source.m_128342_("Owner")); if (player == null || !groupEligible(player, source.m_128461_("Soul")) || player.m_9236_() != entity.m_9236_() || !entity.m_9236_().m_46472_().m_135782_().toString().equals(source.m_128461_("Dimension")) || entity.m_20194_().m_129783_().m_46467_() >= source.m_128454_("Deadline")) return false;
        if (!belongs(entity, player.m_20148_())) return false;
        CompoundTag group = state(player, source.m_128461_("Soul")); return group.m_128403_("Group") && group.m_128342_("Group").equals(source.m_128342_("Group"));
    }
    /**
     * Follows owners for up to 16 steps; the first ServerPlayer reached decides the result, and no
     * player found gives false.
     */
    private static boolean belongs(Entity entity, UUID owner) { Entity current = entity; int i = 0; while (current != null && i++ < 16) { if (current instanceof ServerPlayer player) return player.m_20148_().equals(owner); current = immediateOwner(current); } return false; }
    /**
     * Checks Goety ownership, projectile owner and tameable owner in turn, then falls back to a
     * public no-argument getOwner found by reflection; a missing method, a failed call or a
     * non-Entity result gives null.
     */
    private static Entity immediateOwner(Entity entity) {
        if (entity instanceof IOwned owned) return owned.getTrueOwner();
        if (entity instanceof Projectile projectile) return projectile.m_19749_();
        if (entity instanceof OwnableEntity ownable) return ownable.m_269323_();
        try {
            Object value = entity.getClass().getMethod("getOwner").invoke(entity);
            return value instanceof Entity owner ? owner : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
    /**
     * Sets TICK_SOURCE for a marked entity, or clears it for an unmarked one nested inside a
     * marked tick, and returns a scope that restores the previous value; callers close it when the
     * tick ends.
     */
    public static Scope tickScope(Entity entity) { Entity previous = TICK_SOURCE.get(); boolean marked = marked(entity); if (previous == null && !marked) return EMPTY_SCOPE; if (marked) TICK_SOURCE.set(entity); else TICK_SOURCE.remove(); return () -> { if (previous == null) TICK_SOURCE.remove(); else TICK_SOURCE.set(previous); }; }
    /**
     * Refreshes the lifespan only for owned entities that have none, to ticks left plus 40, at
     * least 1; clamping before the int cast keeps large values from wrapping.
     */
    public static void maintainLife(Entity entity) { if (entity instanceof IOwned owned && !owned.hasLifespan()) { long left = source(entity).m_128454_("Deadline") - entity.m_20194_().m_129783_().m_46467_(); owned.setLimitedLife((int) Math.max(1, Math.min(Integer.MAX_VALUE, left + 40))); } }

    /**
     * For each kind with a group, ends it when the vessel's soul is no longer active, the deadline
     * has passed or the player left the recorded dimension.
     */
    public static void tick(ServerPlayer player) {
        if (!player.getPersistentData().m_128425_(DATA, 10)) return;
        for (String kind : KINDS) {
            CompoundTag state = state(player, kind); if (!state.m_128403_("Group")) continue;
            long now = player.f_8924_.m_129783_().m_46467_();
            if (!groupEligible(player, kind) || now >= state.m_128454_("Deadline") || !player.m_9236_().m_46472_().m_135782_().toString().equals(state.m_128461_("Dimension"))) { end(player, kind); continue; }
            // Every 40 ticks, a heresiarch group heals the player by the configured fraction of
            // max health when any recorded pillar is alive, valid and within 8 blocks (12 if
            // corrected); with max health 20 and fraction 0.1 that is 2.
            if ("heresiarch".equals(kind) && now >= state.m_128454_("NextHeal")) { state.m_128356_("NextHeal", now + 40); boolean near = false; int radius = state.m_128471_("Corrected") ? 12 : 8; for (Tag value : state.m_128437_("Pillars", 10)) { CompoundTag entry = (CompoundTag) value; Entity pillar = entry.m_128403_("UUID") ? player.m_284548_().m_8791_(entry.m_128342_("UUID")) : null; if (pillar instanceof LivingEntity && pillar.m_6084_() && valid(pillar) && player.m_20280_(pillar) <= radius * radius) { near = true; break; } } if (near) player.m_5634_(player.m_21233_() * Config.read(Config.LANTERN_SOULS.supportHealFraction).floatValue()); }
        }
    }
    /**
     * When the root brood mother of the player's current group dies, end disposes the whole group;
     * any other marked entity is disposed alone.
     */
    public static void death(Entity entity) { if (!marked(entity)) return; CompoundTag source = source(entity); if (source.m_128471_("Root") && "brood_mother".equals(source.m_128461_("Soul")) && source.m_128403_("Owner") && entity.m_20194_() != null) { ServerPlayer player = entity.m_20194_().m_6846_().m_11259_(source.m_128342_("Owner")); if (player != null) { CompoundTag current = state(player, "brood_mother"); if (current.m_128403_("Group") && source.m_128403_("Group") && current.m_128342_("Group").equals(source.m_128342_("Group"))) { end(player, "brood_mother"); return; } } } dispose(entity); }
    public static void removed(Entity entity) {
        Entity.RemovalReason reason = entity.m_146911_();
        // Only a root brood mother that was killed, discarded or moved to another dimension goes
        // through death.
        if (marked(entity) && source(entity).m_128471_("Root") && "brood_mother".equals(source(entity).m_128461_("Soul")) && (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED || reason == Entity.RemovalReason.CHANGED_DIMENSION)) death(entity);
    }
    /**
     * Skips entities already removed. Living entities at zero health are set to 1 before removal;
     * passengers and the vehicle are detached first.
     */
    public static void dispose(Entity entity) { if (entity.m_213877_()) return; if (entity instanceof LivingEntity living && living.m_21223_() <= 0) living.m_21153_(1.0F); entity.m_20153_(); entity.m_8127_(); entity.m_146870_(); }
    /**
     * Eligible only when the stored vessel is still an active source and that source's kind id
     * matches this kind.
     */
    private static boolean groupEligible(ServerPlayer player, String kind) { CompoundTag state = state(player, kind); var soul = state.m_128403_("Vessel") ? LanternSoulActiveDispatcher.activeSource(player, state.m_128342_("Vessel")) : null; return soul != null && soul.kind().id().m_135815_().equals(kind); }
    /**
     * Ends every kind whose group was started from the given vessel.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) { if (!player.getPersistentData().m_128425_(DATA, 10)) return; for (String kind : KINDS) { CompoundTag state = state(player, kind); if (state.m_128403_("Vessel") && vessel.equals(state.m_128342_("Vessel"))) end(player, kind); } }
    public static void endAll(ServerPlayer player) { for (String kind : KINDS) end(player, kind); }
    /**
     * Returns without creating state when the player has none. It removes Group, Pillars, Deadline
     * and Vessel, then scans every level and collects the group's entities before disposing them,
     * so nothing is removed while the entity list is being walked.
     */
    private static void end(ServerPlayer player, String kind) { if (!player.getPersistentData().m_128425_(DATA, 10)) return; CompoundTag state = state(player, kind); if (!state.m_128403_("Group")) return; UUID group = state.m_128342_("Group"); state.m_128473_("Group"); state.m_128473_("Pillars"); state.m_128473_("Deadline"); state.m_128473_("Vessel"); for (ServerLevel level : player.f_8924_.m_129785_()) { List<Entity> discard = new ArrayList<>(); for (Entity entity : level.m_8583_()) if (marked(entity) && source(entity).m_128403_("Group") && source(entity).m_128342_("Group").equals(group)) discard.add(entity); discard.forEach(LanternSoulSupportSummons::dispose); } }
    /**
     * Needs the player alive, not a spectator and the exact object the player list holds for that
     * UUID; it then takes the first active source whose kind id matches.
     */
    private static LanternSoulCarrierPolicy.ActiveSoul soul(ServerPlayer player, String kind) { return player.m_6084_() && !player.m_5833_() && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player ? LanternSoulActiveDispatcher.activeSources(player).stream().filter(s -> s.kind().id().m_135815_().equals(kind)).findFirst().orElse(null) : null; }
    /**
     * Creates the missing compounds, so the returned tag is stored on the player and edits to it
     * persist.
     */
    private static CompoundTag state(ServerPlayer player, String kind) { CompoundTag persistent = player.getPersistentData(); if (!persistent.m_128425_(DATA, 10)) persistent.m_128365_(DATA, new CompoundTag()); CompoundTag root = persistent.m_128469_(DATA); if (!root.m_128425_(kind, 10)) root.m_128365_(kind, new CompoundTag()); return root.m_128469_(kind); }
    /**
     * Narrows close() so try-with-resources needs no checked exception handling.
     */
    public interface Scope extends AutoCloseable { @Override void close(); }
}
