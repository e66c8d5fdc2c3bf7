/*
 * Builds the mod's client-side shader programs and keeps each ShaderInstance in a static field for
 * renderers to read, along with named uniform handles for some programs. On RegisterShadersEvent,
 * onRegisterShaders constructs one ShaderInstance per program from the event's resource provider
 * and a fixed vertex format. It passes each instance to the event with a callback that stores it
 * and, for some programs, looks up uniforms by name. Within this class only those callbacks and
 * one catch block write the fields; the getters only read them. Every load replaces instances and
 * handles, so callers should read the fields at draw time and handle null.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod event bus and only for Dist.CLIENT, so this class is never loaded on a
 * dedicated server. Referencing it from common code would fail there.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModShaders {
    /**
     * Static holder only; never instantiated.
     */
    private ModShaders() {}

    /**
     * Each shader field is written only by its registration callback below. It stays null until
     * that callback has run. Every load replaces it with a new instance, so callers should fetch
     * it through the getter each time rather than keep a reference across resource reloads.
     */
    private static ShaderInstance arcaneBarrierShader;
    /**
     * Like the other instance fields, this is assigned only inside a registration callback in
     * onRegisterShaders. No uniform handles for magic_circle are kept in this class, so only the
     * instance is stored.
     */
    private static ShaderInstance magicCircleShader;
    private static ShaderInstance starSphereShader;
    private static ShaderInstance domainExpansionShader;
    /**
     * Built with DefaultVertexFormat.f_85817_, the same format as magic_circle, night_cube and the
     * wild_biome_circle, echo_sparkle, crystal_radial, axis_recruit_circle and most gales_wake
     * programs.
     */
    private static ShaderInstance armorParticlesShader;
    /**
     * A separate program from star_sphere, built with a different vertex format. None of the
     * star_sphere uniform handles refer to it.
     */
    private static ShaderInstance starSphereStaffShader;
    private static ShaderInstance voidSphereGlassShader;
    private static ShaderInstance voidSphereCosmicShader;
    /**
     * void_sphere_glass, void_sphere_cosmic and void_cube_core share DefaultVertexFormat.f_85812_,
     * while void_sphere_accretion is built with f_85819_. A renderer drawing one of these must
     * build its buffer in that program's own format.
     */
    private static ShaderInstance voidCubeCoreShader;
    private static ShaderInstance voidSphereAccretionShader;
    /**
     * The three void_focus_bloom programs (blur, streak, composite) are registered one after
     * another with the same format and get no handles here. Nothing in this class fixes the order
     * in which they are used.
     */
    private static ShaderInstance voidFocusBloomBlurShader;
    private static ShaderInstance voidFocusBloomStreakShader;
    private static ShaderInstance voidFocusBloomCompositeShader;
    /**
     * retract_implosion and retract_blackhole keep only their instances and are registered with
     * the same format as the bloom programs.
     */
    private static ShaderInstance retractImplosionShader;
    private static ShaderInstance retractBlackholeShader;
    private static ShaderInstance prefabRetractRiftShader;
    /**
     * The only shader field also written outside its callback. The catch around its registration
     * sets it to null when building or registering prefab_job_black_hole throws.
     */
    private static ShaderInstance prefabJobBlackHoleShader;
    private static ShaderInstance prefabRetractShardShader;
    private static ShaderInstance prefabRetractStageShader;
    /**
     * blueprint_star and mind_mirror are the only programs here built with
     * DefaultVertexFormat.f_85811_.
     */
    private static ShaderInstance blueprintStarShader;
    /**
     * Holds the night_cube program whose GameTime, Alpha and Progress handles are cached below.
     * The two tooltip_night_cube programs are separate instances with no handles here.
     */
    private static ShaderInstance nightCubeShader;
    /**
     * Paired with three handles: Alpha, Progress and ColorTint. No time uniform is cached for this
     * program.
     */
    private static ShaderInstance lifeVesselEntityShader;
    private static ShaderInstance shadertoySkyboxShader;
    /**
     * The three personal_court_color programs are registered in the order repaint mask, blur,
     * composite, which differs from the field order here. Registration order matters only when an
     * earlier build throws and the later ones are skipped.
     */
    private static ShaderInstance personalCourtColorBlurShader;
    private static ShaderInstance personalCourtColorRepaintMaskShader;
    private static ShaderInstance personalCourtColorCompositeShader;
    private static ShaderInstance spiritObservationShader;
    private static ShaderInstance wildBiomeCircleShader;
    private static ShaderInstance auroraStarSkyShader;
    private static ShaderInstance mindMirrorShader;
    private static ShaderInstance echoSparkleShader;
    private static ShaderInstance crystalRadialShader;
    private static ShaderInstance glowOpaqueShader;
    /**
     * effect_font and the next four font programs are the only ones built with
     * DefaultVertexFormat.f_85820_.
     */
    private static ShaderInstance effectFontShader;
    private static ShaderInstance effectFontIntensityShader;
    private static ShaderInstance modernUIEffectFontShader;
    private static ShaderInstance modernUIEffectFontSdfShader;
    private static ShaderInstance effectFontStarfieldShader;
    /**
     * The six tooltip programs, holy_dot_border and personal_court_wall are built with
     * DefaultVertexFormat.f_85815_.
     */
    private static ShaderInstance tooltipStarfieldShader;
    private static ShaderInstance tooltipNightCubeShader;
    private static ShaderInstance tooltipNightCubeContentShader;
    private static ShaderInstance tooltipEchoPreviewShader;
    private static ShaderInstance tooltipUnholyScrollShader;
    private static ShaderInstance tooltipFontThemeShader;
    private static ShaderInstance holyDotBorderShader;
    /**
     * Built with a different format from holy_dot_border (f_85819_ rather than f_85815_). Of the
     * two holy_dot programs, only this one has uniform handles cached here.
     */
    private static ShaderInstance holyDotHudShader;
    /**
     * A separate program from personal_court_surface. Only the surface program has handles here.
     */
    private static ShaderInstance personalCourtWallShader;
    private static ShaderInstance personalCourtSurfaceShader;
    /**
     * The round_rect instance and its six handles below are written by the same callback. Read the
     * handles only after this field is non-null, so both come from the same load.
     */
    private static ShaderInstance roundRectShader;
    /**
     * The six round_rect handles are looked up by their u_-prefixed uniform names. Each load
     * replaces them together with roundRectShader, so a handle kept across a reload still points
     * at the old program.
     */
    @javax.annotation.Nullable public static AbstractUniform roundRectCenter;
    @javax.annotation.Nullable public static AbstractUniform roundRectHalfSize;
    @javax.annotation.Nullable public static AbstractUniform roundRectRadius;
    @javax.annotation.Nullable public static AbstractUniform roundRectStroke;
    @javax.annotation.Nullable public static AbstractUniform roundRectColorTop;
    @javax.annotation.Nullable public static AbstractUniform roundRectColorBottom;
    /**
     * Filled by the same callback as the six menuStarfield handles below, which use u_-prefixed
     * names as round_rect and panel_glow do.
     */
    private static ShaderInstance menuStarfieldShader;
    @javax.annotation.Nullable public static AbstractUniform menuStarfieldOrigin;
    @javax.annotation.Nullable public static AbstractUniform menuStarfieldSize;
    @javax.annotation.Nullable public static AbstractUniform menuStarfieldAlpha;
    @javax.annotation.Nullable public static AbstractUniform menuStarfieldTime;
    @javax.annotation.Nullable public static AbstractUniform menuStarfieldColorA;
    @javax.annotation.Nullable public static AbstractUniform menuStarfieldColorB;
    private static ShaderInstance panelGlowShader;
    /**
     * The panel_glow handles share uniform names with round_rect's but are looked up on
     * panel_glow, so each writes only to its own program.
     */
    @javax.annotation.Nullable public static AbstractUniform panelGlowCenter;
    @javax.annotation.Nullable public static AbstractUniform panelGlowHalfSize;
    @javax.annotation.Nullable public static AbstractUniform panelGlowRadius;
    @javax.annotation.Nullable public static AbstractUniform panelGlowWidth;
    @javax.annotation.Nullable public static AbstractUniform panelGlowColor;
    /**
     * megastructure_proxy's five handles are filled by the same callback as this instance, through
     * the accessor used only for this program.
     */
    private static ShaderInstance megastructureProxyShader;
    /**
     * The world mirror program. It owns CameraPos, ItemMode, the four Reflection handles and its
     * own ScreenSize.
     */
    private static ShaderInstance mirrorAnomalyShader;
    /**
     * The item mirror program. Only its ScreenSize and CaptureReady handles are cached.
     */
    private static ShaderInstance mirrorAnomalyItemShader;
    private static ShaderInstance nebulaAnomalyShader;
    private static ShaderInstance nebulaAnomalyItemShader;
    /**
     * Built with DefaultVertexFormat.f_85812_, while the mirror, nebula and megastructure programs
     * all use f_166851_.
     */
    private static ShaderInstance anomalyOreSurfaceShader;
    /**
     * The axis and gales_wake programs keep only their instances here.
     */
    private static ShaderInstance axisGravityShockwaveShader;
    private static ShaderInstance axisRecruitCircleShader;
    private static ShaderInstance galesWakeCutBladeShader;
    private static ShaderInstance galesWakeCutEdgeShader;
    private static ShaderInstance galesWakeCutScreenShader;
    private static ShaderInstance galesWakeCutShardShader;
    private static ShaderInstance galesWakeGroundPreviewShader;


    /**
     * Mirror anomaly handles. ScreenSize is fetched separately from mirror_anomaly and
     * mirror_anomaly_item, because a handle only affects the program it came from. Setting one
     * does not update the other.
     */
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyCameraPos;
    /**
     * Despite its name, looked up on mirror_anomaly and not on mirror_anomaly_item. Setting it
     * changes the world program only.
     */
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyItemMode;
    /**
     * ReflectionReady and the three Reflection handles after it are filled together from the same
     * mirror_anomaly instance. After a load they all belong to one program.
     */
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyReflectionReady;
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyReflectionNormal;
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyReflectionPlane;
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyReflectionViewProj;
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyScreenSize;
    /**
     * Looked up under "ScreenSize" on mirror_anomaly_item, which is registered before
     * mirror_anomaly. The two ScreenSize handles are never interchangeable.
     */
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyItemScreenSize;
    /**
     * Belongs to mirror_anomaly_item. anomaly_ore_surface has its own CaptureReady handle under
     * the same uniform name.
     */
    @javax.annotation.Nullable public static AbstractUniform mirrorAnomalyItemCaptureReady;


    /**
     * The "Item" variants belong to the nebula_anomaly_item program, and the rest to
     * nebula_anomaly.
     */
    @javax.annotation.Nullable public static AbstractUniform nebulaAnomalyCameraPos;
    /**
     * Looked up under "ItemMode" on nebula_anomaly, the world program, together with CameraPos and
     * GameTime. nebula_anomaly_item has no ItemMode handle in this class.
     */
    @javax.annotation.Nullable public static AbstractUniform nebulaAnomalyItemMode;
    /**
     * Bound to "GameTime" on nebula_anomaly. The item program's time handle is a different field
     * bound to another uniform name, so the two programs' clocks are set separately.
     */
    @javax.annotation.Nullable public static AbstractUniform nebulaAnomalyGameTime;
    /**
     * Bound to the uniform named "EffectTime", not "GameTime". Search the shader sources for that
     * name.
     */
    @javax.annotation.Nullable public static AbstractUniform nebulaAnomalyItemGameTime;
    /**
     * Exists only on nebula_anomaly_item. The world nebula program has no DetailScale handle here.
     */
    @javax.annotation.Nullable public static AbstractUniform nebulaAnomalyItemDetailScale;
    /**
     * Also bound to "EffectTime" in anomaly_ore_surface.
     */
    @javax.annotation.Nullable public static AbstractUniform anomalyOreSurfaceGameTime;
    /**
     * Bound to the uniform "SurfaceMode". The field name leaves out "Surface" after
     * "anomalyOreSurface".
     */
    @javax.annotation.Nullable public static AbstractUniform anomalyOreSurfaceMode;
    /**
     * Same uniform names as the item mirror program's ScreenSize and CaptureReady, but these
     * handles belong to anomaly_ore_surface only.
     */
    @javax.annotation.Nullable public static AbstractUniform anomalyOreSurfaceScreenSize;
    @javax.annotation.Nullable public static AbstractUniform anomalyOreSurfaceCaptureReady;
    /**
     * night_cube's three handles come from one callback. The tooltip night cube programs do not
     * share them.
     */
    @javax.annotation.Nullable public static AbstractUniform nightCubeGameTime;
    @javax.annotation.Nullable public static AbstractUniform nightCubeAlpha;
    @javax.annotation.Nullable public static AbstractUniform nightCubeProgress;
    /**
     * Shares the uniform names Alpha, Progress and ColorTint with other programs, yet each handle
     * is looked up on life_vessel_entity alone.
     */
    @javax.annotation.Nullable public static AbstractUniform lifeVesselEntityAlpha;
    @javax.annotation.Nullable public static AbstractUniform lifeVesselEntityProgress;
    @javax.annotation.Nullable public static AbstractUniform lifeVesselEntityColorTint;

    /**
     * Star sphere, aurora sky, skybox, mind mirror and court surface handles. Their yaw and pitch
     * fields map to the uniforms "uYaw" and "uPitch".
     */
    @javax.annotation.Nullable public static AbstractUniform starSphereGameTime;
    /**
     * The six star_sphere handles. Like every handle, each is valid only for the instance
     * currently in starSphereShader.
     */
    @javax.annotation.Nullable public static AbstractUniform starSphereAlpha;
    @javax.annotation.Nullable public static AbstractUniform starSphereColorTint;
    @javax.annotation.Nullable public static AbstractUniform starSphereYaw;
    @javax.annotation.Nullable public static AbstractUniform starSpherePitch;
    /**
     * Only star_sphere among the sky-style programs has a ScreenSize handle here.
     */
    @javax.annotation.Nullable public static AbstractUniform starSphereScreenSize;

    /**
     * aurora_star_sky has thirteen cached handles, the most of any program in this class.
     */
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyGameTime;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyAlpha;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyColorTint;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyNightBlend;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyStarAngle;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyTimeFlow;
    /**
     * TimeVelocity is looked up only on aurora_star_sky. The skybox has TimeFlow but no velocity
     * handle.
     */
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyTimeVelocity;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyMoonDirection;
    /**
     * aurora_star_sky has both MoonDirection and SunDirection handles. personal_court_surface has
     * only MoonDirection, and shadertoy_skybox has only SunDirection.
     */
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkySunDirection;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyYaw;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyPitch;
    /**
     * ViewBob and CourtColor are also looked up on shadertoy_skybox under the same names. Each
     * program keeps its own pair of handles.
     */
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyViewBob;
    @javax.annotation.Nullable public static AbstractUniform auroraStarSkyCourtColor;

    /**
     * shadertoy_skybox has ten handles and no GameTime handle. Its time input comes through
     * TimeFlow and the cloud time handle.
     */
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxAlpha;
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxSunDirection;
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxNightBlend;
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxTimeFlow;
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxYaw;
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxPitch;
    /**
     * Maps to "uCloudTime". The other skybox uniforms have no "u" prefix.
     */
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxCloudTime;
    /**
     * CloudQuality is looked up only on shadertoy_skybox.
     */
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxCloudQuality;
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxViewBob;
    @javax.annotation.Nullable public static AbstractUniform shadertoySkyboxCourtColor;

    /**
     * mind_mirror's six handles. Its light input is bound to "SunPosition", not to the
     * "SunDirection" name used by the sky programs.
     */
    @javax.annotation.Nullable public static AbstractUniform mindMirrorGameTime;
    @javax.annotation.Nullable public static AbstractUniform mindMirrorAlpha;
    @javax.annotation.Nullable public static AbstractUniform mindMirrorReflectiveness;
    @javax.annotation.Nullable public static AbstractUniform mindMirrorSunPosition;
    @javax.annotation.Nullable public static AbstractUniform mindMirrorYaw;
    @javax.annotation.Nullable public static AbstractUniform mindMirrorPitch;

    /**
     * personal_court_surface's eight handles repeat aurora_star_sky names except TimeFlow,
     * TimeVelocity, SunDirection, ViewBob and CourtColor, which this program has no handles for.
     */
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfaceGameTime;
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfaceAlpha;
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfaceColorTint;
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfaceNightBlend;
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfaceStarAngle;
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfaceMoonDirection;
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfaceYaw;
    @javax.annotation.Nullable public static AbstractUniform personalCourtSurfacePitch;

    /**
     * These five are looked up with a different accessor from every other uniform in this class.
     * Keep that distinction if the shader or its uniforms change.
     */
    @javax.annotation.Nullable public static AbstractUniform megastructureProxyCameraPos;
    /**
     * Written together with megastructureProxyCameraPos by the megastructure_proxy callback,
     * through the accessor noted above.
     */
    @javax.annotation.Nullable public static AbstractUniform megastructureProxyFogRange;
    @javax.annotation.Nullable public static AbstractUniform megastructureProxyNightBlend;
    @javax.annotation.Nullable public static AbstractUniform megastructureProxySunDirection;
    /**
     * Bound to the uniform "OriginalProjMat", the last of the five megastructure_proxy lookups.
     */
    @javax.annotation.Nullable public static AbstractUniform megastructureProxyOriginalProjMat;

    /**
     * holy_dot_hud's eight handles. holy_dot_border shares none of them.
     */
    @javax.annotation.Nullable public static AbstractUniform holyDotHudUvSize;
    @javax.annotation.Nullable public static AbstractUniform holyDotHudCoreIntegrity;
    /**
     * Bound to the uniform "CdProgress", with the name kept as the shader spells it.
     */
    @javax.annotation.Nullable public static AbstractUniform holyDotHudCdProgress;
    @javax.annotation.Nullable public static AbstractUniform holyDotHudRingAlpha;
    /**
     * Bound to "EffectTime", the same uniform name as the nebula item and ore time handles, but
     * looked up on holy_dot_hud only.
     */
    @javax.annotation.Nullable public static AbstractUniform holyDotHudEffectTime;
    @javax.annotation.Nullable public static AbstractUniform holyDotHudFlashStrength;
    @javax.annotation.Nullable public static AbstractUniform holyDotHudOverload;
    @javax.annotation.Nullable public static AbstractUniform holyDotHudLayerMode;

    /**
     * Runs once per shader load. Each statement builds a ShaderInstance from the event's resource
     * provider, which may throw IOException, then registers it with a callback. Every build except
     * prefab_job_black_hole is unguarded, so the first one that throws leaves the method and no
     * later program is built or registered. Fields for those later programs keep the previous
     * load's instances, or stay null on the first load. Registration order therefore decides which
     * programs are still updated after a failure.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // First registration. mirror_anomaly_item uses the same vertex format as mirror_anomaly
        // but is a distinct program with its own instance and handles.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mirror_anomaly_item"),
                DefaultVertexFormat.f_166851_), shader -> {
            // The instance is stored before the lookups, and every lookup is made on the same
            // lambda argument. This keeps the handles tied to the instance just stored.
            mirrorAnomalyItemShader = shader;
            // ScreenSize and CaptureReady here belong to the item program only. The world
            // program's ScreenSize is stored separately in mirrorAnomalyScreenSize.
            mirrorAnomalyItemScreenSize = shader.m_173356_("ScreenSize");
            mirrorAnomalyItemCaptureReady = shader.m_173356_("CaptureReady");
        });

        // Only two handles are kept for nebula_anomaly_item. CameraPos and ItemMode are cached
        // only for nebula_anomaly.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nebula_anomaly_item"),
                DefaultVertexFormat.f_166851_), shader -> {
            nebulaAnomalyItemShader = shader;
            // The uniform name is "EffectTime", although the field is named for game time.
            nebulaAnomalyItemGameTime = shader.m_173356_("EffectTime");
            // Each lookup name must match a uniform declared by nebula_anomaly_item itself. A name
            // declared only by nebula_anomaly does not belong to this program.
            nebulaAnomalyItemDetailScale = shader.m_173356_("DetailScale");
        });

        // Seven handles are taken from mirror_anomaly, more than from any other anomaly program
        // here.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mirror_anomaly"),
                DefaultVertexFormat.f_166851_), shader -> {
            mirrorAnomalyShader = shader;
            // nebula_anomaly also declares "CameraPos". The two handles are separate, and setting
            // one leaves the other program unchanged.
            mirrorAnomalyCameraPos = shader.m_173356_("CameraPos");
            mirrorAnomalyItemMode = shader.m_173356_("ItemMode");
            mirrorAnomalyReflectionReady = shader.m_173356_("ReflectionReady");
            mirrorAnomalyReflectionNormal = shader.m_173356_("ReflectionNormal");
            mirrorAnomalyReflectionPlane = shader.m_173356_("ReflectionPlane");
            // The last of the four Reflection lookups, all made on the same mirror_anomaly
            // instance.
            mirrorAnomalyReflectionViewProj = shader.m_173356_("ReflectionViewProj");
            mirrorAnomalyScreenSize = shader.m_173356_("ScreenSize");
        });

        // Built with DefaultVertexFormat.f_85812_, unlike the other four anomaly programs
        // registered around it.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "anomaly_ore_surface"),
                DefaultVertexFormat.f_85812_), shader -> {
            anomalyOreSurfaceShader = shader;
            // Same "EffectTime" naming as the nebula item shader.
            anomalyOreSurfaceGameTime = shader.m_173356_("EffectTime");
            // The uniform is named "SurfaceMode", while the nebula and mirror programs use
            // "ItemMode".
            anomalyOreSurfaceMode = shader.m_173356_("SurfaceMode");
            anomalyOreSurfaceScreenSize = shader.m_173356_("ScreenSize");
            anomalyOreSurfaceCaptureReady = shader.m_173356_("CaptureReady");
        });

        // Registered after its item variant. nebula_anomaly supplies the CameraPos, ItemMode and
        // GameTime handles.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nebula_anomaly"),
                DefaultVertexFormat.f_166851_), shader -> {
            nebulaAnomalyShader = shader;
            nebulaAnomalyCameraPos = shader.m_173356_("CameraPos");
            nebulaAnomalyItemMode = shader.m_173356_("ItemMode");
            // "GameTime" on this program, whereas the item program's time handle is bound to
            // "EffectTime".
            nebulaAnomalyGameTime = shader.m_173356_("GameTime");
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "effect_font"),
                DefaultVertexFormat.f_85820_), shader -> {
            // Font and tooltip shaders below only store the instance. Any uniforms they use are
            // set through the ShaderInstance itself, not through handles kept here.
            effectFontShader = shader;
        });

        // Same format as effect_font, and only the instance is stored.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "effect_font_intensity"),
                DefaultVertexFormat.f_85820_), shader -> {
            effectFontIntensityShader = shader;
        });

        // The two modernui_ font programs, plain and sdf, each get their own field, and nothing
        // links them in this class.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "modernui_effect_font"),
                DefaultVertexFormat.f_85820_), shader -> {
            modernUIEffectFontShader = shader;
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "modernui_effect_font_sdf"),
                DefaultVertexFormat.f_85820_), shader -> {
            modernUIEffectFontSdfShader = shader;
        });

        // The last of the five programs built with DefaultVertexFormat.f_85820_.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "effect_font_starfield"),
                DefaultVertexFormat.f_85820_), shader -> {
            effectFontStarfieldShader = shader;
        });

        // From here through holy_dot_border, every program is built with
        // DefaultVertexFormat.f_85815_.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tooltip_starfield"),
                DefaultVertexFormat.f_85815_), shader -> {
            tooltipStarfieldShader = shader;
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tooltip_night_cube"),
                DefaultVertexFormat.f_85815_), shader -> {
            tooltipNightCubeShader = shader;
        });

        // The content variant is a separate program from tooltip_night_cube and from night_cube.
        // None of them share handles.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tooltip_night_cube_content"),
                DefaultVertexFormat.f_85815_), shader -> {
            tooltipNightCubeContentShader = shader;
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tooltip_echo_preview"),
                DefaultVertexFormat.f_85815_), shader -> {
            tooltipEchoPreviewShader = shader;
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tooltip_unholy_scroll"),
                DefaultVertexFormat.f_85815_), shader -> {
            tooltipUnholyScrollShader = shader;
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tooltip_font_theme"),
                DefaultVertexFormat.f_85815_), shader -> {
            tooltipFontThemeShader = shader;
        });

        // Uses the tooltip programs' format, unlike holy_dot_hud registered next.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "holy_dot_border"),
                DefaultVertexFormat.f_85815_), shader -> {
            holyDotBorderShader = shader;
        });

        // Built with DefaultVertexFormat.f_85819_, the format also used by round_rect, panel_glow,
        // void_sphere_accretion, prefab_retract_shard and gales_wake_cut_edge.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "holy_dot_hud"),
                DefaultVertexFormat.f_85819_), shader -> {
            holyDotHudShader = shader;
            // All eight lookups must match uniform names declared by holy_dot_hud. A misspelled or
            // removed name leaves that field null rather than failing the load.
            holyDotHudUvSize = shader.m_173356_("UvSize");
            holyDotHudCoreIntegrity = shader.m_173356_("CoreIntegrity");
            holyDotHudCdProgress = shader.m_173356_("CdProgress");
            holyDotHudRingAlpha = shader.m_173356_("RingAlpha");
            // Same uniform name as the nebula item and ore time handles, looked up on this program
            // only.
            holyDotHudEffectTime = shader.m_173356_("EffectTime");
            holyDotHudFlashStrength = shader.m_173356_("FlashStrength");
            holyDotHudOverload = shader.m_173356_("Overload");
            // The last of the eight holy_dot_hud lookups.
            holyDotHudLayerMode = shader.m_173356_("LayerMode");
        });

        // mind_mirror is built with f_85811_, a format otherwise used only by blueprint_star.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_mirror"),
                DefaultVertexFormat.f_85811_), shader -> {
            mindMirrorShader = shader;
            mindMirrorGameTime = shader.m_173356_("GameTime");
            mindMirrorAlpha = shader.m_173356_("Alpha");
            mindMirrorReflectiveness = shader.m_173356_("Reflectiveness");
            // The light uniform is "SunPosition" here, unlike the "SunDirection" used by
            // aurora_star_sky and shadertoy_skybox.
            mindMirrorSunPosition = shader.m_173356_("SunPosition");
            // "uYaw"/"uPitch" are the names the shader declares. The fields drop the prefix.
            mindMirrorYaw = shader.m_173356_("uYaw");
            mindMirrorPitch = shader.m_173356_("uPitch");
        });

        // The expression-lambda form stores only the instance. Every program that needs no handles
        // in this class is registered this way or with a one-line block.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "arcane_barrier"),
                DefaultVertexFormat.f_85814_), shader -> arcaneBarrierShader = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "magic_circle"),
                DefaultVertexFormat.f_85817_), shader -> magicCircleShader = shader);

        // star_sphere's callback fills six handles, including the only ScreenSize among the
        // sky-style programs.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "star_sphere"),
                DefaultVertexFormat.f_85814_), shader -> {
            starSphereShader = shader;
            starSphereGameTime = shader.m_173356_("GameTime");
            starSphereAlpha = shader.m_173356_("Alpha");
            starSphereColorTint = shader.m_173356_("ColorTint");
            starSphereYaw = shader.m_173356_("uYaw");
            starSpherePitch = shader.m_173356_("uPitch");
            // Looked up on star_sphere only. The anomaly programs have their own ScreenSize
            // handles.
            starSphereScreenSize = shader.m_173356_("ScreenSize");
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "domain_expansion"),
                DefaultVertexFormat.f_85814_), shader -> domainExpansionShader = shader);

        // The callback with the most lookups: thirteen handles taken from the same aurora_star_sky
        // instance.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "aurora_star_sky"),
                DefaultVertexFormat.f_85814_), shader -> {
            auroraStarSkyShader = shader;
            auroraStarSkyGameTime = shader.m_173356_("GameTime");
            auroraStarSkyAlpha = shader.m_173356_("Alpha");
            auroraStarSkyColorTint = shader.m_173356_("ColorTint");
            auroraStarSkyNightBlend = shader.m_173356_("NightBlend");
            auroraStarSkyStarAngle = shader.m_173356_("StarAngle");
            auroraStarSkyTimeFlow = shader.m_173356_("TimeFlow");
            // The only lookup of "TimeVelocity" in this class.
            auroraStarSkyTimeVelocity = shader.m_173356_("TimeVelocity");
            auroraStarSkyMoonDirection = shader.m_173356_("MoonDirection");
            auroraStarSkySunDirection = shader.m_173356_("SunDirection");
            auroraStarSkyYaw = shader.m_173356_("uYaw");
            auroraStarSkyPitch = shader.m_173356_("uPitch");
            auroraStarSkyViewBob = shader.m_173356_("ViewBob");
            // "CourtColor" is also looked up on shadertoy_skybox into a separate field.
            auroraStarSkyCourtColor = shader.m_173356_("CourtColor");
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "armor_particles"),
                DefaultVertexFormat.f_85817_), shader -> armorParticlesShader = shader);

        // star_sphere_staff uses f_85812_, while star_sphere uses f_85814_. They are separate
        // programs.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "star_sphere_staff"),
                DefaultVertexFormat.f_85812_), shader -> starSphereStaffShader = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_sphere_glass"),
                DefaultVertexFormat.f_85812_), shader -> voidSphereGlassShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_sphere_cosmic"),
                DefaultVertexFormat.f_85812_), shader -> voidSphereCosmicShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_cube_core"),
                DefaultVertexFormat.f_85812_), shader -> voidCubeCoreShader = shader);
        // The only void program built with f_85819_. A buffer built for the other void programs
        // does not match it.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_sphere_accretion"),
                DefaultVertexFormat.f_85819_), shader -> voidSphereAccretionShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_focus_bloom_blur"),
                DefaultVertexFormat.f_85814_), shader -> voidFocusBloomBlurShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_focus_bloom_streak"),
                DefaultVertexFormat.f_85814_), shader -> voidFocusBloomStreakShader = shader);
        // Last of the three bloom programs, all built with the same format.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_focus_bloom_composite"),
                DefaultVertexFormat.f_85814_), shader -> voidFocusBloomCompositeShader = shader);

        // personal_court_surface is built with f_85812_, unlike personal_court_wall, which uses
        // f_85815_.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court_surface"),
                DefaultVertexFormat.f_85812_), shader -> {
            personalCourtSurfaceShader = shader;
            personalCourtSurfaceGameTime = shader.m_173356_("GameTime");
            personalCourtSurfaceAlpha = shader.m_173356_("Alpha");
            personalCourtSurfaceColorTint = shader.m_173356_("ColorTint");
            personalCourtSurfaceNightBlend = shader.m_173356_("NightBlend");
            personalCourtSurfaceStarAngle = shader.m_173356_("StarAngle");
            // This program has no SunDirection lookup, only MoonDirection.
            personalCourtSurfaceMoonDirection = shader.m_173356_("MoonDirection");
            personalCourtSurfaceYaw = shader.m_173356_("uYaw");
            personalCourtSurfacePitch = shader.m_173356_("uPitch");
        });

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "retract_implosion"),
                DefaultVertexFormat.f_85814_), shader -> retractImplosionShader = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "retract_blackhole"),
                DefaultVertexFormat.f_85814_), shader -> retractBlackholeShader = shader);

        // prefab_retract_rift stores only its instance and is registered before the one guarded
        // prefab program.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prefab_retract_rift"),
                DefaultVertexFormat.f_85817_), shader -> prefabRetractRiftShader = shader);

        // Only this shader is wrapped. Failing to build prefab_job_black_hole (any exception, not
        // only IOException) must not stop the registrations after it. Callers of
        // getPrefabJobBlackHoleShader therefore have to handle null even after loading has
        // finished.
        try {
            // Both the build and the registration sit inside the try, so an exception from either
            // ends in the catch. The exception is discarded, and the null field is the only sign
            // of the failure.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prefab_job_black_hole"),
                    DefaultVertexFormat.f_85818_), shader -> prefabJobBlackHoleShader = shader);
        } catch (Exception ignored) {
            // Cleared on failure so an instance stored by an earlier load is not handed out after
            // this load failed to replace it.
            prefabJobBlackHoleShader = null;
        }

        // Still runs when prefab_job_black_hole failed, because the catch above lets execution
        // continue.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prefab_retract_shard"),
                DefaultVertexFormat.f_85819_), shader -> prefabRetractShardShader = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prefab_retract_stage"),
                DefaultVertexFormat.f_85814_), shader -> prefabRetractStageShader = shader);

        // Uses the same format as mind_mirror and keeps no handles.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "blueprint_star"),
                DefaultVertexFormat.f_85811_), shader -> blueprintStarShader = shader);

        // night_cube's callback caches GameTime, Alpha and Progress for the world program only.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube"),
                DefaultVertexFormat.f_85817_), shader -> {
            nightCubeShader = shader;
            nightCubeGameTime = shader.m_173356_("GameTime");
            nightCubeAlpha = shader.m_173356_("Alpha");
            // "Progress" is also looked up on life_vessel_entity into its own field.
            nightCubeProgress = shader.m_173356_("Progress");
        });
        // life_vessel_entity keeps three handles and no time handle.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "life_vessel_entity"),
                DefaultVertexFormat.f_85812_), shader -> {
            lifeVesselEntityShader = shader;
            lifeVesselEntityAlpha = shader.m_173356_("Alpha");
            lifeVesselEntityProgress = shader.m_173356_("Progress");
            lifeVesselEntityColorTint = shader.m_173356_("ColorTint");
        });
        // Ten lookups are made on shadertoy_skybox, none of them "GameTime".
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "shadertoy_skybox"),
                DefaultVertexFormat.f_85814_), shader -> {
            shadertoySkyboxShader = shader;
            shadertoySkyboxAlpha = shader.m_173356_("Alpha");
            shadertoySkyboxSunDirection = shader.m_173356_("SunDirection");
            shadertoySkyboxNightBlend = shader.m_173356_("NightBlend");
            shadertoySkyboxTimeFlow = shader.m_173356_("TimeFlow");
            shadertoySkyboxYaw = shader.m_173356_("uYaw");
            shadertoySkyboxPitch = shader.m_173356_("uPitch");
            shadertoySkyboxCloudTime = shader.m_173356_("uCloudTime");
            // "CloudQuality" is looked up only here.
            shadertoySkyboxCloudQuality = shader.m_173356_("CloudQuality");
            shadertoySkyboxViewBob = shader.m_173356_("ViewBob");
            shadertoySkyboxCourtColor = shader.m_173356_("CourtColor");
        });
        // The repaint mask is registered first of the three personal_court_color programs, all
        // built with f_85814_.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court_color_repaint_mask"),
                DefaultVertexFormat.f_85814_), shader -> personalCourtColorRepaintMaskShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court_color_blur"),
                DefaultVertexFormat.f_85814_), shader -> personalCourtColorBlurShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court_color_composite"),
                DefaultVertexFormat.f_85814_), shader -> personalCourtColorCompositeShader = shader);
        // spirit_observation stores only its instance.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spirit_observation"),
                DefaultVertexFormat.f_85814_), shader -> spiritObservationShader = shader);

        // wild_biome_circle, echo_sparkle and crystal_radial share f_85817_ and keep no handles.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wild_biome_circle"),
                DefaultVertexFormat.f_85817_), shader -> wildBiomeCircleShader = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "echo_sparkle"),
                DefaultVertexFormat.f_85817_), shader -> echoSparkleShader = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "crystal_radial"),
                DefaultVertexFormat.f_85817_), shader -> crystalRadialShader = shader);

        // glow_opaque stores only its instance and uses f_85812_.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "glow_opaque"),
                DefaultVertexFormat.f_85812_), shader -> glowOpaqueShader = shader);
        // personal_court_wall uses the tooltip format f_85815_ and has no handles.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court_wall"),
                DefaultVertexFormat.f_85815_), shader -> personalCourtWallShader = shader);
        // megastructure_proxy uses f_166851_, the same format as the mirror and nebula programs.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "megastructure_proxy"),
                DefaultVertexFormat.f_166851_), shader -> {
            megastructureProxyShader = shader;
            // Uses a different lookup method from the other shaders here. Do not switch it to
            // match the rest without checking what the megastructure renderer expects from these
            // handles.
            megastructureProxyCameraPos = shader.m_173348_("CameraPos");
            megastructureProxyFogRange = shader.m_173348_("FogRange");
            megastructureProxyNightBlend = shader.m_173348_("NightBlend");
            megastructureProxySunDirection = shader.m_173348_("SunDirection");
            // The five megastructure lookups are all made on the same instance stored just above.
            megastructureProxyOriginalProjMat = shader.m_173348_("OriginalProjMat");
        });
        // round_rect is built with f_85819_, and panel_glow uses the same format.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "round_rect"),
                DefaultVertexFormat.f_85819_), shader -> {
            roundRectShader = shader;
            // round_rect and panel_glow both declare u_Center, u_HalfSize and u_Radius. Each
            // shader has its own handle fields, and setting one shader's handle does not affect
            // the other.
            roundRectCenter = shader.m_173356_("u_Center");
            roundRectHalfSize = shader.m_173356_("u_HalfSize");
            roundRectRadius = shader.m_173356_("u_Radius");
            // "u_Stroke" is declared only by round_rect among the u_-prefixed programs here.
            roundRectStroke = shader.m_173356_("u_Stroke");
            roundRectColorTop = shader.m_173356_("u_ColorTop");
            // round_rect's two color handles. panel_glow has a single "u_Color" handle.
            roundRectColorBottom = shader.m_173356_("u_ColorBottom");
        });

        // menu_starfield is built with f_85814_, unlike round_rect and panel_glow.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "menu_starfield"),
                DefaultVertexFormat.f_85814_), shader -> {
            menuStarfieldShader = shader;
            menuStarfieldOrigin = shader.m_173356_("u_Origin");
            menuStarfieldSize = shader.m_173356_("u_Size");
            menuStarfieldAlpha = shader.m_173356_("u_Alpha");
            // "u_Time" is this program's own clock. It is unrelated to the GameTime and EffectTime
            // handles of other programs.
            menuStarfieldTime = shader.m_173356_("u_Time");
            menuStarfieldColorA = shader.m_173356_("u_ColorA");
            menuStarfieldColorB = shader.m_173356_("u_ColorB");
        });

        // panel_glow is registered after round_rect and looks up three of the same uniform names
        // on its own instance.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "panel_glow"),
                DefaultVertexFormat.f_85819_), shader -> {
            panelGlowShader = shader;
            panelGlowCenter = shader.m_173356_("u_Center");
            panelGlowHalfSize = shader.m_173356_("u_HalfSize");
            panelGlowRadius = shader.m_173356_("u_Radius");
            // The field is panelGlowWidth but the uniform is "u_GlowWidth".
            panelGlowWidth = shader.m_173356_("u_GlowWidth");
            // A single color handle for panel_glow, unlike round_rect's top and bottom pair.
            panelGlowColor = shader.m_173356_("u_Color");
        });

        // The vertex formats are the ones the renderers begin their buffers with; uniforms of
        // these programs are looked up by the renderers themselves.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "axis_gravity_shockwave"),
                DefaultVertexFormat.f_85814_), shader -> axisGravityShockwaveShader = shader);
        // axis_recruit_circle uses f_85817_, while axis_gravity_shockwave uses f_85814_.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "axis_recruit_circle"),
                DefaultVertexFormat.f_85817_), shader -> axisRecruitCircleShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_blade"),
                DefaultVertexFormat.f_85817_), shader -> galesWakeCutBladeShader = shader);
        // The only gales_wake program built with f_85819_.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_edge"),
                DefaultVertexFormat.f_85819_), shader -> galesWakeCutEdgeShader = shader);
        // gales_wake_cut_screen uses f_85814_, unlike the other gales_wake programs.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_screen"),
                DefaultVertexFormat.f_85814_), shader -> galesWakeCutScreenShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_cut_shard"),
                DefaultVertexFormat.f_85817_), shader -> galesWakeCutShardShader = shader);
        // Last registration in the method. It runs only if no unguarded build before it threw.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_ground_preview"),
                DefaultVertexFormat.f_85817_), shader -> galesWakeGroundPreviewShader = shader);
    }

    /**
     * Getters return whatever the last registration stored. They return null before the first
     * RegisterShadersEvent, for any shader after one that threw during registration, and for
     * prefab_job_black_hole when its build failed.
     */
    public static ShaderInstance getArcaneBarrierShader() { return arcaneBarrierShader; }
    /**
     * Returns the field as stored, with no loading or fallback. During a reload it returns the
     * previous instance until the callback replaces it.
     */
    public static ShaderInstance getPersonalCourtWallShader() { return personalCourtWallShader; }
    public static ShaderInstance getPersonalCourtSurfaceShader() { return personalCourtSurfaceShader; }
    /**
     * Pair this instance with the roundRect handles from the same load.
     */
    public static ShaderInstance getRoundRectShader() { return roundRectShader; }
    public static ShaderInstance getMenuStarfieldShader() { return menuStarfieldShader; }
    /**
     * Pair this instance with the panelGlow handles from the same load.
     */
    public static ShaderInstance getPanelGlowShader() { return panelGlowShader; }
    /**
     * The megastructure handles are the public fields above. This getter returns only the
     * instance.
     */
    public static ShaderInstance getMegastructureProxyShader() { return megastructureProxyShader; }
    public static ShaderInstance getMirrorAnomalyShader() { return mirrorAnomalyShader; }
    /**
     * The item mirror instance. Its handles are mirrorAnomalyItemScreenSize and
     * mirrorAnomalyItemCaptureReady, not mirrorAnomalyItemMode.
     */
    public static ShaderInstance getMirrorAnomalyItemShader() { return mirrorAnomalyItemShader; }
    public static ShaderInstance getNebulaAnomalyShader() { return nebulaAnomalyShader; }
    /**
     * The item nebula instance. Its handles are the EffectTime-bound time field and DetailScale.
     */
    public static ShaderInstance getNebulaAnomalyItemShader() { return nebulaAnomalyItemShader; }
    public static ShaderInstance getAnomalyOreSurfaceShader() { return anomalyOreSurfaceShader; }
    public static ShaderInstance getMagicCircleShader() { return magicCircleShader; }
    public static ShaderInstance getStarSphereShader() { return starSphereShader; }
    public static ShaderInstance getDomainExpansionShader() { return domainExpansionShader; }
    public static ShaderInstance getAuroraStarSkyShader() { return auroraStarSkyShader; }
    public static ShaderInstance getArmorParticlesShader() { return armorParticlesShader; }
    public static ShaderInstance getStarSphereStaffShader() { return starSphereStaffShader; }
    public static ShaderInstance getVoidSphereGlassShader() { return voidSphereGlassShader; }
    public static ShaderInstance getVoidSphereCosmicShader() { return voidSphereCosmicShader; }
    public static ShaderInstance getVoidCubeCoreShader() { return voidCubeCoreShader; }
    public static ShaderInstance getVoidSphereAccretionShader() { return voidSphereAccretionShader; }
    public static ShaderInstance getVoidFocusBloomBlurShader() { return voidFocusBloomBlurShader; }
    public static ShaderInstance getVoidFocusBloomStreakShader() { return voidFocusBloomStreakShader; }
    public static ShaderInstance getVoidFocusBloomCompositeShader() { return voidFocusBloomCompositeShader; }
    public static ShaderInstance getRetractImplosionShader() { return retractImplosionShader; }
    public static ShaderInstance getRetractBlackholeShader() { return retractBlackholeShader; }
    public static ShaderInstance getPrefabRetractRiftShader() { return prefabRetractRiftShader; }
    /**
     * The one getter that can return null after an otherwise complete load, because the catch in
     * onRegisterShaders clears its field when the build fails.
     */
    public static ShaderInstance getPrefabJobBlackHoleShader() { return prefabJobBlackHoleShader; }
    public static ShaderInstance getPrefabRetractShardShader() { return prefabRetractShardShader; }
    public static ShaderInstance getPrefabRetractStageShader() { return prefabRetractStageShader; }
    public static ShaderInstance getBlueprintStarShader() { return blueprintStarShader; }
    public static ShaderInstance getNightCubeShader() { return nightCubeShader; }
    public static ShaderInstance getLifeVesselEntityShader() { return lifeVesselEntityShader; }
    public static ShaderInstance getShadertoySkyboxShader() { return shadertoySkyboxShader; }
    public static ShaderInstance getPersonalCourtColorBlurShader() { return personalCourtColorBlurShader; }
    public static ShaderInstance getPersonalCourtColorCompositeShader() { return personalCourtColorCompositeShader; }
    public static ShaderInstance getPersonalCourtColorRepaintMaskShader() { return personalCourtColorRepaintMaskShader; }
    public static ShaderInstance getSpiritObservationShader() { return spiritObservationShader; }
    public static ShaderInstance getWildBiomeCircleShader() { return wildBiomeCircleShader; }
    /**
     * The mind_mirror instance. Its yaw and pitch handles are bound to "uYaw" and "uPitch".
     */
    public static ShaderInstance getMindMirrorShader() { return mindMirrorShader; }
    public static ShaderInstance getEchoSparkleShader() { return echoSparkleShader; }
    public static ShaderInstance getCrystalRadialShader() { return crystalRadialShader; }
    public static ShaderInstance getGlowOpaqueShader() { return glowOpaqueShader; }
    public static ShaderInstance getEffectFontShader() { return effectFontShader; }
    public static ShaderInstance getEffectFontIntensityShader() { return effectFontIntensityShader; }
    public static ShaderInstance getModernUIEffectFontShader() { return modernUIEffectFontShader; }
    public static ShaderInstance getModernUIEffectFontSdfShader() { return modernUIEffectFontSdfShader; }
    public static ShaderInstance getEffectFontStarfieldShader() { return effectFontStarfieldShader; }
    public static ShaderInstance getTooltipStarfieldShader() { return tooltipStarfieldShader; }
    public static ShaderInstance getTooltipNightCubeShader() { return tooltipNightCubeShader; }
    public static ShaderInstance getTooltipNightCubeContentShader() { return tooltipNightCubeContentShader; }
    public static ShaderInstance getTooltipEchoPreviewShader() { return tooltipEchoPreviewShader; }
    public static ShaderInstance getTooltipUnholyScrollShader() { return tooltipUnholyScrollShader; }
    public static ShaderInstance getTooltipFontThemeShader() { return tooltipFontThemeShader; }
    public static ShaderInstance getHolyDotBorderShader() { return holyDotBorderShader; }
    /**
     * Only the instance is returned here. The eight holyDotHud handles are read directly from the
     * public fields.
     */
    public static ShaderInstance getHolyDotHudShader() { return holyDotHudShader; }
    public static ShaderInstance getAxisGravityShockwaveShader() { return axisGravityShockwaveShader; }
    public static ShaderInstance getAxisRecruitCircleShader() { return axisRecruitCircleShader; }
    public static ShaderInstance getGalesWakeCutBladeShader() { return galesWakeCutBladeShader; }
    public static ShaderInstance getGalesWakeCutEdgeShader() { return galesWakeCutEdgeShader; }
    public static ShaderInstance getGalesWakeCutScreenShader() { return galesWakeCutScreenShader; }
    public static ShaderInstance getGalesWakeCutShardShader() { return galesWakeCutShardShader; }
    /**
     * Last getter. There are no getters for uniform handles, which are read straight from the
     * public static fields.
     */
    public static ShaderInstance getGalesWakeGroundPreviewShader() { return galesWakeGroundPreviewShader; }
}
