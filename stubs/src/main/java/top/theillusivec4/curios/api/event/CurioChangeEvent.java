// Stand-in for top.theillusivec4.curios.api.event.CurioChangeEvent (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.event;

public class CurioChangeEvent {
}
