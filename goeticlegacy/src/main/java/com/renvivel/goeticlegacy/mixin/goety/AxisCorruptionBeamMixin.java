/*
 * Widens Goety's CorruptedBeam when its owner's staff has the Axis corruption-beam feature. The
 * beamWidth read inside tick and the value returned by getBeamWidth both pass through one scaling
 * routine, so both grow by the same factor.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.AbstractBeam;
import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.Polarice3.Goety.utils.WandUtil;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractBeam.class)
public abstract class AxisCorruptionBeamMixin {
    /**
     * require = 0 lets loading continue if this field read is not found, leaving that width
     * unscaled; the return hook below does the same.
     */
    @ModifyExpressionValue(
            method = "tick",
            at = @At(
                    value = "FIELD",
                    target = "Lcom/Polarice3/Goety/common/entities/projectiles/AbstractBeam;beamWidth:F",
                    opcode = Opcodes.GETFIELD
            ),
            require = 0,
            remap = false
    )
    private float axis$widenHitbox(float original) {
        return axis$widen(original);
    }
    
    @ModifyReturnValue(method = "getBeamWidth", at = @At("RETURN"), require = 0, remap = false)
    private float axis$widenVisual(float original) {
        return axis$widen(original);
    }
    
    private float axis$widen(float original) {
        AbstractBeam beam = (AbstractBeam) (Object) this;
        if (!(beam instanceof CorruptedBeam)) {
            return original;
        }
        LivingEntity owner = beam.getOwner();
        // A beam without an owner keeps its width, since no staff can be looked up.
        if (owner == null) {
            return original;
        }
        ItemStack staff = owner.m_6117_() ? owner.m_21211_() : WandUtil.findWand(owner);
        // The check uses only the staff, not the owner, so it applies to any owner type.
        if (!AxisStaffEnhancement.isActive(staff, AxisStaffEnhancement.Feature.CORRUPTION_BEAM)) {
            return original;
        }
        // Scales in double, then narrows to float: a width of 1.0 with multiplier 1.5 gives 1.5F.
        return (float) (original * Config.AXIS_MUNDI.corruptionBeamWidthMultiplier.get());
    }
}
