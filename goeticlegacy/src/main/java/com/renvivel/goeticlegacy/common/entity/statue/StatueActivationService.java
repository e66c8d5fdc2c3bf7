/*
 * Turns a placed two-block statue into a living statue entity when an earth spirit reaches it.
 * field resolves a statue from either half, validates it, and records both block states and the
 * block entity tag. findNearby, canActivate and inContact use field to pick and approach a target.
 * commit then performs the swap as a transaction. It re-validates spirit, owner, contact and the
 * field, clears both blocks, and spawns the statue, plus a horse for cavalry. If it does not reach
 * completion, its finally block discards the entities and puts the blocks and their data back.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritOwnerBridge;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePlacement;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreRuntime;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatueActivationService {
    /**
     * The search spans this many blocks horizontally but only 3 vertically, and the
     * squared-distance limit in findNearby is 6*6 = 36.
     */
    public static final int SEARCH_RADIUS = 6;
    /**
     * Largest allowed gap, in blocks, between the spirit's box and the statue's 1x2x1 box;
     * inContact compares squares, so the limit is 0.5625.
     */
    public static final double CONTACT_GAP = 0.75;
    /**
     * One flag value for every block write in commit, so removal and restore behave alike.
     */
    private static final int TRANSACTION_FLAGS = 18;
    private static final Logger LOGGER = LoggerFactory.getLogger(StatueActivationService.class);

    private StatueActivationService() {}

    /**
     * Snapshot of a validated statue, keyed by its lower-half position. Record equality compares
     * position, both states and the tag, which lets commit detect any change since resolution.
     */
    private record Field(BlockPos base, BlockState lower, BlockState upper, CompoundTag carrier) {
        /**
         * Middle of the footprint, one block up: a base of (10, 64, -3) gives (10.5, 65.0, -2.5).
         */
        Vec3 center() {
            return new Vec3(base.m_123341_() + 0.5, base.m_123342_() + 1.0, base.m_123343_() + 0.5);
        }

        /**
         * Covers both halves: one block wide and deep, two tall.
         */
        AABB bounds() {
            return new AABB(base.m_123341_(), base.m_123342_(), base.m_123343_(),
                    base.m_123341_() + 1, base.m_123342_() + 2, base.m_123343_() + 1);
        }
    }

    /**
     * Returns null whenever the position is not an activatable statue. The height and loaded-area
     * checks come first, so the later reads of neighbouring blocks never touch unloaded chunks.
     */
    @Nullable
    private static Field field(ServerLevel level, BlockPos requested) {
        // Strict bounds keep the other half and the block beneath inside the world, whichever half
        // was requested.
        if (requested.m_123342_() <= level.m_141937_() || requested.m_123342_() >= level.m_151558_() - 1
                || !level.m_46832_(requested.m_7918_(-1, -2, -1), requested.m_7918_(1, 2, 1))) {
            return null;
        }
        BlockState requestedState = level.m_8055_(requested);
        if (!(requestedState.m_60734_() instanceof StatueBlock)) {
            return null;
        }
        // Requesting the upper half resolves to the block below, so both halves yield the same
        // base.
        BlockPos base = requestedState.m_61143_(StatueBlock.HALF) == DoubleBlockHalf.UPPER
                ? requested.m_7495_() : requested;
        BlockState lower = level.m_8055_(base);
        BlockState upper = level.m_8055_(base.m_7494_());
        // Both halves must form one intact statue facing the same way.
        if (lower.m_60734_() != requestedState.m_60734_() || upper.m_60734_() != requestedState.m_60734_()
                || lower.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.LOWER
                || upper.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.UPPER
                || lower.m_61143_(StatueBlock.FACING) != upper.m_61143_(StatueBlock.FACING)
                || !lower.m_60710_(level, base)) return null;
        // Only a StatueBlockEntity carrier is accepted; its tag is later used to restore the block
        // if commit fails.
        BlockEntity carrier = level.m_7702_(base);
        if (!(carrier instanceof StatueBlockEntity)
                // Statues standing on a core or reserved for a core cannot be activated.
                || level.m_7702_(base.m_7495_()) instanceof StatueCoreBlockEntity
                || CorePlacement.reserved(level, base)
                || CoreRuntime.protectedStone(level, base)) return null;
        // The tag is read at validation time, and commit compares it again later through record
        // equality.
        Field field = new Field(base.m_7949_(), lower, upper,
                carrier == null ? new CompoundTag() : carrier.m_187480_());
        // The whole two-block box must lie inside the world border.
        return level.m_6857_().m_61935_(field.bounds()) ? field : null;
    }

    @Nullable
    public static BlockPos basePosition(ServerLevel level, BlockPos requested) {
        Field field = field(level, requested);
        return field == null ? null : field.base();
    }

    /**
     * Non-player spirits may use only statues whose lower half has DORMANT set. Player spirits
     * need a living, non-spectating owner, and when the tag records a StatueOwner UUID, it must be
     * that player's.
     */
    private static boolean permitted(Field field, EarthSpiritEntity spirit) {
        if (!spirit.isPlayerSpirit()) return field.lower().m_61143_(StatueBlock.DORMANT);
        return spirit.getTrueOwner() instanceof Player player && player.m_6084_() && !player.m_5833_()
                && (!field.carrier().m_128403_("StatueOwner")
                || player.m_20148_().equals(field.carrier().m_128342_("StatueOwner")));
    }

    public static boolean canActivate(ServerLevel level, EarthSpiritEntity spirit, BlockPos requested) {
        Field field = field(level, requested);
        return field != null && permitted(field, spirit);
    }

    /**
     * Same point as Field.center, computed from a raw base position.
     */
    public static Vec3 center(BlockPos base) {
        return new Vec3(base.m_123341_() + 0.5, base.m_123342_() + 1.0, base.m_123343_() + 0.5);
    }

    @Nullable
    public static BlockPos findNearby(ServerLevel level, EarthSpiritEntity spirit) {
        return findNearby(level, spirit, null);
    }

    /** Finds the closest activatable statue base within the search radius of the spirit. */
    @Nullable
    public static BlockPos findNearby(ServerLevel level, EarthSpiritEntity spirit,
                                      @Nullable BlockPos unavailable) {
        BlockPos origin = spirit.m_20183_();
        BlockPos selected = null;
        // Starts at the radius squared, so only statues closer than 6 blocks, center to center,
        // can be selected.
        double best = SEARCH_RADIUS * SEARCH_RADIUS;
        // Shift binds looser than subtraction, so this is (x - 6) >> 4 and floors negatives.
        // Example: origin x = 20 spans chunks 0 to 1, giving a width of 2.
        int chunkX = origin.m_123341_() - SEARCH_RADIUS >> 4;
        int chunkZ = origin.m_123343_() - SEARCH_RADIUS >> 4;
        int chunkWidth = (origin.m_123341_() + SEARCH_RADIUS >> 4) - chunkX + 1;
        int chunkDepth = (origin.m_123343_() + SEARCH_RADIUS >> 4) - chunkZ + 1;
        // Caches which chunks have already been confirmed loaded.
        boolean[] knownLoadedChunks = new boolean[chunkWidth * chunkDepth];
        for (BlockPos requested : BlockPos.m_121940_(origin.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                origin.m_7918_(SEARCH_RADIUS, 3, SEARCH_RADIUS))) {
            if (requested.equals(unavailable) || requested.m_123342_() <= level.m_141937_()
                    || requested.m_123342_() >= level.m_151558_() - 1) continue;
            // Row-major index by z then x; every scanned position lies inside the computed grid,
            // so the index stays in range.
            int chunkIndex = ((requested.m_123343_() >> 4) - chunkZ) * chunkWidth + (requested.m_123341_() >> 4) - chunkX;
            if (!knownLoadedChunks[chunkIndex]) {
                if (!level.m_46805_(requested)) continue;
                knownLoadedChunks[chunkIndex] = true;
            }
            BlockState state = level.m_8055_(requested);
            // Only lower halves are considered, so each statue is evaluated once.
            if (!(state.m_60734_() instanceof StatueBlock)
                    || state.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            Field field = field(level, requested);
            if (field == null || !field.base().equals(requested) || !permitted(field, spirit)) continue;
            // Squared distance from statue center to the spirit's box center. The strict
            // comparison keeps the earlier-scanned statue on ties.
            double distance = field.center().m_82557_(spirit.m_20191_().m_82399_());
            if (distance < best) {
                best = distance;
                selected = field.base();
            }
        }
        return selected;
    }

    /**
     * Per-axis gaps are zero when the boxes overlap on that axis, then combined as a squared
     * distance. Example: 0.5 to the side and 0.5 above gives 0.25 + 0.25 = 0.5, which is within
     * the limit.
     */
    public static boolean inContact(ServerLevel level, EarthSpiritEntity spirit, BlockPos requested) {
        Field field = field(level, requested);
        if (field == null) return false;
        AABB body = spirit.m_20191_();
        AABB statue = field.bounds();
        double dx = Math.max(0.0, Math.max(body.f_82288_ - statue.f_82291_, statue.f_82288_ - body.f_82291_));
        double dy = Math.max(0.0, Math.max(body.f_82289_ - statue.f_82292_, statue.f_82289_ - body.f_82292_));
        double dz = Math.max(0.0, Math.max(body.f_82290_ - statue.f_82293_, statue.f_82290_ - body.f_82293_));
        if (dx * dx + dy * dy + dz * dz > CONTACT_GAP * CONTACT_GAP) return false;
        // The union of both boxes must be loaded before the ray trace reads blocks.
        if (!loaded(level, body.m_82367_(statue))) return false;
        // The line from the spirit to the statue must be clear or end on the statue itself.
        BlockHitResult collision = level.m_45547_(new ClipContext(body.m_82399_(), field.center(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spirit));
        // A hit on either half counts as reaching the statue.
        return collision.m_6662_() == HitResult.Type.MISS || collision.m_82425_().equals(requested)
                || collision.m_82425_().equals(requested.m_7494_());
    }

    /**
     * Returns true only once the statue, and for cavalry its horse, is in the world with both
     * blocks cleared. Any false return or exception after the try begins is undone in finally.
     */
    public static boolean commit(ServerLevel level, EarthSpiritEntity spirit, BlockPos requested,
                                 @Nullable LivingEntity owner) {
        // Entry requires the server-thread check and the spirit's pending activation.
        if (!level.m_7654_().m_18695_() || !spirit.statueActivationPending()) return false;
        if (!eligible(level, spirit, owner) || !inContact(level, spirit, requested)) return false;
        Field field = field(level, requested);
        if (field == null || !permitted(field, spirit)) return false;

        // The role comes from the lower block, which field has already confirmed is a StatueBlock.
        StatueRole role = ((StatueBlock) field.lower().m_60734_()).role();
        // Owned activations summon servant variants; unowned ones summon the plain statues.
        EntityType<? extends StatueEntity> type = owner == null
                ? switch (role) {
                    case SPEARMAN -> ModEntities.STATUE_SPEARMAN.get();
                    case SHIELD_GUARD -> ModEntities.STATUE_SHIELD_GUARD.get();
                    case ARCHER -> ModEntities.STATUE_ARCHER.get();
                    case GOLEM -> ModEntities.STATUE_GOLEM.get();
                    case CAVALRY -> ModEntities.SAGE_CAVALRY.get();
                }
                : switch (role) {
                    case SPEARMAN -> ModEntities.STATUE_SPEARMAN_SERVANT.get();
                    case SHIELD_GUARD -> ModEntities.STATUE_SHIELD_GUARD_SERVANT.get();
                    case ARCHER -> ModEntities.STATUE_ARCHER_SERVANT.get();
                    case GOLEM -> ModEntities.STATUE_GOLEM_SERVANT.get();
                    case CAVALRY -> ModEntities.SAGE_CAVALRY.get();
                };
        Vec3 center = net.minecraft.world.phys.Vec3.m_82539_(requested);
        float facing = field.lower().m_61143_(StatueBlock.FACING).m_122435_();
        // Cavalry needs a prepared rider and horse pair; a null pair aborts before any block
        // changes.
        SageCavalryService.CorePair cavalry = role == StatueRole.CAVALRY
                ? SageCavalryService.prepareField(level, owner, center, facing) : null;
        if (role == StatueRole.CAVALRY && cavalry == null) return false;
        // The statue comes from one of three sources: the cavalry rider, the focus summoner for a
        // player owner, or a bare entity created from the type.
        StatueEntity statue = cavalry != null ? cavalry.rider()
                : owner instanceof Player committingPlayer
                ? StatueFocusSummoner.prepareStatue(level, committingPlayer, type, center, facing, -1, false)
                : type.m_20615_(level);
        // Nothing is published before this point, so returning false needs no cleanup.
        if (statue == null) return false;
        SageCavalryHorseEntity horse = cavalry == null ? null : cavalry.horse();
        UUID uuid = statue.m_20148_();
        UUID horseUuid = horse == null ? null : horse.m_20148_();
        // These positions are recorded so that later checks can detect the spirit or statue moving
        // during spawning.
        Vec3 previous = spirit.m_20182_();
        Vec3 spawnPosition = cavalry == null ? center : statue.m_20182_();
        SageEntity sage = owner instanceof SageEntity s ? s : null;
        // Track which side effects the finally block has to undo.
        boolean published = false, registered = false, complete = false;
        try {
            // Only bare entities are configured and positioned here; the cavalry and player paths
            // skip this step.
            if (cavalry == null && !(owner instanceof Player)) {
                statue.configureSpawnProfile(owner == null
                        ? StatueSpawnProfile.UNBOUND : StatueSpawnProfile.OWNER_BOUND, owner);
                statue.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, facing, 0.0F);
                statue.m_6518_(level, level.m_6436_(requested),
                        MobSpawnType.MOB_SUMMONED, null, null);
            }
            statue.setSkin(StatueSkin.load(field.carrier()));
            statue.setGlowEnabled(StatueBlockEntity.glowFromTag(field.carrier()));
            statue.setState(StatueEntityState.AWAKENING);

            // Second validation after preparation. The field must still equal a freshly resolved
            // one: same position, states and tag.
            if (!eligible(level, spirit, owner) || !field.equals(field(level, requested))
                    || !inContact(level, spirit, requested) || !loaded(level, statue.m_20191_())) return false;
            // From here on the statue blocks are removed and must be restored on failure.
            published = true;
            // Both halves are cleared before the clearance checks, so the statue's box does not
            // collide with its own blocks.
            if (!level.m_7731_(requested, Blocks.f_50016_.m_49966_(), TRANSACTION_FLAGS)
                    || !level.m_7731_(requested.m_7494_(), Blocks.f_50016_.m_49966_(), TRANSACTION_FLAGS)) {
                return false;
            }
            // Each clearance check ignores the partner entity, so the rider and horse do not block
            // each other.
            if (!spawnClear(level, statue, spirit, horse)) return false;
            if (horse != null && !spawnClear(level, horse, spirit, statue)) return false;
            if (sage != null) {
                // Registration happens before the entity is added, and the registered flag tells
                // finally to roll it back.
                registered = sage.statueSummons().registerActivation(statue);
                if (!registered) return false;
            }
            if (horse != null && !level.m_7967_(horse)) return false;
            // Re-checks after adding to the world that nothing moved, changed identity, state or
            // owner, or refilled the cleared blocks.
            if (!level.m_7967_(statue) || statue.m_213877_() || !statue.m_6084_()
                    || !uuid.equals(statue.m_20148_()) || !statue.m_20182_().equals(spawnPosition)
                    || !spirit.m_20182_().equals(previous) || statue.state() != StatueEntityState.AWAKENING
                    || !Objects.equals(statue.getOwnerId(), owner == null ? null : owner.m_20148_())
                    || !eligible(level, spirit, owner) || !level.m_8055_(requested).m_60795_()
                    || !level.m_8055_(requested.m_7494_()).m_60795_()
                    || !spawnClear(level, statue, spirit, horse)) return false;
            // The rider must mount the horse, and the horse must be the live entity the level
            // returns for its UUID, standing at center.
            if (horse != null) {
                if (!statue.m_7998_(horse, true) || !horseUuid.equals(horse.m_20148_())
                        || horse.m_213877_() || !horse.m_6084_()
                        || level.m_8791_(horseUuid) != horse
                        || !horse.m_20182_().equals(center)
                        || !Objects.equals(horse.getOwnerId(), owner == null ? null : owner.m_20148_())
                        || !spawnClear(level, horse, spirit, statue)) return false;
            }
            if (sage != null && !sage.statueSummons().activationRegistered(statue)) return false;
            // Consuming the spirit is the last step that can fail; a failure here still rolls back
            // registration and entities.
            if (sage != null && !EarthSpiritOwnerBridge.forOwner(sage).consumeForStatue(spirit)) return false;
            complete = true;
            return true;
        } catch (RuntimeException e) {
            LOGGER.error("Statue activation failed at {}; rolling back", requested, e);
            return false;
        } finally {
            // Unregister first, then discard the entities, then restore the blocks. Blocks are
            // written back only where still air, so anything placed in between is kept.
            if (!complete) {
                if (registered) sage.statueSummons().rollbackActivation(uuid);
                statue.m_146870_();
                if (horse != null) horse.m_146870_();
                if (published) {
                    // Restore the statue blocks and their saved data.
                    if (level.m_8055_(requested).m_60795_()
                            && level.m_7731_(requested, field.lower(), TRANSACTION_FLAGS)
                            && level.m_7702_(requested) instanceof StatueBlockEntity carrier) {
                        // Loads the saved tag into the recreated block entity and marks it changed
                        // before resending the block to clients.
                        carrier.m_142466_(field.carrier());
                        carrier.m_6596_();
                        level.m_7260_(requested, field.lower(), field.lower(), 2);
                    }
                    if (level.m_8055_(requested.m_7494_()).m_60795_()) {
                        level.m_7731_(requested.m_7494_(), field.upper(), TRANSACTION_FLAGS);
                    }
                }
            }
            // The block changes above skipped neighbour updates, so send them now on either outcome.
            if (published && level.m_46832_(requested.m_7918_(-1, -1, -1), requested.m_7918_(1, 2, 1))) {
                level.m_8055_(requested).m_60701_(level, requested, 3);
                level.m_8055_(requested.m_7494_()).m_60701_(level, requested.m_7494_(), 3);
                level.m_46672_(requested, field.lower().m_60734_());
                level.m_46672_(requested.m_7494_(), field.upper().m_60734_());
            }
        }
    }

    /**
     * The spirit must be alive in this level, the entity the level returns for its UUID, and not
     * past expiresAt. The owner rules then differ by spirit kind.
     */
    private static boolean eligible(ServerLevel level, EarthSpiritEntity spirit,
                                    @Nullable LivingEntity owner) {
        if (spirit.m_9236_() != level || spirit.m_213877_() || !spirit.m_6084_()
                || level.m_8791_(spirit.m_20148_()) != spirit || level.m_46467_() >= spirit.expiresAt())
            return false;
        // Player spirits need their own live, non-spectating owner in this level, lifespan left,
        // and no lease.
        if (spirit.isPlayerSpirit()) {
            return owner instanceof Player player && !player.m_5833_() && player.m_6084_()
                    && player.m_9236_() == level && player == spirit.getTrueOwner()
                    && spirit.getLifespan() > 0 && spirit.lease().isEmpty();
        }
        // Unowned activations accept only spirits without a lease.
        if (owner == null) return spirit.lease().isEmpty();
        // Owned non-player spirits may only be committed by their Sage.
        if (!(owner instanceof SageEntity sage)) return false;
        // The Sage must be live in this level, and the spirit's lease must match its UUID,
        // dimension and current phase. The bridge must also report the lease as LIVE.
        return owner.m_9236_() == level && !owner.m_213877_() && owner.m_6084_()
                && level.m_8791_(owner.m_20148_()) == owner && spirit.lease().isPresent()
                && spirit.lease().get().matchesRetainedOwner(owner.m_20148_(),
                level.m_46472_().m_135782_().toString(), sage.currentPhase())
                && EarthSpiritOwnerBridge.forOwner(sage).validate(spirit) == EarthSpiritOwnerBridge.LeaseStatus.LIVE;
    }

    /**
     * The box must lie within the build height and the world border, and every block under it must
     * be loaded.
     */
    private static boolean loaded(ServerLevel level, AABB bounds) {
        return bounds.f_82289_ >= level.m_141937_() && bounds.f_82292_ < level.m_151558_()
                && level.m_6857_().m_61935_(bounds) && level.m_46832_(
                net.minecraft.core.BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                net.minecraft.core.BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_));
    }

    /**
     * Requires a loaded area, no block collisions, no fluid, and no living, non-spectating entity
     * other than the spirit or the ignored partner.
     */
    private static boolean spawnClear(ServerLevel level, LivingEntity statue, EarthSpiritEntity spirit,
                                      @Nullable Entity ignored) {
        AABB bounds = statue.m_20191_();
        // Blocked by block collisions, fluids, or any other living entity.
        return loaded(level, bounds)
                && !level.m_186434_(statue, bounds).iterator().hasNext()
                && !level.m_46855_(bounds)
                && level.m_6249_(statue, bounds, candidate -> candidate != spirit && candidate != ignored
                && candidate instanceof LivingEntity living && living.m_6084_() && !living.m_5833_()).isEmpty();
    }
}
