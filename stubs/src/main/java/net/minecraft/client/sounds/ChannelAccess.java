// Stand-in for net.minecraft.client.sounds.ChannelAccess (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The sound engine's open channels; work on them runs with a stream of them. */
public class ChannelAccess {
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    public void addChannel(Channel channel) {
        channels.add(channel);
    }

    public void m_120137_(Consumer<Stream<Channel>> action) {
        action.accept(channels.stream());
    }
}
