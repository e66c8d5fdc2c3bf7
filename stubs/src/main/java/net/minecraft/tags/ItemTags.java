// Stand-in for net.minecraft.tags.ItemTags (host/library type, with the create(ResourceLocation) Forge adds; only what the mod uses).
// Tag keys the mod names, with the game's ids (the stand-in's vanilla data, data/minecraft/tags/items, fills them).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> f_244646_ = create("bookshelf_books");
    public static final TagKey<Item> f_271360_ = create("pickaxes");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return create(new ResourceLocation(name));
    }

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256913_, id);
    }
}
