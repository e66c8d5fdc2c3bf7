/*
 * At the END phase of each client tick, finds the local player's own charging starfall scene. It
 * then steps the player toward the scene's charge-origin height plus the offset
 * StarfallCombatRules.liftHeight gives for the charge age. Nothing moves when no scene qualifies.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallCombatRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lifts the local player while their own starfall cast is charging. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StarfallPlayerLift {
    private StarfallPlayerLift() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.m_91104_()) {
            return;
        }
        // Only the first scene in iteration order whose age since chargeStart lies in 0 to
        // chargeTicks + 20 inclusive is used; with chargeTicks 60, ages 0 through 80 qualify.
        SageStarfallEntity charge = null;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof SageStarfallEntity scene) || !scene.playerCast()
                    || !scene.charging() || !scene.hasChargeOrigin()
                    || !mc.f_91074_.m_20148_().equals(scene.casterId())) {
                continue;
            }
            final long age = mc.f_91073_.m_46467_() - scene.chargeStart();
            if (age >= 0L && age <= scene.chargeTicks() + 20L) {
                charge = scene;
                break;
            }
        }
        if (charge == null) {
            return;
        }
        final LocalPlayer lifted = mc.f_91074_;
        final double desired = charge.chargeOrigin().f_82480_
                + StarfallCombatRules.liftHeight(
                        mc.f_91073_.m_46467_() - charge.chargeStart(),
                        charge.chargeTicks());
        // The requested vertical step is clamped to 0.15 per tick in either direction. A 1.0 gap
        // therefore takes seven ticks (six of 0.15, then 0.1), while a 0.05 gap is requested in
        // one step.
        lifted.m_6478_(MoverType.SELF,
                new Vec3(0.0, Math.max(-0.15, Math.min(0.15,
                        desired - lifted.m_20186_())), 0.0));
        lifted.m_20256_(lifted.m_20184_().m_82542_(1.0, 0.0, 1.0));
        lifted.f_19789_ = 0.0F;
    }
}
