// Stand-in for top.theillusivec4.curios.client.render.CuriosLayer (host/library type; only what the mod uses).
package top.theillusivec4.curios.client.render;

/** The render layer that draws worn curios; the mod only tests layers against this type. Draws nothing. */
public class CuriosLayer<T, M> {
}
