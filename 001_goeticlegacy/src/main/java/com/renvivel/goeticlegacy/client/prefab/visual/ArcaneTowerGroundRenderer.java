/*
 * Draws a translucent ground overlay beneath each tower-ground domain, using one shader for the
 * base layer and another for emission. Shader instances are captured when the shaders are
 * registered, and render skips all drawing until both exist. Each frame, render first re-samples
 * the nearby blocks of each tower (refreshGround, at most once every 10 ages) into a cached list
 * of face boxes. It then hands a pass object to the shared rift surface batch, which calls back
 * for body and emission passes. Every pass draws each tower's cached faces while uploading the
 * positions and radii of all towers, so each field's shader sees its neighbours.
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
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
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
     * Set only by the registration callback; null until shaders load, which makes render a no-op.
     */
    private static ShaderInstance groundShader;
    private static ShaderInstance emissionShader;

    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "arcane_tower_ground"),
                DefaultVertexFormat.f_85814_
        ), shader -> groundShader = shader);
        event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "arcane_tower_ground_emission"),
                DefaultVertexFormat.f_85814_
        ), shader -> emissionShader = shader);
    }

    private ArcaneTowerGroundRenderer() {}

    /**
     * The domains list is passed whole to refreshGround so blocks owned by any domain, not only
     * towers, are left out of the sampled ground.
     */
    static void render(RenderLevelStageEvent event, List<PrefabVisualDirector.State> domains) {
        Minecraft mc = Minecraft.m_91087_();
        List<PrefabVisualDirector.State> towers = domains.stream().filter(PrefabVisualDirector.State::towerGround).toList();
        if (groundShader == null || emissionShader == null || mc.f_91073_ == null || towers.isEmpty()) return;
        for (PrefabVisualDirector.State tower : towers) refreshGround(tower, domains);

        Vec3 camera = event.getCamera().m_90583_();
        // Rotation-only view matrix; translation is added per tower so vertex coordinates stay
        // small and relative to that tower.
        Matrix4f view = new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        Matrix4f projectionView = new Matrix4f(event.getProjectionMatrix()).mul(view);
        float partialTick = event.getPartialTick();
        RiftMainRenderer.renderSurfaceBatch(mc.m_91385_(), (noise, cracks) -> new RiftMainRenderer.BatchPass() {
            @Override
            public void bodies(boolean applyColor) {
                draw(0, applyColor);
            }

            @Override
            public void emission(boolean applyColor) {
                draw(1, applyColor);
            }

            @Override
            public void emission(boolean applyColor, boolean bloomEmission) {
                draw(bloomEmission ? 2 : 1, applyColor);
            }

            // emissionPass is 0 for bodies (ground shader, alpha blend), 1 for emission and 2 for
            // bloom emission (emission shader, additive ONE/ONE); the same number is fed to
            // RenderEmission.
            private void draw(int emissionPass, boolean applyColor) {
                ShaderInstance shader = emissionPass == 0 ? groundShader : emissionShader;
                RenderSystem.enableDepthTest();
                // Depth is tested but not written, so overlapping translucent layers do not hide
                // one another.
                RenderSystem.depthMask(false);
                // Culling is off so the flat quads show regardless of vertex winding or viewing
                // side.
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                if (emissionPass == 0) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                else RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);

                shader.m_173350_("Noise", noise);
                shader.m_173350_("Cracks", cracks);
                shader.m_173356_("OutputSrgb").m_5985_(applyColor ? 1.0F : 0.0F);
                shader.m_173356_("RenderEmission").m_5985_(emissionPass);
                shader.m_173356_("FieldCount").m_5985_(towers.size());
                for (int current = 0; current < towers.size(); current++) {
                    PrefabVisualDirector.State tower = towers.get(current);
                    if (tower.groundFaces.isEmpty()) continue;
                    double towerBase = tower.origin.m_123342_();
                    // Camera expressed relative to the tower's centre in x/z and its origin height
                    // in y, matching the space in which groundFaces were stored.
                    Vec3 relativeCamera = camera.m_82492_(tower.center.f_82479_, towerBase, tower.center.f_82481_);
                    shader.m_173356_("GroundMvp").m_5679_(new Matrix4f(projectionView).translate(
                            (float) -relativeCamera.f_82479_, (float) -relativeCamera.f_82480_, (float) -relativeCamera.f_82481_));
                    // Scaled by 0.55 and sent as (x, z, y), so the shader receives the horizontal
                    // pair first.
                    shader.m_173356_("CameraLocal").m_5889_((float) relativeCamera.f_82479_ * 0.55F,
                            (float) relativeCamera.f_82481_ * 0.55F, (float) relativeCamera.f_82480_ * 0.55F);
                    shader.m_173356_("FlowTime").m_5985_(tower.sequenceTime(partialTick) / 20.0F);
                    shader.m_173356_("CurrentField").m_5985_(current);
                    // Every field is written relative to the current tower. Example: towers at
                    // x=100 and x=130, drawing the first, slot 1 gets x offset 30 and its own
                    // radius; FieldBases holds the height difference of origins.
                    for (int slot = 0; slot < towers.size(); slot++) {
                        PrefabVisualDirector.State field = towers.get(slot);
                        shader.m_173356_("Fields[" + slot + "]").m_5805_(
                                (float) (field.center.f_82479_ - tower.center.f_82479_),
                                (float) (field.center.f_82481_ - tower.center.f_82481_),
                                field.groundRadius(partialTick), 0.0F);
                        shader.m_173356_("FieldBases[" + slot + "]").m_5985_(
                                (float) (field.origin.m_123342_() - towerBase));
                    }
                    RenderSystem.setShader(() -> shader);
                    BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                    buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                    // One flat quad per box at its upper height, spanning its x and z extents.
                    for (AABB face : tower.groundFaces) {
                        buffer.m_5483_(face.f_82288_, face.f_82292_, face.f_82290_).m_5752_();
                        buffer.m_5483_(face.f_82288_, face.f_82292_, face.f_82293_).m_5752_();
                        buffer.m_5483_(face.f_82291_, face.f_82292_, face.f_82293_).m_5752_();
                        buffer.m_5483_(face.f_82291_, face.f_82292_, face.f_82290_).m_5752_();
                    }
                    BufferUploader.m_231202_(buffer.m_231175_());
                }
                RenderSystem.disableBlend();
            }
        });
    }

    /**
     * Fills tower.groundFaces with box shapes offset into tower-local space; cached for 10 ages.
     */
    private static void refreshGround(PrefabVisualDirector.State tower, List<PrefabVisualDirector.State> domains) {
        // Resample when never sampled, when age went backwards, or after 10 ages: sampled at 100,
        // ages 100–109 reuse the cache and 110 resamples.
        if (tower.groundSampleAge != Integer.MIN_VALUE
                && tower.age >= tower.groundSampleAge
                && tower.age - tower.groundSampleAge < 10) return;
        tower.groundSampleAge = tower.age;
        ArrayList<AABB> faces = new ArrayList<>();
        int cx = (int) Math.floor(tower.center.f_82479_);
        int cz = (int) Math.floor(tower.center.f_82481_);
        int base = tower.origin.m_123342_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans a 25×25 column grid centred on the tower, each column from base+1 down to base-4.
        for (int x = cx - 12; x <= cx + 12; x++) {
            for (int z = cz - 12; z <= cz + 12; z++) {
                pos.m_122178_(x, base, z);
                // Columns whose base position fails this level check contribute no faces.
                if (!tower.level.m_46805_(pos)) continue;
                for (int y = base + 1; y >= base - 4; y--) {
                    pos.m_122178_(x, y, z);
                    boolean owned = false;
                    for (PrefabVisualDirector.State domain : domains) {
                        if (domain.ownsGroundBlock(pos)) {
                            owned = true;
                            break;
                        }
                    }
                    // Blocks owned by any domain are passed over and the scan keeps going down the
                    // column.
                    if (owned) continue;
                    BlockState block = tower.level.m_8055_(pos);
                    // Skips blocks matching any of these tests, so the search continues to the
                    // block below.
                    if (block.m_60795_()
                            || block.m_204336_(BlockTags.f_13035_)
                            || block.m_60734_() instanceof BushBlock
                            || block.m_60812_(tower.level, pos).m_83281_()) continue;
                    List<AABB> boxes = block.m_60808_(tower.level, pos).m_83299_();
                    int faceCount = 0;
                    for (AABB box : boxes) {
                        // Boxes whose top lies above base+2 are left out.
                        if (y + box.f_82292_ > base + 2.0) continue;
                        // Lift the face slightly above the block surface.
                        faces.add(box.m_82386_(x - tower.center.f_82479_, y - base + 0.016, z - tower.center.f_82481_));
                        // At most 8 boxes are kept per block.
                        if (++faceCount == 8) break;
                    }
                    // The first block passing the filters ends the column, even when every box was
                    // left out.
                    break;
                }
            }
        }
        // Replaced as a whole, so passes already holding the old list are not changed by later
        // samples.
        tower.groundFaces = List.copyOf(faces);
    }
}
