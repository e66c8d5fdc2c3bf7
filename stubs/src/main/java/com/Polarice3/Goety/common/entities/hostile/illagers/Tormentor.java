// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.hostile.illagers.Tormentor (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.hostile.illagers;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Tormentor extends Monster {
    public Tormentor(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    // A melee attacker: the mob attributes plus attack damage (at its default; the values are Goety's own).
    public static AttributeSupplier.Builder setCustomAttributes() {
        return Mob.m_21552_().m_22266_(Attributes.f_22281_);
    }
}
