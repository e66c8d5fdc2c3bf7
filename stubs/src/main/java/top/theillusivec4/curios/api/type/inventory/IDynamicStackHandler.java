// Stand-in for top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.inventory;

public class IDynamicStackHandler {
}
