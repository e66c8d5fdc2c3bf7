// Stand-in for Jade's snownee.jade.api.ui.IElement (other mod's API; only what the mod uses).
package snownee.jade.api.ui;

/** A piece of a Jade tooltip that draws itself. */
public interface IElement {
}
