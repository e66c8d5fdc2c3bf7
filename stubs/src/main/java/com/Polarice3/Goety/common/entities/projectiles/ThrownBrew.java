// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.ThrownBrew (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown brew bottle, carrying the brew stack it was thrown as. */
public class ThrownBrew extends SpellThrowableProjectile {
    private ItemStack item = ItemStack.f_41583_;

    public ThrownBrew(EntityType<? extends SpellThrowableProjectile> type, Level level) {
        super(type, level);
    }

    /** getItem: the thrown brew stack. */
    public ItemStack m_7846_() {
        return this.item;
    }

    public void setItem(ItemStack item) {
        this.item = item.m_41777_();
    }
}
