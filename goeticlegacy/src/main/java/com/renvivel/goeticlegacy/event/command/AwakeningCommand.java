/*
 * Registers /goeticlegacy awaken for permission level 2 and up. It awakens the phylactery or
 * myriad tesseract in the caller's main hand, or else the off hand. On success it grants the
 * matching advancement criterion. It returns 0 with an error message when no such item is held or
 * the item is already awakened, and 1 on success.
 */
package com.renvivel.goeticlegacy.event.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AwakeningCommand {

    private AwakeningCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Merges with other goeticlegacy literals registered on the same dispatcher.
        dispatcher.register(Commands.m_82127_("goeticlegacy")
                .then(Commands.m_82127_("awaken")
                        .requires(source -> source.m_6761_(2))
                        .executes(AwakeningCommand::awakenHeldItem)));
    }

    private static int awakenHeldItem(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81375_();
        HeldItem held = findHeldItem(player);
        if (held == null) {
            source.m_81352_(Component.m_237115_("command.goeticlegacy.awaken.unsupported"));
            return 0;
        }

        // The three values are chosen per item type, then used together after the branch.
        String successKey;
        String advancementId;
        String criterion;
        // isAwakeningItem admits only these two item types, so the else branch handles the myriad
        // tesseract.
        if (held.stack().m_41720_() instanceof PhylacteryItem) {
            // A false result is treated as the item having been awakened already, and nothing is
            // granted.
            if (!PhylacteryItem.markAwakened(held.stack())) {
                source.m_81352_(Component.m_237115_("command.goeticlegacy.awaken.already_awakened"));
                return 0;
            }
            successKey = "command.goeticlegacy.awaken.phylactery";
            advancementId = "phylactery_deep_bond";
            criterion = "deep_bond";
        } else {
            if (!MyriadAwakening.markAwakened(held.stack())) {
                source.m_81352_(Component.m_237115_("command.goeticlegacy.awaken.already_awakened"));
                return 0;
            }
            successKey = "command.goeticlegacy.awaken.myriad";
            advancementId = "myriad_awakening";
            criterion = "awaken";
        }

        awardAdvancement(player, advancementId, criterion);
        // The stack was changed in place, so the inventory and both player menus are touched after
        // it to push the change out.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        source.m_288197_(() -> Component.m_237115_(successKey), false);
        return 1;
    }

    /**
     * The main hand takes priority. If both hands hold an awakening item, only the main-hand one
     * is used.
     */
    private static HeldItem findHeldItem(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        if (isAwakeningItem(main)) {
            return new HeldItem(main);
        }
        ItemStack offhand = player.m_21206_();
        if (isAwakeningItem(offhand)) {
            return new HeldItem(offhand);
        }
        return null;
    }

    private static boolean isAwakeningItem(ItemStack stack) {
        return stack.m_41720_() instanceof PhylacteryItem || stack.m_41720_() instanceof MyriadTesseractItem;
    }

    /**
     * Does nothing when the advancement id is not loaded or the advancement is already complete.
     * Otherwise it awards only the given criterion.
     */
    private static void awardAdvancement(ServerPlayer player, String path, String criterion) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", path));
        if (advancement == null || player.m_8960_().m_135996_(advancement).m_8193_()) {
            return;
        }
        player.m_8960_().m_135988_(advancement, criterion);
    }

    /**
     * Wraps the chosen stack so that null can signal that no awakening item is held.
     */
    private record HeldItem(ItemStack stack) {
    }
}
