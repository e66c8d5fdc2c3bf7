// Stand-in for com.aizistral.enigmaticlegacy.items.VoidPearl (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

public class VoidPearl {
}
