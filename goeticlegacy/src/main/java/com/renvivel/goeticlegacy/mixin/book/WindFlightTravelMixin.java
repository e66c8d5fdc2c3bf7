/*
 * Wraps the two LivingEntity.travel calls inside Player.travel so wind flight can drive the
 * player's motion. When WindFlightService gives a control and motion.begin yields a step, the
 * step's velocity is added and the original travel runs with Vec3.f_82478_. Gravity is then handed
 * back, and motion.finish receives the drag factors and the two collision flags. Each begin is
 * paired with exactly one finish or abort: the finally block aborts whenever finish was not
 * reached, including on an exception or an incompatible pose.
 */
package com.renvivel.goeticlegacy.mixin.book;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightKinematics;
import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class WindFlightTravelMixin extends LivingEntity {
    protected WindFlightTravelMixin(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @WrapOperation(method = "travel(Lnet/minecraft/world/phys/Vec3;)V",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;travel(Lnet/minecraft/world/phys/Vec3;)V"),
        require = 2, allow = 2)
    private void goeticlegacy$windFlightTravel(Player instance, Vec3 vector, Operation<Void> original) {
        Player self = (Player) (Object) this;
        WindFlightKinematics.Control control = WindFlightService.control(self);
        // With no control, or when m_6109_ is false, the original travel runs untouched and
        // nothing begins.
        if (control == null || !self.m_6109_()) {
            original.call(instance, vector);
            return;
        }
        WindFlightKinematics.Step step = control.motion().begin(self.f_19797_, control.input(),
            self.m_146908_(), self.m_21133_(Attributes.f_22279_));
        if (step == null) {
            original.call(instance, vector);
            return;
        }
        BlockPos below = this.m_20099_();
        float blockFriction = self.m_9236_().m_8055_(below).getFriction(self.m_9236_(), below, self);
        // Horizontal drag on ground is block friction times 0.91, so friction 0.6 gives about
        // 0.546; in the air it is 0.91. When m_147223_ is true, both factors are 1.0.
        double horizontalDrag = self.m_147223_() ? 1.0
            : self.m_20096_() ? blockFriction * 0.9100000262260437 : 0.9100000262260437;
        double verticalDrag = self.m_147223_() ? 1.0 : 0.9800000190734863;
        boolean completed = false;
        try {
            self.m_20256_(self.m_20184_().m_82520_(step.addX(), step.addY(), step.addZ()));
            // The original travel gets Vec3.f_82478_ instead of the caller's vector, so only the
            // added step velocity moves the player.
            original.call(instance, Vec3.f_82478_);
            if (!WindFlightService.poseCompatible(self)) {
                // Returning here leaves completed false, so the finally block aborts the step.
                return;
            }
            // Give back the gravity that the vanilla travel step just applied
            double gravity = self.m_21133_(ForgeMod.ENTITY_GRAVITY.get());
            // The gravity is added back scaled by verticalDrag, e.g. gravity 0.08 with drag 0.98
            // adds 0.0784.
            self.m_20256_(self.m_20184_().m_82520_(0.0, gravity * verticalDrag, 0.0));
            control.motion().finish(step, horizontalDrag, verticalDrag, self.f_19862_, self.f_19863_);
            completed = true;
        } finally {
            if (!completed) {
                control.motion().abort();
            }
        }
    }
}
