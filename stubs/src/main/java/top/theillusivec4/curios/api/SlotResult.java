// Stand-in for top.theillusivec4.curios.api.SlotResult (host/library type; only what the mod uses).
package top.theillusivec4.curios.api;

public class SlotResult {
}
