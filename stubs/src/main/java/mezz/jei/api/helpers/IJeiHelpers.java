// Stand-in for JEI's mezz.jei.api.helpers.IJeiHelpers (other mod's API; only what the mod uses).
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
