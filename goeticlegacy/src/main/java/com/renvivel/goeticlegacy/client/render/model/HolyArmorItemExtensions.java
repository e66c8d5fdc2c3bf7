/*
 * Supplies a Forge client armor model for Holy armor, building a new HolyArmorModel on each call
 * instead of returning the original. It picks the inner or outer baked layer by slot, toggles the
 * sock and boot parts, and copies five fields across from the vanilla model that the caller passes
 * in.
 */
package com.renvivel.goeticlegacy.client.render.model;

import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class HolyArmorItemExtensions implements IClientItemExtensions {
    @Override
    public HumanoidModel<?> getHumanoidArmorModel(
            LivingEntity livingEntity,
            ItemStack itemStack,
            EquipmentSlot equipmentSlot,
            HumanoidModel<?> original
    ) {
        EntityModelSet modelSet = ClientDistUtil.getEntityModelSet();
        // For example, LEGS uses the inner layer with the socks shown and the boots hidden, FEET
        // uses the outer layer with the boots shown, and HEAD or CHEST use the outer layer with
        // both hidden.
        boolean inner = equipmentSlot == EquipmentSlot.LEGS;
        ModelPart root = modelSet.m_171103_(inner
                ? ModModelLayers.HOLY_ARMOR_INNER
                : ModModelLayers.HOLY_ARMOR_OUTER);
        // A fresh instance per call means that the slot and the visibility flags set below never
        // carry over between entities or slots.
        HolyArmorModel model = new HolyArmorModel(root);
        model.slot = equipmentSlot;
        model.rightSocks.f_104207_ = equipmentSlot == EquipmentSlot.LEGS;
        model.leftSocks.f_104207_ = equipmentSlot == EquipmentSlot.LEGS;
        model.rightBoot.f_104207_ = equipmentSlot == EquipmentSlot.FEET;
        model.leftBoot.f_104207_ = equipmentSlot == EquipmentSlot.FEET;

        // Copy state from original model
        model.f_102610_ = original.f_102610_;
        model.f_102817_ = original.f_102817_;
        model.f_102609_ = original.f_102609_;
        model.f_102816_ = original.f_102816_;
        model.f_102815_ = original.f_102815_;

        return model;
    }
}
