// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws item models: each quad of the model is emitted to the vertex consumer. */
public class ItemRenderer {
    private final ModelManager modelManager;
    private final Map<Item, BakedModel> itemModels = new ConcurrentHashMap<>();

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void registerItemModel(Item item, BakedModel model) {
        itemModels.put(item, model);
    }

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Models come only from registerItemModel here, while vanilla takes them from its item
        // model shaper.
        BakedModel model = itemModels.get(stack.m_41720_());
        if (model == null) {
            return modelManager.m_119409_();
        }
        BakedModel resolved = model.m_7343_().m_173464_(model, stack,
                level instanceof ClientLevel client ? client : null, entity, seed);
        return resolved == null ? modelManager.m_119409_() : resolved;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return m_174264_(stack, level, entity, seed);
    }

    /** The buffer for an item; with foil, a second pass with the glint goes on top. */
    public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean isItem, boolean foil) {
        return foil ? VertexMultiConsumer.m_86168_(buffers.m_6299_(isItem ? RenderType.m_110484_() : RenderType.m_110490_()),
                buffers.m_6299_(type)) : buffers.m_6299_(type);
    }

    public static VertexConsumer m_115184_(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean withGlint) {
        return withGlint ? VertexMultiConsumer.m_86168_(buffers.m_6299_(noEntity ? RenderType.m_110496_() : RenderType.m_110499_()),
                buffers.m_6299_(type)) : buffers.m_6299_(type);
    }

    public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack poseStack,
                          VertexConsumer consumer) {
        // Vanilla reseeds the random with 42 before each face's quads, but this stub uses one
        // unseeded random for all faces.
        RandomSource random = RandomSource.m_216327_();
        for (Direction direction : Direction.values()) {
            m_115162_(poseStack, consumer, model.m_213637_(null, direction, random), stack, light, overlay);
        }
        m_115162_(poseStack, consumer, model.m_213637_(null, null, random), stack, light, overlay);
    }

    public void m_115162_(PoseStack poseStack, VertexConsumer consumer, List<BakedQuad> quads, ItemStack stack,
                          int light, int overlay) {
        PoseStack.Pose pose = poseStack.m_85850_();
        for (BakedQuad quad : quads) {
            // Quads are always drawn white here, while vanilla tints quads that have a tint index
            // with the item's colour.
            consumer.m_85995_(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, 1.0F, 1.0F, 1.0F,
                    new int[] {light, light, light, light}, overlay, false);
        }
    }

    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_()) {
            return;
        }
        poseStack.m_85836_();
        BakedModel transformed = model.applyTransform(context, poseStack, leftHand);
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
        for (BakedModel pass : transformed.getRenderPasses(stack, true)) {
            for (RenderType type : pass.getRenderTypes(stack, true)) {
                // The buffer comes straight from the render type, so foil stacks get no glint and
                // custom-rendered items are not handed to their renderer, unlike vanilla.
                m_115189_(pass, stack, light, overlay, poseStack, buffers.m_6299_(type));
            }
        }
        poseStack.m_85849_();
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        m_115143_(stack, context, leftHand, poseStack, buffers, light, overlay, model);
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                          MultiBufferSource buffers, Level level, int seed) {
        m_269491_(null, stack, context, false, poseStack, buffers, level, light, overlay, seed);
    }

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource buffers, Level level, int light, int overlay,
                          int seed) {
        if (!stack.m_41619_()) {
            m_115143_(stack, context, leftHand, poseStack, buffers, light, overlay,
                    m_174264_(stack, level, entity, seed));
        }
    }
}
