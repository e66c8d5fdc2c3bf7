/*
 * Runs timed support summons that a player calls up through an active lantern soul. activate
 * records a per-kind state under the player's DATA tag and spawns a roster. Each spawned mob
 * carries a SOURCE mark copied from that state, holding owner, group UUID, deadline and dimension.
 * join passes the mark on to entities owned by marked ones, or spawned while a marked summon ticks
 * inside tickScope, and cancels marked entities that fail valid. The per-player tick counts
 * cooldowns down, ends groups that lapse and heals near heresiarch pillars, while end disposes
 * every loaded entity whose mark carries the ended group UUID.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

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

/**
 * Static-only holder; every piece of state lives in player or entity persistent data, apart from
 * the thread-local tick source.
 */
public final class LanternSoulSupportSummons {
    /**
     * Key of the mark compound on an entity's persistent data; marked, source and valid all read
     * from it.
     */
    public static final String SOURCE = "goeticlegacy:lantern_support_summon";
    /**
     * Key on the player's persistent data of a compound holding one child compound per kind id.
     */
    private static final String DATA = "goeticlegacy:lantern_support_actives";
    /**
     * The kind ids used as child keys under DATA; valid rejects marks whose Soul is not one of
     * them, and tick, clearSource, endAll and cloneCooldowns loop over them.
     */
    private static final List<String> KINDS = List.of("heresiarch", "brood_mother",
            "redstone_golem", "minister");
    // Marked summon currently ticking on this thread; entities it spawns inherit its mark.
    private static final ThreadLocal<Entity> TICK_SOURCE = new ThreadLocal<>();

    private LanternSoulSupportSummons() {
    }

    /**
     * Clamps the stored CooldownTicks to the full cooldown of that kind: 2400 for redstone golem,
     * 1200 for heresiarch, 1800 otherwise. For a heresiarch a stored 3000 reads as 1200, and a
     * negative value reads as 0.
     */
    public static int itemCooldownRemaining(ServerPlayer player, LanternSoulKind kind) {
        int cooldown = kind == LanternSoulKind.REDSTONE_GOLEM ? 2400
                : kind == LanternSoulKind.HERESIARCH ? 1200 : 1800;
        return Math.max(0, Math.min(cooldown, player.getPersistentData().m_128469_(DATA)
                .m_128469_(kind.id().m_135815_()).m_128451_("CooldownTicks")));
    }

    /**
     * Each public activate method forwards a fixed kind id, which has to match an entry in KINDS
     * and the string branches in activate.
     */
    public static boolean activateHeresiarch(ServerPlayer player) { return activate(player, "heresiarch"); }

    public static boolean activateBroodMother(ServerPlayer player) {
        return activate(player, "brood_mother");
    }

    public static boolean activateRedstone(ServerPlayer player) { return activate(player, "redstone_golem"); }

    public static boolean activateMinister(ServerPlayer player) { return activate(player, "minister"); }

    /**
     * Remaining ticks of the active group, clamped to 0..1200; with a deadline at now + 900 it
     * returns 900.
     */
    public static int visualTicks(ServerPlayer player, LanternSoulKind kind) {
        CompoundTag root = player.getPersistentData();
        // DATA is checked directly rather than through state(), which would create empty entries
        // for a player who has none.
        if (!root.m_128425_(DATA, 10)) {
            return 0;
        }
        CompoundTag state = root.m_128469_(DATA).m_128469_(kind.id().m_135815_());
        // No group, or a player standing in a dimension other than the recorded one, gives 0.
        if (!state.m_128403_("Group") || !player.m_9236_().m_46472_().m_135782_()
                .toString().equals(state.m_128461_("Dimension"))) {
            return 0;
        }
        return (int) Math.max(0, Math.min(1200, state.m_128454_("Deadline")
                - player.f_8924_.m_129783_().m_46467_()));
    }

