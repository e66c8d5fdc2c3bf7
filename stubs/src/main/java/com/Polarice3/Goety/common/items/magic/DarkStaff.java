// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.DarkStaff (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.magic.SpellType;
import net.minecraft.world.item.Item;

public class DarkStaff extends DarkWand {
    private final double meleeDamage;
    private final SpellType spellType;

    public DarkStaff(Item.Properties properties, double meleeDamage, SpellType spellType) {
        super(properties);
        this.meleeDamage = meleeDamage;
        this.spellType = spellType;
    }

    public double getMeleeDamage() {
        return this.meleeDamage;
    }

    public SpellType getSpellType() {
        return this.spellType;
    }
}
