/*
 * Registers one sky-effects instance for two dimension ids and switches its behaviour on
 * PersonalSkyManager.shaderpackMode(). With shaderpack mode off, the overrides suppress the
 * vanilla sky and return fixed values. Drawing then goes through the static renderSky and
 * renderAfterLevel entry points to a star-sphere renderer and a Shadertoy skybox renderer, both
 * held in static fields. With shaderpack mode on, those entry points return at once and the
 * overrides fall back to vanilla-style values.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.renvivel.goeticlegacy.client.sky.PersonalSkyManager;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 镜界共用天空特效。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MindCourtEffects extends DimensionSpecialEffects {

    /**
     * These are static, so every instance and both static entry points share them. They stay null
     * until the first constructor call, which the registration handler makes.
     */
    private static ShadertoySkyboxRenderer skyboxRenderer;
    private static StarSphereSkyRenderer starSphereRenderer;

    /**
     * The null checks make later constructions reuse the first renderers rather than replace them.
     */
    public MindCourtEffects() {
        super(128.0F, true, DimensionSpecialEffects.SkyType.NORMAL, false, true);
        if (skyboxRenderer == null) {
            skyboxRenderer = new ShadertoySkyboxRenderer();
        }
        if (starSphereRenderer == null) {
            starSphereRenderer = new StarSphereSkyRenderer();
        }
    }

    @SubscribeEvent
    public static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
        MindCourtEffects effects = new MindCourtEffects();
        // The same instance backs both ids, so the two skies share renderer state.
        event.register(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"), effects);
        event.register(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court"), effects);
    }

    /**
     * 外部调用的天空渲染入口；光影包模式下不绘制。
     */
    public static void renderSky(net.minecraft.client.multiplayer.ClientLevel level, float partialTick, net.minecraft.client.Camera camera) {
        if (PersonalSkyManager.shaderpackMode()) {
            return;
        }
        // The star sphere runs before the skybox in both passes, and each call is skipped while
        // its renderer is still null.
        if (starSphereRenderer != null) starSphereRenderer.renderSky(level, partialTick, camera);
        if (skyboxRenderer != null) skyboxRenderer.renderSky(level, partialTick, camera);
    }

    public static void renderAfterLevel(net.minecraft.client.multiplayer.ClientLevel level, float partialTick, net.minecraft.client.Camera camera, org.joml.Matrix4f projectionMatrix) {
        if (PersonalSkyManager.shaderpackMode()) {
            return;
        }
        if (starSphereRenderer != null) starSphereRenderer.renderAtAfterLevel(level, partialTick, camera, projectionMatrix);
        if (skyboxRenderer != null) skyboxRenderer.renderAtAfterLevel(level, partialTick, camera, projectionMatrix);
    }

    @Override
    public boolean renderSky(net.minecraft.client.multiplayer.ClientLevel level, int ticks, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack poseStack, Camera camera, org.joml.Matrix4f projectionMatrix,
            boolean isFoggy, Runnable setupFog) {
        // Returning true outside shaderpack mode tells Forge this hook handled the sky, so the
        // vanilla sky pass is skipped. Nothing is drawn here.
        return !PersonalSkyManager.shaderpackMode();
    }

    @Override
    public Vec3 m_5927_(Vec3 pFogColor, float pBrightness) {
        // Outside shaderpack mode the incoming color is replaced by the fixed Vec3.f_82478_
        // constant, whatever the brightness.
        return PersonalSkyManager.shaderpackMode() ? pFogColor : Vec3.f_82478_;
    }

    @Override
    public boolean m_5781_(int pX, int pY) {
        return !PersonalSkyManager.shaderpackMode();
    }

    @Override
    public net.minecraft.client.renderer.DimensionSpecialEffects.SkyType m_108883_() {
        return PersonalSkyManager.shaderpackMode() ? SkyType.NORMAL : SkyType.NONE;
    }

    @Override
    public float[] m_7518_(float pSkyLight, float pPartialTicks) {
        // Returns null for every input in both modes.
        return null;
    }

    @Override
    public float m_108871_() {
        // Outside shaderpack mode this returns the most negative float instead of 192.
        return PersonalSkyManager.shaderpackMode() ? 192.0F : -Float.MAX_VALUE;
    }
}
