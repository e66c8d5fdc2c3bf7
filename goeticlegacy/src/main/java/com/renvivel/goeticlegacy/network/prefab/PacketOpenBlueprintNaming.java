/*
 * Client-bound packet that opens the blueprint naming screen with a suggested name and the two
 * corner positions of the captured region. The name (limited to 64 characters), then min, then max
 * are written and read in that order. handle opens the screen through ClientDistUtil on the client
 * work queue.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketOpenBlueprintNaming {

    private final String defaultName;
    /**
     * The corners are package-visible, unlike the name, so other classes in this package can read
     * them directly.
     */
    final BlockPos min;
    final BlockPos max;

    public PacketOpenBlueprintNaming(String defaultName, BlockPos min, BlockPos max) {
        this.defaultName = defaultName;
        this.min = min;
        this.max = max;
    }

    public static void encode(PacketOpenBlueprintNaming msg, FriendlyByteBuf buf) {
        // The 64-character limit must match the one used in decode.
        buf.m_130072_(msg.defaultName, 64);
        buf.m_130064_(msg.min);
        buf.m_130064_(msg.max);
    }

    public static PacketOpenBlueprintNaming decode(FriendlyByteBuf buf) {
        return new PacketOpenBlueprintNaming(
                buf.m_130136_(64),
                buf.m_130135_(),
                buf.m_130135_()
        );
    }

    public static void handle(PacketOpenBlueprintNaming msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientDistUtil.openBlueprintNamingScreen(
                msg.defaultName, msg.min, msg.max));
        ctx.get().setPacketHandled(true);
    }

}
