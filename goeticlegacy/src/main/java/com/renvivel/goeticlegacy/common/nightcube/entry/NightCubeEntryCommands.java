/*
 * Registers the goeticlegacy nightcube command tree and runs its actions. The entries branch
 * lists, unlocks, locks or resets a player's entries through NightCubeEntryService, and the debug
 * branch unlocks all entries and cube slots, or slots alone. Targets are either the executing
 * player or a players argument, and each handler loops over them, adding up changes into the
 * command result. Slot work for each player follows a fixed order: findDebugCube,
 * NightCubeRetirement.prepare, read the handler, unlock slots up to a cap, save the handler only
 * if a slot changed, then NightCubeContentHandler.synchronizeContents.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.query.CuriosHelper;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NightCubeEntryCommands {
    /**
     * Slot cap for unlock_9 and unlock_9_containers; unlock_all passes Integer.MAX_VALUE instead,
     * so it reaches every functional slot.
     */
    private static final int DEBUG_NINE_SLOT_LIMIT = 9;

    private NightCubeEntryCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // list has no players argument and no m_6761_(2) requirement, so it only ever reads the
        // executor.
        var entries = Commands.m_82127_("entries")
                .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())));
        entries.then(grant("unlock"));
        entries.then(grant("lock"));
        // reset with no argument acts on the executor; naming players adds the m_6761_(2)
        // requirement on that child only.
        entries.then(Commands.m_82127_("reset").executes(ctx -> mutate(ctx.getSource(), List.of(ctx.getSource().m_81375_()), "reset", null))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_()).requires(source -> source.m_6761_(2))
                        .executes(ctx -> mutate(ctx.getSource(), EntityArgument.m_91477_(ctx, "players"), "reset", null))));

        // The m_6761_(2) requirement sits on the debug node itself, so it covers every subcommand
        // beneath it.
        var debug = Commands.m_82127_("debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("unlock_9")
                        .executes(ctx -> debugUnlock(ctx.getSource(), List.of(ctx.getSource().m_81375_()), DEBUG_NINE_SLOT_LIMIT))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(ctx -> debugUnlock(ctx.getSource(), EntityArgument.m_91477_(ctx, "players"), DEBUG_NINE_SLOT_LIMIT))))
                .then(debugSlotOnly("unlock_9_containers", DEBUG_NINE_SLOT_LIMIT))
                .then(Commands.m_82127_("unlock_all")
                        .executes(ctx -> debugUnlock(ctx.getSource(), List.of(ctx.getSource().m_81375_())))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(ctx -> debugUnlock(ctx.getSource(), EntityArgument.m_91477_(ctx, "players")))));

        // Both branches hang under goeticlegacy nightcube, giving paths such as goeticlegacy
        // nightcube entries unlock <entry> [players].
        event.getDispatcher().register(Commands.m_82127_("goeticlegacy")
                .then(Commands.m_82127_("nightcube").then(entries).then(debug)));
    }

    /**
     * Builds the unlock or lock node. Only unlock gets the m_6761_(2) requirement on the node and
     * an all child; both get an entry child suggested from the server's NightCubeEntryRegistry
     * keys, whose players child carries the m_6761_(2) requirement.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> grant(String operation) {
        var action = Commands.m_82127_(operation);
        if (operation.equals("unlock")) {
            action.requires(source -> source.m_6761_(2));
        }
        if (operation.equals("unlock")) {
            // all passes a null entry, which mutate turns into NightCubeEntryService.unlockAll.
            action.then(Commands.m_82127_("all").executes(ctx -> mutate(ctx.getSource(), List.of(ctx.getSource().m_81375_()), operation, null))
                            .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                    .executes(ctx -> mutate(ctx.getSource(), EntityArgument.m_91477_(ctx, "players"), operation, null))));
        }
        action.then(Commands.m_82129_("entry", ResourceLocationArgument.m_106984_())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(NightCubeEntryRegistry.get(ctx.getSource().m_81377_()).entries().keySet(), builder))
                .executes(ctx -> mutate(ctx.getSource(), List.of(ctx.getSource().m_81375_()), operation, ResourceLocationArgument.m_107011_(ctx, "entry")))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_()).requires(source -> source.m_6761_(2))
                        .executes(ctx -> mutate(ctx.getSource(), EntityArgument.m_91477_(ctx, "players"), operation, ResourceLocationArgument.m_107011_(ctx, "entry")))));
        return action;
    }

    /**
     * Applies one action to each player and returns the summed change count as the command result.
     * unlock with a null entry adds unlockAll's count; single-entry unlock, lock and reset add 1
     * for each player whose call returns true; an unknown action adds 0.
     */
    private static int mutate(CommandSourceStack source, Collection<ServerPlayer> players, String action, ResourceLocation entry) {
        int changed = 0;
        try {
            for (var player : players) {
                changed += switch (action) {
                    case "unlock" -> entry == null
                            ? NightCubeEntryService.unlockAll(player)
                            : (NightCubeEntryService.unlock(player, entry) ? 1 : 0);
                    case "lock" -> NightCubeEntryService.lock(player, entry) ? 1 : 0;
                    case "reset" -> NightCubeEntryService.reset(player) ? 1 : 0;
                    default -> 0;
                };
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        }
        // Copied into an effectively final local so the message lambda can capture it.
        int count = changed;
        source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.nightcube.entries.changed", action, count), source.m_6761_(2));
        return changed;
    }

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> debugSlotOnly(String literal, int slotLimit) {
        return Commands.m_82127_(literal)
                .executes(ctx -> debugUnlockSlots(ctx.getSource(), List.of(ctx.getSource().m_81375_()), slotLimit))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(ctx -> debugUnlockSlots(ctx.getSource(), EntityArgument.m_91477_(ctx, "players"), slotLimit)));
    }

    /**
     * Unlike debugUnlock, touches only slots, not entries, and reports for each player both the
     * slots whose unlockSlot returned true and the slots in range that report permanently
     * unlocked. Example: with 27 functional slots and a cap of 9, slots 0 to 8 are visited; if
     * unlockSlot returns true for 6 of them, 6 is added to the result.
     */
    private static int debugUnlockSlots(CommandSourceStack source, Collection<ServerPlayer> players, int slotLimit) {
        int changed = 0;
        for (var player : players) {
            var cube = findDebugCube(player);
            // A player without a cube gets a notice and adds nothing.
            if (cube.m_41619_()) {
                source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.nightcube.debug.unlock_slots_no_cube", player.m_36316_().getName()), source.m_6761_(2));
                continue;
            }
            int slots = 0;
            int opened = 0;
            NightCubeRetirement.prepare(player, cube);
            var backing = NightCubeItem.getHandler(cube);
            // Math.min keeps the loop inside the handler's functional slots when the cap is
            // larger.
            int limit = Math.min(backing.getFunctionalSlotCount(), slotLimit);
            for (int slot = 0; slot < limit; slot++) {
                if (backing.unlockSlot(slot)) {
                    slots++;
                }
                // Checked after the unlock attempt, so opened counts slots that report permanently
                // unlocked at that point, whether or not this call changed them.
                if (backing.isPermanentlyUnlocked(slot)) {
                    opened++;
                }
            }
            // The handler is written back only when a slot changed; synchronizeContents still runs
            // for every cube found.
            if (slots > 0) {
                NightCubeItem.saveHandler(cube, backing);
            }
            NightCubeContentHandler.synchronizeContents(player);
            int slotCount = slots;
            int openedCount = opened;
            // targetCount is the requested cap, not the clamped limit.
            int targetCount = slotLimit;
            source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.nightcube.debug.unlock_slots", openedCount, slotCount, targetCount, player.m_36316_().getName()), source.m_6761_(2));
            changed += slots;
        }
        return changed;
    }

    /**
     * NightCubeRetirement.player runs before the unlocked set is read. The result is
     * unlocked.size().
     */
    private static int list(CommandSourceStack source) throws CommandSyntaxException {
        var player = source.m_81375_();
        NightCubeRetirement.player(player);
        var unlocked = NightCubeProgress.unlocked(player.getPersistentData());
        // The TreeSet only sorts names for display; this message passes false as its second
        // argument, unlike the other handlers.
        source.m_288197_(() -> Component.m_237110_("command.goeticlegacy.nightcube.entries.list", String.join(", ", new TreeSet<>(unlocked))), false);
        return unlocked.size();
    }

    /**
     * With Integer.MAX_VALUE as the cap, the Math.min below always yields the handler's functional
     * slot count.
     */
    private static int debugUnlock(CommandSourceStack source, Collection<ServerPlayer> players) {
        return debugUnlock(source, players, Integer.MAX_VALUE);
    }

    /**
     * Entries are unlocked even when no cube is found; the message then switches to the
     * unlock_all_no_cube key and reports 0 slots. Each player adds entries plus slots to the
     * result, e.g. 12 entries and 9 newly unlocked slots add 21.
     */
    private static int debugUnlock(CommandSourceStack source, Collection<ServerPlayer> players, int slotLimit) {
        int changed = 0;
        for (var player : players) {
            int entries = NightCubeEntryService.unlockAll(player);
            var cube = findDebugCube(player);
            int slots = 0;
            if (!cube.m_41619_()) {
                NightCubeRetirement.prepare(player, cube);
                var backing = NightCubeItem.getHandler(cube);
                int limit = Math.min(backing.getFunctionalSlotCount(), slotLimit);
                for (int i = 0; i < limit; i++) {
                    if (backing.unlockSlot(i)) {
                        slots++;
                    }
                }
                if (slots > 0) {
                    NightCubeItem.saveHandler(cube, backing);
                }
                NightCubeContentHandler.synchronizeContents(player);
            }
            int entryCount = entries;
            int slotCount = slots;
            boolean hasCube = !cube.m_41619_();
            source.m_288197_(() -> Component.m_237110_(hasCube ? "command.goeticlegacy.nightcube.debug.unlock_all" : "command.goeticlegacy.nightcube.debug.unlock_all_no_cube", entryCount, slotCount, player.m_36316_().getName()), source.m_6761_(2));
            changed += entries + slots;
        }
        return changed;
    }

    /**
     * Looks for a NightCubeItem stack in order: the stack from m_21205_, then each m_150109_ slot
     * from index 0, then equipped curios; the first match wins. Returns ItemStack.f_41583_ when
     * nothing matches, which callers test with m_41619_.
     */
    private static ItemStack findDebugCube(ServerPlayer player) {
        var cube = player.m_21205_();
        if (cube.m_41720_() instanceof NightCubeItem) {
            return cube;
        }
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            var stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof NightCubeItem) {
                return stack;
            }
        }
        // The curios inventory is walked only when CuriosHelper.hasNightCube reports a cube.
        if (!CuriosHelper.hasNightCube(player)) {
            return ItemStack.f_41583_;
        }
        // If no curios inventory is present, orElse falls back to f_41583_.
        return CuriosApi.getCuriosInventory(player).map(inventory -> {
            var equipped = inventory.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                var stack = equipped.getStackInSlot(i);
                if (stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }
}
