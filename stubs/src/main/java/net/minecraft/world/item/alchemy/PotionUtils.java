// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionUtils (host type; reads potion effects from stack NBT, only what the mod uses).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    /** Colour of a potion without effects (plain water). */
    private static final int EMPTY_COLOR = 0x385DC6;

    private PotionUtils() {
    }

    /** The stack's "CustomPotionEffects"; the stand-in has no registry of named vanilla potions. */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> effects = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("CustomPotionEffects", Tag.TAG_LIST)) {
            ListTag list = tag.m_128437_("CustomPotionEffects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (effect != null) effects.add(effect);
            }
        }
        return effects;
    }

    /** "CustomPotionColor" when set, otherwise the effects' colours mixed by strength. */
    public static int m_43575_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("CustomPotionColor", Tag.TAG_ANY_NUMERIC)) return tag.m_128451_("CustomPotionColor");
        List<MobEffectInstance> effects = m_43547_(stack);
        if (effects.isEmpty()) return EMPTY_COLOR;
        float r = 0.0F, g = 0.0F, b = 0.0F;
        int weight = 0;
        for (MobEffectInstance effect : effects) {
            int color = effect.m_19544_().m_19484_();
            int w = effect.m_19564_() + 1;
            r += w * (color >> 16 & 255) / 255.0F;
            g += w * (color >> 8 & 255) / 255.0F;
            b += w * (color & 255) / 255.0F;
            weight += w;
        }
        r = r / weight * 255.0F;
        g = g / weight * 255.0F;
        b = b / weight * 255.0F;
        return (int) r << 16 | (int) g << 8 | (int) b;
    }
}