    /**
     * Returns false only when no matching soul is found, the server check fails or a cooldown is
     * running; once it gets past those, it starts the cooldown and returns true.
     */
    private static boolean activate(ServerPlayer player, String kind) {
        LanternSoulCarrierPolicy.ActiveSoul source = soul(player, kind);
        if (source == null || !player.f_8924_.m_18695_()) {
            return false;
        }
        CompoundTag state = state(player, kind);
        // Clamped to 0..2400 here whatever the kind, so a corrupt negative value counts as ready.
        int cooldown = Math.max(0, Math.min(2400, state.m_128451_("CooldownTicks")));
        if (cooldown > 0) {
            // The number shown is the ticks rounded up to twentieths: 21 ticks gives (21 + 19) /
            // 20 = 2, and 20 gives 1.
            PacketShowPrefabMessage.sendToPlayer(player,
                    "message.goeticlegacy.soul_support.cooldown", 1, 80,
                    (cooldown + 19) / 20);
            return false;
        }
        int fullCooldown = kind.equals("heresiarch") ? 1200
                : kind.equals("redstone_golem") ? 2400 : 1800;
        // While a group is still recorded, activation spawns nothing and only restarts the
        // cooldown.
        if (state.m_128403_("Group")) {
            state.m_128405_("CooldownTicks", fullCooldown);
            return true;
        }
        // Corrected needs both a correction on the soul kind and the carrier context enabling it.
        boolean corrected = source.kind().correction() != null
                && source.context().correctionEnabled(source.kind().correction());
        // Lifetime in ticks: heresiarch 800 corrected or 400, redstone golem 1200 or 900, the
        // others 800. Radius is 8 for a corrected heresiarch or a minister, else 6.
        int ticks = kind.equals("heresiarch") ? corrected ? 800 : 400
                : kind.equals("redstone_golem") ? corrected ? 1200 : 900 : 800;
        int radius = (kind.equals("heresiarch") && corrected) || kind.equals("minister")
                ? 8 : 6;
        long now = player.f_8924_.m_129783_().m_46467_();
        // A fresh group UUID per activation; valid compares each mark's Group with the player's
        // current one, so entities from an older group fail once a newer group is set.
        UUID group = UUID.randomUUID();
        state.m_128405_("Version", 1);
        state.m_128362_("Group", group);
        state.m_128362_("Vessel", source.vesselId());
        state.m_128356_("Deadline", now + ticks);
        // The first heresiarch heal check comes 40 ticks after activation.
        state.m_128356_("NextHeal", now + 40L);
        state.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        state.m_128379_("Corrected", corrected);
        // Pillars starts empty; spawn adds the UUID of each monolith it actually places.
        state.m_128365_("Pillars", new ListTag());

        // Heresiarch gets four entries, or eight when corrected. Minister gets twelve: three
        // pillagers, three vindicators, two pikers, one cryologer, two rippers and one ravager.
        List<String> roster = new ArrayList<>();
        if (kind.equals("heresiarch")) {
            for (int index = 0; index < (corrected ? 2 : 1); index++) {
                roster.add("obsidian_monolith");
                roster.add("maverick_servant");
                roster.add("heretic_servant");
                roster.add("reprobate_servant");
            }
        } else if (kind.equals("brood_mother")) {
            roster.add("brood_mother_servant");
        } else if (kind.equals("redstone_golem")) {
            roster.add("redstone_golem");
        } else {
            for (int index = 0; index < 3; index++) {
                roster.add("pillager_servant");
                roster.add("vindicator_servant");
            }
            roster.add("piker_servant");
            roster.add("piker_servant");
            roster.add("cryologer_servant");
            roster.add("ripper_servant");
            roster.add("ripper_servant");
            roster.add("ravager");
        }

        // The state has to be filled in before this loop, because spawn copies Group, Deadline and
        // Dimension from it.
        int added = 0;
        for (String type : roster) {
            if (spawn(player, kind, type, radius, ticks, state)) {
                added++;
            }
        }
        // With nothing spawned, end clears the group so the next activation is not caught by the
        // Group branch above, yet the cooldown below still applies.
        if (added == 0) {
            end(player, kind);
        }
        state.m_128405_("CooldownTicks", fullCooldown);
        return true;
    }

