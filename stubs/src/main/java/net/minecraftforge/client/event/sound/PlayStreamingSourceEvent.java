// Stand-in for net.minecraftforge.client.event.sound.PlayStreamingSourceEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event.sound;

public class PlayStreamingSourceEvent {
}
