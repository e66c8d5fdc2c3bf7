/*
 * Loads the Starfall shader programs and textures on the client and keeps them in package-private
 * static fields. On resource reload, a listener added by registerTextures loads a fixed set of
 * textures. On shader registration, register reloads the meteor recipe, clears every shader field
 * and queues each program with a callback that stores it in its field. Eleven programs are
 * required, and a failure in any of them propagates out of register. The other six are optional: a
 * failure is logged and the field stays null.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.render.GeomancyScreenEffects;
import com.renvivel.goeticlegacy.client.render.IntelShaderCompatibility;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StarfallShaders {
    /**
     * Both sky programs are stored in the same `sky` field, so isFullSky is the only way to tell
     * which one loaded.
     */
    private static final ResourceLocation SKY_FULL = id("starfall_sky");
    private static final ResourceLocation SKY_INTEL = id("starfall_sky_intel");
    /**
     * Cached string form of the full sky id, so isFullSky compares against a prebuilt string on
     * each call.
     */
    private static final String SKY_FULL_NAME = SKY_FULL.toString();

    /**
     * Each slot is filled only by its registration callback in register and is reset to null at
     * the start of every registration pass.
     */
    static ShaderInstance sky;
    static ShaderInstance circle;
    static ShaderInstance meteor;
    static ShaderInstance beam;
    static ShaderInstance column;
    static ShaderInstance columnFill;
    static ShaderInstance pool;
    static ShaderInstance poolDust;
    static ShaderInstance comet;
    static ShaderInstance cometEmission;
    static ShaderInstance screen;
    static ShaderInstance intro;
    static ShaderInstance plate;
    static ShaderInstance dust;
    static ShaderInstance impactField;
    /**
     * Not part of the null reset: it is replaced by a fresh StarfallMeteorRecipe.load result on
     * each registration pass, before any program is queued.
     */
    static StarfallMeteorRecipe.Recipe meteorRecipe;
    static ShaderInstance columnIntegrate;
    static ShaderInstance columnComposite;

    private StarfallShaders() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Expects a non-null shader. Returns true when its m_173365_() value equals the full sky id
     * string, and false for the Intel variant or any other program.
     */
    static boolean isFullSky(ShaderInstance shader) {
        return SKY_FULL_NAME.equals(shader.m_173365_());
    }

    /**
     * Preloads the Starfall textures on every resource reload.
     */
    @SubscribeEvent
    public static void registerTextures(RegisterClientReloadListenersEvent event) {
        // On each reload the listener passes nineteen fixed texture locations to m_118506_: three
        // from GeomancyScreenEffects, twelve from the loop and four more after it.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            textures.m_118506_(GeomancyScreenEffects.CRYSTAL);
            textures.m_118506_(GeomancyScreenEffects.FLOW);
            textures.m_118506_(GeomancyScreenEffects.VEINS);
            // Roles 0 to 5 give role_0.png to role_5.png under graphic_r04 and halo_0.png to
            // halo_5.png under graphic_r13.
            for (int role = 0; role < 6; role++) {
                textures.m_118506_(id("textures/effect/starfall/graphic_r04/role_" + role + ".png"));
                textures.m_118506_(id("textures/effect/starfall/graphic_r13/halo_" + role + ".png"));
            }
            textures.m_118506_(id("textures/effect/meteor_r2/b01/starfall_column_noise.png"));
            textures.m_118506_(id("textures/effect/starfall/column_fill_noise.png"));
            textures.m_118506_(id("textures/misc/nebula_field.png"));
            textures.m_118506_(id("textures/misc/day_cloud_field.png"));
        });
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The recipe is loaded before any program, so it is refreshed even when a required program
        // later throws out of this method.
        meteorRecipe = StarfallMeteorRecipe.load(event.getResourceProvider());
        // All seventeen shader fields are cleared because the callbacks only assign on success.
        // Without this reset, an optional program that fails would keep its instance from the
        // previous pass.
        impactField = screen = dust = intro = plate = cometEmission = null;
        comet = poolDust = pool = columnFill = column = beam = meteor = circle = sky = columnComposite = columnIntegrate = null;
        // SKY_INTEL is chosen when IntelShaderCompatibility reports an active Intel GPU, otherwise
        // SKY_FULL. Either one ends up in sky.
        ResourceLocation skyId = IntelShaderCompatibility.isActiveGpuIntel() ? SKY_INTEL : SKY_FULL;
        LogUtils.getLogger().info("[Starfall] Registering sky shader {}", skyId);
        // Required programs are built outside any try, so an IOException from the ShaderInstance
        // constructor leaves register and later programs are not queued.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), skyId, DefaultVertexFormat.f_85814_), shader -> sky = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_circle"), DefaultVertexFormat.f_85817_), shader -> circle = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_intro"), DefaultVertexFormat.f_85817_), shader -> intro = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_plate"), DefaultVertexFormat.f_85817_), shader -> plate = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_meteor"), DefaultVertexFormat.f_85818_), shader -> meteor = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_beam"), DefaultVertexFormat.f_85818_), shader -> beam = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_column"), DefaultVertexFormat.f_85818_), shader -> column = shader);
        // Optional: a failure is logged as a warning and columnFill stays null.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_column_fill"), DefaultVertexFormat.f_85814_), shader -> columnFill = shader);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Starfall optional column filling unavailable", failure);
        }
        // Integrate and composite share one try. A failure in integrate skips composite. A failure
        // in composite can leave columnIntegrate registered while columnComposite stays null.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_column_integrate"), DefaultVertexFormat.f_85814_), shader -> columnIntegrate = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_column_composite"), DefaultVertexFormat.f_85814_), shader -> columnComposite = shader);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Starfall optional integration reuse unavailable", failure);
        }
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_pool"), DefaultVertexFormat.f_85817_), shader -> pool = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_pool_dust"), DefaultVertexFormat.f_85819_), shader -> poolDust = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_comet"), DefaultVertexFormat.f_85818_), shader -> comet = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_comet_emission"), DefaultVertexFormat.f_85818_), shader -> cometEmission = shader);
        // Each remaining optional program has its own try, so one failing does not stop the next
        // from being queued.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_impact_field"), DefaultVertexFormat.f_85814_), shader -> impactField = shader);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Starfall optional world impact field unavailable", failure);
        }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_screen"), DefaultVertexFormat.f_85814_), shader -> screen = shader);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Starfall optional screen shader unavailable", failure);
        }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("starfall_dust"), DefaultVertexFormat.f_85818_), shader -> dust = shader);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Starfall optional dust shader unavailable", failure);
        }
    }

}
