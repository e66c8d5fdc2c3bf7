// Stand-in for com.aizistral.enigmaticlegacy.items.EldritchPan (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

public class EldritchPan {
}
