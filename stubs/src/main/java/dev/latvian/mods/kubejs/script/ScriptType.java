// Stand-in for dev.latvian.mods.kubejs.script.ScriptType (host/library type; only what the mod uses).
package dev.latvian.mods.kubejs.script;

public class ScriptType {
}