    /**
     * Looks the type up in the goety namespace and keeps only entities that are both Mob and
     * IOwned. It returns true once the mob has been added to the level.
     */
    private static boolean spawn(ServerPlayer player, String kind, String type,
            int radius, int ticks, CompoundTag group) {
        ServerLevel level = player.m_284548_();
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("goety", type));
        if (entityType == null) {
            return false;
        }
        Entity made = entityType.m_20615_(level);
        if (!(made instanceof Mob mob) || !(made instanceof IOwned owned)) {
            // A created entity of the wrong kind is still discarded, so it is not left behind.
            if (made != null) {
                made.m_146870_();
            }
            return false;
        }
        boolean pillar = type.equals("obsidian_monolith");
        CompoundTag source = new CompoundTag();
        source.m_128405_("Version", 1);
        source.m_128362_("Owner", player.m_20148_());
        source.m_128362_("Group", group.m_128342_("Group"));
        source.m_128359_("Soul", kind);
        source.m_128356_("Deadline", group.m_128454_("Deadline"));
        source.m_128359_("Dimension", group.m_128461_("Dimension"));
        // Root marks a direct summon; children that inherit the mark get Root false, so only a
        // root brood mother ends its group in death.
        source.m_128379_("Root", true);
        source.m_128379_("Pillar", pillar);
        mob.getPersistentData().m_128365_(SOURCE, source);
        mob.getPersistentData().m_128359_("GLMyriadOrigin", "temporary_summon");
        owned.setTrueOwner(player);
        owned.setHostile(false);
        owned.setNatural(false);
        // The limited life runs 40 ticks past the group lifetime; valid still drops the entity at
        // the deadline itself.
        owned.setLimitedLife(ticks + 40);
        if (pillar && mob instanceof AbstractObsidianMonolith monolith) {
            monolith.setAge((int) monolith.localEmergingTime());
            monolith.setActivate(false);
            monolith.m_6210_();
        }
        // Placement comes before finalizing the spawn, so onFinalizeSpawn sees the mob's real
        // position.
        if (!position(player, mob, radius)) {
            dispose(mob);
            return false;
        }
        ForgeEventFactory.onFinalizeSpawn(mob, level,
                level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        // Finalizing the spawn may reset ownership and state, so apply them again.
        owned.setTrueOwner(player);
        owned.setHostile(false);
        owned.setNatural(false);
        owned.setLimitedLife(ticks + 40);
        // Besides repeating the first monolith setup, this pass also clears shouldSpawnHeretics
        // and calls m_21557_(true).
        if (pillar && mob instanceof AbstractObsidianMonolith monolith) {
            monolith.shouldSpawnHeretics = false;
            monolith.m_21557_(true);
            monolith.setAge((int) monolith.localEmergingTime());
            monolith.setActivate(false);
            monolith.m_6210_();
        }
        mob.m_21530_();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.m_21409_(slot, 0.0F);
        }
        // Both refresh calls run before m_21153_, so that call sees the mob as they leave it.
        LanternSoulHealth.refresh(mob);
        LanternSoulRedstoneEffects.refresh(mob);
        mob.m_21153_(mob.m_21233_());
        // The box is tested again here because position checked it only before finalizing and
        // refreshing.
        if (!loaded(level, mob.m_20191_()) || !level.m_45756_(mob, mob.m_20191_())
                || level.m_46855_(mob.m_20191_())) {
            dispose(mob);
            return false;
        }
        if (!level.m_7967_(mob)) {
            dispose(mob);
            return false;
        }
        // Only monoliths that were actually added are listed, and tick reads this list for the
        // heal check.
        if (pillar) {
            ListTag pillars = group.m_128437_("Pillars", 10);
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("UUID", mob.m_20148_());
            pillars.add(entry);
            group.m_128365_("Pillars", pillars);
        }
        return true;
    }

    /**
     * Tries at most 48 random spots and leaves the mob at the first one that passes; on false the
     * caller disposes the mob.
     */
    private static boolean position(ServerPlayer player, Mob mob, int radius) {
        ServerLevel level = player.m_284548_();
        for (int attempt = 0; attempt < 48; attempt++) {
            int x = player.m_217043_().m_188503_(radius * 2 + 1) - radius;
            int z = player.m_217043_().m_188503_(radius * 2 + 1) - radius;
            // Whatever the draws, only offsets with 4 <= x² + z² <= radius² go on. For radius 6,
            // (5,4) gives 41 and is dropped, (1,1) gives 2 and is dropped, and (3,3) gives 18 and
            // is kept.
            if (x * x + z * z > radius * radius || x * x + z * z < 4) {
                continue;
            }
            BlockPos pos = player.m_20183_().m_7918_(x,
                    player.m_217043_().m_188503_(3) - 1, z);
            // Both the target block and the block under it must pass the load test, and the lower
            // one must pass the face test on its UP side.
            if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7495_())
                    || !level.m_8055_(pos.m_7495_()).m_60783_(level,
                    pos.m_7495_(), Direction.UP)) {
                continue;
            }
            Vec3 destination = Vec3.m_82539_(pos);
            mob.m_7678_(destination.f_82479_, destination.f_82480_,
                    destination.f_82481_, player.m_146908_(), 0.0F);
            AABB box = mob.m_20191_();
            // After the move, the mob's real box is tested again for distance, loaded chunks, the
            // level border and collisions.
            if (player.m_20280_(mob) > radius * radius || !loaded(level, box)
                    || !level.m_6857_().m_61935_(box) || level.m_46855_(box)
                    || !level.m_45756_(mob, box)) {
                continue;
            }
            // Require a clear line of sight from the player's eyes.
            if (level.m_45547_(new ClipContext(player.m_146892_(),
                    mob.m_20182_().m_82520_(0, 0.5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                    .m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            return true;
        }
        // Failing all 48 attempts leaves the mob wherever the last attempt put it, and the caller
        // discards it.
        return false;
    }

    /**
     * Converts the box corners to chunk coordinates by flooring and shifting right by 4, so blocks
     * 0..15 share chunk 0. A minX of -0.3 floors to -1, and -1 >> 4 is -1, so chunk -1 is tested
     * too.
     */
    private static boolean loaded(ServerLevel level, AABB box) {
        int minX = Mth.m_14107_(box.f_82288_) >> 4;
        int maxX = Mth.m_14107_(box.f_82291_) >> 4;
        int minZ = Mth.m_14107_(box.f_82290_) >> 4;
        int maxZ = Mth.m_14107_(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.m_7726_().m_5563_(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Handles entities joining a level, server side only. An unmarked entity inherits the mark
     * when its owner chain reaches a marked entity within 16 steps. Otherwise it inherits from the
     * summon in TICK_SOURCE, but only when its direct owner traces back to that summon's Owner.
     */
    public static void join(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().f_46443_) {
            return;
        }
        if (!marked(entity)) {
            // Walk up the owner chain looking for a marked summon to inherit from.
            Entity owner = immediateOwner(entity);
            Entity parent = owner;
            int depth = 0;
            while (parent != null && depth++ < 16 && !marked(parent)) {
                parent = immediateOwner(parent);
            }
            Entity ticking = TICK_SOURCE.get();
            if (parent == null && ticking != null && owner != null
                    && belongs(owner, source(ticking).m_128342_("Owner"))) {
                parent = ticking;
            }
            if (parent != null && marked(parent)) {
                // The copy keeps Group and Deadline, so the child ends with the group, but drops
                // Root and Pillar, so its death cannot end a brood group and it is never counted
                // as a pillar.
                CompoundTag inherited = source(parent).m_6426_();
                inherited.m_128379_("Root", false);
                inherited.m_128379_("Pillar", false);
                entity.getPersistentData().m_128365_(SOURCE, inherited);
                entity.getPersistentData().m_128359_("GLMyriadOrigin", "temporary_summon");
                if (entity instanceof IOwned owned) {
                    // Cap is the deadline minus now plus 40, at least 1. With the deadline at 1000
                    // and now at 900 the cap is 140; an existing lifespan of 60 then stays at 60.
                    int cap = (int) Math.max(1, Math.min(Integer.MAX_VALUE,
                            inherited.m_128454_("Deadline")
                                    - entity.m_20194_().m_129783_().m_46467_() + 40L));
                    owned.setLimitedLife(owned.hasLifespan() && owned.getLifespan() > 0
                            ? Math.min(cap, owned.getLifespan()) : cap);
                }
            }
        }
        // Also catches marked entities loading back in after their group has ended or their
        // deadline has passed.
        if (marked(entity) && !valid(entity)) {
            event.setCanceled(true);
            dispose(entity);
        }
    }

    /**
     * Null counts as unmarked, so callers may pass owners straight from immediateOwner.
     */
    public static boolean marked(Entity entity) {
        return entity != null && entity.getPersistentData().m_128425_(SOURCE, 10);
    }

    private static CompoundTag source(Entity entity) {
        return entity.getPersistentData().m_128469_(SOURCE);
    }

    public static boolean pillar(Entity entity) {
        return marked(entity) && source(entity).m_128471_("Pillar");
    }

    /**
     * Needs the current Version, a known Soul, an Owner that is online, a soul source that still
     * qualifies, a matching dimension, a deadline not yet reached, and an owner chain leading to
     * that player.
     */
    public static boolean valid(Entity entity) {
        CompoundTag source = source(entity);
        if (source.m_128451_("Version") != 1 || !KINDS.contains(source.m_128461_("Soul"))
                || !source.m_128403_("Owner") || !source.m_128403_("Group")
                || entity.m_20194_() == null || entity.m_213877_()) {
            return false;
        }
        ServerPlayer player = entity.m_20194_().m_6846_().m_11259_(source.m_128342_("Owner"));
        if (player == null || !groupEligible(player, source.m_128461_("Soul"))
                || player.m_9236_() != entity.m_9236_() || !entity.m_9236_().m_46472_()
                .m_135782_().toString().equals(source.m_128461_("Dimension"))
                || entity.m_20194_().m_129783_().m_46467_() >= source.m_128454_("Deadline")
                || !belongs(entity, player.m_20148_())) {
            return false;
        }
        // The group UUID must also equal the owner's current one, which invalidates entities left
        // over from a replaced group.
        CompoundTag group = state(player, source.m_128461_("Soul"));
        return group.m_128403_("Group")
                && group.m_128342_("Group").equals(source.m_128342_("Group"));
    }

    /**
     * The first ServerPlayer on the owner chain decides the result; chains with no player, or
     * longer than 16 steps, give false, which also ends owner cycles.
     */
    private static boolean belongs(Entity entity, UUID owner) {
        int depth = 0;
        Entity current = entity;
        while (current != null && depth++ < 16) {
            if (current instanceof ServerPlayer player) {
                return player.m_20148_().equals(owner);
            }
            current = immediateOwner(current);
        }
        return false;
    }

    /**
     * Tries IOwned first, then Projectile, then OwnableEntity, so an entity matching several types
     * uses the first one's owner.
     */
    private static Entity immediateOwner(Entity entity) {
        if (entity instanceof IOwned owned) {
            return owned.getTrueOwner();
        }
        if (entity instanceof Projectile projectile) {
            return projectile.m_19749_();
        }
        if (entity instanceof OwnableEntity ownable) {
            return ownable.m_269323_();
        }
        // Fall back to any public getOwner() method.
        try {
            // Throws when no public getOwner exists, which gives null, and a result that is not an
            // Entity gives null too.
            Object value = entity.getClass().getMethod("getOwner").invoke(entity);
            return value instanceof Entity owner ? owner : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Call around a summon's tick and close the result, for example with try-with-resources. An
     * unmarked entity clears the slot so its spawns do not inherit from an outer summon, and
     * closing restores the outer value so nested scopes unwind correctly.
     */
    public static Scope tickScope(Entity entity) {
        Entity previous = TICK_SOURCE.get();
        if (marked(entity)) {
            TICK_SOURCE.set(entity);
        } else {
            TICK_SOURCE.remove();
        }
        return () -> {
            if (previous == null) {
                TICK_SOURCE.remove();
            } else {
                TICK_SOURCE.set(previous);
            }
        };
    }

    /**
     * Acts only when the entity reports no lifespan and reapplies one from the deadline. With 100
     * ticks left it sets 140; with the deadline 500 ticks past it sets max(1, -460) = 1.
     */
    public static void maintainLife(Entity entity) {
        if (entity instanceof IOwned owned && !owned.hasLifespan()) {
            long left = source(entity).m_128454_("Deadline")
                    - entity.m_20194_().m_129783_().m_46467_();
            owned.setLimitedLife((int) Math.max(1, Math.min(Integer.MAX_VALUE, left + 40L)));
        }
    }

    /**
     * Cooldowns of every kind count down one per call even when no group is active. A group ends
     * as soon as its soul source stops qualifying, its deadline arrives, or the player leaves the
     * recorded dimension.
     */
    public static void tick(ServerPlayer player) {
        if (!player.getPersistentData().m_128425_(DATA, 10)) {
            return;
        }
        for (String kind : KINDS) {
            CompoundTag state = state(player, kind);
            int cooldown = Math.max(0, Math.min(2400, state.m_128451_("CooldownTicks")));
            if (cooldown > 0) {
                state.m_128405_("CooldownTicks", cooldown - 1);
            }
            if (!state.m_128403_("Group")) {
                continue;
            }
            long now = player.f_8924_.m_129783_().m_46467_();
            if (!groupEligible(player, kind) || now >= state.m_128454_("Deadline")
                    || !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(state.m_128461_("Dimension"))) {
                end(player, kind);
                continue;
            }
            if (kind.equals("heresiarch") && now >= state.m_128454_("NextHeal")) {
                // NextHeal moves on before the pillar search, so checks stay 40 ticks apart
                // whether a pillar is near or not.
                state.m_128356_("NextHeal", now + 40L);
                boolean near = false;
                // A pillar counts only if it is alive, valid and within 12 blocks when corrected,
                // or 8 otherwise, compared through squared distance.
                int radius = state.m_128471_("Corrected") ? 12 : 8;
                for (Tag value : state.m_128437_("Pillars", 10)) {
                    CompoundTag entry = (CompoundTag) value;
                    Entity pillar = entry.m_128403_("UUID")
                            ? player.m_284548_().m_8791_(entry.m_128342_("UUID")) : null;
                    if (pillar instanceof LivingEntity living && living.m_6084_() && valid(pillar)
                            && player.m_20280_(pillar) <= radius * radius) {
                        near = true;
                        break;
                    }
                }
                if (near) {
                    // Heals 2 percent of m_21233_, which is 0.4 when that value is 20.
                    player.m_5634_(player.m_21233_() * 0.02F);
                }
            }
        }
    }

    /**
     * The root brood mother of the player's current group ends the whole group, and end disposes
     * it together with the rest. Any other marked entity disposes only itself.
     */
    public static void death(Entity entity) {
        if (!marked(entity)) {
            return;
        }
        CompoundTag source = source(entity);
        if (source.m_128471_("Root") && source.m_128461_("Soul").equals("brood_mother")
                && source.m_128403_("Owner") && entity.m_20194_() != null) {
            ServerPlayer player = entity.m_20194_().m_6846_()
                    .m_11259_(source.m_128342_("Owner"));
            if (player != null) {
                CompoundTag current = state(player, "brood_mother");
                if (current.m_128403_("Group") && source.m_128403_("Group")
                        && current.m_128342_("Group").equals(source.m_128342_("Group"))) {
                    end(player, "brood_mother");
                    return;
                }
            }
        }
        dispose(entity);
    }

    /**
     * Sends a root brood mother that is killed, discarded or changes dimension through death, so
     * any of these ends its group.
     */
    public static void removed(Entity entity) {
        Entity.RemovalReason reason = entity.m_146911_();
        if (marked(entity) && source(entity).m_128471_("Root")
                && source(entity).m_128461_("Soul").equals("brood_mother")
                && (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED
                || reason == Entity.RemovalReason.CHANGED_DIMENSION)) {
            death(entity);
        }
    }

    /**
     * Shared teardown for failed spawns, invalid joins, deaths and ended groups; a living entity
     * at zero or less health is set to 1 first.
     */
    public static void dispose(Entity entity) {
        if (entity instanceof LivingEntity living && living.m_21223_() <= 0.0F) {
            living.m_21153_(1.0F);
        }
        entity.m_20153_();
        entity.m_8127_();
        entity.m_146870_();
    }

    /**
     * The Vessel recorded at activation must still resolve through activeSource to a soul of the
     * same kind id.
     */
    private static boolean groupEligible(ServerPlayer player, String kind) {
        CompoundTag state = state(player, kind);
        LanternSoulCarrierPolicy.ActiveSoul soul = state.m_128403_("Vessel")
                ? LanternSoulActiveDispatcher.activeSource(player, state.m_128342_("Vessel")) : null;
        return soul != null && soul.kind().id().m_135815_().equals(kind);
    }

    /**
     * Ends every kind whose recorded Vessel equals the given one; a player with no DATA is left
     * untouched.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) {
        if (!player.getPersistentData().m_128425_(DATA, 10)) {
            return;
        }
        for (String kind : KINDS) {
            CompoundTag state = state(player, kind);
            if (state.m_128403_("Vessel") && vessel.equals(state.m_128342_("Vessel"))) {
                end(player, kind);
            }
        }
    }

    public static void endAll(ServerPlayer player) {
        for (String kind : KINDS) {
            end(player, kind);
        }
    }

    /**
     * Removes Group, Pillars, Deadline and Vessel but keeps CooldownTicks, so an ended group still
     * waits out its cooldown.
     */
    private static void end(ServerPlayer player, String kind) {
        if (!player.getPersistentData().m_128425_(DATA, 10)) {
            return;
        }
        CompoundTag state = state(player, kind);
        if (!state.m_128403_("Group")) {
            return;
        }
        UUID group = state.m_128342_("Group");
        state.m_128473_("Group");
        state.m_128473_("Pillars");
        state.m_128473_("Deadline");
        state.m_128473_("Vessel");
        // Scans every level, not just the player's, and collects the matches before disposing them
        // so removal does not happen during iteration.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            List<Entity> discard = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (marked(entity) && source(entity).m_128403_("Group")
                        && source(entity).m_128342_("Group").equals(group)) {
                    discard.add(entity);
                }
            }
            discard.forEach(LanternSoulSupportSummons::dispose);
        }
    }

    /**
     * Works only between records with the same UUID. DATA is rebuilt holding just Version and
     * clamped CooldownTicks per kind, so the new player keeps cooldowns but no group, and whatever
     * DATA it had is replaced.
     */
    public static void cloneCooldowns(ServerPlayer before, ServerPlayer after) {
        if (!before.m_20148_().equals(after.m_20148_())
                || !before.getPersistentData().m_128425_(DATA, 10)) {
            return;
        }
        CompoundTag data = new CompoundTag();
        for (String kind : KINDS) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Version", 1);
            entry.m_128405_("CooldownTicks", Math.max(0,
                    Math.min(2400, state(before, kind).m_128451_("CooldownTicks"))));
            data.m_128365_(kind, entry);
        }
        after.getPersistentData().m_128365_(DATA, data);
    }

    /**
     * Null unless the player passes m_6084_, fails m_5833_, and is the very instance the player
     * list holds for its UUID; otherwise the first active source of that kind id is returned.
     */
    private static LanternSoulCarrierPolicy.ActiveSoul soul(ServerPlayer player, String kind) {
        if (!player.m_6084_() || player.m_5833_() || player.f_8924_
                .m_6846_().m_11259_(player.m_20148_()) != player) {
            return null;
        }
        return LanternSoulActiveDispatcher.activeSources(player).stream()
                .filter(s -> s.kind().id().m_135815_().equals(kind)).findFirst().orElse(null);
    }

    /**
     * Get-or-create that always writes missing compounds, which is why read-only paths such as
     * visualTicks, tick and end check DATA first.
     */
    private static CompoundTag state(ServerPlayer player, String kind) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(DATA, 10)) {
            persistent.m_128365_(DATA, new CompoundTag());
        }
        CompoundTag root = persistent.m_128469_(DATA);
        if (!root.m_128425_(kind, 10)) {
            root.m_128365_(kind, new CompoundTag());
        }
        return root.m_128469_(kind);
    }

    /**
     * close is redeclared without a checked exception, so try-with-resources around tickScope
     * needs no catch.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
