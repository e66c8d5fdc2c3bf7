// Stand-in for net.minecraft.client.sounds.AudioStream (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** A stream of decoded audio: its format, and reads of up to a number of bytes. */
public interface AudioStream extends Closeable {
    AudioFormat m_6206_();

    ByteBuffer m_7118_(int size) throws IOException;
}
