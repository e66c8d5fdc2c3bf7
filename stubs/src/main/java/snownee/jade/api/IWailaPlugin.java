// Stand-in for snownee.jade.api.IWailaPlugin (host/library type; only what the mod uses).
package snownee.jade.api;

public interface IWailaPlugin {
}
