// Stand-in for snownee.jade.api.IEntityComponentProvider (host/library type; only what the mod uses).
package snownee.jade.api;

public interface IEntityComponentProvider {
}
