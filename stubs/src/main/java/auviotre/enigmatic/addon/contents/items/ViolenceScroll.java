// Stand-in for auviotre.enigmatic.addon.contents.items.ViolenceScroll (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

public class ViolenceScroll {
    public static class Helper {
    }
}
