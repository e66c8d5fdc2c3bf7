/*
 * Gives two custom dimensions, "mind_court" and "personal_court", their client-side sky and fog
 * behaviour. Both ids share one instance, and the two sky renderers are static fields, so every
 * instance draws with the same pair. Outside shaderpack mode the overrides suppress the vanilla
 * sky and fog. The static renderSky and renderAfterLevel, called from elsewhere, then draw the
 * star sphere and the skybox. In shaderpack mode both static paths return at once and the
 * overrides give vanilla-like values, leaving the sky to the shaderpack.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.sky.PersonalSkyManager;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MindCourtEffects extends DimensionSpecialEffects {
    /**
     * Static and created lazily by the first constructor call, so later instances reuse the same
     * renderer objects.
     */
    private static ShadertoySkyboxRenderer skyboxRenderer;
    private static StarSphereSkyRenderer starSphereRenderer;

    public MindCourtEffects() {
        // Cloud level 128, has ground, normal sky type, no forced bright lightmap, constant
        // ambient light; several of these are overridden below depending on shaderpack mode.
        super(128.0f, true, SkyType.NORMAL, false, true);
        if (skyboxRenderer == null) {
            skyboxRenderer = new ShadertoySkyboxRenderer();
        }
        if (starSphereRenderer == null) {
            starSphereRenderer = new StarSphereSkyRenderer();
        }
    }

    @SubscribeEvent
    public static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
        // A single instance backs both ids, so the two dimensions always look identical.
        MindCourtEffects shared = new MindCourtEffects();
        event.register(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"), shared);
        event.register(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court"), shared);
    }

    public static void renderSky(ClientLevel level, float partialTick, Camera camera) {
        if (PersonalSkyManager.shaderpackMode()) return;
        // Null checks cover calls made before any instance has been constructed; the star sphere
        // is drawn before the skybox.
        if (starSphereRenderer != null) {
            starSphereRenderer.renderSky(level, partialTick, camera);
        }
        if (skyboxRenderer != null) {
            skyboxRenderer.renderSky(level, partialTick, camera);
        }
    }

    public static void renderAfterLevel(ClientLevel level, float partialTick, Camera camera, Matrix4f eventProjection) {
        if (PersonalSkyManager.shaderpackMode()) return;
        if (starSphereRenderer != null) {
            starSphereRenderer.renderAtAfterLevel(level, partialTick, camera, eventProjection);
        }
        if (skyboxRenderer != null) {
            skyboxRenderer.renderAtAfterLevel(level, partialTick, camera, eventProjection);
        }
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Returning true tells Forge the sky is handled, which skips the vanilla sky; the real
        // drawing happens in the static renderSky above.
        return !PersonalSkyManager.shaderpackMode();
    }

    @Override
    public float[] m_7518_(float timeOfDay, float partialTick) {
        return null;
    }

    @Override
    public Vec3 m_5927_(Vec3 fogColor, float sunHeight) {
        // Outside shaderpack mode the incoming fog colour is replaced by the Vec3.f_82478_
        // constant.
        return PersonalSkyManager.shaderpackMode() ? fogColor : Vec3.f_82478_;
    }

    @Override
    public boolean m_5781_(int x, int z) {
        return !PersonalSkyManager.shaderpackMode();
    }

    @Override
    public SkyType m_108883_() {
        return PersonalSkyManager.shaderpackMode() ? SkyType.NORMAL : SkyType.NONE;
    }

    @Override
    public float m_108871_() {
        // 192 in shaderpack mode; otherwise -Float.MAX_VALUE, the lowest finite float.
        return PersonalSkyManager.shaderpackMode() ? 192.0f : -Float.MAX_VALUE;
    }

}
