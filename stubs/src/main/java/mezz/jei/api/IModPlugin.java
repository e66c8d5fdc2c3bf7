// Stand-in for mezz.jei.api.IModPlugin (host/library type; only what the mod uses).
package mezz.jei.api;

public interface IModPlugin {
}
