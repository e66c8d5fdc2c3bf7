/*
 * Casts a meteor projectile from the staff toward where the caster is looking. Soul cost, timing
 * and base numbers come from the meteor config, and the staff's stats and the caster's enchantment
 * levels are added on top. Staff tier then scales the splash radius and damage. The meteor is
 * placed at a muzzle point that is kept out of blocks, set up with its damage and combat values,
 * given a target only when homing is enabled, and launched. The launch sound plays last.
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
     * Falls back to the declared default while the meteor config spec is not loaded yet. This lets
     * the cost be read before config loading finishes.
     */
    public static int configuredSoulCost() {
        return MeteorConfig.SPEC.isLoaded() ? MeteorConfig.SOUL_COST.get() : MeteorConfig.SOUL_COST.getDefault();
    }

    public int defaultSoulCost() { return configuredSoulCost(); }

    @Override public int defaultCastDuration() { return MeteorConfig.CAST_TICKS.get(); }

    @Override public int defaultSpellCooldown() { return MeteorConfig.COOLDOWN.get(); }

    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }

    public SoundEvent CastingSound() { return MeteorSounds.cast(); }

    @Override public float castingVolume() { return MeteorSounds.castVolume(); }

    @Override public float castingPitch() { return MeteorSounds.castPitch(); }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(
                ModEnchantments.POTENCY.get(),
                ModEnchantments.RADIUS.get(),
                ModEnchantments.DURATION.get(),
                ModEnchantments.VELOCITY.get(),
                ModEnchantments.BURNING.get(),
                ModEnchantments.RANGE.get());
    }

    /**
     * Every base stat is zero, so the potency, duration, burning, velocity, radius and range the
     * cast uses come from the staff's stat values, enchantment levels and config.
     */
    @Override public SpellStat defaultStats() { return new SpellStat(0, 0, 0, 0.0D, 0, 0.0F); }

    @Override
    public void SpellResult(ServerLevel serverLevel, LivingEntity caster, ItemStack wand, SpellStat stats) {
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(serverLevel);
        if (meteor == null) return;

        meteor.m_5602_(caster);

        // The muzzle is the offset returned for the wand's item, added to the source point.
        Vec3 source = caster.m_146892_();
        Vec3 muzzle = source.m_82549_(caster.m_204034_(wand.m_41720_()));

        // Pull the spawn point back if the muzzle is inside a block.
        BlockHitResult muzzleHit = serverLevel.m_45547_(new ClipContext(
                source,
                muzzle,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        // When the segment from source to muzzle hits a block collider, the spawn point moves to
        // the hit point and then 0.02 blocks back toward the source. This keeps the meteor on the
        // caster's side of the surface it would otherwise spawn inside.
        if (muzzleHit.m_6662_() != HitResult.Type.MISS) {
            muzzle = muzzleHit.m_82450_().m_82549_(source.m_82546_(muzzle).m_82541_().m_82490_(0.02D));
        }

        meteor.m_146884_(muzzle);

        // Tier 2 (the axis enhancement active for METEOR) takes precedence over tier 1
        // (rightStaff), and anything else is tier 0.
        int axisTier = AxisStaffEnhancement.isActive(wand, AxisStaffEnhancement.Feature.METEOR) ? 2
                : rightStaff(wand) ? 1 : 0;
        int potency = stats.getPotency() + WandUtil.getPotencyLevel(caster);
        // Duration and burning totals are clamped at zero, so negative stat values cannot produce
        // negative scorch ticks or fire seconds.
        int scorchTicks = Math.max(0, stats.getDuration() + WandUtil.getLevels(ModEnchantments.DURATION.get(), caster));
        int fireSeconds = Math.max(0, stats.getBurning() + WandUtil.getLevels(ModEnchantments.BURNING.get(), caster));
        // Velocity levels add a third each, and the result is clamped to 0.1–8. Example: config
        // speed 2.0, velocity stat 0 and 3 levels give 2.0 + 0 + 1.0 = 3.0.
        double speed = Math.max(0.1, Math.min(8.0, MeteorConfig.SPEED.get() + stats.getVelocity()
                + WandUtil.getLevels(ModEnchantments.VELOCITY.get(), caster) / 3.0));
        // Radius levels add half a block each. Example: base 3.0, radius stat 1 and 2 levels give
        // 3.0 + 1 + 1.0 = 5.0.
        double splashRadius = MeteorConfig.SPLASH_RADIUS.get() + stats.getRadius()
                + WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster) * 0.5D;
        float directDamage = (float) (MeteorConfig.DAMAGE.get() * WandUtil.damageMultiply());

        // Tier 2 multiplies both splash radius and damage. Tier 1 adds a flat amount to the radius
        // and multiplies only the damage.
        if (axisTier == 2) {
            splashRadius *= MeteorConfig.AXIS_RADIUS.get();
            directDamage *= MeteorConfig.AXIS_DAMAGE.get();
        } else if (axisTier == 1) {
            splashRadius += MeteorConfig.STAFF_RADIUS.get();
            directDamage *= MeteorConfig.STAFF_DAMAGE.get();
        }

        meteor.configure(directDamage);
        meteor.setExtraDamage(potency);

        // Clamped to 1–64. Example: config 60, range stat 5 and 3 range levels give 68, which is
        // capped at 64.
        int targetingRange = Math.min(64, Math.max(1,
                MeteorConfig.TARGET_RANGE.get() + stats.getRange() + WandUtil.getRangeLevel(caster)));
        // With homing off, no target is looked up and auto-acquisition is never enabled, so the
        // meteor flies straight.
        boolean acquire = MeteorConfig.HOMING.get();
        meteor.configureCombat(axisTier, splashRadius, fireSeconds, scorchTicks, acquire ? getTarget(caster, targetingRange) : null);

        // Velocity is the caster's normalized look direction times the clamped speed, so speed
        // alone sets how fast the meteor moves.
        meteor.m_20256_(caster.m_20154_().m_82541_().m_82490_(speed));
        if (acquire) {
            meteor.enableAutoAcquisition(source, caster.m_20154_(), targetingRange);
        }
        // The meteor is added to the world before the launch sound plays, and the sound is
        // positioned at the adjusted muzzle point.
        serverLevel.m_7967_(meteor);
        MeteorSounds.playLaunch(serverLevel, muzzle);
    }
}
