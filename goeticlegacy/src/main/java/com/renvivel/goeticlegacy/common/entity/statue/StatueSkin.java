/*
 * Two statue skins, stored in NBT under their key string and chosen from item tags. Unrecognised
 * input falls back to ORIGINAL.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum StatueSkin {
    ORIGINAL(0, "original"),
    CRYPT(1, "crypt");

    public static final String NBT = "StatueSkin";
    private static final TagKey<Item> CRYPT_MATERIALS = ItemTags.create(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "statue_crypt_materials"));
    private static final TagKey<Item> ORIGINAL_MATERIALS = ItemTags.create(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "statue_original_materials"));

    private final int id;
    private final String key;

    StatueSkin(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int id() {
        return this.id;
    }

    public String key() {
        return this.key;
    }

    /**
     * Any id other than 1 maps to ORIGINAL.
     */
    public static StatueSkin byId(int id) {
        return id == CRYPT.id ? CRYPT : ORIGINAL;
    }

    /**
     * A missing or unknown key reads as ORIGINAL.
     */
    public static StatueSkin load(CompoundTag tag) {
        return CRYPT.key.equals(tag.m_128461_(NBT)) ? CRYPT : ORIGINAL;
    }

    /**
     * Writes the key string, not the numeric id.
     */
    public void save(CompoundTag tag) {
        tag.m_128359_(NBT, this.key);
    }

    /**
     * The crypt tag is checked first, so an item in both tags gives CRYPT; an item in neither
     * gives null.
     */
    @Nullable
    public static StatueSkin fromMaterial(ItemStack stack) {
        if (stack.m_204117_(CRYPT_MATERIALS)) {
            return CRYPT;
        }
        if (stack.m_204117_(ORIGINAL_MATERIALS)) {
            return ORIGINAL;
        }
        return null;
    }
}
