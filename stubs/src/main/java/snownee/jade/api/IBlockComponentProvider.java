// Stand-in for snownee.jade.api.IBlockComponentProvider (host/library type; only what the mod uses).
package snownee.jade.api;

public interface IBlockComponentProvider {
}
