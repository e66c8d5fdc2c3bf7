/*
 * Registers NihilBlockRenderer for the nihil block entity type on the client mod event bus. Each
 * time the block is drawn, it takes exactly one of three outcomes. It emits neighbour-culled faces
 * from NihilBlockMeshBuilder.emitShadowBlock, marks the entity for NihilBlockWorldRenderer, or
 * hands the block to NihilAppleModelRenderer. The checks run in a fixed order: mirror capture,
 * then a shader-pack shadow pass, then whether NihilBlockWorldRenderer is available.
 */
package com.renvivel.goeticlegacy.client.visual.nihilblock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.common.block.entity.NihilBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

// Тонкий BER: здесь только выбор прохода для вывода декорации.
// При шейдерпаке в проходе теней рисуется отсечённая геометрия; в захвате зеркала
// она рисуется только без шейдерпака, а без нативного пути блок рисуется через NihilAppleModelRenderer.
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NihilBlockRenderer implements BlockEntityRenderer<NihilBlockEntity> {

    @SubscribeEvent
    public static void registerNihilRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.NIHIL_BLOCK.get(),
                context -> new NihilBlockRenderer());
    }

    @Override
    public void m_6922_(NihilBlockEntity entity, float partialTicks, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Boolean.TRUE.equals treats a null result the same as false.
        boolean iris = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        // Mirror capture returns here in every case, so with a shader pack active the block draws
        // nothing during capture.
        if (MirrorReflectionRenderer.isCapturing()) {
            if (!iris) {
                emitCulledShadowOrFallback(entity, poseStack, bufferSource, packedLight, packedOverlay);
            }
            return;
        }
        if (iris && NihilAppleModelRenderer.isShadowPass()) {
            emitCulledShadowOrFallback(entity, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }

        // This point is reached only outside mirror capture and outside a shader-pack shadow pass.
        if (NihilBlockWorldRenderer.isAvailable()) {
            // Nothing drawn here; the world renderer owns the geometry.
            NihilBlockWorldRenderer.markVisible(entity);
            return;
        }

        // Fallback: draw the block model by its registry path.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(entity.m_58900_().m_60734_());
        // A block with no registry key draws nothing.
        if (id != null) {
            NihilAppleModelRenderer.renderNihilBlock(id.m_135815_(), poseStack, bufferSource,
                    packedLight, packedOverlay);
        }
    }

    private static void emitCulledShadowOrFallback(NihilBlockEntity entity,
            PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        Level level = entity.m_58904_();
        // Without a level, neighbours can't be looked up, so nothing is drawn; a non-nihil variant
        // likewise draws nothing.
        if (level == null) {
            return;
        }
        NihilBlockMeshBuilder.Variant variant = NihilBlockWorldRenderer.variantOf(entity.m_58900_());
        if (!variant.isNihil()) {
            return;
        }

        BlockPos pos = entity.m_58899_();
        // One mutable position is reused for all six neighbour lookups of this block. This works
        // because each lookup finishes before the next position is set.
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        VertexConsumer out = bufferSource.m_6299_(
                RenderType.m_110452_(NihilBlockWorldRenderer.NIHIL_BLOCK_TEXTURE));
        PoseStack.Pose pose = poseStack.m_85850_();

        // emitShadowBlock emits block-local positions in [0, 1]. Each vertex is written with four
        // fixed 255 values, the given overlay and light, and the face normal.
        NihilBlockMeshBuilder.emitShadowBlock(
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                variant,
                (x, y, z) -> NihilBlockWorldRenderer.variantOf(
                        level.m_8055_(scratch.m_122178_(x, y, z))),
                (x, y, z, u, v, nx, ny, nz) -> out.m_252986_(pose.m_252922_(), x, y, z)
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(u, v)
                        .m_86008_(packedOverlay)
                        .m_85969_(packedLight)
                        .m_252939_(pose.m_252943_(), nx, ny, nz)
                        .m_5752_());
    }
}
