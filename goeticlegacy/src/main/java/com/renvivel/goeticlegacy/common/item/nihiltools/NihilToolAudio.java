/*
 * Chooses sounds for the five Nihil tools, returning a tool-specific sound when the stack matches
 * and otherwise handing back the sound the caller passed in. impact picks a per-tool hit sound,
 * mining differs from it only for the pickaxe, and useOn swaps only specific vanilla SoundEvents
 * for matching tools, comparing them by reference.
 */
package com.renvivel.goeticlegacy.common.item.nihiltools;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

public final class NihilToolAudio {
    private NihilToolAudio() {
    }

    /**
     * True for exactly the five items impact also recognises.
     */
    public static boolean isTool(ItemStack stack) {
        return stack.m_150930_(ModItems.NIHIL_AXE.get())
                || stack.m_150930_(ModItems.NIHIL_PICKAXE.get())
                || stack.m_150930_(ModItems.NIHIL_SCYTHE.get())
                || stack.m_150930_(ModItems.NIHIL_HOE.get())
                || stack.m_150930_(ModItems.NIHIL_SHOVEL.get());
    }

    public static SoundEvent swing() {
        return ModSounds.NIHIL_TOOL_SWING.get();
    }

    /**
     * The first matching item wins; any other stack, including an empty one, yields fallback.
     */
    public static SoundEvent impact(ItemStack stack, SoundEvent fallback) {
        if (stack.m_150930_(ModItems.NIHIL_AXE.get())) return ModSounds.NIHIL_AXE_HIT.get();
        if (stack.m_150930_(ModItems.NIHIL_PICKAXE.get())) return ModSounds.NIHIL_PICKAXE_IMPACT.get();
        if (stack.m_150930_(ModItems.NIHIL_SCYTHE.get())) return ModSounds.NIHIL_SCYTHE_HIT.get();
        if (stack.m_150930_(ModItems.NIHIL_HOE.get())) return ModSounds.NIHIL_HOE_HIT.get();
        if (stack.m_150930_(ModItems.NIHIL_SHOVEL.get())) return ModSounds.NIHIL_SHOVEL_HIT.get();
        return fallback;
    }

    public static SoundEvent mining(ItemStack stack, SoundEvent fallback) {
        // Pickaxe mining uses a separate sound from its entity impact; every other stack falls
        // through to impact.
        if (stack.m_150930_(ModItems.NIHIL_PICKAXE.get())) return ModSounds.NIHIL_PICKAXE_HIT.get();
        return impact(stack, fallback);
    }

    /**
     * Each replacement needs both the right tool and the exact SoundEvent instance; an axe with an
     * unmatched sound falls through to the later checks and finally returns sound unchanged.
     */
    public static SoundEvent useOn(ItemStack stack, SoundEvent sound) {
        if (stack.m_150930_(ModItems.NIHIL_AXE.get())) {
            if (sound == SoundEvents.f_11688_) return ModSounds.NIHIL_AXE_STRIP.get();
            if (sound == SoundEvents.f_144059_ || sound == SoundEvents.f_144060_) return ModSounds.NIHIL_AXE_SCRAPE.get();
        }

        if (stack.m_150930_(ModItems.NIHIL_HOE.get()) && sound == SoundEvents.f_11955_) {
            return ModSounds.NIHIL_HOE_TILL.get();
        }

        if (stack.m_150930_(ModItems.NIHIL_SHOVEL.get()) && sound == SoundEvents.f_12406_) {
            return ModSounds.NIHIL_SHOVEL_FLATTEN.get();
        }

        return sound;
    }
}
