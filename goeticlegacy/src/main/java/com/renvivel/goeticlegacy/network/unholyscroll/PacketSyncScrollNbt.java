/*
 * Moves a scroll CompoundTag, keyed by a UUID, into a static ConcurrentHashMap on the receiving
 * side, so other code can later rebuild an ItemStack from it. handle stores the tag under its key,
 * and reconstructStack removes and converts it, so each stored tag is consumed at most once. An
 * entry stays in the map until reconstructStack is called with its key.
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

/**
 * Syncs Unholy Scroll NBT via a UUID key.
 */
public class PacketSyncScrollNbt {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Temporary cache: UUID mapped CompoundTag
    public static final Map<UUID, CompoundTag> CACHE = new ConcurrentHashMap<>();

    private final UUID cacheKey;
    private final CompoundTag scrollTag;

    public PacketSyncScrollNbt(UUID cacheKey, CompoundTag scrollTag) {
        this.cacheKey = cacheKey;
        this.scrollTag = scrollTag;
    }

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

            // store incoming NBT in temporary cache for external consumers
            if (tag != null) {
                // A second packet with the same key overwrites the earlier tag.
                CACHE.put(key, tag);
                LOGGER.debug("[PacketSyncScrollNbt] Cached scroll NBT for key: {}", key);
            } else {
                // Nothing is stored here, so a later reconstructStack for this key takes its
                // no-cached-data branch.
                LOGGER.warn("[PacketSyncScrollNbt] Received null NBT for key: {}", key);
            }
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Reconstruct an ItemStack from a cached NBT blob using a UUID key.
     * Removes the cache entry.
     */
    public static ItemStack reconstructStack(UUID cacheKey) {
        // remove both reads and deletes the entry, so a second call with the same key finds
        // nothing and logs an error.
        CompoundTag tag = CACHE.remove(cacheKey);
        if (tag == null) {
            LOGGER.error("[PacketSyncScrollNbt] No cached data found for key: {}", cacheKey);
            return ItemStack.f_41583_;
        }

        ItemStack stack = ItemStack.m_41712_(tag);
        // When the rebuilt stack fails this check, the error is only logged and the stack is still
        // returned, so callers get it either way.
        if (stack.m_41619_()) {
            LOGGER.error("[PacketSyncScrollNbt] Failed to reconstruct ItemStack from NBT for key: {}", cacheKey);
        }
        return stack;
    }
}
