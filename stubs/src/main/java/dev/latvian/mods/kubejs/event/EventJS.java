// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.EventJS (other mod's API; only what the mod uses).
package dev.latvian.mods.kubejs.event;

/** Base of the events passed to scripts. */
public class EventJS {
}
