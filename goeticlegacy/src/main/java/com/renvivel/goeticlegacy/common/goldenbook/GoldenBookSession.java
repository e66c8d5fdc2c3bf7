/*
 * Opens the golden book menu for a server player holding a valid book and sets the animation tick
 * lengths that the menu waits on. toggle refuses when another menu is already open or the held
 * item's data is unsupported. Otherwise it binds the menu to the hand's inventory slot, stamps the
 * open time and sends session, time and slot to the client in the order its constructor reads
 * them. validate strips any projection compound left on an item.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class GoldenBookSession {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of the compound that validate removes.
     */
    public static final String TAG = "GoeticGoldenProjection";
    /**
     * The menu's ready check sums the first three values to 28 ticks.
     */
    public static final int RAISE_TICKS = 8, OPEN_TICKS = 10, REVEAL_TICKS = 10, CLOSE_TICKS = 8;
    private GoldenBookSession() {}
    public static void toggle(ServerPlayer player, InteractionHand hand) {
        if (player.f_36096_ != player.f_36095_) {
            LOGGER.warn("[GoldenBook] use rejected: existing menu={} player={} hand={}",
                    player.f_36096_.getClass().getName(), player.m_36316_().getName(), hand);
            return;
        }
        ItemStack item = player.m_21120_(hand);
        if (!GoldenBookCollection.supported(GoldenBookCollection.data(item))) {
            LOGGER.warn("[GoldenBook] use rejected: unsupported NBT item={} hand={} tag={}",
                    ForgeRegistries.ITEMS.getKey(item.m_41720_()), hand, item.m_41783_());
            return;
        }
        // Offhand is inventory slot 40
        int boundSlot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
        // A fresh id for each opening, shared with the client through the buffer.
        UUID session = UUID.randomUUID();
        long openedAt = player.m_284548_().m_46467_();
        player.m_5810_();
        LOGGER.info("[GoldenBook] opening menu player={} hand={} item={} slot={} session={}",
                player.m_36316_().getName(), hand, ForgeRegistries.ITEMS.getKey(item.m_41720_()), boundSlot, session);
        // The same values go to the server menu and into the buffer, so both sides agree on slot
        // layout and ready time.
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, ignored) ->
                new GoldenBookMenu(id, inventory, session, openedAt, boundSlot), item.m_41786_()),
                buffer -> { buffer.m_130077_(session); buffer.writeLong(openedAt); buffer.writeInt(boundSlot); });
    }
    public static void validate(ServerLevel level, ItemStack item) {
        if (item.m_41782_() && item.m_41783_().m_128425_(TAG, 10)) item.m_41749_(TAG);
    }
}
