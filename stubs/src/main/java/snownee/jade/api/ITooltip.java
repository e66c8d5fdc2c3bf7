// Stand-in for snownee.jade.api.ITooltip (host/library type; only what the mod uses).
package snownee.jade.api;

public class ITooltip {
}
