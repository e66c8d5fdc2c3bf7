// Stand-in for the Goety mod's com.Polarice3.Goety.utils.BrewUtils (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.common.effects.brew.BrewEffect;
import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.common.effects.brew.BrewEffects;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Reads and writes the effects kept on a brew stack. */
public class BrewUtils {
    public static final String CUSTOM_BREW_EFFECTS = "CustomBrewEffects";
    public static final String CUSTOM_POTION_EFFECTS = "CustomPotionEffects";
    public static final String CUSTOM_COLOR = "CustomBrewColor";
    public static final String AREA_OF_EFFECT = "Area";

    public static List<BrewEffectInstance> getCustomEffects(ItemStack stack) {
        List<BrewEffectInstance> effects = new ArrayList<>();
        if (!stack.m_41782_()) {
            return effects;
        }
        ListTag list = stack.m_41783_().m_128437_(CUSTOM_BREW_EFFECTS, 10);
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag entry = list.m_128728_(i);
            BrewEffect effect = BrewEffects.INSTANCE.getBrewEffect(entry.m_128461_("Id"));
            if (effect != null) {
                effects.add(new BrewEffectInstance(effect, entry.m_128451_("Duration"), entry.m_128451_("Amplifier")));
            }
        }
        return effects;
    }

    public static List<BrewEffectInstance> getBrewEffects(ItemStack stack) {
        return getCustomEffects(stack);
    }

    public static void setCustomEffects(ItemStack stack, List<MobEffectInstance> potionEffects, List<BrewEffectInstance> brewEffects) {
        CompoundTag tag = stack.m_41784_();
        ListTag potions = new ListTag();
        for (MobEffectInstance instance : potionEffects) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Id", String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_())));
            entry.m_128405_("Duration", instance.m_19557_());
            entry.m_128405_("Amplifier", instance.m_19564_());
            potions.add(entry);
        }
        tag.m_128365_(CUSTOM_POTION_EFFECTS, potions);
        ListTag brews = new ListTag();
        for (BrewEffectInstance instance : brewEffects) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Id", instance.getEffect().getEffectID());
            entry.m_128405_("Duration", instance.getDuration());
            entry.m_128405_("Amplifier", instance.getAmplifier());
            brews.add(entry);
            if (BrewEffects.INSTANCE.getBrewEffect(instance.getEffect().getEffectID()) == null) {
                BrewEffects.INSTANCE.register(instance.getEffect(), null);
            }
        }
        tag.m_128365_(CUSTOM_BREW_EFFECTS, brews);
    }

    /** The stack's own colour, else the average colour of its brew effects, else 0. */
    public static int getColor(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(CUSTOM_COLOR)) {
            return stack.m_41783_().m_128451_(CUSTOM_COLOR);
        }
        List<BrewEffectInstance> effects = getCustomEffects(stack);
        if (effects.isEmpty()) {
            return 0;
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        for (BrewEffectInstance instance : effects) {
            int color = instance.getEffect().getColor();
            red += color >> 16 & 255;
            green += color >> 8 & 255;
            blue += color & 255;
        }
        int count = effects.size();
        return (red / count) << 16 | (green / count) << 8 | (blue / count);
    }

    public static int getAreaOfEffect(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_(AREA_OF_EFFECT) : 0;
    }
}
