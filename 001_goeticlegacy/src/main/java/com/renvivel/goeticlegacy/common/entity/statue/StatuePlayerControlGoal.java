/*
 * Moves a statue under player control: it follows the owner, wanders, holds still, guards an
 * anchored spot, or carries out a timed move order toward a block or a living entity. Lasting
 * state lives in the statue's control tag (Version, Mode, Bound, Dimension and the Command keys)
 * and is read again on every check. The countdown, path throttle, destination and guard latch are
 * kept in fields. The statue calls setMode, command and maintenance from outside. The start and
 * continue checks pick a destination that tick() steers the movement body toward, and save and
 * load round-trip the tag.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.api.entities.ally.IServant;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class StatuePlayerControlGoal extends Goal {
    static final String NBT = "StatueServantControl";

    private final StatueEntity statue;
    /**
     * Ticks left on the current command. command() sets it to 200, maintenance() counts it down,
     * and load clamps it to 0..200.
     */
    private int commandTicks;
    /**
     * Game time before which tick() issues no new path; 0 forces an immediate repath.
     */
    private long nextNavigation;
    /**
     * Current navigation target; null leaves tick() nothing to steer toward.
     */
    @Nullable
    private Vec3 destination;
    /**
     * Guard-return latch with hysteresis: it is set beyond twice the guarding range, cleared
     * within the range, and kept in between.
     */
    private boolean returningToGuard;

    StatuePlayerControlGoal(StatueEntity statue) {
        this.statue = statue;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * A missing tag (Version reads as 0), another version or an out-of-range ordinal all fall back
     * to FOLLOW. The ordinal is what gets stored, so reordering Mode changes how saved statues
     * load.
     */
    Mode mode() {
        CompoundTag tag = this.statue.playerControlData();
        int id = tag.m_128451_("Mode");
        return tag.m_128451_("Version") == 1 && id >= 0 && id < Mode.values().length ? Mode.values()[id] : Mode.FOLLOW;
    }

    boolean commanded() {
        CompoundTag tag = this.statue.playerControlData();
        return tag.m_128451_("Version") == 1 && tag.m_128425_("Command", 10);
    }

    /**
     * Null unless the mode is GUARD and the anchor was recorded in the statue's current dimension.
     */
    @Nullable
    BlockPos bound() {
        CompoundTag tag = this.statue.playerControlData();
        return this.mode() == Mode.GUARD
                && tag.m_128425_("Bound", 10)
                && this.statue.m_9236_().m_46472_().m_135782_().toString().equals(tag.m_128461_("Dimension"))
                ? NbtUtils.m_129239_(tag.m_128469_("Bound"))
                : null;
    }

    /**
     * Server only. Switching mode drops any pending command, and GUARD anchors at the body's
     * current block. The dimension is always recorded so that bound() can compare against it.
     */
    void setMode(Mode mode) {
        if (this.statue.m_9236_().f_46443_) {
            return;
        }
        CompoundTag tag = this.statue.playerControlData();
        tag.m_128405_("Version", 1);
        tag.m_128405_("Mode", mode.ordinal());
        tag.m_128473_("Bound");
        if (mode == Mode.GUARD) {
            tag.m_128365_("Bound", NbtUtils.m_129224_(this.body().m_20183_()));
        }
        tag.m_128359_("Dimension", this.statue.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128473_("Command");
        tag.m_128473_("CommandEntity");
        tag.m_128473_("CommandDimension");
        this.commandTicks = 0;
        this.statue.setPlayerControlData(tag);
        this.changed();
    }

    /**
     * Gives 200 ticks to reach pos, or to reach the entity if one is given (its UUID is stored and
     * its live position is used in tick()). Clearing the combat target keeps the statue from
     * fighting instead.
     */
    void command(BlockPos pos, @Nullable LivingEntity entity) {
        if (this.statue.m_9236_().f_46443_ || !this.statue.hasPlayerController()) {
            return;
        }
        CompoundTag tag = this.statue.playerControlData();
        tag.m_128405_("Version", 1);
        tag.m_128365_("Command", NbtUtils.m_129224_(pos));
        tag.m_128359_("CommandDimension", this.statue.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128473_("CommandEntity");
        if (entity != null) {
            tag.m_128362_("CommandEntity", entity.m_20148_());
        }
        this.commandTicks = 200;
        this.statue.setPlayerControlData(tag);
        this.changed();
        this.statue.m_6710_(null);
    }

    /**
     * Unlike setMode and command, this has no side check; it also stops the body's current path.
     */
    void clearCommand() {
        CompoundTag tag = this.statue.playerControlData();
        tag.m_128473_("Command");
        tag.m_128473_("CommandEntity");
        tag.m_128473_("CommandDimension");
        this.commandTicks = 0;
        this.statue.setPlayerControlData(tag);
        this.destination = null;
        this.body().m_21573_().m_26573_();
    }

    private void changed() {
        this.destination = null;
        this.nextNavigation = 0L;
        this.returningToGuard = false;
        this.statue.cancelPlayerMovement();
    }

    /**
     * The mob that actually moves; every distance, navigation and velocity call goes through it.
     */
    Mob body() {
        return this.statue.playerMovementBody();
    }

    /**
     * Updates the latch as a side effect on each start and continue check. With a range of 8: the
     * latch is set above 256 squared (16 blocks), cleared at or below 64 (8 blocks), and between
     * those the last answer stands. No anchor or an active command clears it.
     */
    boolean guardReturning() {
        BlockPos bound = this.bound();
        if (bound == null || this.commanded()) {
            this.returningToGuard = false;
            return false;
        }
        int radius = IServant.GUARDING_RANGE;
        double distance = this.body().m_20238_(Vec3.m_82539_(bound));
        if (distance > 4.0 * radius * radius) {
            this.returningToGuard = true;
        }
        if (distance <= (double) radius * radius) {
            this.returningToGuard = false;
        }
        return this.returningToGuard;
    }

    /**
     * Runs only when called from outside, whether or not the goal is active; it skips the client
     * and no-AI statues.
     */
    void maintenance() {
        if (this.statue.m_9236_().f_46443_
                || !this.statue.hasPlayerController()
                || this.statue.m_21525_()) {
            return;
        }
        if (this.commanded() && --this.commandTicks <= 0) {
            this.clearCommand();
        }
        // Stops pathing and zeroes horizontal speed but keeps vertical speed, so a staying body
        // still falls.
        if (this.statue.playerStaying() && !this.commanded()) {
            this.body().m_21573_().m_26573_();
            Vec3 movement = this.body().m_20184_();
            this.body().m_20334_(0.0, movement.f_82480_, 0.0);
        }
    }

    /**
     * Order matters here. A command or guard return starts even while staying or holding a target;
     * otherwise staying or a valid target blocks movement.
     */
    @Override
    public boolean m_8036_() {
        if (!this.statue.hasPlayerController()
                || !this.statue.combatAvailable()
                || this.statue.m_21525_()
                || this.body().m_21525_()) {
            return false;
        }
        if (this.commanded() || this.guardReturning()) {
            return true;
        }
        if (this.statue.playerStaying() || this.statue.isValidCombatTarget(this.statue.m_5448_())) {
            return false;
        }
        if (this.mode() == Mode.FOLLOW
                && this.statue.getTrueOwner() instanceof Player owner) {
            // Follow starts beyond 6 blocks (36 squared) but continues down to 3 blocks, so the
            // statue does not stutter at the edge.
            return this.body().m_20280_(owner) > 36.0;
        }
        var bound = this.bound();
        int radius = IServant.GUARDING_RANGE;
        if (bound != null) {
            return this.body().m_20238_(Vec3.m_82539_(bound)) > (double) radius * radius;
        }
        // For mounted-combat statues only, wandering starts with a 1 in 80 chance per check.
        return this.mode() == Mode.WANDER
                && this.statue.usesMountedCombat()
                && this.statue.m_217043_().m_188503_(80) == 0;
    }

    @Override
    public boolean m_8045_() {
        if (!this.statue.hasPlayerController()
                || !this.statue.combatAvailable()
                || this.statue.m_21525_()
                || this.body().m_21525_()) {
            return false;
        }
        if (this.commanded() || this.guardReturning()) {
            return true;
        }
        if (this.statue.playerStaying() || this.statue.isValidCombatTarget(this.statue.m_5448_())) {
            return false;
        }
        if (this.mode() == Mode.FOLLOW
                && this.statue.getTrueOwner() instanceof Player owner) {
            return this.body().m_20280_(owner) > 9.0;
        }
        // Other modes continue while the path is unfinished and the body is more than about 1.41
        // blocks (2.0 squared) from the destination.
        return this.destination != null
                && !this.body().m_21573_().m_26571_()
                && this.body().m_20238_(this.destination) > 2.0;
    }

    @Override
    public void m_8056_() {
        this.nextNavigation = 0L;
        // Picks a single target, offset -6..6 on each horizontal axis (nextInt(13) - 6), at the
        // body's height.
        if (this.mode() == Mode.WANDER && !this.commanded()) {
            this.destination = this.body().m_20182_().m_82520_(
                    this.statue.m_217043_().m_188503_(13) - 6,
                    0.0,
                    this.statue.m_217043_().m_188503_(13) - 6);
        }
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (!(this.statue.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Destination precedence is: active command, then the followed owner, then the guard
        // anchor. In WANDER mode the destination chosen at start stays.
        if (this.commanded()) {
            CompoundTag tag = this.statue.playerControlData();
            if (!level.m_46472_().m_135782_().toString().equals(tag.m_128461_("CommandDimension"))) {
                this.clearCommand();
                return;
            }
            BlockPos commandPos = NbtUtils.m_129239_(tag.m_128469_("Command"));
            // The target's live position replaces the stored block each tick. A missing, dead or
            // removed target cancels the command.
            if (tag.m_128403_("CommandEntity")) {
                Entity target = level.m_8791_(tag.m_128342_("CommandEntity"));
                if (!(target instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_()) {
                    this.clearCommand();
                    return;
                }
                commandPos = living.m_20183_();
                this.destination = living.m_20182_();
                // Arrival happens once the body's box, grown by 1.25 on each side, touches the
                // target's box.
                if (this.body().m_20191_().m_82400_(1.25).m_82381_(living.m_20191_())) {
                    this.arrive(commandPos);
                    return;
                }
            } else {
                this.destination = Vec3.m_82539_(commandPos);
                // Arrival happens within about 1.22 blocks of the block centre (1.5 squared).
                if (this.body().m_20238_(this.destination) < 1.5) {
                    this.arrive(commandPos);
                    return;
                }
            }
        } else if (this.mode() == Mode.FOLLOW
                && this.statue.getTrueOwner() instanceof Player owner) {
            this.destination = owner.m_20182_();
        } else if (this.bound() != null) {
            this.destination = Vec3.m_82539_(this.bound());
        }
        if (this.destination == null || !level.m_46805_(BlockPos.m_274446_(this.destination))) {
            return;
        }
        // Repaths at most once per 10 game ticks, at speed 1.25 when commanded and 1.0 otherwise.
        if (level.m_46467_() >= this.nextNavigation) {
            this.nextNavigation = level.m_46467_() + 10L;
            this.body().m_21573_().m_26519_(
                    this.destination.f_82479_,
                    this.destination.f_82480_,
                    this.destination.f_82481_,
                    this.commanded() ? 1.25 : 1.0);
        }
    }

    /**
     * In GUARD mode, reaching a commanded spot moves the guard anchor there; the command is
     * cleared either way.
     */
    private void arrive(BlockPos pos) {
        if (this.mode() == Mode.GUARD) {
            CompoundTag tag = this.statue.playerControlData();
            tag.m_128365_("Bound", NbtUtils.m_129224_(pos));
            tag.m_128359_("Dimension", this.statue.m_9236_().m_46472_().m_135782_().toString());
            this.statue.setPlayerControlData(tag);
        }
        this.clearCommand();
    }

    @Override
    public void m_8041_() {
        this.body().m_21573_().m_26573_();
        this.destination = null;
    }

    /**
     * An empty tag is returned untouched, so a statue without control data saves none.
     */
    CompoundTag save() {
        CompoundTag tag = this.statue.playerControlData();
        if (tag.m_128456_()) {
            return tag;
        }
        tag.m_128405_("CommandTicks", this.commandTicks);
        return tag;
    }

    /**
     * CommandTicks is clamped for version 1 data (500 becomes 200, -3 becomes 0). A command left
     * with no ticks, or from another dimension, is dropped.
     */
    void load(CompoundTag tag) {
        this.statue.setPlayerControlData(tag.m_6426_());
        this.commandTicks = tag.m_128451_("Version") == 1
                ? Math.max(0, Math.min(200, tag.m_128451_("CommandTicks")))
                : 0;
        if (this.commanded() && (this.commandTicks == 0
                || !this.statue.m_9236_().m_46472_().m_135782_().toString().equals(tag.m_128461_("CommandDimension")))) {
            this.clearCommand();
        }
        this.destination = null;
        this.nextNavigation = 0L;
        this.returningToGuard = false;
    }

    enum Mode {
        FOLLOW, WANDER, STAY, GUARD
    }
}
