// Stand-in for top.theillusivec4.curios.client.render.CuriosLayer (host/library type; only what the mod uses).
package top.theillusivec4.curios.client.render;

public class CuriosLayer {
}
