// Stand-in for dev.latvian.mods.kubejs.KubeJSPlugin (host/library type; only what the mod uses).
package dev.latvian.mods.kubejs;

public class KubeJSPlugin {
}
