// Stand-in for top.theillusivec4.curios.api.client.ICurioRenderer (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.client;

public interface ICurioRenderer {
}
