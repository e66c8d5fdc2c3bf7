/*
 * Event handed to scripts that listen for NightCubeEvents definitions. It holds the server it was
 * posted for and forwards define, remove, defineSacrifice and removeSacrifice to the matching
 * NightCubeBindings methods with that server. Scripts therefore pass only an ID string, plus a
 * JSON object for the define methods.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.event.EventJS;

import net.minecraft.server.MinecraftServer;

public final class NightCubeDefinitionsEventJS extends EventJS {
    private final MinecraftServer server;

    public NightCubeDefinitionsEventJS(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean define(String id, JsonObject definition) {
        return NightCubeBindings.define(server, id, definition);
    }

    public boolean remove(String id) {
        return NightCubeBindings.remove(server, id);
    }

    public boolean defineSacrifice(String id, JsonObject definition) {
        return NightCubeBindings.defineSacrifice(server, id, definition);
    }

    public boolean removeSacrifice(String id) {
        return NightCubeBindings.removeSacrifice(server, id);
    }
}
