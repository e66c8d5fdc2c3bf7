// Stand-in for auviotre.enigmatic.addon.contents.items.BlessRing (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

public class BlessRing {
    public static class Helper {
    }
}
