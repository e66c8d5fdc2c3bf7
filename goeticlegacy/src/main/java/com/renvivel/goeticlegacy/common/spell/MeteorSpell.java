/*
 * Fires one meteor entity from a staff at the caster's target. SpellResult places it at a muzzle
 * point, using a block ray cast so it does not spawn inside a wall. Damage and radius come from a
 * tier (2 with the meteor axis enhancement, 1 on the right staff, 0 otherwise), and other values
 * from spell stats plus enchantment levels. Each stat is clamped before the entity is set up,
 * given a velocity along the look direction and added to the level.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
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
    public static int configuredSoulCost() {
        return Config.read(() -> MeteorConfig.SOUL_COST);
    }

    @Override
    public int defaultSoulCost() {
        return configuredSoulCost();
    }

    @Override
    public int defaultCastDuration() {
        return 0;
    }

    @Override
    public int defaultSpellCooldown() {
        return Config.read(MeteorConfig.COOLDOWN);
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
        return List.of(
                ModEnchantments.POTENCY.get(),
                ModEnchantments.RADIUS.get(),
                ModEnchantments.DURATION.get(),
                ModEnchantments.VELOCITY.get(),
                ModEnchantments.BURNING.get(),
                ModEnchantments.RANGE.get()
        );
    }

    /**
     * All stats start at zero, so every value in SpellResult comes from its base constant plus
     * enchantment levels.
     */
    @Override
    public SpellStat defaultStats() {
        return new SpellStat(0, 0, 0, 0.0, 0, 0.0F);
    }

    @Override
    public void SpellResult(ServerLevel serverLevel, LivingEntity caster, ItemStack staffStack, SpellStat spellStat) {
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(serverLevel);
        // When the entity type creates nothing, the cast ends with no projectile and no launch
        // sound.
        if (meteor == null) return;

        meteor.m_5602_(caster);

        Vec3 eye = caster.m_146892_();
        Vec3 muzzle = eye.m_82549_(caster.m_204034_(staffStack.m_41720_()));
        // The ray cast runs from the eye to the muzzle, so a wall between them stops the spawn
        // point at the wall.
        BlockHitResult hitResult = serverLevel.m_45547_(new ClipContext(
                eye, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            // Steps 0.02 blocks back from the hit point toward the eye, keeping the spawn just
            // outside the block that was struck.
            muzzle = hitResult.m_82450_().m_82549_(eye.m_82546_(muzzle).m_82541_().m_82490_(0.02));
        }
        meteor.m_146884_(muzzle);

        int tier = AxisStaffEnhancement.isActive(staffStack, AxisStaffEnhancement.Feature.METEOR) ? 2
                : rightStaff(staffStack) ? 1 : 0;
        int potency = spellStat.getPotency() + WandUtil.getPotencyLevel(caster);
        int durability = Math.max(0, spellStat.getDuration() + WandUtil.getLevels(ModEnchantments.DURATION.get(), caster));
        int burning = Math.max(0, spellStat.getBurning() + WandUtil.getLevels(ModEnchantments.BURNING.get(), caster));
        // Clamped to 0.1 to 8.0; base 1.8 plus stat velocity plus one third per enchantment level,
        // so 3 velocity levels give 2.8.
        double velocity = Math.max(0.1, Math.min(8.0, 1.8 + spellStat.getVelocity() + WandUtil.getLevels(ModEnchantments.VELOCITY.get(), caster) / 3.0));
        // Base 1.5 plus half a block per radius level; 2 levels give 2.5, which tier 2 doubles to
        // 5.0 and tier 1 raises to 3.0.
        double radius = 1.5 + spellStat.getRadius() + WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster) * 0.5;
        float damage = (float) (MeteorConfig.damage(tier) * WandUtil.damageMultiply());

        if (tier == 2) {
            radius *= 2.0;
        } else if (tier == 1) {
            radius += 0.5;
        }

        meteor.configure(damage);
        meteor.setExtraDamage(potency);
        // Range starts at 32, adds stat and enchantment range, and is clamped to 1 through 64.
        int range = Math.min(64, Math.max(1, 32 + spellStat.getRange() + WandUtil.getRangeLevel(caster)));
        boolean onlyTarget = true;
        meteor.configureCombat(tier, radius, burning, durability,
                onlyTarget ? this.getTarget(caster, range) : null);
        if (tier == 2) meteor.enableTierTwoPercentDamage(1.0F);
        // Speed is the clamped velocity along the normalized look direction, independent of where
        // the muzzle ended up.
        meteor.m_20256_(caster.m_20154_().m_82541_().m_82490_(velocity));
        if (onlyTarget) {
            meteor.enableAutoAcquisition(eye, caster.m_20154_(), range);
        }
        serverLevel.m_7967_(meteor);
        MeteorSounds.playLaunch(serverLevel, muzzle);
    }
}
