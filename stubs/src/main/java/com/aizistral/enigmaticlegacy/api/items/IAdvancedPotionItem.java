// Stand-in for com.aizistral.enigmaticlegacy.api.items.IAdvancedPotionItem (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.api.items;

/** Marks an item holding an advanced potion. */
public interface IAdvancedPotionItem {
}
