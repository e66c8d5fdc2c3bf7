// Stand-in for top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
}
