// Stand-in for top.theillusivec4.curios.api.type.capability.ICurioItem (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.capability;

public interface ICurioItem {
}
