/*
 * Gives the mind_court and personal_court dimensions their sky, lightmap and weather behaviour,
 * with one instance registered under both ids. The overrides switch on
 * PersonalSkyManager.shaderpackMode(). The sky itself is drawn from two static entry points, which
 * forward to a star-sphere renderer and a skybox renderer held in static fields.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.sky.PersonalSkyManager;
import com.renvivel.goeticlegacy.client.visual.sage.starfall.SageSkyArbitration;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MindCourtEffects extends DimensionSpecialEffects {
    private static final float PERSONAL_SKYLIGHT_STRENGTH = 0.9F;
    private static final ResourceLocation MIND_COURT_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court");
    private static final ResourceLocation PERSONAL_COURT_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court");

    /**
     * Shared by every instance and by the static entry points. It stays null until the first
     * constructor call, and those entry points skip a null renderer.
     */
    private static ShadertoySkyboxRenderer skyboxRenderer;
    private static StarSphereSkyRenderer starSphereRenderer;

    public MindCourtEffects() {
        super(128.0F, true, SkyType.NORMAL, false, true);
        if (skyboxRenderer == null) {
            skyboxRenderer = new ShadertoySkyboxRenderer();
        }
        if (starSphereRenderer == null) {
            starSphereRenderer = new StarSphereSkyRenderer();
        }
    }

    @SubscribeEvent
    public static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
        // One instance serves both ids, and the ids built here equal MIND_COURT_ID and
        // PERSONAL_COURT_ID.
        MindCourtEffects shared = new MindCourtEffects();
        event.register(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"), shared);
        event.register(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court"), shared);
    }

    /**
     * Does nothing in shaderpack mode or when starfall arbitration claims the sky this frame.
     * Otherwise the star sphere runs before the skybox, the same order renderAfterLevel uses.
     */
    public static void renderSky(ClientLevel level, float partialTick, Camera camera) {
        if (PersonalSkyManager.shaderpackMode() || SageSkyArbitration.starfallOwnsSky(level, partialTick, camera)) {
            return;
        }

        if (starSphereRenderer != null) {
            starSphereRenderer.renderSky(level, partialTick, camera);
        }
        if (skyboxRenderer != null) {
            skyboxRenderer.renderSky(level, partialTick, camera);
        }
    }

    public static void renderAfterLevel(ClientLevel level, float partialTick, Camera camera, Matrix4f eventProjection) {
        if (PersonalSkyManager.shaderpackMode() || SageSkyArbitration.starfallOwnsSky(level, partialTick, camera)) {
            return;
        }

        if (starSphereRenderer != null) {
            starSphereRenderer.renderAtAfterLevel(level, partialTick, camera, eventProjection);
        }
        if (skyboxRenderer != null) {
            skyboxRenderer.renderAtAfterLevel(level, partialTick, camera, eventProjection);
        }
    }

    /**
     * Draws nothing itself. Returning true outside shaderpack mode tells Forge the sky is handled,
     * so the vanilla sky is skipped and drawing is left to the static entry points.
     */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return !PersonalSkyManager.shaderpackMode();
    }

    @Override
    public Vec3 m_5927_(Vec3 skyColor, float partialTick) {
        // Outside shaderpack mode both inputs are ignored and a flat grey of 0.74 per channel is
        // returned.
        if (PersonalSkyManager.shaderpackMode()) {
            return skyColor;
        }
        return new Vec3(0.74, 0.74, 0.74);
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker, float skyLight, int blockLight, int skyLightLevel, Vector3f colors) {
        // Only personal_court is relit here; for mind_court, colors keeps what was passed in.
        if (!level.m_46472_().m_135782_().equals(PERSONAL_COURT_ID)) {
            return;
        }

        // Block light is tinted per channel. At block 1.0 all three channels are 1.0, but at 0.5
        // green is 0.5*((0.3+0.4)*0.6+0.4)=0.41 and blue is 0.5*(0.15+0.4)=0.275, so dim block
        // light reads warmer.
        float block = LightTexture.m_234316_(level.m_6042_(), blockLight) * blockLightRedFlicker;
        float green = block * ((block * 0.6F + 0.4F) * 0.6F + 0.4F);
        float blue = block * (block * block * 0.6F + 0.4F);
        // When the dimension type's f_223549_() is false, the sky term is a flat 0.9, which adds
        // at least that much to every channel.
        float sky = level.m_6042_().f_223549_() ? LightTexture.m_234316_(level.m_6042_(), skyLightLevel) * PERSONAL_SKYLIGHT_STRENGTH : PERSONAL_SKYLIGHT_STRENGTH;
        colors.set(block + sky, green + sky, blue + sky);
        // A 4% pull toward 0.75 grey. With block 0.5 and sky 0.9, red is 1.4 and becomes
        // 1.4+0.04*(0.75-1.4)=1.374.
        colors.lerp(new Vector3f(0.75F, 0.75F, 0.75F), 0.04F);
        float darken = Minecraft.m_91087_().f_91063_.m_109131_(partialTicks);
        // A positive m_109131_ value d scales red by 1-0.3d and green and blue by 1-0.4d, so at
        // d=1 the channels keep 0.7, 0.6 and 0.6 of their value.
        if (darken > 0.0F) {
            colors.mul(1.0F - 0.30F * darken, 1.0F - 0.40F * darken, 1.0F - 0.40F * darken);
        }
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
        // True for either court id tells Forge that weather rendering is handled, so vanilla snow
        // and rain are skipped there; tickRain uses the same test.
        return isCustomSkyDimension(level);
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return isCustomSkyDimension(level);
    }

    private static boolean isCustomSkyDimension(ClientLevel level) {
        ResourceLocation id = level.m_46472_().m_135782_();
        return id.equals(MIND_COURT_ID) || id.equals(PERSONAL_COURT_ID);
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
    public float[] m_7518_(float time, float partialTick) {
        return null;
    }

    @Override
    public float m_108871_() {
        return PersonalSkyManager.shaderpackMode() ? 192.0F : -Float.MAX_VALUE;
    }
}
