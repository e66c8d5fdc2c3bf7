// Stand-in for net.minecraft.client.renderer.FogRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

/** The fog of a frame: its colour and, for the sky and the terrain, how near it starts and where it is full. */
public class FogRenderer {
    /** The fog colour of the biomes (the stand-in's biomes all have the plains' #C0D8FF). */
    private static final Vec3 BIOME_FOG = new Vec3(0xC0 / 255.0D, 0xD8 / 255.0D, 0xFF / 255.0D);
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;
    private static int targetBiomeFog;
    private static int previousBiomeFog;
    private static long biomeChangedTime;

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }

    /**
     * setupColor: the biomes' fog colour as the level's sky effects dim it by the sky's brightness, then as
     * Forge's ComputeFogColor leaves it; the screen is cleared to it.
     */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount) {
        Vec3 color = level.m_104583_().m_5927_(BIOME_FOG, level.m_104811_(partialTick));
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partialTick,
                Minecraft.m_91087_().f_91063_, (float) color.f_82479_, (float) color.f_82480_, (float) color.f_82481_);
        MinecraftForge.EVENT_BUS.post(event);
        fogRed = event.getRed();
        fogGreen = event.getGreen();
        fogBlue = event.getBlue();
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    /** levelFogColor: the shaders' fog colour is the level's. */
    public static void levelFogColor() {
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue, 1.0F);
    }

    /**
     * setupFog: the sky's fog from the eye to the far plane, the terrain's from a tenth of it (4 to 64 blocks)
     * before it (no thick fog is kept). Forge's RenderFog then gets the distances, which the shaders take as
     * it leaves them when it is cancelled.
     */
    public static void setupFog(Camera camera, FogMode mode, float farPlaneDistance, float partialTick) {
        float start = mode == FogMode.FOG_SKY ? 0.0F : farPlaneDistance - Mth.m_14036_(farPlaneDistance / 10.0F, 4.0F, 64.0F);
        float end = farPlaneDistance;
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(mode, Minecraft.m_91087_().f_91063_, camera, partialTick,
                start, end);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            start = event.getNearPlaneDistance();
            end = event.getFarPlaneDistance();
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
    }
}
