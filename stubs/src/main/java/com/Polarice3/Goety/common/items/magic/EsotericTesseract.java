// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.EsotericTesseract (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class EsotericTesseract extends Item {
    public EsotericTesseract(Item.Properties properties) {
        super(properties);
    }

    public static boolean isLarge(Mob mob) {
        return mob.m_20205_() >= 2.0F || mob.m_20206_() >= 3.0F;
    }

    public static boolean isMedium(Mob mob) {
        return mob.m_20205_() >= 1.2F || mob.m_20206_() >= 2.5F;
    }

    public static boolean isSmall(Mob mob) {
        return mob.m_20205_() > 0.6F || mob.m_20206_() > 1.95F;
    }

    /** Writes the servant's save data into the tesseract under Servant_{turn}. */
    public static void putServantIntoTesseract(ItemStack tesseract, Mob servant, int turn) {
        CompoundTag data = servant.m_20240_(new CompoundTag());
        data.m_128359_("ServantType", String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(servant.m_6095_())));
        data.m_128379_("Huge", isLarge(servant));
        data.m_128379_("Large", !isLarge(servant) && isMedium(servant));
        data.m_128379_("Big", !isMedium(servant) && isSmall(servant));
        tesseract.m_41784_().m_128365_("Servant_" + turn, data);
    }
}
