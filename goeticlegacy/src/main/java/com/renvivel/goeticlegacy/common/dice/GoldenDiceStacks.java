/*
 * Maps item stacks to and from golden die kinds, treating the golden coin as a die and excluding
 * one d20 variant. It also reads and writes a die's doom in its NBT tag, clamped to 0 through 8.
 */
package com.renvivel.goeticlegacy.common.dice;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Identifies golden dice stacks and stores their doom. */
public final class GoldenDiceStacks {
    private static final String DOOM_KEY = "GoeticGoldenDoom";

    private GoldenDiceStacks() {}

    public static GoldenRoll.Die kind(ItemStack stack) {
        if (stack.is(ModItems.GOLDEN_COIN.get())) return GoldenRoll.Die.COIN;
        // The item kind is converted by name, so each `DiceKind` accepted here needs a
        // `GoldenRoll.Die` constant with the same name.
        return stack.getItem() instanceof GoldenDiceItem dice && dice.kind() != DiceKind.D20_VARIANT_1
            ? GoldenRoll.Die.valueOf(dice.kind().name())
            : null;
    }

    public static ItemStack create(GoldenRoll.Die die) {
        return new ItemStack(die == GoldenRoll.Die.COIN
            ? (ItemLike) ModItems.GOLDEN_COIN.get()
            : DiceKind.valueOf(die.name()).item());
    }

    public static boolean isRelicDie(ItemStack stack) {
        GoldenRoll.Die kind = kind(stack);
        return kind != null && kind.relicAllowed();
    }

    public static int doom(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        // A missing tag gives 0, and the stored value is clamped, so -3 reads as 0 and 11 reads as
        // 8.
        return tag == null ? 0 : Math.max(0, Math.min(8, tag.getInt(DOOM_KEY)));
    }

    public static void setDoom(ItemStack stack, int doom) {
        // Zero or less removes the key, and larger values are capped at 8.
        if (doom <= 0) stack.removeTagKey(DOOM_KEY);
        else stack.getOrCreateTag().putInt(DOOM_KEY, Math.min(doom, 8));
    }
}
