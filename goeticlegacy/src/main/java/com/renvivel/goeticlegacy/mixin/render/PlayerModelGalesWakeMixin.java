/*
 * Poses a humanoid model from an authored Gale's Wake pose and undoes that pose on the next
 * animation pass. At the tail of setupAnim it snapshots five parts, then overwrites the parts
 * given the torso, head, right_arm and left_arm joints and copies the head onto f_102809_. At the
 * head of the next setupAnim the snapshot is restored, so vanilla animation always starts from
 * unposed parts. goeticlegacy$posedPlayer records whose pose is applied, so callers can check
 * ownership by UUID.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeAuthoredPose;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePoseState;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakePosedModel;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class PlayerModelGalesWakeMixin<T extends LivingEntity> implements GalesWakePosedModel {
    @Shadow public ModelPart f_102811_;

    @Shadow public ModelPart f_102812_;

    @Shadow public ModelPart f_102810_;

    @Shadow public ModelPart f_102808_;

    @Shadow public ModelPart f_102809_;

    /**
     * Holds poses in the order f_102810_, f_102808_, f_102811_, f_102812_, f_102809_, and restore
     * depends on that order. Null means no authored pose is currently applied.
     */
    @Unique private PartPose[] goeticlegacy$prior;
    @Unique private UUID goeticlegacy$posedPlayer;

    @Override
    public boolean goeticlegacy$hasGalesWakePose(UUID entity) {
        // True only after applySwing posed this model and before the next setupAnim, and only for
        // the UUID recorded then.
        return goeticlegacy$prior != null && entity.equals(goeticlegacy$posedPlayer);
    }

    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void goeticlegacy$restore(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callback) {
        // Cleared before the null check, so ownership is dropped even when there is nothing to
        // restore.
        goeticlegacy$posedPlayer = null;
        if (goeticlegacy$prior == null) return;
        // Must list parts in the same order as the snapshot taken in applySwing.
        ModelPart[] parts = {f_102810_, f_102808_, f_102811_, f_102812_, f_102809_};
        for (int index = 0; index < parts.length; index++) {
            parts[index].m_171322_(goeticlegacy$prior[index]);
        }
        goeticlegacy$prior = null;
    }

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void goeticlegacy$applySwing(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callback) {
        // Non-players, inactive pose state, an unavailable authored pose, or any of m_6117_,
        // m_6047_, m_6069_, m_21255_ being true leave vanilla's result untouched. No snapshot is
        // taken, so the next restore is a no-op.
        if (!(entity instanceof Player player)
            || !GalesWakePoseState.active(player.m_20148_())
            || !GalesWakeAuthoredPose.available()
            || player.m_6117_()
            || player.m_6047_()
            || player.m_6069_()
            || player.m_21255_()) return;

        // The snapshot is taken before any part is overwritten, including f_102809_, which is
        // changed only by the copy below.
        goeticlegacy$prior = new PartPose[] {
            f_102810_.m_171308_(), f_102808_.m_171308_(), f_102811_.m_171308_(),
            f_102812_.m_171308_(), f_102809_.m_171308_()
        };
        goeticlegacy$assign(f_102810_, "torso");
        goeticlegacy$assign(f_102808_, "head");
        goeticlegacy$assign(f_102811_, "right_arm");
        goeticlegacy$assign(f_102812_, "left_arm");
        // Keep the headwear matched to the posed head.
        f_102809_.m_104315_(f_102808_);
        goeticlegacy$posedPlayer = player.m_20148_();
    }

    @Unique
    private static void goeticlegacy$assign(ModelPart part, String joint) {
        // The translation comes from the joint's model matrix; angles come from
        // GalesWakeAuthoredPose.modelAngles of that same matrix. Both are written straight onto
        // the part.
        Matrix4f model = GalesWakeAuthoredPose.modelMatrix(joint);
        Vector3f translation = model.getTranslation(new Vector3f());
        Vector3f rotation = GalesWakeAuthoredPose.modelAngles(model);
        part.m_104227_(translation.x, translation.y, translation.z);
        part.m_171327_(rotation.x, rotation.y, rotation.z);
    }
}
