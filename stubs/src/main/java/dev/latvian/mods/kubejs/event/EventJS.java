// Stand-in for dev.latvian.mods.kubejs.event.EventJS (host/library type; only what the mod uses).
package dev.latvian.mods.kubejs.event;

public class EventJS {
}
