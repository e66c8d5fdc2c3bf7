// Stand-in for com.aizistral.enigmaticlegacy.api.items.IAdvancedPotionItem (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.api.items;

public class IAdvancedPotionItem {
}
