// Stand-in for auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.objects.bookbag;

public class AntiqueBagCapability {
}
