// Stand-in for net.minecraft.client.sounds.SoundBufferLibrary (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

/** Opens sound files as audio streams; there is no audio decoder here, so opening fails. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("No audio decoder for " + location));
    }
}
