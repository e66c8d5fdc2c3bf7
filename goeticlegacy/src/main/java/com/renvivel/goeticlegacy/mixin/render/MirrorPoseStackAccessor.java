/*
 * Exposes PoseStack's private deque of Pose entries. The accessor returns the field itself, so
 * changes to the deque change the stack.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Deque;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PoseStack.class)
public interface MirrorPoseStackAccessor {
    @Accessor("poseStack")
    Deque<PoseStack.Pose> goeticlegacy$mirrorPoses();
}
