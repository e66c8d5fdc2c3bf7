// Stand-in for cpw.mods.modlauncher.Launcher (host/library type; only what the mod uses).
package cpw.mods.modlauncher;

public class Launcher {
}
