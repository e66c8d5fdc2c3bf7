// Stand-in for auviotre.enigmatic.addon.contents.items.AntiqueBag (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

public class AntiqueBag {
}
