/*
 * Replaces the Ministrous summon with a fixed squad when the staff enhancement for it is active
 * and the caster is not shifting. The original method is cancelled, so this code repeats its
 * bookkeeping itself: commonResult first, then seven minions placed in a line ahead of the caster,
 * then SummonDown and a single summon sound. Each minion's spot is found by searching a vertical
 * window at points spaced along the caster's forward vector. A spot with no ground is skipped, so
 * a cast can produce fewer than seven minions.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity;
import com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.utils.goety.AxisFormationUtil;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 强化激活且施法者未潜行时，取代原版召唤：
 *   - 沿施法者视线前方等间距排成一列召唤七只石像（落点见
 *     {@link AxisFormationUtil#groundInColumn}）。
 *   - 取消原方法后须自行调用
 *     {@link MinistrousSpell#commonResult}、{@link MinistrousSpell#SummonDown}、{@link MinistrousSpell#playSound}。
 */
@Pseudo
@Mixin(MinistrousSpell.class)
public abstract class MinistrousSpellMixin {
    /**
     * Together with the two constants below, this sets the line: distance = 2.0 + i * 1.2, so the
     * seven spots sit at 2.0, 3.2, 4.4 … up to 9.2 along the forward vector.
     */
    private static final int AXIS_SUMMON_COUNT = 7;
    private static final double QUEUE_SPACING = 1.2;
    private static final double QUEUE_LEAD_DISTANCE = 2.0;

    /**
     * require = 0 lets the game load even if the target method is absent.
     */
    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void goeticlegacy$fixedQueueSummon(ServerLevel worldIn, LivingEntity caster, ItemStack staff, SpellStat spellStat, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.MINISTROUS_FIXED_SQUAD)) {
            return;
        }
        MinistrousSpell self = (MinistrousSpell) (Object) this;
        /* 潜行时保留原版施法 */
        if (self.isShifting(caster)) {
            return;
        }

        // Cancelling stops the original summon from also running. Every step the original method
        // would have done must therefore be called by hand below.
        ci.cancel();
        self.commonResult(worldIn, caster);
        int potency = spellStat.getPotency();
        int duration = spellStat.getDuration();
        // With an enchanted focus, the duration gains its enchantment levels plus one. For
        // example, a base of 1 with 2 levels becomes 4.
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }

        Vec3 forward = caster.m_20252_(1.0F);
        for (int i = 0; i < AXIS_SUMMON_COUNT; i++) {
            double distance = QUEUE_LEAD_DISTANCE + i * QUEUE_SPACING;
            // Only the x and z parts of the forward vector are used, so the line stays flat and
            // height comes from the ground search.
            double px = caster.m_20185_() + forward.f_82479_ * distance;
            double pz = caster.m_20189_() + forward.f_82481_ * distance;
            // The search bounds are the value m_146904_ returns plus 2 and minus 6. A null result
            // means no ground was found in that window.
            BlockPos ground = AxisFormationUtil.groundInColumn(
                    worldIn, px, pz, caster.m_146904_() + 2, caster.m_146904_() - 6);
            if (ground == null) continue;

            Mob minion;
            // GeoPower decides whether each minion is the redstone variant or the stone variant.
            if (self.GeoPower(caster)) {
                minion = new RedstoneMinistrosity(
                        ModEntityType.REDSTONE_MINISTROSITY.get(), worldIn);
            } else {
                minion = new StoneMinistrosity(
                        ModEntityType.STONE_MINISTROSITY.get(), worldIn);
            }
            ((Summoned) minion).setTrueOwner(caster);
            // Adding 0.5 centres the minion on the found block before it is moved down to the
            // ground.
            minion.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5, 0.0F, 0.0F);
            MobUtil.moveDownToGround(minion);
            ((Summoned) minion).setLimitedLife(
                    MobUtil.getSummonLifespan(worldIn) * duration);
            minion.m_21530_();
            minion.m_6518_(worldIn, caster.m_9236_().m_6436_(caster.m_20183_()),
                    MobSpawnType.MOB_SUMMONED, null, null);
            self.buffSummon(caster, minion, potency);
            self.SummonSap(caster, minion);
            self.setTarget(caster, minion);
            // uponSummon runs only when adding the minion to the world returns true, while the
            // advancement below is granted either way.
            if (worldIn.m_7967_(minion)) {
                self.uponSummon(worldIn, caster, staff, minion);
            }
            self.summonAdvancement(caster, minion);
        }
        // SummonDown and the sound run once per cast, after the loop, whatever number of minions
        // actually spawned.
        self.SummonDown(caster);

        SoundEvent summonSound = ModSounds.SUMMON_SPELL.get();
        self.playSound(worldIn, caster, summonSound);
    }
}
