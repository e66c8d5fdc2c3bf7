// Stand-in for auviotre.enigmatic.addon.handlers.SuperAddonHandler (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.handlers;

public class SuperAddonHandler {
}
