// Stand-in for auviotre.enigmatic.addon.contents.items.LostEngine (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

public class LostEngine {
    public static class KRModifier {
    }
}
