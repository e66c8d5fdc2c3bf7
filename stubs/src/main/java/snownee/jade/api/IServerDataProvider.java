// Stand-in for snownee.jade.api.IServerDataProvider (host/library type; only what the mod uses).
package snownee.jade.api;

public interface IServerDataProvider<T> {
}
