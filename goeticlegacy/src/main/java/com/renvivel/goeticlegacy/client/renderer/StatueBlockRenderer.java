/*
 * Draws statue blocks in the world. The constructor builds one StatueModel per role except CAVALRY
 * into an EnumMap, plus shared mounted and walking cavalry models. These instances serve every
 * block entity, so each draw applies its pose before rendering. m_6922_ draws only from the lower
 * half of a StatueBlock and turns the model to the block's facing. It then either takes the
 * cavalry path, or scales the role's model, poses it from the block entity's preview index via
 * pose() and draws body, optional glow and eyes passes.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryMountedModel;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryWalkingModel;
import com.renvivel.goeticlegacy.client.render.model.statue.StatueModel;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueAppearance;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.util.EnumMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class StatueBlockRenderer implements BlockEntityRenderer<StatueBlockEntity> {
    /**
     * Has no CAVALRY entry, so models.get is reached only for other roles; m_6922_ returns through
     * renderCavalry first.
     */
    private final EnumMap<StatueRole, StatueModel<StatueEntity>> models = new EnumMap<>(StatueRole.class);
    private final SageCavalryMountedModel cavalryModel;
    private final SageCavalryWalkingModel walkingModel;

    public StatueBlockRenderer(BlockEntityRendererProvider.Context context) {
        for (var role : StatueRole.values()) {
            if (role == StatueRole.CAVALRY) continue;
            StatueModel<StatueEntity> m = new StatueModel<>(context.m_173582_(StatueRenderer.layer(role)), role);
            models.put(role, m);
        }
        this.cavalryModel = new SageCavalryMountedModel(context.m_173582_(StatueRenderer.layer(StatueRole.CAVALRY)));
        this.walkingModel = new SageCavalryWalkingModel(context.m_173582_(
                ModModelLayers.SAGE_CAVALRY_WALKING));
    }

    @Override
    public void m_6922_(StatueBlockEntity entity, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        BlockState state = entity.m_58900_();
        // Only the LOWER half of a StatueBlock draws, so a two-block statue renders once; any
        // other block state draws nothing.
        if (!(state.m_60734_() instanceof StatueBlock block)
                || state.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.LOWER)
            return;
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // Turns by 180 minus the facing's yaw about the block center, so the model follows the
        // block's FACING.
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - state.m_61143_(StatueBlock.FACING).m_122435_()));
        if (block.role() == StatueRole.CAVALRY) {
            renderCavalry(pose, buffers, light, overlay, entity);
            pose.m_85849_();
            return;
        }
        float scale = models.get(block.role()).scale();
        // Uses the role model's own scale, with x and y negated to flip the model; the -1.5 drop
        // comes after scaling, so it moves by 1.5 * scale.
        pose.m_85841_(-scale, -scale, scale);
        pose.m_85837_(0.0, -1.5, 0.0);
        StatueModel<StatueEntity> model = models.get(block.role());
        // Non-cavalry statues never use the walking texture set.
        var textures = StatueSkinTextures.get(block.role(), entity.skin(), entity.purple(), false);
        var idle = pose(block.role(), entity.pose());
        // Applied every frame because the model is shared by all statues of this role; skipping it
        // would leave the previous block's pose.
        model.apply(idle.clip(), idle.seconds());
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110452_(textures.body())), light, overlay, 1, 1, 1, 1);
        // Glow is drawn at 15728880, full-bright packed light, over the body; the eyes pass uses
        // world light only for the PURPLE appearance.
        if (entity.glow()) {
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(textures.glow())),
                    15728880, overlay, 1, 1, 1, 1);
        }
        model.m_7695_(pose, buffers.m_6299_(entity.appearance() == StatueAppearance.PURPLE
                        ? RenderType.m_110458_(textures.eyes()) : RenderType.m_234338_(textures.eyes())),
                entity.appearance() == StatueAppearance.PURPLE ? light : 15728880, overlay, 1, 1, 1, 1);
        pose.m_85849_();
    }

    /**
     * Both the texture set's walking flag and the drawn model follow horseLost, so a horseless
     * cavalry uses the walking model with matching textures.
     */
    private void renderCavalry(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                               StatueBlockEntity entity) {
        applyCavalryPose(entity.pose());
        var textures = StatueSkinTextures.get(StatueRole.CAVALRY, entity.skin(), entity.purple(),
                entity.horseLost());
        // The walking model's parts are reset on every draw, whether or not it is drawn, since it
        // is shared and gets no preview pose of its own.
        walkingModel.m_142109_().m_171331_().forEach(ModelPart::m_233569_);
        EntityModel<?> cavalry = entity.horseLost() ? walkingModel : cavalryModel;
        pose.m_85841_(-1, -1, 1);
        pose.m_252880_(0, -1.501F, 0);
        cavalry.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(textures.body())), light, overlay, 1, 1, 1, 1);
        if (entity.glow()) cavalry.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(textures.glow())),
                15728880, overlay, 1, 1, 1, 1);
        cavalry.m_7695_(pose, buffers.m_6299_(entity.appearance() == StatueAppearance.PURPLE
                        ? RenderType.m_110458_(textures.eyes()) : RenderType.m_234338_(textures.eyes())),
                entity.appearance() == StatueAppearance.PURPLE ? light : 15728880, overlay, 1, 1, 1, 1);
    }

    /**
     * Clamps the preview index into 0 to 3. Index 0 resets the mounted model to its default pose,
     * and 1 to 3 pick a clip and time; for example, index 7 clamps to 3 and gives "charge" at 0.8.
     */
    private void applyCavalryPose(int pose) {
        pose = Math.max(0, Math.min(3, pose));
        if (pose == 0) {
            cavalryModel.m_142109_().m_171331_()
                    .forEach(ModelPart::m_233569_);
            return;
        }
        cavalryModel.applyPreviewPose(pose == 1 ? "idle" : pose == 2 ? "walk" : "charge",
                pose == 1 ? 0.0F : pose == 2 ? 0.35F : 0.8F);
    }

    private record Pose(String clip, float seconds) {}

    /**
     * Maps a preview index, clamped to 0 to 3, to a clip name and time per role, with index 0
     * always "awake" at 0. For example, SPEARMAN with preview 2 gives "attack" at 0.7. A new array
     * is built on each call, and the switch covers every role.
     */
    private static Pose pose(StatueRole role, int preview) {
        preview = Math.max(0, Math.min(3, preview));
        return switch (role) {
            case GOLEM -> new Pose[]{new Pose("awake", 0), new Pose("idle", .45f),
                    new Pose("light_attack", .65f), new Pose("heavy_attack", .9f)}[preview];
            case SPEARMAN -> new Pose[]{new Pose("awake", 0), new Pose("idle", .5f),
                    new Pose("attack", .7f), new Pose("charge", 1.2f)}[preview];
            case SHIELD_GUARD -> new Pose[]{new Pose("awake", 0), new Pose("idle", .5f),
                    new Pose("raise_shield", .5f), new Pose("attack1", .7f)}[preview];
            case ARCHER -> new Pose[]{new Pose("awake", 0), new Pose("idle", .5f),
                    new Pose("walk", .3f), new Pose("attack", 1)}[preview];
            case CAVALRY -> new Pose[]{new Pose("awake", 0), new Pose("idle", 0),
                    new Pose("walk", .35f), new Pose("charge", .8f)}[preview];
        };
    }
}
