// Stand-in for snownee.jade.api.WailaPlugin (host/library type; only what the mod uses).
package snownee.jade.api;

public @interface WailaPlugin {
}
