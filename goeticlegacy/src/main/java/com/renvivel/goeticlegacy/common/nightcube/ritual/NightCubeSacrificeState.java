/*
 * Tracks a night cube sacrifice on a Goety dark altar by keeping an attempt tag under KEY in the
 * altar's persistent data. begin records the player, the recipe, the rule values and a snapshot of
 * the cube. beforeTick and complete both re-check that record before anything proceeds, and
 * complete then unlocks slots and raises the per-recipe counter. Attempts whose Version differs
 * from VERSION are retired instead of resumed. The start, heartbeat, cancel and commit visual
 * packets all carry the attempt's Id.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeStorage;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeUnlocks;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeSuccess;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeVisual;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class NightCubeSacrificeState {
    /**
     * Key in the altar's persistent data that holds the current attempt; beforeTick does nothing
     * unless it is present.
     */
    public static final String KEY = "GoeticLegacyNightCubeSacrifice";
    /**
     * Written into every attempt; an attempt with any other Version is retired by
     * retireLegacyAttempt.
     */
    private static final int VERSION = 2;

    private NightCubeSacrificeState() {
    }

    /**
     * Gate for sacrificing a cube. It needs a rule, a single NightCubeItem stack whose Inventory
     * tag passes NightCubeStorage.isCurrent, at least one locked slot, and a per-recipe counter
     * still under rule.maxTimes(). isValid calls this again, so a cube that changes during the
     * ritual fails the check.
     */
    public static boolean canStart(ItemStack cube, SacrificeRecipeConfig rule) {
        return rule != null && cube.m_41613_() == 1 && cube.m_41720_() instanceof NightCubeItem
                && NightCubeStorage.isCurrent(cube.m_41784_().m_128469_("Inventory"))
                && !NightCubeItem.getHandler(cube).isFullyUnlocked()
                && NightCubeItem.canSacrificeMore(cube, rule.getRecipeId(), rule.maxTimes());
    }

    /**
     * Writes a fresh attempt, replacing any earlier one under KEY. Each rule and recipe value is
     * copied so that isValid can detect a recipe or config change during the ritual. The random Id
     * ties later visual and success packets to this attempt.
     */
    public static void begin(DarkAltarBlockEntity altar, ServerPlayer player, ItemStack cube, RitualRecipe recipe, SacrificeRecipeConfig rule) {
        NightCubeRetirement.prepare(player, cube);
        CompoundTag attempt = new CompoundTag();
        attempt.m_128405_("Version", VERSION);
        attempt.m_128362_("Id", UUID.randomUUID());
        attempt.m_128362_("Player", player.m_20148_());
        attempt.m_128359_("Recipe", recipe.m_6423_().toString());
        attempt.m_128359_("Material", rule.itemId().toString());
        attempt.m_128359_("CounterKey", rule.getRecipeId());
        attempt.m_128405_("MaxTimes", rule.maxTimes());
        attempt.m_128405_("Slots", rule.slotsPerSacrifice());
        attempt.m_128405_("Duration", recipe.getDuration());
        attempt.m_128405_("SoulCost", recipe.getSoulCost());
        // Snapshot of the cube; isValid requires the cube to write the same tag at check time, so
        // any change to its data cancels the ritual.
        attempt.m_128365_("Activation", cube.m_41739_(new CompoundTag()));
        altar.getPersistentData().m_128365_(KEY, attempt);
        altar.m_6596_();
        altar.markNetworkDirty();
    }

    /**
     * Compares the live altar, recipe, rule and cube with what begin stored. The recipe must be
     * the altar's current one and also the very instance the recipe manager now returns, so a
     * reloaded recipe fails. An attempt without CounterKey still passes that one check.
     */
    public static boolean isValid(DarkAltarBlockEntity altar, ItemStack cube, RitualRecipe recipe) {
        if (altar.m_58904_() == null) return false;
        CompoundTag attempt = altar.getPersistentData().m_128469_(KEY);
        SacrificeRecipeConfig rule = NightCubeSacrificeRecipes.rule(altar.m_58904_().m_7465_(), recipe.m_6423_());
        boolean same = altar.getCurrentRitualRecipe() == recipe
                && altar.m_58904_().m_7465_().m_44043_(recipe.m_6423_()).orElse(null) == recipe
                && attempt.m_128451_("Version") == VERSION
                && attempt.m_128403_("Id")
                && attempt.m_128403_("Player")
                && attempt.m_128342_("Player").equals(altar.castingPlayerId)
                && recipe.m_6423_().toString().equals(attempt.m_128461_("Recipe"))
                && rule != null
                && rule.itemId().toString().equals(attempt.m_128461_("Material"))
                && (!attempt.m_128441_("CounterKey") || rule.getRecipeId().equals(attempt.m_128461_("CounterKey")))
                && rule.maxTimes() == attempt.m_128451_("MaxTimes")
                && rule.slotsPerSacrifice() == attempt.m_128451_("Slots")
                && recipe.getDuration() == attempt.m_128451_("Duration")
                && recipe.getSoulCost() == attempt.m_128451_("SoulCost")
                && canStart(cube, rule)
                && altar.itemStackHandler.map(handler -> handler.getStackInSlot(0) == cube).orElse(false)
                && attempt.m_128469_("Activation").equals(cube.m_41739_(new CompoundTag()));
        // Beyond the stored fields, exactly one consumed ingredient stack, holding one item of the
        // rule's material, must have been taken.
        return same && altar.consumedIngredients.size() == 1 && altar.consumedIngredients.get(0).m_41613_() == 1
                && rule.itemId().equals(ForgeRegistries.ITEMS.getKey(altar.consumedIngredients.get(0).m_41720_()));
    }

    /**
     * Sends the CANCEL visual before the attempt is dropped, because visual needs the attempt's Id
     * to send anything.
     */
    public static void abandon(DarkAltarBlockEntity altar) {
        visual(altar, PacketNightCubeSacrificeVisual.Kind.CANCEL, ItemStack.f_41583_, altar.m_58899_(), ItemStack.f_41583_);
        altar.getPersistentData().m_128473_(KEY);
        altar.m_6596_();
    }

    public static void startVisual(DarkAltarBlockEntity altar, ItemStack cube, BlockPos pedestal, ItemStack offering) {
        visual(altar, PacketNightCubeSacrificeVisual.Kind.START, cube, pedestal, offering);
    }

    private static void visual(DarkAltarBlockEntity altar, PacketNightCubeSacrificeVisual.Kind kind, ItemStack cube, BlockPos pedestal, ItemStack offering) {
        CompoundTag attempt = altar.getPersistentData().m_128469_(KEY);
        // A START is sent only for a stored Duration from 1 to 3600; for example 3 passes and 0
        // sends nothing. Other kinds skip this range check.
        if (kind == PacketNightCubeSacrificeVisual.Kind.START
                && (attempt.m_128451_("Duration") < 1 || attempt.m_128451_("Duration") > 3600)) {
            return;
        }
        // Nothing is sent on the client side, or when the attempt has no Id.
        if (altar.m_58904_() instanceof ServerLevel level && attempt.m_128403_("Id")) {
            PacketNightCubeSacrificeVisual.send(level, new PacketNightCubeSacrificeVisual(
                    kind, attempt.m_128342_("Id"), level.m_46472_().m_135782_(), altar.m_58899_(),
                    pedestal, cube, offering, level.m_46467_(), attempt.m_128451_("Duration")));
        }
    }

    /**
     * Per-tick guard for an altar holding an attempt, server side only. An old-version attempt is
     * retired first, and that ends the call.
     */
    public static void beforeTick(DarkAltarBlockEntity altar) {
        Level level = altar.m_58904_();
        if (level == null || level.f_46443_ || !altar.getPersistentData().m_128441_(KEY)) return;
        if (retireLegacyAttempt(altar)) {
            return;
        }
        RitualRecipe current = altar.getCurrentRitualRecipe();
        ServerPlayer player = altar.castingPlayerId == null ? null : level.m_7654_().m_6846_().m_11259_(altar.castingPlayerId);
        // Refresh the casting player from the stored id on every tick.
        altar.castingPlayer = player;
        // If the current recipe no longer resolves to a recipe whose ritual is a
        // NightCubeSacrificeRitual, it is treated as gone. Otherwise the altar is pointed at the
        // live instance, which keeps isValid's identity checks passing.
        if (current != null && !(level.m_7465_().m_44043_(current.m_6423_()).orElse(null)
                instanceof RitualRecipe liveRecipe && liveRecipe.getRitual() instanceof NightCubeSacrificeRitual)) {
            current = null;
        } else if (current != null) {
            altar.currentRitualRecipe = (RitualRecipe) level.m_7465_().m_44043_(current.m_6423_()).orElse(null);
            current = altar.currentRitualRecipe;
        }
        ItemStack cube = altar.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_);
        // A missing recipe, an offline casting player or a failed ritual check stops the ritual
        // and cancels the attempt.
        if (current == null || player == null
                || !current.getRitual().isValid(level, altar.m_58899_(), altar, player, cube, List.of())) {
            altar.stopRitual(false);
            abandon(altar);
        } else if (level.m_46467_() % 20L == 0L) {
            visual(altar, PacketNightCubeSacrificeVisual.Kind.HEARTBEAT, ItemStack.f_41583_, altar.m_58899_(), ItemStack.f_41583_);
        }
    }

    /**
     * Returns false on the client, when there is no attempt, or when the attempt's Version equals
     * VERSION. Otherwise it retires whatever cube sits in slot 0 through NightCubeRetirement.cube,
     * cancels and clears the ritual, and returns true so callers stop handling it.
     */
    public static boolean retireLegacyAttempt(DarkAltarBlockEntity altar) {
        if (!(altar.m_58904_() instanceof ServerLevel level) || !altar.getPersistentData().m_128441_(KEY)
                || altar.getPersistentData().m_128469_(KEY).m_128451_("Version") == VERSION) {
            return false;
        }
        ItemStack actual = altar.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_);
        NightCubeRetirement.cube(level, actual);
        abandon(altar);
        altar.clearRitual();
        altar.m_6596_();
        altar.markNetworkDirty();
        return true;
    }

    /**
     * Returns true only when slots were unlocked and the cube's data was updated. The caller must
     * be the casting player, the altar's currentTime must have reached the recipe duration, and
     * isValid must still hold; any failure cancels the attempt. rule is non-null below because
     * isValid already checked it.
     */
    public static boolean complete(DarkAltarBlockEntity altar, ServerPlayer player, ItemStack cube, RitualRecipe recipe) {
        NightCubeRetirement.prepare(player, cube);
        if (retireLegacyAttempt(altar)) return false;
        if (!player.m_20148_().equals(altar.castingPlayerId)
                || altar.currentTime < recipe.getDuration()
                || !isValid(altar, cube, recipe)) {
            abandon(altar);
            return false;
        }
        CompoundTag attempt = altar.getPersistentData().m_128469_(KEY);
        UUID operationId = attempt.m_128342_("Id");

        SacrificeRecipeConfig rule = NightCubeSacrificeRecipes.rule(altar.m_58904_().m_7465_(), recipe.m_6423_());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        List<Integer> opened = new ArrayList<>();
        // Walk the slots in unlock order until this sacrifice's slot allowance is used up.
        for (int i = 0; i < handler.getFunctionalSlotCount() && opened.size() < rule.slotsPerSacrifice(); i++) {
            int slot = NightCubeUnlocks.slotInUnlockOrder(i, handler.getFunctionalSlotCount());
            // Only slots for which unlockSlot reports success count toward the allowance.
            if (handler.unlockSlot(slot)) opened.add(slot);
        }
        // If no slot could be opened, the sacrifice fails and the counter is left unchanged.
        if (opened.isEmpty()) {
            abandon(altar);
            return false;
        }

        CompoundTag root = cube.m_41784_();
        // Works on a copy of the stored Inventory tag when there is one, or else on the handler's
        // serialized form, and then writes back the list of permanently unlocked slots.
        CompoundTag inventory = root.m_128425_("Inventory", 10)
                ? root.m_128469_("Inventory").m_6426_() : handler.serializeNBT();
        inventory.m_128385_("UnlockedSlots", handler.getPermanentUnlocked().stream().toArray());
        root.m_128365_("Inventory", inventory);
        CompoundTag counts = root.m_128469_("SacrificeCounts").m_6426_();
        // The counter saturates: a negative stored value counts as 0, 4 becomes 5, and
        // Integer.MAX_VALUE stays Integer.MAX_VALUE because next is a long that is clamped before
        // the int cast.
        long next = Math.max(0, counts.m_128451_(rule.getRecipeId())) + 1L;
        counts.m_128405_(rule.getRecipeId(), (int) Math.min(Integer.MAX_VALUE, next));
        root.m_128365_("SacrificeCounts", counts);
        // The attempt is cleared before the presentation packet is sent.
        PacketNightCubeSacrificeVisual presentation = new PacketNightCubeSacrificeVisual(
                PacketNightCubeSacrificeVisual.Kind.COMMIT, operationId, altar.m_58904_().m_46472_().m_135782_(),
                altar.m_58899_(), altar.m_58899_(), cube, ItemStack.f_41583_, altar.m_58904_().m_46467_(), 1);
        // operationId was read before this removal, so the COMMIT and success packets still carry
        // it.
        altar.getPersistentData().m_128473_(KEY);
        altar.m_6596_();
        if (altar.m_58904_() instanceof ServerLevel serverLevel) {
            PacketNightCubeSacrificeVisual.send(serverLevel, presentation);
        }
        // Records on the player that a sacrifice has completed.
        player.getPersistentData().m_128379_("GoeticLegacySacrificeDone", true);
        altar.markNetworkDirty();
        // Tells the player the total functional slot count and which slots this sacrifice opened.
        PacketNightCubeSacrificeSuccess.send(player, operationId,
                altar.m_58904_().m_46472_().m_135782_(), altar.m_58899_(),
                handler.getFunctionalSlotCount(), opened.stream().mapToInt(Integer::intValue).toArray());
        return true;
    }
}
