// Stand-in for dev.latvian.mods.kubejs.server.ServerScriptManager (host/library type; only what the mod uses).
package dev.latvian.mods.kubejs.server;

public class ServerScriptManager {
}
