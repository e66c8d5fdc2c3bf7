/*
 * Replaces the meteor shower spell's result with a burst of amethyst projectiles when the staff's
 * amethyst enhancement is active. The cast gathers the spell stats and picks an aim point, then
 * climbs from it to a spawn height. It spawns several projectiles from random spots near that
 * height, each aimed at the same point and sharing one game-time stamp. Without the enhancement
 * the original spell runs.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.EverChargeSpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.nether.MeteorShowerSpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.axis.AxisAmethystShower;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MeteorShowerSpell.class)
public abstract class AxisMeteorShowerSpellMixin extends EverChargeSpell {
    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$amethystShower(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat spellStat, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.METEOR_SHOWER_AMETHYST)) {
            return;
        }

        ci.cancel();
        int potency = spellStat.getPotency();
        int burning = spellStat.getBurning();
        int range = spellStat.getRange();
        double radius = spellStat.getRadius();
        // Focus enchantments add on top of the base stats. Radius gains half a level each, so
        // three radius levels add 1.5.
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), caster);
            range += WandUtil.getRangeLevel(caster);
            radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster) / 2.0F;
        }

        HitResult rayTrace = rayTrace(level, caster, range, 3.0D);
        Vec3 location = rayTrace.m_82450_();
        // A target found within range overrides the ray-traced point, so projectiles aim at the
        // entity's position instead.
        LivingEntity target = getTarget(caster, range);
        if (target != null) {
            location = target.m_20182_();
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                location.f_82479_,
                location.f_82480_ + 1.5D,
                location.f_82481_
        );
        int maxHeight = 15;
        // Starts 1.5 above the aim point and rises one block at a time while the block is empty.
        // It stops at the first non-empty block, at the build limit or after 15 steps.
        for (int climbed = 0; cursor.m_123342_() < level.m_151558_() && level.m_46859_(cursor) && climbed < maxHeight; climbed++) {
            cursor.m_142448_(cursor.m_123342_() + 1);
        }

        // Two extra potency, and the loop runs potency + 1 times: a base potency of 0 becomes 2
        // and spawns three projectiles.
        potency += 2;
        long now = level.m_46467_();
        for (int i = 0; i < potency + 1; i++) {
            AxisAmethystShower.spawn(level, caster, pickSpawn(level, cursor), location, potency, burning, radius, now, target);
        }
    }

    /**
     * Draws a random spot within 12 blocks horizontally and 2 vertically of the cursor's center,
     * accepting it if the block there is empty or holds fluid. Up to six redraws follow the first
     * draw. If the last is still solid, the cursor's center is used.
     */
    private static Vec3 pickSpawn(ServerLevel level, BlockPos cursor) {
        float spreadXZ = 24.0F;
        float spreadY = 4.0F;
        Vec3 vec = randomOffset(level, cursor, spreadXZ, spreadY);
        for (int tries = 0;
             tries < 6
                     && !level.m_46859_(BlockPos.m_274446_(vec))
                     && level.m_6425_(BlockPos.m_274446_(vec)).m_76178_();
             tries++, vec = randomOffset(level, cursor, spreadXZ, spreadY)) {
        }

        if (!level.m_46859_(BlockPos.m_274446_(vec))
                && level.m_6425_(BlockPos.m_274446_(vec)).m_76178_()) {
            vec = cursor.m_252807_();
        }

        return vec;
    }

    private static Vec3 randomOffset(ServerLevel level, BlockPos cursor, float spreadXZ, float spreadY) {
        return cursor.m_252807_().m_82520_(
                level.f_46441_.m_188501_() * spreadXZ - spreadXZ / 2.0F,
                level.f_46441_.m_188501_() * spreadY - spreadY / 2.0F,
                level.f_46441_.m_188501_() * spreadXZ - spreadXZ / 2.0F
        );
    }
}
