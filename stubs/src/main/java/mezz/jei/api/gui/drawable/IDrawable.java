// Stand-in for mezz.jei.api.gui.drawable.IDrawable (host/library type; only what the mod uses).
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
