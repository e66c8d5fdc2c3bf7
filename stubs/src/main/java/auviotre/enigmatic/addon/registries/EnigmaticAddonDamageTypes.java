// Stand-in for auviotre.enigmatic.addon.registries.EnigmaticAddonDamageTypes (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.registries;

public class EnigmaticAddonDamageTypes {
}
