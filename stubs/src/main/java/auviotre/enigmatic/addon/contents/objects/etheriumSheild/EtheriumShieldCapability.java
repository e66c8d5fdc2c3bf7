// Stand-in for auviotre.enigmatic.addon.contents.objects.etheriumSheild.EtheriumShieldCapability (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.objects.etheriumSheild;

public class EtheriumShieldCapability {
}
