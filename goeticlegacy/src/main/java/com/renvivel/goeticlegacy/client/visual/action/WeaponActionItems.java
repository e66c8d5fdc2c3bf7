/*
 * Adjusts the held item's transform inside a third-person arm so the item follows the weapon pose
 * instead of the default grip. Spears always get SpearPose's item rotation. Gale's Wake gets a
 * fixed correction matrix only while the model carries this player's authored pose, the pose state
 * is active, the authored pose is available, and none of the same four entity-state exclusions
 * used by WeaponActionModelPose.apply holds. In every other case the pose stack is left untouched.
 */
package com.renvivel.goeticlegacy.client.visual.action;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeAuthoredPose;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeHeldTransform;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePoseState;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePosedModel;
import com.renvivel.goeticlegacy.client.visual.spear.SpearPose;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Item-slot and vanilla player-rig ownership boundaries for animated weapons. */
public final class WeaponActionItems {
    private WeaponActionItems() {}

    /** Rotate the held item to match the spear pose or the authored Gale's Wake pose. */
    public static void applyVanillaGrip(Object model, LivingEntity entity, ItemStack stack, HumanoidArm arm,
                                        PoseStack pose, float partialTick) {
        if (stack.m_41720_() instanceof SpearItem) {
            SpearPose.applyThirdPersonItem(pose, arm, entity, stack, partialTick);
        } else if (entity instanceof Player
                && stack.m_41720_() instanceof GalesWakeItem
                && model instanceof GalesWakePosedModel posed && posed.goeticlegacy$hasGalesWakePose(entity.m_20148_())
                && GalesWakePoseState.active(entity.m_20148_()) && GalesWakeAuthoredPose.available()
                && !entity.m_6117_() && !entity.m_6047_()
                && !entity.m_6069_() && !entity.m_21255_()) {
            // The correction multiplies both the position matrix and the normal matrix. If the
            // normal matrix were skipped, lighting would still be computed for the unrotated item.
            Matrix4f correction = GalesWakeHeldTransform.correction(arm == HumanoidArm.LEFT);
            pose.m_252931_(correction);
            pose.m_85850_().m_252943_().mul(correction.normal(new Matrix3f()));
        }
    }
}
