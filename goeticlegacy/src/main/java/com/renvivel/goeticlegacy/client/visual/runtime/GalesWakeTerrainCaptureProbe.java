/*
 * A client chat command arms a one-shot diagnostic capture of the terrain around the camera,
 * optionally with the sky. The next AFTER_LEVEL render stage takes the armed request. It checks
 * that the same level is still loaded, renders six cube faces through GalesWakeBlockScene, and
 * hands the result to export. Export reads each face's color and depth textures back from OpenGL
 * and writes PNG images, raw float depth files and JSON metadata into a new timestamped directory.
 * The three static fields carry the request from the command to the render handler.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeTerrainCaptureProbe {
    /**
     * Non-null means a capture is armed, and it holds the level that was loaded when the command
     * ran; it is cleared when the request is used or on logout.
     */
    private static ClientLevel pendingLevel;
    private static int radius;
    private static boolean includeSky;

    private GalesWakeTerrainCaptureProbe() {
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        // Command tree: the bare command arms terrain-only at radius 6, an integer argument 2..8
        // sets that radius, and "sky" arms sky mode at radius 16 or with its own integer argument
        // 2..32.
        event.getDispatcher().register(Commands.m_82127_("gl_galeswake_terrain_capture")
                .executes(c -> arm(6, false))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(2, 8))
                        .executes(c -> arm(IntegerArgumentType.getInteger(c, "radius"), false)))
                .then(Commands.m_82127_("sky").executes(c -> arm(16, true))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(2, 32))
                                .executes(c -> arm(IntegerArgumentType.getInteger(c, "radius"), true)))));
    }

    /**
     * Returns 0 when there is no level or player, so the command counts as failed and nothing is
     * armed; otherwise it stores the request, tells the player in chat, and returns 1.
     */
    private static int arm(int value, boolean sky) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return 0;
        pendingLevel = mc.f_91073_;
        radius = value;
        includeSky = sky;
        mc.f_91074_.m_5661_(Component.m_237113_(sky
                ? "下一帧导出原版天空背景+有限地形；不含云/实体，范围外地形仍未知。仅诊断，可能明显停顿。"
                : "下一帧导出六向近景地形；不含天空/实体，遇流体/方块实体/半透明则拒绝。仅诊断，可能短暂停顿。"), false);
        return 1;
    }

    /**
     * Dropping the request here stops a capture armed in one session from firing in a later one.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { pendingLevel = null; }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || pendingLevel == null) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel expected = pendingLevel;
        // The request is cleared before any check or work, so each arming gives at most one
        // attempt, even if the level changed or the capture throws.
        pendingLevel = null;
        // Only capture the level the command was armed in.
        if (mc.f_91073_ != expected || mc.f_91074_ == null) return;
        // All faces are captured around the camera position of this frame.
        Vec3 origin = event.getCamera().m_90583_();
        GalesWakeSkyScene.State skyState = null;
        // Try-with-resources skips null resources, so the sky shader and sky scene are simply
        // absent in terrain-only mode; everything is closed in reverse order before the catch
        // runs. Sky mode passes larger limits to the block scene.
        try (GalesWakeSceneViewCapture.CaptureState guard = new GalesWakeSceneViewCapture.CaptureState();
             ShaderInstance shader = new ShaderInstance(mc.m_91098_(),
                 ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_block_replay"), DefaultVertexFormat.f_85811_);
             ShaderInstance skyShader = includeSky ? new ShaderInstance(mc.m_91098_(),
                 ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_sky_replay"), DefaultVertexFormat.f_85818_) : null;
             GalesWakeSkyScene sky = includeSky ? new GalesWakeSkyScene(skyState = GalesWakeSkyScene.world(mc, event.getPartialTick()), skyShader,
                 mc.m_91097_().m_118506_(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/sun.png")).m_117963_(),
                 mc.m_91097_().m_118506_(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/moon_phases.png")).m_117963_()) : null;
             GalesWakeSceneViewCapture capture = GalesWakeBlockScene.captureWorld(mc, origin,
                 new GalesWakeBlockScene.Limits(radius, includeSky ? 600000 : 200000, includeSky ? 1_000_000_000L : 150_000_000L),
                 shader, 256, sky)) {
            Path base = mc.f_91069_.toPath().resolve(includeSky ? "screenshots/galeswake-a19-sky" : "screenshots/galeswake-a18-terrain");
            Files.createDirectories(base);
            // The timestamp prefix orders the runs, and createTempDirectory adds a unique suffix,
            // so two captures in the same second get separate directories.
            Path directory = Files.createTempDirectory(base, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-");
            export(capture, directory, radius, includeSky
                    ? "normal overworld sky recipe + bounded terrain; outside cube unknown; NO clouds/distant terrain beyond radius/entities/fluids/custom sky support"
                    : "terrain-only; no sky/distant world/entities/fluids");
            // skyState is only assigned inside the sky-scene expression, so sky-inputs.json is
            // written in sky mode only.
            if (skyState != null) Files.writeString(directory.resolve("sky-inputs.json"), new GsonBuilder().setPrettyPrinting().create().toJson(skyState));
            mc.f_91074_.m_5661_(Component.m_237113_("地形诊断已保存：" + directory), false);
        } catch (Exception failure) {
            LoggerFactory.getLogger(GalesWakeTerrainCaptureProbe.class).warn("A18 terrain probe failed", failure);
            mc.f_91074_.m_5661_(Component.m_237113_("地形诊断未完成：" + failure.getMessage() + "；大招画面未切换。"), false);
        }
    }

    /**
     * Convenience overload that uses the terrain-only scope text.
     */
    static void export(GalesWakeSceneViewCapture capture, Path directory, int radius) throws IOException { export(capture, directory, radius, "terrain-only; no sky/distant world/entities/fluids"); }
    static void export(GalesWakeSceneViewCapture capture, Path directory, int radius, String scope) throws IOException {
        // Save pixel-pack state so tightly packed reads can be restored afterwards.
        int pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int[] keys = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS};
        int[] values = new int[keys.length];
        for (int i = 0; i < keys.length; i++) values[i] = GL11.glGetInteger(keys[i]);
        try (EffectRenderState guard = new EffectRenderState()) {
            // With no pixel-pack buffer bound, glGetTexImage writes into the client ByteBuffer and
            // does not treat it as an offset into a buffer object.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            // Alignment 1 and zero row length and skips give tightly packed rows, which the index
            // math (y * size + x) * 4 below depends on.
            for (int key : keys) GL11.glPixelStorei(key, key == GL11.GL_PACK_ALIGNMENT ? 1 : 0);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("scope", scope);
            metadata.addProperty("tick", capture.sceneTick());
            metadata.addProperty("radius", radius);
            metadata.add("origin", new GsonBuilder().create().toJsonTree(new double[]{capture.origin().f_82479_, capture.origin().f_82480_, capture.origin().f_82481_}));
            JsonArray faces = new JsonArray();
            String[] names = {"px", "nx", "py", "ny", "pz", "nz"};
            for (GalesWakeSceneViewCapture.Face face : capture.faces()) {
                RenderSystem.bindTexture(face.color());
                // Only the width of level 0 is read and is also used as the height, so every face
                // texture must be square.
                int size = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                ByteBuffer pixels = BufferUtils.createByteBuffer(size * size * 4);
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                try (NativeImage image = new NativeImage(size, size, false)) {
                    // GL rows are bottom-up; flip them for the PNG.
                    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                        int at = (y * size + x) * 4;
                        // Packs the R, G, B, A bytes with R in the low byte, the ABGR int that
                        // NativeImage takes; opaque red (255, 0, 0, 255) becomes 0xFF0000FF.
                        int abgr = (pixels.get(at) & 255) | ((pixels.get(at + 1) & 255) << 8) | ((pixels.get(at + 2) & 255) << 16) | ((pixels.get(at + 3) & 255) << 24);
                        // GL row 0 goes to image row size - 1; with size 256, y = 0 lands on row
                        // 255.
                        image.m_84988_(x, size - 1 - y, abgr);
                    }
                    // face.direction() indexes names, so it must be in 0..5; the color file is
                    // named, for example, px-color.png.
                    image.m_85066_(directory.resolve(names[face.direction()] + "-color.png"));
                }
                RenderSystem.bindTexture(face.depth());
                FloatBuffer depth = BufferUtils.createFloatBuffer(size * size);
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
                // BufferUtils buffers use native byte order, so the floats are copied into a
                // little-endian heap buffer to fix the file's byte order; a 256 face gives 262144
                // bytes.
                ByteBuffer raw = ByteBuffer.allocate(size * size * 4).order(ByteOrder.LITTLE_ENDIAN);
                raw.asFloatBuffer().put(depth);
                Files.write(directory.resolve(names[face.direction()] + "-depth-f32le.bin"), raw.array());
                JsonObject info = new JsonObject();
                info.addProperty("name", names[face.direction()]);
                info.addProperty("face", face.direction());
                info.addProperty("size", size);
                // JOML's get(float[]) fills the array in column-major order, which matches the
                // depthFormat note.
                info.add("projection", new GsonBuilder().create().toJsonTree(face.projection().get(new float[16])));
                info.add("view", new GsonBuilder().create().toJsonTree(face.view().get(new float[16])));
                faces.add(info);
            }
            metadata.addProperty("depthFormat", "float32 little-endian, OpenGL depth [0,1], bottom row first; PNG is top row first; matrices column-major");
            metadata.add("faces", faces);
            Files.writeString(directory.resolve("capture.json"), new GsonBuilder().setPrettyPrinting().create().toJson(metadata));
        } finally {
            // Runs even if a write fails, restoring the caller's pack parameters and buffer
            // binding that were saved above.
            for (int i = 0; i < keys.length; i++) GL11.glPixelStorei(keys[i], values[i]);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pack);
        }
    }
}
