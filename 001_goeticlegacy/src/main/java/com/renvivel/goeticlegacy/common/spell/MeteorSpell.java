/*
 * Builds a MeteorEntity at the caster's staff position and launches it along the caster's view.
 * Its settings combine MeteorConfig values, the spell stats and wand enchantment levels. A staff
 * rank of 0, 1 or 2 chooses the radius and damage modifiers, and homing from config adds a start
 * target and auto acquisition within a clamped range. The entity is spawned only after every
 * setting is applied, and then the launch sound plays at the start point.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.config.MeteorConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class MeteorSpell extends Spell {
    /**
     * Falls back to the spec's default value while MeteorConfig.SPEC is not loaded. The cast
     * duration and cooldown read their values directly with no such fallback.
     */
    public static int configuredSoulCost() {
        return MeteorConfig.SPEC.isLoaded() ? MeteorConfig.SOUL_COST.get() : MeteorConfig.SOUL_COST.getDefault();
    }

    @Override
    public int defaultSoulCost() {
        return configuredSoulCost();
    }

    @Override
    public int defaultCastDuration() {
        return MeteorConfig.CAST_TICKS.get();
    }

    @Override
    public int defaultSpellCooldown() {
        return MeteorConfig.COOLDOWN.get();
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public SoundEvent CastingSound() {
        return MeteorSounds.cast();
    }

    @Override
    public float castingVolume() {
        return MeteorSounds.castVolume();
    }

    @Override
    public float castingPitch() {
        return MeteorSounds.castPitch();
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get(), ModEnchantments.RADIUS.get(), ModEnchantments.DURATION.get(), ModEnchantments.VELOCITY.get(), ModEnchantments.BURNING.get(), ModEnchantments.RANGE.get());
    }

    @Override
    public SpellStat defaultStats() {
        // All base stats are zero, so the base values come from MeteorConfig and the rest from
        // stats and enchantments.
        return new SpellStat(0, 0, 0, 0.0D, 0, 0.0F);
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat stats) {
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(world);
        // If the entity type yields no entity, the cast ends with nothing spawned and no sound.
        if (meteor == null) return;
        meteor.m_5602_(caster);
        Vec3 origin = caster.m_146892_();
        Vec3 muzzle = origin.m_82549_(caster.m_204034_(staff.m_41720_()));
        // The path from the eye to the staff offset is checked against block colliders, ignoring
        // fluids.
        BlockHitResult block = world.m_45547_(new ClipContext(origin, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a hit, the start point moves to the hit location and is pulled 0.02 back toward the
        // origin, so the meteor does not begin inside the block.
        if (block.m_6662_() != HitResult.Type.MISS) muzzle = block.m_82450_().m_82549_(origin.m_82546_(muzzle).m_82541_().m_82490_(0.02D));
        meteor.m_146884_(muzzle);

        // The axis enhancement with the METEOR feature outranks rightStaff. A staff that is
        // neither gets rank 0 and no modifier.
        int rank = AxisStaffEnhancement.isActive(staff, AxisStaffEnhancement.Feature.METEOR) ? 2
                : rightStaff(staff) ? 1 : 0;
        int potency = stats.getPotency() + WandUtil.getPotencyLevel(caster);
        int duration = Math.max(0, stats.getDuration() + WandUtil.getLevels(ModEnchantments.DURATION.get(), caster));
        int burning = Math.max(0, stats.getBurning() + WandUtil.getLevels(ModEnchantments.BURNING.get(), caster));
        // Speed is clamped to 0.1..8, and each velocity enchantment level counts as a third. For
        // example, config speed 1.5 with stat 0 and 3 levels gives 2.5.
        double speed = Math.max(0.1D, Math.min(8.0D, MeteorConfig.SPEED.get() + stats.getVelocity() + WandUtil.getLevels(ModEnchantments.VELOCITY.get(), caster) / 3.0D));
        // Each radius enchantment level adds half a block to the configured splash radius and the
        // stat radius.
        double radius = MeteorConfig.SPLASH_RADIUS.get() + stats.getRadius() + WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster) * 0.5D;
        float damage = (float) (MeteorConfig.DAMAGE.get() * WandUtil.damageMultiply());
        // Rank 2 multiplies the radius by AXIS_RADIUS, while rank 1 adds STAFF_RADIUS. Both ranks
        // scale damage by their own config factor.
        if (rank == 2) {
            radius *= MeteorConfig.AXIS_RADIUS.get();
            damage = (float) (damage * MeteorConfig.AXIS_DAMAGE.get());
        }
        else if (rank == 1) {
            radius += MeteorConfig.STAFF_RADIUS.get();
            damage = (float) (damage * MeteorConfig.STAFF_DAMAGE.get());
        }
        meteor.configure(damage);
        meteor.setExtraDamage(potency);

        // Range is clamped to 1..64. This one value serves both the initial target search and auto
        // acquisition.
        int range = Math.min(64, Math.max(1, MeteorConfig.TARGET_RANGE.get() + stats.getRange() + WandUtil.getRangeLevel(caster)));
        boolean homing = MeteorConfig.HOMING.get();
        // A target is looked up only when homing is on. Otherwise null is passed and the meteor
        // gets no start target.
        meteor.configureCombat(rank, radius, burning, duration, homing ? getTarget(caster, range) : null);
        if (rank == 2) {
            meteor.enableTierTwoPercentDamage(1.0F);
        }
        // Velocity follows the caster's view direction scaled to the clamped speed.
        meteor.m_20256_(caster.m_20154_().m_82541_().m_82490_(speed));
        if (homing) {
            meteor.enableAutoAcquisition(origin, caster.m_20154_(), range);
        }
        // Added to the world only after damage, combat settings and velocity are set.
        world.m_7967_(meteor);
        MeteorSounds.playLaunch(world, muzzle);
    }
}
