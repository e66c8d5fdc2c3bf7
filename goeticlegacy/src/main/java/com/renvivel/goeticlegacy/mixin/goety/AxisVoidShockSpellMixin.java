/*
 * Reworks Goety's VoidShockSpell whenever AxisStaffEnhancement reports the STELLAR_METEOR feature
 * active for the caster and staff. The cast lasts longer, and each useSpell tick may launch a
 * meteor from a formation slot instead of the normal shock. useSpell keeps a smoothed yaw in the
 * caster's persistent data under GLStellarYaw and passes it to axis$sync. useSpell and stopSpell
 * both report the cast state to clients through axis$sync as a PacketStellarCharge. Without the
 * feature each injector returns early and Goety's behaviour is unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.void_spells.VoidShockSpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;
import com.renvivel.goeticlegacy.common.axis.AxisStellarFormation;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketStellarCharge;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VoidShockSpell.class)
public abstract class AxisVoidShockSpellMixin extends Spell {
    @Inject(method = "castDuration", at = @At("RETURN"), cancellable = true, remap = false)
    private void axis$formationDuration(LivingEntity caster, ItemStack staff, CallbackInfoReturnable<Integer> cir) {
        if (AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.STELLAR_METEOR)) {
            // Scales the computed duration by 110 over the default, with a floor of 110: default
            // 20 and result 20 give 110, result 40 gives 220, result 10 gives 55 raised to 110.
            // The max(1, ...) keeps a zero default from dividing by zero.
            cir.setReturnValue(Math.max(110,
                    (int) Math.ceil(cir.getReturnValueI() * 110.0 / Math.max(1, this.defaultCastDuration()))));
        }
    }

    @Unique
    private void axis$sync(ServerLevel level, LivingEntity caster, ItemStack staff, int castTime, float yaw, int projectile, boolean stopped) {
        PacketStellarCharge packet = new PacketStellarCharge(
                level.m_46472_().m_135782_(),
                caster.m_20148_(),
                level.m_46467_() - castTime,
                castTime,
                staff.m_41779_(),
                yaw,
                projectile,
                stopped
        );
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    @Inject(method = "stopSpell", at = @At("HEAD"), remap = false)
    private void axis$stopFormation(ServerLevel level, LivingEntity caster, ItemStack staff, ItemStack focus, int castTime, SpellStat stats, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.STELLAR_METEOR)) return;
        // Not cancellable: after this stopped packet with projectile -1, Goety's own stopSpell
        // still runs.
        this.axis$sync(level, caster, staff, castTime, caster.m_146908_(), -1, true);
    }

    @Inject(method = "useSpell", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$starMeteor(ServerLevel level, LivingEntity caster, ItemStack staff, int castTime, SpellStat spellStat, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.STELLAR_METEOR)) return;
        // Cancelled before anything else, so with the feature active the normal void shock never
        // runs.
        ci.cancel();
        int potency = spellStat.getPotency();
        double radius = spellStat.getRadius();
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            // Focus enchantments add potency directly and half a unit of radius per RADIUS level,
            // so level 3 adds 1.5.
            radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster) / 2.0D;
        }
        CompoundTag data = caster.getPersistentData();
        // On the first cast tick the yaw is taken fresh from the caster, which also discards a
        // value left by an earlier cast.
        float yaw = castTime <= 1 ? caster.m_146908_() : data.m_128457_("GLStellarYaw");
        // Moves the stored yaw 30% of the way toward the caster's, using the difference returned
        // by Mth.m_14177_; a stored 0 and a difference of 100 give 30, so the formation turns
        // gradually.
        yaw += Mth.m_14177_(caster.m_146908_() - yaw) * 0.3F;
        data.m_128350_("GLStellarYaw", yaw);
        int slot = AxisStellarFormation.slotForCastTime(castTime);
        int projectile = -1;
        // A negative slot means this cast tick launches nothing and projectile stays -1 in the
        // packet.
        if (slot >= 0) {
            LivingEntity target = this.getTarget(caster);
            Vec3 anchor = AxisStellarFormation.anchor(caster.m_20182_(), caster.m_20206_(), yaw, slot);
            // With a target the aim is a point of its bounding box minus the anchor; when
            // getTarget returns null, a vector from the caster is used instead.
            Vec3 direction = target != null ? target.m_20191_().m_82399_().m_82546_(anchor) : caster.m_20154_();
            projectile = AxisMeteorFall.launch(level, caster, anchor, direction, target, potency, radius, 40);
        }
        // Syncs when castTime is 1 or less and on every even tick, so ticks 1, 2, 4 and 6 are sent
        // while 3 and 5 are skipped.
        if (castTime <= 1 || castTime % 2 == 0) {
            this.axis$sync(level, caster, staff, castTime, yaw, projectile, false);
        }
    }
}
