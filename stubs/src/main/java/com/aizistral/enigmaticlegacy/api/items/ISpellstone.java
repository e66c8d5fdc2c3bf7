// Stand-in for com.aizistral.enigmaticlegacy.api.items.ISpellstone (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.api.items;

public interface ISpellstone {
}
