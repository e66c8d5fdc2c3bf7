// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SwordProjectile (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SwordProjectile extends AbstractArrow {
    /** The sword item this projectile shows. */
    private ItemStack item = ItemStack.f_41583_;

    public SwordProjectile(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setItem(ItemStack stack) {
        this.item = stack.m_41777_();
    }

    public ItemStack getItem() {
        return this.item;
    }
}
