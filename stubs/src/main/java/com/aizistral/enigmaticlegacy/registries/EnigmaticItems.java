// Stand-in for com.aizistral.enigmaticlegacy.registries.EnigmaticItems (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.registries;

public class EnigmaticItems {
}
