// Stand-in for snownee.jade.api.BlockAccessor (host/library type; only what the mod uses).
package snownee.jade.api;

public interface BlockAccessor {
}
