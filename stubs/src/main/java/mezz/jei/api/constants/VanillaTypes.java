// Stand-in for mezz.jei.api.constants.VanillaTypes (host/library type; only what the mod uses).
package mezz.jei.api.constants;

public class VanillaTypes {
}
