/*
 * Draws client-side feedback after the level render for consumed player-owned earth spirits near
 * the camera, based on the absorption result tag each spirit carries. A "Resonance" result draws a
 * shockwave at the tagged coordinates through ProjectileEffectBatch during its first 12 ticks. A
 * "PlayerAbsorption" result whose stored Target matches the tracked player adds converging rings
 * to one shared list. That list is drawn once by ConvergingRingRenderer after the loop. The pass
 * is skipped during mirror reflection capture, and at most 16 spirits produce effects per frame.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.beam.EnergyShockwave;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.rings.ConvergingRingRenderer;
import com.renvivel.goeticlegacy.client.visual.rings.ConvergingRings;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class PlayerCrystalSpiritFeedback {
    private static final int REFINED_ABSORPTION_TICKS = 10;

    private PlayerCrystalSpiritFeedback() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        // Only the AFTER_LEVEL stage draws, and the pass is also skipped with no level, when
        // client.m_91265_() is non-null, or while a mirror reflection is being captured, so these
        // effects do not appear inside the reflection.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || level == null || client.m_91265_() != null
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        List<ConvergingRings.Ring> rings = new ArrayList<>();
        // Counts spirits that actually produced an effect; the filter below stops adding effects
        // once 16 have been reached.
        int rendered = 0;
        for (Entity entity : level.m_104735_()) {
            // The camera-relative value is compared with 48 squared, so the range limit is checked
            // without a square root.
            if (!(entity instanceof EarthSpiritEntity spirit) || !spirit.isPlayerSpirit()
                    || spirit.lifecycleState() != EarthSpiritLifecycle.State.CONSUMED
                    || spirit.m_20145_() || rendered >= 16
                    || spirit.m_20238_(event.getCamera().m_90583_()) > 48.0D * 48.0D) {
                continue;
            }
            CompoundTag result = spirit.sageAbsorptionResult();
            // Adding the partial tick keeps the animation smooth between game ticks.
            double age = spirit.terminalAnimationAge() + event.getPartialTick();
            // Resonance example: at age 6 the radius is 4 * min(1, 6/12) = 2 and the alpha is
            // sin(pi * 0.5) = 1; at age 12 the alpha has returned to 0, so the effect ends when
            // the age check fails.
            if ("Resonance".equals(result.m_128461_("Kind")) && age < 12.0) {
                rendered++;
                Vec3 center = new Vec3(result.m_128459_("X"), result.m_128459_("Y"), result.m_128459_("Z"));
                float radius = (float) (4.0 * Math.min(1.0, age / 12.0));
                float alpha = (float) Math.sin(Math.PI * age / 12.0);
                // Rotation-only view built from the camera pitch and yaw plus 180 degrees; the
                // camera position is passed to the shockwave separately.
                Matrix4f view = new Matrix4f()
                        .rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                        .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0F));
                Vec3 camera = event.getCamera().m_90583_();
                // The draw runs later inside the batch callback, so the blend and depth state is
                // set there, right before EnergyShockwave.draw.
                ProjectileEffectBatch.submit(List.of(), emission -> {
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    RenderSystem.enableBlend();
                    RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
                    RenderSystem.defaultBlendFunc();
                    EnergyShockwave.draw(view, camera, center, new Vec3(0.0, 1.0, 0.0), radius,
                            (float) (age / 20.0), alpha, EnergyShockwave.CORRUPTION, emission);
                });
                // A resonance result never also falls through to the ring path.
                continue;
            }
            if (!"PlayerAbsorption".equals(result.m_128461_("Kind"))) {
                continue;
            }
            Entity target = level.m_6815_(spirit.absorptionTargetId());
            // The tracked entity must be a player whose UUID equals the Target stored in the
            // result; a missing Target or a mismatch draws nothing.
            if (!(target instanceof Player player) || !result.m_128403_("Target")
                    || !target.m_20148_().equals(result.m_128342_("Target"))) {
                continue;
            }
            rendered++;
            // The 14-tick shift delays the ring timeline, so the rings start when the spirit's
            // animation age reaches 14.
            rings.addAll(ConvergingRings.sample(
                    ConvergingRings.Profile.RISING_ABSORPTION,
                    player.m_20318_(event.getPartialTick()),
                    player.m_20206_(), 1.0, 11888111,
                    age - 14.0,
                    REFINED_ABSORPTION_TICKS));
        }
        // Called even when the list is empty, once per frame with every collected ring.
        ConvergingRingRenderer.render(event, rings);
    }
}
