// Stand-in for net.minecraftforge.eventbus.api.Event (host/library type; only what the mod uses).
package net.minecraftforge.eventbus.api;

public class Event {
    public static class Result {
    }
}
