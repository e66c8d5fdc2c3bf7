// Stand-in for net.minecraft.client.renderer.block.model.ItemOverrides (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Picks the model to use for a stack (by item predicates); the base keeps the model given. */
public class ItemOverrides {
    public static final ItemOverrides f_111734_ = new ItemOverrides();

    public BakedModel m_173464_(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        return model;
    }
}
