// Stand-in for com.aizistral.enigmaticlegacy.items.TheInfinitum (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

public class TheInfinitum {
}
