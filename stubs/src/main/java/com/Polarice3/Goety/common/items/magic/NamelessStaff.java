// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.NamelessStaff (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.magic.SpellType;
import net.minecraft.world.item.Item;

public class NamelessStaff extends DarkStaff {
    public NamelessStaff(Item.Properties properties, double meleeDamage, SpellType spellType) {
        super(properties, meleeDamage, spellType);
    }
}
