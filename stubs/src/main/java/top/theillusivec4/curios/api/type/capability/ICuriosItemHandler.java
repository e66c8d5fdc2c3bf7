// Stand-in for top.theillusivec4.curios.api.type.capability.ICuriosItemHandler (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.capability;

public class ICuriosItemHandler {
}
