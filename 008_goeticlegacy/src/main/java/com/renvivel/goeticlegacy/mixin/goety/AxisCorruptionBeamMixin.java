/*
 * Multiplies the width of corrupted beams when the owner's staff has the corruption beam feature
 * active. The hitbox and the drawn beam are both scaled by this. Both hooks call one helper, so
 * the width that tick reads and the width getBeamWidth reports always get the same factor. Because
 * require = 0 is set, either hook may match nothing without making the mixin fail.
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
    @ModifyExpressionValue(method = "tick", require = 0, remap = false, at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, target = "Lcom/Polarice3/Goety/common/entities/projectiles/AbstractBeam;beamWidth:F"))
    private float axis$widenHitbox(float original) {
        return axis$widen(original);
    }

    @ModifyReturnValue(method = "getBeamWidth", remap = false, require = 0, at = @At("RETURN"))
    private float axis$widenVisual(float original) {
        return axis$widen(original);
    }

    /**
     * Returns original unchanged for any beam that is not a CorruptedBeam, for a beam with no
     * owner, or when the staff lacks the feature. Otherwise it scales by the config value; e.g.
     * width 1.5 with multiplier 2.0 gives 3.0.
     */
    private float axis$widen(float original) {
        AbstractBeam beam = (AbstractBeam) (Object) this;
        if (!(beam instanceof CorruptedBeam)) return original;
        LivingEntity owner = beam.getOwner();
        if (owner == null) return original;
        // The staff is taken from m_21211_ while m_6117_ is true, and is otherwise located by
        // WandUtil.findWand.
        ItemStack staff = owner.m_6117_() ? owner.m_21211_() : WandUtil.findWand(owner);
        if (!AxisStaffEnhancement.isActive(staff, AxisStaffEnhancement.Feature.CORRUPTION_BEAM)) return original;
        return (float) (original * Config.read(Config.TOOLS.axisMundi.corruptionBeamWidthMultiplier));
    }
}
