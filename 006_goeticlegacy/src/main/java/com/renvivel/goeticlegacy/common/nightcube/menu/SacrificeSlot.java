/*
 * A menu slot that, on the server, checks each item placed in it against the sacrifice registry
 * and reports the outcome to the client with a message id and a random sound. An accepted
 * sacrifice consumes one item, applies its result to the menu and player, and sets a persistent
 * flag on the player. Content changes trigger consumption, and the processing flag stops the
 * write-back of the shrunk stack from starting a second pass.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;
import com.renvivel.goeticlegacy.registries.common.SacrificeRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class SacrificeSlot extends SlotItemHandler {
    private final Player player;
    private final NightCubeMenu menu;
    /**
     * Guard flag: prevents re-entrant consumption when writing the shrunk stack
     * back into the slot triggers the change notification again.
     */
    private boolean isProcessing = false;

    // Sound effects separated by type
    private static final List<SoundEvent> SUCCESS_SOUNDS = Arrays.asList(
            ModSounds.VOID_TOUCHED_ACTIVATE.get(),
            ModSounds.VOID_TOUCHED_DEACTIVATE.get(),
            ModSounds.VOID_RIFT_OPEN.get());
    private static final List<SoundEvent> FAILURE_SOUNDS = Arrays.asList(
            ModSounds.SOUL_HEAL.get(),
            ModSounds.VOID_PREPARE_SPELL.get());

    /**
     * Set to true on the player after any consumed sacrifice; this class never clears it.
     */
    private static final String SACRIFICE_DONE_TAG = "GoeticLegacySacrificeDone";
    private static final Random RANDOM = new Random();

    public SacrificeSlot(NightCubeItemHandler handler, int index, int x, int y, Player player, NightCubeMenu menu) {
        super(handler, index, x, y);
        this.player = player;
        this.menu = menu;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // Once the menu reports fully unlocked, the slot refuses all items.
        if (menu.isFullyUnlocked()) {
            return false;
        }
        // Any item may be placed while the cube is not fully unlocked.
        return true;
    }

    @Override
    public void m_6654_() {
        super.m_6654_();
        // Consumption, packets and sounds run only on the logical server, so the client never
        // shrinks the stack itself.
        if (!player.m_9236_().m_5776_()) {
            tryConsume();
        }
    }

    /**
     * Guarded, recursion-safe item consumption after insertion into the slot.
     * Called server-side whenever the slot contents change.
     */
    private void tryConsume() {
        if (isProcessing)
            return;
        ItemStack stack = m_7993_();
        if (stack.m_41619_())
            return;

        SacrificeRegistry.SacrificeResult result = SacrificeRegistry.evaluate(stack, menu);

        // Both must hold: the registry must recognise the item and the result's own predicate must
        // accept this menu and stack.
        final boolean canConsume = result.success() && result.canConsume().test(menu, stack);

        if (canConsume) {
            isProcessing = true;
            // With a stack of 3, one is removed and 2 are written back; that write fires the
            // change hook again, which returns at once while the flag is set, so only one item is
            // taken per change.
            stack.m_41774_(1);
            m_5852_(stack);

            result.apply(menu, player);

            player.getPersistentData().m_128379_(SACRIFICE_DONE_TAG, true);

            // Notify the client GUI
            sendMessagePacket(1);

            playRandomSound(SUCCESS_SOUNDS);
            isProcessing = false;
        } else if (result.success()) {
            sendMessagePacket(3);
            playRandomSound(FAILURE_SOUNDS);
        } else {
            sendMessagePacket(2);
            playRandomSound(FAILURE_SOUNDS);
        }
    }

    private void playRandomSound(List<SoundEvent> sounds) {
        if (sounds.isEmpty())
            return;
        SoundEvent sound = sounds.get(RANDOM.nextInt(sounds.size()));
        // Volume is randomised within 0.8–1.2 and pitch within 0.9–1.1.
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.8f + RANDOM.nextFloat() * 0.4f, 0.9f + RANDOM.nextFloat() * 0.2f);
    }

    private void sendMessagePacket(int messageId) {
        if (player instanceof ServerPlayer serverPlayer) {
            PacketNightCubeMessage.sendToPlayer(serverPlayer, messageId);
        }
    }

}
