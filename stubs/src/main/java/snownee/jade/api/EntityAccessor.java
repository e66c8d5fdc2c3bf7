// Stand-in for snownee.jade.api.EntityAccessor (host/library type; only what the mod uses).
package snownee.jade.api;

public interface EntityAccessor {
}
