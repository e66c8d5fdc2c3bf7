// Stand-in for dev.latvian.mods.kubejs.script.BindingsEvent (host/library type; only what the mod uses).
package dev.latvian.mods.kubejs.script;

public class BindingsEvent {
}
