/*
 * Defines a summoned minion that floats without gravity, passes through blocks while its inherited
 * update runs, charges its target, and drifts around an optional bound origin. Goals share the
 * synced DATA_FLAGS byte: ChargeAttackGoal sets the charging bit when it starts and clears it on
 * contact or when it stops, and its continue check reads that bit. boundOrigin is saved with the
 * entity and steers RandomMoveGoal. installBookEquipment runs at most once per entity because
 * bookEquipmentInstalled is saved too. Stacks it tags are never turned into dropped items.
 * canAttackAsServant gates every targeting and attack decision. DISMISSED damage removes the
 * entity outright.
 */
package com.renvivel.goeticlegacy.common.entity;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.ai.MinionFollowGoal;
import com.Polarice3.Goety.common.entities.ai.SummonTargetGoal;
import com.Polarice3.Goety.common.entities.neutral.Minion;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public class TormentorServant extends Minion implements IServant {
    /**
     * NBT key that generated() writes into a stack's tag. isBookGeneratedEquipment reads it to
     * keep that stack from dropping.
     */
    private static final String BOOK_GEAR = "goeticlegacy:vizier_generated_equipment";
    /**
     * Key under which bookEquipmentInstalled is saved and restored, so the one-time install also
     * holds after a reload.
     */
    private static final String BOOK_BIRTH = "goeticlegacy:vizier_equipment_installed";

    /**
     * Set to true at the end of installBookEquipment. While it is true, later calls return at
     * once.
     */
    private boolean bookEquipmentInstalled;
    @Nullable
    private BlockPos boundOrigin;

    public TormentorServant(EntityType<? extends Minion> type, Level level) {
        super(type, level);
        // Replaces the move control with MobUtil.MinionMoveControl. Both custom goals steer
        // through f_21342_.m_6849_ and read m_24995_ from m_21566_().
        this.f_21342_ = new MobUtil.MinionMoveControl(this);
        this.f_21364_ = 0;
    }

    @Override
    protected void m_8099_() {
        // super runs first so the base Minion goals are in place before these are added. Smaller
        // numbers are higher priority in the goal selectors.
        super.m_8099_();
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MinionFollowGoal(this, 0.5D, 6.0F, 3.0F, true));
        this.f_21345_.m_25352_(4, new ChargeAttackGoal());
        this.f_21345_.m_25352_(8, new RandomMoveGoal());
        this.f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 3.0F, 1.0F));
        this.f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Mob.class, 8.0F));
        // Highest-priority target: any Vex, but only while this servant is not hostile and
        // MobUtil.areAllies reports the Vex is not an ally.
        this.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(this, Vex.class, false, vex -> !isHostile() && !MobUtil.areAllies(this, vex)));
        this.f_21346_.m_25352_(1, new SummonTargetGoal(this));
        // Retaliation goal. Its checks go through canAttackAsServant, so an attacker this servant
        // may not fight never becomes its target.
        this.f_21346_.m_25352_(3, new SelfHurtTargetGoal());
    }

    public static AttributeSupplier.Builder setCustomAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22281_, 8.0D);
    }
    @Override
    public void m_8119_() {
        // Pass through blocks while ticking, then float without gravity
        this.f_19794_ = true;
        super.m_8119_();
        // Reset right after the inherited update, so the flag is set only while super.m_8119_
        // runs. m_20242_(true) is reapplied on every call.
        this.f_19794_ = false;
        this.m_20242_(true);
        LivingEntity owner = this.getTrueOwner();
        // Wither away once the owner is dead
        if (!this.m_9236_().f_46443_ && owner != null && owner.m_21224_() && this.hasLifespan() && this.f_19797_ % 20 == 0) {
            // Applies only on the server, for servants with a lifespan, when f_19797_ is a
            // multiple of 20. Each pulse is a quarter of m_21233_(): a value of 30 gives 7.5 per
            // pulse.
            this.m_6469_(this.m_269291_().m_269064_(), this.m_21233_() / 4.0F);
        }
    }

    /**
     * Synced flag byte. Only the bit with mask 1, meaning charging, is read or written here.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.m_135353_(TormentorServant.class, EntityDataSerializers.f_135027_);
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the flags byte with 0, so a new servant starts with the charging bit clear.
        this.f_19804_.m_135372_(DATA_FLAGS, (byte)0);
    }
    public boolean isCharging() {
        return (this.f_19804_.m_135370_(DATA_FLAGS) & 1) != 0;
    }

    public void setIsCharging(boolean charging) {
        // Read-modify-write that changes only bit 0. Flags 0b10 with charging true become 0b11;
        // with false they stay 0b10.
        byte flags = this.f_19804_.m_135370_(DATA_FLAGS);
        if (charging) {
            this.f_19804_.m_135381_(DATA_FLAGS, (byte) (flags | 1));
        } else {
            this.f_19804_.m_135381_(DATA_FLAGS, (byte) (flags & ~1));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.bookEquipmentInstalled = tag.m_128471_(BOOK_BIRTH);
        // BoundX alone decides whether an origin is restored. BoundY and BoundZ are read with it
        // because saving always writes the three together.
        if (tag.m_128441_("BoundX")) {
            this.boundOrigin = new BlockPos(tag.m_128451_("BoundX"), tag.m_128451_("BoundY"), tag.m_128451_("BoundZ"));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(BOOK_BIRTH, this.bookEquipmentInstalled);
        // A null origin writes no Bound keys, so loading that tag leaves boundOrigin null.
        if (this.boundOrigin != null) {
            tag.m_128405_("BoundX", this.boundOrigin.m_123341_());
            tag.m_128405_("BoundY", this.boundOrigin.m_123342_());
            tag.m_128405_("BoundZ", this.boundOrigin.m_123343_());
        }
    }

    @Nullable
    public BlockPos getBoundOrigin() {
        return this.boundOrigin;
    }

    public void setBoundOrigin(@Nullable BlockPos boundOrigin) {
        this.boundOrigin = boundOrigin;
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData groupData, @Nullable CompoundTag dataTag) {
        // Equips first, then defers to the superclass with the same arguments and returns its
        // result.
        RandomSource random = level.m_213780_();
        this.m_213945_(random, difficulty);
        this.m_213946_(random, difficulty);
        return super.m_6518_(level, difficulty, spawnType, groupData, dataTag);
    }

    /**
     * Fixed gear that ignores both random and difficulty. Each equipped slot also has m_21409_ set
     * to 0.0F right after.
     */
    protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42464_));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42465_));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42466_));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42467_));
        this.m_21409_(EquipmentSlot.HEAD, 0.0F);
        this.m_21409_(EquipmentSlot.CHEST, 0.0F);
        this.m_21409_(EquipmentSlot.LEGS, 0.0F);
        this.m_21409_(EquipmentSlot.FEET, 0.0F);
    }

    /**
     * Upgrades gear once, on the server only. The level in sharpness is the largest of 5,
     * actualPotency and that enchantment's level on the held weapon. Potency 3 with an unenchanted
     * weapon gives 5, potency 7 gives 7, and a weapon at 6 with potency 2 gives 6.
     */
    public void installBookEquipment(int actualPotency) {
        if (this.m_9236_().f_46443_ || this.bookEquipmentInstalled) {
            return;
        }
        // Read before the main hand is replaced, so the old weapon's level can carry over to the
        // axe.
        ItemStack oldWeapon = this.m_21205_();
        int sharpness = Math.max(5, Math.max(actualPotency, EnchantmentHelper.m_44843_(Enchantments.f_44977_, oldWeapon)));
        ItemStack axe = new ItemStack(Items.f_42396_);
        axe.m_41663_(Enchantments.f_44977_, sharpness);
        ItemStack helmet = new ItemStack(Items.f_42480_);
        helmet.m_41663_(Enchantments.f_44965_, 4);
        ItemStack chest = new ItemStack(Items.f_42481_);
        chest.m_41663_(Enchantments.f_44965_, 4);

        this.m_8061_(EquipmentSlot.MAINHAND, generated(axe));
        this.m_8061_(EquipmentSlot.HEAD, generated(helmet));
        this.m_8061_(EquipmentSlot.CHEST, generated(chest));
        // Legs and feet keep whatever is already there and are only tagged in place; empty slots
        // are skipped.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = this.m_6844_(slot);
            if (!stack.m_41619_()) {
                generated(stack);
            }
        }
        // Set only after every slot is written, so an early return never leaves the flag set with
        // partial gear.
        this.bookEquipmentInstalled = true;
    }

    // Marks a stack so it is never dropped
    private static ItemStack generated(ItemStack stack) {
        // Mutates the passed stack and returns that same stack, so the legs and feet loop tags the
        // worn items directly.
        stack.m_41784_().m_128379_(BOOK_GEAR, true);
        return stack;
    }

    public static boolean isBookGeneratedEquipment(ItemStack stack) {
        // Checks for a tag first, so a stack without one returns false without being read.
        return stack.m_41782_() && stack.m_41783_().m_128471_(BOOK_GEAR);
    }

    @Nullable
    @Override
    public ItemEntity m_5552_(ItemStack stack, float offset) {
        // Returning null means tagged stacks produce no item entity. Untagged stacks follow the
        // superclass path.
        return isBookGeneratedEquipment(stack) ? null : super.m_5552_(stack, offset);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // DISMISSED damage discards the entity through m_146870_ on the server and reports false
        // on both sides; super is not called for it.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            if (!this.m_9236_().f_46443_) {
                this.m_146870_();
            }
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Same DISMISSED check in the other DamageSource hook, so this source also skips the
        // inherited handling here.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            if (!this.m_9236_().f_46443_) {
                this.m_146870_();
            }
            return;
        }
        super.m_6667_(source);
    }

    public void tryKill(Player player) {
        // Does nothing on the client or when the player is in a different level.
        if (this.m_9236_().f_46443_ || player.m_9236_() != this.m_9236_()) {
            return;
        }
        LivingEntity owner = this.getTrueOwner();
        // Accepts the direct owner, or the owner's own true owner; only that one step of nesting
        // is checked.
        if (owner == player || (owner instanceof IOwned owned && owned.getTrueOwner() == player)) {
            this.dismiss();
        }
    }

    /**
     * Wander and stay state are fixed at false, and their setters ignore the argument.
     */
    public boolean isWandering() {
        return false;
    }

    public void setWandering(boolean wandering) {
    }

    public boolean isStaying() {
        return false;
    }

    public void setStaying(boolean staying) {
    }

    public boolean canUpdateMove() {
        return false;
    }

    /**
     * Idle drift. It starts on a 1-in-7 roll while m_24995_ is false, and m_8045_ returning false
     * means it never asks to continue.
     */
    class RandomMoveGoal extends Goal {
        public RandomMoveGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        public boolean m_8036_() {
            return !TormentorServant.this.m_21566_().m_24995_() && TormentorServant.this.f_19796_.m_188503_(7) == 0;
        }

        public boolean m_8045_() {
            return false;
        }

        public void m_8037_() {
            BlockPos origin = TormentorServant.this.getBoundOrigin();
            if (origin == null) {
                origin = TormentorServant.this.m_20183_();
            }
            // Up to three tries around boundOrigin, or the current position if it is null. If
            // m_188503_(n) yields 0..n-1, offsets span -7..7 on x and z and -5..5 on y.
            for (int i = 0; i < 3; ++i) {
                BlockPos pos = origin.m_7918_(TormentorServant.this.f_19796_.m_188503_(15) - 7, TormentorServant.this.f_19796_.m_188503_(11) - 5, TormentorServant.this.f_19796_.m_188503_(15) - 7);
                // The first spot that passes m_46859_ wins, aimed at its block centre at speed
                // 0.25. The look target is set only when there is no attack target, so a fighting
                // servant keeps facing its foe.
                if (TormentorServant.this.m_9236_().m_46859_(pos)) {
                    TormentorServant.this.f_21342_.m_6849_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 0.25D);
                    if (TormentorServant.this.m_5448_() == null) {
                        TormentorServant.this.m_21563_().m_24950_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 180.0F, 20.0F);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts on a 1-in-7 roll when the target passes canAttackAsServant, m_24995_ is false and the
     * squared distance exceeds 4.0, so from 3 blocks away but not from 1.5.
     */
    class ChargeAttackGoal extends Goal {
        public ChargeAttackGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        public boolean m_8036_() {
            LivingEntity target = TormentorServant.this.m_5448_();
            if (TormentorServant.this.canAttackAsServant(target)
                    && !TormentorServant.this.m_21566_().m_24995_()
                    && TormentorServant.this.f_19796_.m_188503_(7) == 0) {
                return TormentorServant.this.m_20280_(target) > 4.0D;
            }
            return false;
        }

        public boolean m_8045_() {
            // Continues only while all three hold, so clearing the charging flag on contact ends
            // the charge at the next check.
            return TormentorServant.this.m_21566_().m_24995_()
                    && TormentorServant.this.isCharging()
                    && TormentorServant.this.canAttackAsServant(TormentorServant.this.m_5448_());
        }

        /**
         * Aims at the target's feet position at speed 1.0 and sets the flag that m_8045_ requires.
         */
        public void m_8056_() {
            LivingEntity target = TormentorServant.this.m_5448_();

            if (TormentorServant.this.canAttackAsServant(target)) {
                Vec3 targetPos = target.m_20182_();

                TormentorServant.this.f_21342_
                        .m_6849_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 1.0D);
                TormentorServant.this.setIsCharging(true);

                TormentorServant.this.m_5496_(SoundEvents.f_12500_, 1.0F, 1.0F);
            }
        }

        public void m_8041_() {
            // Clears the flag however the goal ends, so isCharging never outlives the charge.
            TormentorServant.this.setIsCharging(false);
        }

        public void m_8037_() {
            LivingEntity target = TormentorServant.this.m_5448_();

            if (TormentorServant.this.canAttackAsServant(target)) {
                // Contact test: this servant's box grown by 1.0 on each side against the target's
                // box. A hit calls m_7327_ once and drops the flag.
                if (TormentorServant.this.m_20191_()
                        .m_82400_(1.0D)
                        .m_82381_(target.m_20191_())) {
                    TormentorServant.this.m_7327_(target);
                    TormentorServant.this.setIsCharging(false);
                } else {
                    double distSqr = TormentorServant.this.m_20280_(target);

                    // Close in on the eyes when near
                    if (distSqr < 9.0D) {
                        // 9.0 is a squared distance, 3 blocks. Farther away, the aim set when the
                        // charge started is kept.
                        Vec3 eyePos = target.m_20299_(1.0F);

                        TormentorServant.this.f_21342_
                                .m_6849_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_, 1.0D);
                    }
                }
            } else {
                // Target became invalid mid-charge: drop the flag, stop navigation, and clear the
                // target only if it is still that same entity.
                TormentorServant.this.setIsCharging(false);
                TormentorServant.this.m_21573_().m_26573_();

                if (TormentorServant.this.m_5448_() == target) {
                    TormentorServant.this.m_6710_(null);
                }
            }
        }
    }

    /**
     * HurtByTargetGoal variant that rechecks canAttackAsServant against m_21188_() before use and
     * start, and against the stored f_26137_ while continuing.
     */
    private class SelfHurtTargetGoal extends HurtByTargetGoal {
        SelfHurtTargetGoal() {
            super(TormentorServant.this);
        }

        @Override
        public boolean m_8036_() {
            return TormentorServant.this.canAttackAsServant(TormentorServant.this.m_21188_())
                    && super.m_8036_();
        }

        @Override
        public void m_8056_() {
            if (TormentorServant.this.canAttackAsServant(TormentorServant.this.m_21188_())) {
                super.m_8056_();
            }
        }

        @Override
        public boolean m_8045_() {
            return this.f_26135_.m_5448_() == this.f_26137_
                    && TormentorServant.this.canAttackAsServant(this.f_26137_)
                    && super.m_8045_();
        }

        @Override
        public void m_8041_() {
            // If another goal has changed the target, super is skipped. Only the stored f_26137_
            // is cleared and the current target stays as set.
            if (this.f_26135_.m_5448_() == this.f_26137_) {
                super.m_8041_();
            } else {
                this.f_26137_ = null;
            }
        }
    }

    public boolean canAttackAsServant(@Nullable LivingEntity target) {
        // Refuses null targets, targets failing m_6084_, targets in another level, targets where
        // m_7307_ is true, and targets MobUtil.canAttack rejects.
        if (target == null || !target.m_6084_() || target.m_9236_() != this.m_9236_() || this.m_7307_(target) || !MobUtil.canAttack(this, target)) {
            return false;
        }
        // Attacking players or their servants requires PvP and team permission
        Player victimOwner = null;
        if (target instanceof Player player) {
            victimOwner = player;
        } else if (target instanceof IOwned owned && owned.getMasterOwner() instanceof Player player) {
            victimOwner = player;
        }
        if (victimOwner != null) {
            // A missing server also refuses. When this servant's master is not a player, the team
            // check on the next line is skipped.
            if (this.m_20194_() == null || !this.m_20194_().m_129799_()) {
                return false;
            }
            if (getMasterOwner() instanceof Player owner && !owner.m_7099_(victimOwner)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every command and guard capability is off, and setCommandPosEntity ignores its argument.
     */
    public boolean canWander() {
        return false;
    }

    public boolean canStay() {
        return false;
    }

    public boolean canGuardArea() {
        return false;
    }

    public boolean canBeCommanded() {
        return false;
    }

    public boolean isCommanded() {
        return false;
    }

    public void setCommandPosEntity(LivingEntity living) {
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12499_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12501_;
    }

    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12502_;
    }
}
