// Stand-in for the Goety mod's com.Polarice3.Goety.api.magic.SpellType (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.magic;

import java.util.Locale;
import net.minecraft.network.chat.Component;

public enum SpellType {
    NONE,
    NECROMANCY,
    GEOMANCY,
    NETHER,
    FROST,
    WIND,
    STORM,
    VOID,
    WILD,
    ABYSS;

    public String getBaseName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public Component getName() {
        return Component.m_237115_("spell.goety.type." + this.getBaseName());
    }
}
