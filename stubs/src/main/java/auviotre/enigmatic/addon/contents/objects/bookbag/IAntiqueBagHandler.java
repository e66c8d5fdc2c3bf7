// Stand-in for auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.objects.bookbag;

public class IAntiqueBagHandler {
}
