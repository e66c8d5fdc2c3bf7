// Stand-in for mezz.jei.api.JeiPlugin (host/library type; only what the mod uses).
package mezz.jei.api;

public @interface JeiPlugin {
}
