// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.ScriptType (other mod's API; only what the mod uses).
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    SERVER
}
