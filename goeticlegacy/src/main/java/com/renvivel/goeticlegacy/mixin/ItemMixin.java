/*
 * A mixin targeting Item that declares no members, so it changes nothing.
 */
package com.renvivel.goeticlegacy.mixin;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Item.class)
public class ItemMixin {
}
