// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientItemExtensions (host type; client rendering hooks of an item).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    /** The item's own renderer, or null for the normal one. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The armor model to draw, by default the one given. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        return original;
    }
}
