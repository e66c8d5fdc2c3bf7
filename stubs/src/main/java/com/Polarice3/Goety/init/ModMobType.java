// Stand-in for the Goety mod's com.Polarice3.Goety.init.ModMobType (other mod; only what this add-on uses).
package com.Polarice3.Goety.init;

import net.minecraft.world.entity.MobType;

public class ModMobType {
    public static final MobType FROST = new MobType();
    public static final MobType NETHER = new MobType();
    public static final MobType NATURAL = new MobType();
}
