/*
 * Carries an unholy scroll stack's tag from server to client under a UUID key and keeps it in the
 * static CACHE until reconstructStack claims it. handle stores the tag on the main thread.
 * reconstructStack removes the entry and rebuilds an ItemStack from it, so each key can be
 * redeemed once.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class PacketSyncScrollNbt {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** 客户端静态缓存, cacheKey -> CompoundTag */
    public static final Map<UUID, CompoundTag> CACHE = new ConcurrentHashMap<>();

    private final UUID cacheKey;
    private final CompoundTag scrollTag;

    public PacketSyncScrollNbt(UUID cacheKey, CompoundTag scrollTag) {
        this.cacheKey = cacheKey;
        this.scrollTag = scrollTag;
    }

    /**
     * The write order, UUID then tag, must match the read order in decode.
     */
    public static void encode(PacketSyncScrollNbt packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.cacheKey);
        buf.m_130079_(packet.scrollTag);
    }

    public static PacketSyncScrollNbt decode(FriendlyByteBuf buf) {
        UUID cacheKey = buf.m_130259_();
        CompoundTag scrollTag = buf.m_130260_();
        return new PacketSyncScrollNbt(cacheKey, scrollTag);
    }

    public static void handle(PacketSyncScrollNbt packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            UUID key = packet.cacheKey;
            CompoundTag tag = packet.scrollTag;

            // A null tag is logged and skipped; ConcurrentHashMap would also reject it, since it
            // allows no null values.
            if (tag != null) {
                CACHE.put(key, tag);
                LOGGER.debug("[PacketSyncScrollNbt] Cached scroll NBT for key: {}", key);
            } else {
                LOGGER.warn("[PacketSyncScrollNbt] Received null NBT for key: {}", key);
            }
        });
        context.get().setPacketHandled(true);
    }

    /**
     * 从缓存重建 ItemStack。
     */
    public static ItemStack reconstructStack(UUID cacheKey) {
        // This uses remove rather than get, so a second call with the same key finds nothing, logs
        // an error and returns ItemStack.f_41583_.
        CompoundTag tag = CACHE.remove(cacheKey);
        if (tag == null) {
            LOGGER.error("[PacketSyncScrollNbt] No cached data found for key: {}", cacheKey);
            return ItemStack.f_41583_;
        }

        ItemStack stack = ItemStack.m_41712_(tag);
        // A stack for which m_41619_ is true is still returned after the error log, so callers
        // must check it themselves.
        if (stack.m_41619_()) {
            LOGGER.error("[PacketSyncScrollNbt] Failed to reconstruct ItemStack from NBT for key: {}", cacheKey);
        }
        return stack;
    }
}
