// Stand-in for com.aizistral.enigmaticlegacy.items.generic.ItemSpellstoneCurio (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items.generic;

public class ItemSpellstoneCurio {
}
