/*
 * Drives the weights of a full-screen shader effect from the local player's crystallization and
 * arcanization effects. The client tick and the frame hook both reset state when the level or
 * player object changes or the player is missing or not alive. frame also advances the shared
 * GeomancyScreenTransition by a clamped frame time unless the game is paused. crystal, arcane and
 * visible scale the transition weights by an options value clamped to 0..1, and bind pushes
 * textures, these weights and config values into a shader.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GeomancyScreenEffects {
    public static final ResourceLocation CRYSTAL = id("textures/effect/geomancy_screen/crystal_field.png");
    public static final ResourceLocation FLOW = id("textures/effect/rift_main/electric_noises.png");
    public static final ResourceLocation VEINS = id("textures/effect/rift_main/trail_cracked_hollow.png");

    private static final GeomancyScreenTransition TRANSITION = new GeomancyScreenTransition();

    /**
     * The level and player last seen, compared by identity; a change in either clears the
     * transition, so no fade carries over to a new level or player object.
     */
    private static Object level;
    private static Object player;
    /**
     * Nanosecond timestamp of the previous frame; 0 means none yet, which makes the next dt 0.
     */
    private static long lastFrame;

    private GeomancyScreenEffects() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    private static boolean valid(Minecraft mc) {
        return mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91074_.m_6084_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!valid(mc) || level != mc.f_91073_ || player != mc.f_91074_) {
            clear();
        }
    }

    // now 为纳秒时间戳，帧间隔限制在 0..0.1 秒。
    public static void frame(long now) {
        Minecraft mc = Minecraft.m_91087_();
        if (!valid(mc)) {
            clear();
            return;
        }
        if (level != mc.f_91073_ || player != mc.f_91074_) {
            clear();
            level = mc.f_91073_;
            player = mc.f_91074_;
        }
        // For example, frames 16,000,000 ns apart give dt 0.016, a 2 s stall is capped at 0.1, and
        // a timestamp earlier than the last gives 0.
        double dt = lastFrame == 0L ? 0.0 : Math.min(0.1, Math.max(0.0, (now - lastFrame) / 1_000_000_000.0));
        lastFrame = now;
        // 游戏暂停时冻结转场。
        if (!mc.m_91104_()) {
            TRANSITION.advance(dt,
                    mc.f_91074_.m_21023_(ModEffects.CRYSTALLIZATION.get()),
                    mc.f_91074_.m_21023_(ModEffects.ARCANIZATION.get()));
        }
    }

    /**
     * Returns 0 unless the state is valid and mc.m_91288_() is the local player, which hides both
     * weights in other cases.
     */
    private static float scale() {
        Minecraft mc = Minecraft.m_91087_();
        return valid(mc) && mc.m_91288_() == mc.f_91074_
                ? (float) Math.max(0.0, Math.min(1.0, mc.f_91066_.m_231924_().m_231551_()))
                : 0.0F;
    }

    // arcane 生效时结晶场随之淡出。
    public static float crystal() {
        return TRANSITION.crystal() * scale();
    }

    public static float arcane() {
        return TRANSITION.arcane() * scale();
    }

    public static boolean visible() {
        // The small threshold treats near-zero weights left at the end of a fade as invisible.
        return crystal() + arcane() > 0.0001F;
    }

    public static void bind(ShaderInstance shader) {
        bindTexture(shader, "Crystal", CRYSTAL, 2);
        bindTexture(shader, "PortalFlow", FLOW, 3);
        bindTexture(shader, "PortalVeins", VEINS, 4);
        // Reads the level directly, so bind needs a loaded level.
        shader.m_173356_("CrystalWeight").m_5985_(crystal());
        shader.m_173356_("ArcaneWeight").m_5985_(arcane());
        // Game time plus mc.m_91296_(), divided by 20; for example, 400 ticks gives 20.0.
        shader.m_173356_("MaterialClock")
                .m_5985_((float) ((Minecraft.m_91087_().f_91073_.m_46467_() + Minecraft.m_91087_().m_91296_()) / 20.0));
        shader.m_173356_("RimGlow").m_5985_(SpellVisualConfig.BLOOM.get() ? 1.0F : 0.0F);
        shader.m_173356_("MaterialLow").m_5985_(SpellVisualConfig.GEOMANCY_SCREEN_DETAIL.get() ? 0.0F : 1.0F);
        // BuffCoverage 为 0..1 的覆盖率，BuffPixels 为像素块大小（0 表示 HD）。
        shader.m_173356_("BuffCoverage").m_5985_(ClientConfig.GEOMANCY_SCREEN_COVERAGE.get() / 100.0F);
        shader.m_173356_("BuffPixels").m_5985_(pixelSize(ClientConfig.GEOMANCY_SCREEN_PIXELS.get()));
    }

    private static float pixelSize(ClientConfig.GeomancyScreenPixels pixels) {
        return switch (pixels) {
            case HD -> 0.0F;
            case PIXELS_4 -> 4.0F;
            case PIXELS_8 -> 8.0F;
            case PIXELS_12 -> 12.0F;
        };
    }

    /**
     * Passes the same texture id to the named sampler and to RenderSystem's slot.
     */
    private static void bindTexture(ShaderInstance shader, String name, ResourceLocation location, int slot) {
        int texture = Minecraft.m_91087_().m_91097_().m_118506_(location).m_117963_();
        shader.m_173350_(name, texture);
        RenderSystem.setShaderTexture(slot, texture);
    }

    /**
     * Also zeroes lastFrame, so the first frame after a reset advances by 0.
     */
    private static void clear() {
        TRANSITION.clear();
        player = null;
        level = null;
        lastFrame = 0L;
    }
}
