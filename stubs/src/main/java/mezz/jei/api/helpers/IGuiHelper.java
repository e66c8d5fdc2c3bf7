// Stand-in for mezz.jei.api.helpers.IGuiHelper (host/library type; only what the mod uses).
package mezz.jei.api.helpers;

public class IGuiHelper {
}
