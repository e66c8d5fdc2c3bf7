/*
 * Draws a shader-driven ground effect on the client for prefab states whose towerGround flag is
 * set. Two shaders are registered on the mod bus and kept in static fields, and render does
 * nothing until both exist. Each frame, render first re-samples block shapes around each tower
 * through refreshGround, which caches flat boxes relative to the tower's center and base height.
 * It then hands a pass to RiftMainRenderer.renderSurfaceBatch, which calls back to draw the body,
 * emission or bloom-only layer. Each tower is drawn with uniforms that describe all towers'
 * centers, radii and bases.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArcaneTowerGroundRenderer {
    /**
     * Set by the registration callbacks; these stay null until shaders load, and render checks
     * both before drawing.
     */
    private static ShaderInstance groundShader;
    private static ShaderInstance emissionShader;

    /**
     * Both shaders use the same vertex format as the quads built in draw, so the uploaded buffer
     * matches their inputs. If registration runs again, the callbacks replace the static fields.
     */
    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "arcane_tower_ground"),
                        DefaultVertexFormat.f_85814_),
                shader -> groundShader = shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "arcane_tower_ground_emission"),
                        DefaultVertexFormat.f_85814_),
                shader -> emissionShader = shader);
    }

    private ArcaneTowerGroundRenderer() {
    }

    static void render(RenderLevelStageEvent event, List<PrefabVisualDirector.State> domains) {
        Minecraft mc = Minecraft.m_91087_();
        // Only towerGround states are drawn, but the full domains list still goes to refreshGround
        // so blocks owned by any domain are excluded.
        List<PrefabVisualDirector.State> towers = domains.stream().filter(PrefabVisualDirector.State::towerGround).toList();
        if (groundShader == null || emissionShader == null || mc.f_91073_ == null || towers.isEmpty()) {
            return;
        }
        // Sampling runs before any pass so groundFaces is current for every layer, and
        // refreshGround limits itself to once per 10 ticks per tower.
        for (PrefabVisualDirector.State tower : towers) {
            refreshGround(tower, domains);
        }

        Vec3 camera = event.getCamera().m_90583_();
        // Rotation only, with no camera translation; the translation is added per tower in draw,
        // matching the tower-relative coordinates stored in groundFaces.
        Matrix4f view = new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        Matrix4f projectionView = new Matrix4f(event.getProjectionMatrix()).mul(view);
        float partialTick = event.getPartialTick();

        RiftMainRenderer.renderSurfaceBatch(mc.m_91385_(), (noise, cracks) -> new RiftMainRenderer.BatchPass() {
            @Override
            public void bodies(boolean outputSrgb) {
                draw(0, outputSrgb);
            }

            @Override
            public void emission(boolean outputSrgb) {
                draw(1, outputSrgb);
            }

            @Override
            public void emission(boolean outputSrgb, boolean bloomOnly) {
                draw(bloomOnly ? 2 : 1, outputSrgb);
            }

            // Mode 0 is the body pass, using the ground shader with alpha blending. Mode 1 is
            // emission and mode 2 is bloom-only emission, both using the emission shader with
            // additive ONE, ONE blending. The mode also reaches the shader as RenderEmission.
            private void draw(int emissionMode, boolean outputSrgb) {
                ShaderInstance shader = emissionMode == 0 ? groundShader : emissionShader;
                RenderSystem.enableDepthTest();
                // Depth is tested but not written, so nearer geometry hides the overlay while
                // later translucent layers are not blocked. Culling is off so the quads show
                // regardless of winding.
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                if (emissionMode == 0) {
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                } else {
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
                }
                shader.m_173350_("Noise", noise);
                shader.m_173350_("Cracks", cracks);
                shader.m_173356_("OutputSrgb").m_5985_(outputSrgb ? 1.0F : 0.0F);
                shader.m_173356_("RenderEmission").m_5985_(emissionMode);
                shader.m_173356_("FieldCount").m_5985_(towers.size());

                for (int current = 0; current < towers.size(); current++) {
                    PrefabVisualDirector.State tower = towers.get(current);
                    if (tower.groundFaces.isEmpty()) {
                        continue;
                    }
                    double base = tower.origin.m_123342_();
                    // Camera position in the tower's frame, with x and z relative to its center
                    // and y relative to its base. For example, camera (10.5, 70, -3), center x 8,
                    // z -1 and base 64 give (2.5, 6, -2).
                    Vec3 relativeCamera = camera.m_82492_(tower.center.f_82479_, base, tower.center.f_82481_);
                    shader.m_173356_("GroundMvp").m_5679_(new Matrix4f(projectionView)
                            .translate((float) -relativeCamera.f_82479_, (float) -relativeCamera.f_82480_, (float) -relativeCamera.f_82481_));
                    // The components go in x, z, y order, each scaled by 0.55; the example above
                    // gives (1.375, -1.1, 3.3).
                    shader.m_173356_("CameraLocal").m_5889_(
                            (float) relativeCamera.f_82479_ * 0.55F,
                            (float) relativeCamera.f_82481_ * 0.55F,
                            (float) relativeCamera.f_82480_ * 0.55F);
                    shader.m_173356_("FlowTime").m_5985_(tower.sequenceTime(partialTick) / 20.0F);
                    shader.m_173356_("CurrentField").m_5985_(current);
                    // Every tower, including the current one, is written as an offset from the
                    // current tower. Fields holds the center x and z differences, the ground
                    // radius and a zero fourth component, and FieldBases holds the base height
                    // difference. The current tower's own offsets are zero.
                    for (int i = 0; i < towers.size(); i++) {
                        PrefabVisualDirector.State field = towers.get(i);
                        shader.m_173356_("Fields[" + i + "]").m_5805_(
                                (float) (field.center.f_82479_ - tower.center.f_82479_),
                                (float) (field.center.f_82481_ - tower.center.f_82481_),
                                field.groundRadius(partialTick),
                                0.0F);
                        shader.m_173356_("FieldBases[" + i + "]").m_5985_(
                                (float) (field.origin.m_123342_() - base));
                    }

                    RenderSystem.setShader(() -> shader);
                    BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                    // Each box becomes one flat quad at a single height spanning its x and z
                    // extent, with vertices carrying position only.
                    buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                    for (AABB face : tower.groundFaces) {
                        buffer.m_5483_(face.f_82288_, face.f_82292_, face.f_82290_).m_5752_();
                        buffer.m_5483_(face.f_82288_, face.f_82292_, face.f_82293_).m_5752_();
                        buffer.m_5483_(face.f_82291_, face.f_82292_, face.f_82293_).m_5752_();
                        buffer.m_5483_(face.f_82291_, face.f_82292_, face.f_82290_).m_5752_();
                    }
                    // Ends and draws the buffer at once with the shader set above, one draw per
                    // tower.
                    BufferUploader.m_231202_(buffer.m_231175_());
                }
                RenderSystem.disableBlend();
            }
        });
    }

    // Re-samples the ground top faces around the tower, at most once every 10 ticks.
    private static void refreshGround(PrefabVisualDirector.State tower, List<PrefabVisualDirector.State> domains) {
        // Throttle check: sampled at age 30, ages 30 to 39 return early and age 40 resamples. An
        // age below the stored one, or the MIN_VALUE sentinel, also forces a resample.
        if (tower.groundSampleAge != Integer.MIN_VALUE && tower.age >= tower.groundSampleAge && tower.age - tower.groundSampleAge < 10) {
            return;
        }
        tower.groundSampleAge = tower.age;
        var faces = new java.util.ArrayList<AABB>();
        // Scans a 25 by 25 grid of columns around the block holding the tower center.
        int cx = (int) Math.floor(tower.center.f_82479_);
        int cz = (int) Math.floor(tower.center.f_82481_);
        int base = tower.origin.m_123342_();
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = cx - 12; x <= cx + 12; x++) {
            for (int z = cz - 12; z <= cz + 12; z++) {
                pos.m_122178_(x, base, z);
                if (!tower.level.m_46805_(pos)) {
                    continue;
                }
                // Walks down six blocks, from one above base to four below, and keeps only the
                // first block that passes every check; owned or rejected blocks let the scan
                // continue lower.
                for (int y = base + 1; y >= base - 4; y--) {
                    pos.m_122178_(x, y, z);
                    boolean owned = false;
                    for (PrefabVisualDirector.State domain : domains) {
                        if (domain.ownsGroundBlock(pos)) {
                            owned = true;
                            break;
                        }
                    }
                    if (owned) {
                        continue;
                    }
                    BlockState block = tower.level.m_8055_(pos);
                    if (block.m_60795_() || block.m_204336_(BlockTags.f_13035_) || block.m_60734_() instanceof BushBlock
                            || block.m_60812_(tower.level, pos).m_83281_()) {
                        continue;
                    }
                    List<AABB> boxes = block.m_60808_(tower.level, pos).m_83299_();
                    int count = 0;
                    for (AABB box : boxes) {
                        // With base 64, a full box at y 65 tops out at 66 and is kept, while a box
                        // 1.5 tall there reaches 66.5 and is skipped.
                        if (y + box.f_82292_ > base + 2.0) {
                            continue;
                        }
                        // Stored relative to the tower center and base, and raised 0.016 so the
                        // face sits just above the block surface instead of on it.
                        faces.add(box.m_82386_(x - tower.center.f_82479_, y - base + 0.016, z - tower.center.f_82481_));
                        // At most eight boxes per block are kept.
                        if (++count == 8) {
                            break;
                        }
                    }
                    // Ends the column after the first accepted block even if all its boxes were
                    // too tall, so lower blocks are never used instead.
                    break;
                }
            }
        }
        // The whole list is replaced with an unmodifiable copy, which draw then reads.
        tower.groundFaces = List.copyOf(faces);
    }

}
