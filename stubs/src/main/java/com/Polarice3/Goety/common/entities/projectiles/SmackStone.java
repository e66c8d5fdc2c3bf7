// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SmackStone (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.utils.TrailEffect;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SmackStone extends SpellThrowableProjectile {
    public SmackStone(EntityType<? extends SpellThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public SmackStone(LivingEntity owner, Level level) {
        this(ModEntityType.SMACK_STONE.get(), level);
        this.m_5602_(owner);
        this.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1D, owner.m_20189_());
    }

    public final TrailEffect trail = new TrailEffect();
    private float damage;
    private int fiery;

    public float getDamage() {
        return this.damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public int getFiery() {
        return this.fiery;
    }

    public void setFiery(int fiery) {
        this.fiery = fiery;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Damage", this.damage);
        tag.m_128405_("Fiery", this.fiery);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.damage = tag.m_128457_("Damage");
        this.fiery = tag.m_128451_("Fiery");
    }
}
