/*
 * Runs two pedestal rituals on a dark altar for golden dice, chosen by whether the player sneaks:
 * a wash that takes 2 + doom golden coins from nearby pedestals and clears the die's doom, and an
 * upgrade that takes matching offering dice one by one, rolls points for each, then compares the
 * total with a randomly revealed face of the main die. `inspect` gathers the inputs, and `start`
 * saves them as an NBT snapshot in the altar's persistent data. During an upgrade,
 * `advanceUpgrade` moves that snapshot forward one tick at a time, and `finish` checks it against
 * the world again before paying out. The static hooks let altar code resume, stop or abandon a run
 * by using the same snapshot, and `closeScale` passes the final view to the altar.
 */
package com.renvivel.goeticlegacy.common.dice;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.VoidShrineBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.Polarice3.Goety.common.ritual.RitualRequirements;
import com.renvivel.goeticlegacy.network.item.PacketGoldenRitualResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemStackHandler;

/** Pedestal rituals that upgrade golden dice or wash their doom away with coins. */
public final class GoldenDiceRitual extends Ritual {
    /**
     * Key under which the altar keeps the `Inputs.snapshot` tag; the upgrade also stores its
     * instance id, tick count, rolled points and revealed face inside it.
     */
    private static final String SNAPSHOT = "GoeticGoldenRitual";
    private static final String INSTANCE = "ScaleInstance";
    private static final String TICKS = "ScaleTicks";
    private static final String POINTS = "ScalePoints";
    private static final String MAIN_FACE = "ScaleMainFace";

    /**
     * True for the coin wash and false for the upgrade; `preview` and `identify` only accept a
     * player whose sneak state equals this flag.
     */
    private final boolean wash;

    public GoldenDiceRitual(RitualRecipe recipe, boolean wash) {
        super(recipe);
        this.wash = wash;
    }

    public boolean isWash() {
        return wash;
    }

    /** Collects the activation die and the pedestal offerings around the altar, or null if they don't fit. */
    private Inputs inspect(Level level, BlockPos altarPos, ItemStack activation) {
        if (!recipe.getActivationItem().test(activation)) return null;
        GoldenRoll.Die kind = GoldenDiceStacks.kind(activation);
        // A wash needs a die kind that allows relics and has doom above zero; an upgrade needs a
        // kind that has an upgrade target. `remainingCoins` below is only read in wash mode.
        if (kind == null || (wash ? !kind.relicAllowed() || GoldenDiceStacks.doom(activation) == 0
                : kind.upgrade() == null)) return null;
        // A wash costs two coins plus one per point of doom
        int remainingCoins = 2 + GoldenDiceStacks.doom(activation);
        List<Offering> offerings = new ArrayList<>();
        for (BlockPos cursor : BlockPos.betweenClosed(
                altarPos.offset(-PEDESTAL_RANGE, -PEDESTAL_RANGE, -PEDESTAL_RANGE),
                altarPos.offset(PEDESTAL_RANGE, PEDESTAL_RANGE, PEDESTAL_RANGE))) {
            // Skips unloaded positions and any pedestal-type entity that is also a dark altar or
            // void shrine, so only plain pedestals within `PEDESTAL_RANGE` on every axis count.
            if (!level.isLoaded(cursor)
                    || !(level.getBlockEntity(cursor) instanceof PedestalBlockEntity pedestal)
                    || (Object) pedestal instanceof DarkAltarBlockEntity
                    || (Object) pedestal instanceof VoidShrineBlockEntity) continue;
            ItemStackHandler handler = pedestal.itemStackHandler.orElse(null);
            if (handler == null) continue;
            ItemStack stack = handler.getStackInSlot(0);
            if (stack.isEmpty()) continue;
            GoldenRoll.Die offering = GoldenDiceStacks.kind(stack);
            if (wash) {
                // Coins are taken greedily in scan order. With doom 3, five coins are needed: a
                // pedestal holding 3 gives 3, the next holding 4 gives 2, and later coin pedestals
                // are ignored once the count reaches zero.
                if (offering == GoldenRoll.Die.COIN && remainingCoins != 0) {
                    int amount = Math.min(remainingCoins, stack.getCount());
                    // The stack is copied so the snapshot records the pedestal as it was at
                    // inspection, count included.
                    offerings.add(new Offering(pedestal, stack.copy(), amount));
                    remainingCoins -= amount;
                }
                continue;
            }
            if (offering != null && offering.offeringFor(kind.upgrade())) {
                // A thirteenth matching offering rejects the whole setup instead of ignoring the
                // extra die.
                if (offerings.size() == 12) return null;
                offerings.add(new Offering(pedestal, stack.copy(), 1));
            }
        }
        Inputs inputs = new Inputs(activation, kind, List.copyOf(offerings));
        // A wash is valid only when every needed coin was found. An upgrade leaves the choice of
        // which offering dice are acceptable to `GoldenUpgrade.valid`.
        if (wash) return remainingCoins == 0 ? inputs : null;
        return GoldenUpgrade.valid(kind, inputs.dice()) ? inputs : null;
    }

    /** Computes the odds without consuming anything; null if the ritual doesn't apply. */
    public GoldenUpgrade.Odds preview(ServerLevel level, BlockPos altarPos, Player player, ItemStack activation) {
        if (wash != player.isShiftKeyDown()) return null;
        Inputs inputs = inspect(level, altarPos, activation);
        if (inputs == null) return null;
        // The wash cannot fail, so its odds are reported as 1 in 1.
        return wash ? new GoldenUpgrade.Odds(1L, 1L)
                : GoldenUpgrade.odds(inputs.kind(), inputs.dice());
    }

    @Override
    public boolean identify(Level level, BlockPos altarPos, Player player, ItemStack activation) {
        if (!(player instanceof ServerPlayer) || player.isSpectator()
                || wash != player.isShiftKeyDown()) return false;
        return inspect(level, altarPos, activation) != null;
    }

    @Override
    public boolean isValid(Level level, BlockPos altarPos, DarkAltarBlockEntity altar,
                           Player player, ItemStack activation, List<Ingredient> extra) {
        if (!(player instanceof ServerPlayer) || player.isSpectator() || !player.isAlive()
                || player.level() != level) return false;
        // While a ritual is already running, the pedestals are not scanned again, because an
        // upgrade consumes them as it goes. Instead the recipe must still be the same registered
        // instance, its id must match the snapshot, and the activation must equal the saved `Main`
        // tag. That tag was saved with count 1, so only a single identical item passes.
        if (altar.getCurrentRitualRecipe() != null) {
            CompoundTag snapshot = altar.getPersistentData().getCompound(SNAPSHOT);
            return level.getRecipeManager().byKey(recipe.getId()).orElse(null) == recipe
                    && recipe.getId().toString().equals(snapshot.getString("Recipe"))
                    && snapshot.getCompound("Main").equals(activation.save(new CompoundTag()));
        }
        // A new ritual also needs the altar's own slot to be empty.
        return altar.itemStackHandler
                .map(handler -> handler.getStackInSlot(0).isEmpty())
                .orElse(false) && identify(level, altarPos, player, activation);
    }

    @Override
    public void start(Level level, BlockPos altarWorldPos, DarkAltarBlockEntity altar,
                      Player player, ItemStack activation) {
        // The pedestals are inspected again because they may have changed since `identify`. If
        // they no longer fit, the altar stops instead of starting.
        Inputs inputs = inspect(level, altarWorldPos, activation);
        if (inputs == null) {
            altar.stopRitual(false);
            return;
        }
        CompoundTag data = inputs.snapshot(recipe);
        // Only an upgrade gets an instance id. `scaleView` returns null without one, so a wash
        // never produces a scale view.
        if (!wash) data.putUUID(INSTANCE, UUID.randomUUID());
        altar.getPersistentData().put(SNAPSHOT, data);
        altar.setChanged();
        super.start(level, altarWorldPos, altar, player, activation);
    }

    public boolean consumeAdditionalIngredients(Level level, BlockPos altarWorldPos,
                                                Player player, List<Ingredient> extra,
                                                int duration, List<ItemStack> consumed) {
        // A wash consumes nothing per tick; its coins are taken all at once in `finish`.
        if (wash || level.isClientSide) return true;
        if (!(level.getBlockEntity(altarWorldPos) instanceof DarkAltarBlockEntity altar)) return false;
        boolean structureValid = RitualRequirements.getProperStructure(recipe.getCraftType(), player, altar,
                altarWorldPos, level);
        // If the structure is broken, the altar's clock is set back to the seconds of saved
        // progress and no tick is advanced. Returning true keeps the ritual alive but paused.
        if (!structureValid) {
            altar.currentTime = altar.getPersistentData().getCompound(SNAPSHOT).getInt(TICKS) / 20;
            return true;
        }
        return advanceUpgrade(altar);
    }

    @Override
    public void finish(Level level, BlockPos altarWorldPos, DarkAltarBlockEntity altar,
                       Player player, ItemStack activation) {
        if (!wash) {
            finishUpgrade(level, altarWorldPos, altar, player, activation);
            return;
        }
        Inputs inputs = inspect(level, altarWorldPos, activation);
        CompoundTag snapshot = altar.getPersistentData().getCompound(SNAPSHOT);
        // The snapshot is removed before any check, so it is cleared on every path out of this
        // method.
        altar.getPersistentData().remove(SNAPSHOT);
        var optionalHandler = altar.itemStackHandler;
        ItemStackHandler handler = optionalHandler.orElse(null);
        if (!(level instanceof ServerLevel serverLevel) || handler == null) return;
        // The wash pays out only if the recipe is still registered, the pedestals still produce an
        // identical snapshot (same positions and same stack counts), the activation is a single
        // item, and a simulated extraction of each offering's amount succeeds.
        if (level.getRecipeManager().byKey(recipe.getId()).orElse(null) != recipe
            || inputs == null || activation.getCount() != 1 || !snapshot.equals(inputs.snapshot(recipe))
            || !inputs.offerings().stream().allMatch(offering ->
            offering.pedestal().itemStackHandler
                .map(offerings -> offerings.extractItem(0, offering.amount(), true).getCount() == offering.amount())
                .orElse(false))) {
            // On failure the die is dropped from the altar and the base interrupt is called
            // directly; a wash snapshot has no instance id, so there is no scale to close.
            release(level, altarWorldPos, handler.extractItem(0, 1, false));
            super.interrupt(level, altarWorldPos, altar, player, activation);
            return;
        }
        // The simulated extraction above succeeded for each offering, so these real extractions
        // take exactly the snapshot amounts.
        for (Offering offering : inputs.offerings()) {
            offering.pedestal().itemStackHandler.orElseThrow(IllegalStateException::new)
                .extractItem(0, offering.amount(), false);
            offering.pedestal().setChanged();
            offering.pedestal().markNetworkDirty();
        }
        ItemStack output = handler.extractItem(0, 1, false);
        GoldenDiceStacks.setDoom(output, 0);
        release(level, altarWorldPos, output);
        PacketGoldenRitualResult.send(serverLevel, altarWorldPos, true, true);
        super.finish(level, altarWorldPos, altar, player, activation);
    }

    /**
     * Advances an upgrade by one tick on the server. It returns false when the saved state is
     * inconsistent or the next offering cannot be taken, and true otherwise, including for
     * anything that is not a running upgrade.
     */
    private static boolean advanceUpgrade(DarkAltarBlockEntity altar) {
        if (!(altar.getLevel() instanceof ServerLevel level)
            || !isUpgrade(altar.getCurrentRitualRecipe())) return true;
        CompoundTag snapshot = altar.getPersistentData().getCompound(SNAPSHOT);
        if (!snapshot.hasUUID(INSTANCE)) snapshot.putUUID(INSTANCE, UUID.randomUUID());
        ListTag offerings = offerings(snapshot);
        int[] points = snapshot.getIntArray(POINTS);
        int ticks = snapshot.getInt(TICKS);
        // The number of rolled points must equal min(offering count, ticks / 60). For example, 130
        // ticks with 3 offerings means exactly 2 rolls so far; any other length, or ticks outside
        // [0, duration), fails the run.
        if (ticks < 0 || ticks >= GoldenScaleView.duration(offerings.size()) || offerings.isEmpty()
                || offerings.size() > 12 || points.length != Math.min(offerings.size(), ticks / 60)) return false;
        int next = ticks + 1;
        int reveal = GoldenScaleView.duration(offerings.size()) - 25;
        // If the tick count is already past the reveal point and no face was stored, the face is
        // recorded now; this covers a snapshot that arrives there without one.
        if (ticks >= reveal && !snapshot.contains(MAIN_FACE, 3))
            recordMainFace(level, snapshot);
        // One offering is consumed whenever the next tick is a multiple of 60. With 3 offerings,
        // they go at ticks 60, 120 and 180, in snapshot order.
        boolean consumesOffering = next % 60 == 0 && points.length < offerings.size();
        if (consumesOffering) {
            CompoundTag offering = offerings.getCompound(points.length);
            BlockPos pedestalPos = BlockPos.of(offering.getLong("Position"));
            if (!level.isLoaded(pedestalPos)
                || !(level.getBlockEntity(pedestalPos) instanceof PedestalBlockEntity pedestal)
                || (Object) pedestal instanceof DarkAltarBlockEntity
                || (Object) pedestal instanceof VoidShrineBlockEntity) return false;
            ItemStackHandler handler = pedestal.itemStackHandler.orElse(null);
            ItemStack expected = ItemStack.of(offering.getCompound("Stack"));
            GoldenRoll.Die kind = GoldenDiceStacks.kind(expected);
            // The pedestal must still hold the same item with the same tags as saved, and allow
            // one item to be removed, or the run fails.
            if (handler == null || kind == null
                    || !ItemStack.isSameItemSameTags(expected, handler.getStackInSlot(0))
                    || handler.extractItem(0, 1, true).getCount() != 1) return false;
            handler.extractItem(0, 1, false);
            pedestal.setChanged();
            pedestal.markNetworkDirty();
            // The rolled points are appended at the offering's index, so `points.length` is also
            // the index of the next offering.
            int[] nextPoints = Arrays.copyOf(points, points.length + 1);
            nextPoints[points.length] = GoldenUpgrade.rollOffering(kind, level.random::nextInt);
            snapshot.putIntArray(POINTS, nextPoints);
        }
        // The main die's face is revealed 25 ticks before the end of the timeline.
        if (next == reveal) recordMainFace(level, snapshot);
        snapshot.putInt(TICKS, next);
        // `currentTime` is in seconds, so it is the tick count divided by 20.
        altar.currentTime = next / 20;
        altar.setChanged();
        // Clients are synced on the first tick, every fifth tick, and 8 ticks after the reveal,
        // not on every tick.
        if (next == 1 || next % 5 == 0 || next == reveal + 8) altar.markNetworkDirty();
        return true;
    }

    private static void recordMainFace(ServerLevel level, CompoundTag snapshot) {
        GoldenRoll.Die main = GoldenDiceStacks.kind(ItemStack.of(snapshot.getCompound("Main")));
        // The face is chosen uniformly from the die's side indices.
        if (main != null) snapshot.putInt(MAIN_FACE, main.face(level.random.nextInt(main.sides())));
    }

    /**
     * For an upgrade, the length comes from the number of saved offerings rather than the recipe,
     * converted from ticks to seconds.
     */
    public static int instanceDuration(DarkAltarBlockEntity altar, int recipeDuration) {
        if (!isUpgrade(altar.getCurrentRitualRecipe())) return recipeDuration;
        return GoldenScaleView.duration(
            offerings(altar.getPersistentData().getCompound(SNAPSHOT)).size()) / 20;
    }

    private static boolean isUpgrade(RitualRecipe recipe) {
        return recipe != null && recipe.getRitual() instanceof GoldenDiceRitual golden
            && !golden.isWash();
    }

    private static ListTag offerings(CompoundTag snapshot) {
        // Tag type 10 means the list holds compound tags.
        return snapshot.getList("Offerings", 10);
    }

    public static GoldenScaleView scaleView(DarkAltarBlockEntity altar) {
        return isUpgrade(altar.getCurrentRitualRecipe())
            ? scaleView(altar.getPersistentData().getCompound(SNAPSHOT), GoldenScaleView.End.ACTIVE)
            : null;
    }

    private static GoldenScaleView scaleView(CompoundTag snapshot, GoldenScaleView.End end) {
        // Snapshots without an instance id, such as a wash's, give no view; neither does a main
        // die with no upgrade, an offering count outside 1 to 12, or any saved offering that no
        // longer fits the upgrade.
        if (!snapshot.hasUUID(INSTANCE)) return null;
        ListTag saved = offerings(snapshot);
        GoldenRoll.Die main = GoldenDiceStacks.kind(ItemStack.of(snapshot.getCompound("Main")));
        if (main == null || main.upgrade() == null || saved.isEmpty() || saved.size() > 12) return null;
        List<GoldenScaleView.Offering> offerings = new ArrayList<>();
        int[] points = snapshot.getIntArray(POINTS);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            GoldenRoll.Die kind = GoldenDiceStacks.kind(ItemStack.of(entry.getCompound("Stack")));
            if (kind == null || !kind.offeringFor(main.upgrade())) return null;
            // Offerings that have not been rolled yet show 0 points.
            offerings.add(new GoldenScaleView.Offering(BlockPos.of(entry.getLong("Position")), kind,
                i < points.length ? points[i] : 0));
        }
        // A face of -1 means none has been revealed yet; tag type 3 is an int.
        int mainFace = snapshot.contains(MAIN_FACE, 3) ? snapshot.getInt(MAIN_FACE) : -1;
        return new GoldenScaleView(snapshot.getUUID(INSTANCE), snapshot.getInt(TICKS), main, offerings, end,
            mainFace);
    }

    private void finishUpgrade(Level level, BlockPos pos, DarkAltarBlockEntity altar, Player player,
                               ItemStack activation) {
        CompoundTag snapshot = altar.getPersistentData().getCompound(SNAPSHOT);
        ItemStackHandler handler = altar.itemStackHandler.orElse(null);
        if (!(level instanceof ServerLevel serverLevel) || handler == null) return;
        GoldenScaleView view = scaleView(snapshot, GoldenScaleView.End.ACTIVE);
        // Pays out only if the timeline ran to exactly its full length, the revealed face belongs
        // to the main die, every offering has points that `GoldenUpgrade` accepts, and the
        // activation still equals the saved main die.
        if (view == null || view.ticks() != GoldenScaleView.duration(view.offerings().size())
                || !view.main().containsFace(view.mainFace())
                || snapshot.getIntArray(POINTS).length != view.offerings().size()
                || view.offerings().stream().anyMatch(offering ->
                    !GoldenUpgrade.validOfferingPoints(offering.kind(), offering.points()))
                || !snapshot.getCompound("Main").equals(activation.save(new CompoundTag()))) {
            // This class's `interrupt` closes the scale as interrupted, and then the main die is
            // dropped.
            interrupt(level, pos, altar, player, activation);
            release(level, pos, handler.extractItem(0, 1, false));
            return;
        }
        int points = view.offerings().stream().mapToInt(GoldenScaleView.Offering::points).sum();
        // The upgrade succeeds when the total points reach the amount `GoldenUpgrade.required`
        // gives for the revealed face.
        boolean success = points >= GoldenUpgrade.required(view.main(), view.mainFace());
        // The scale is closed before the altar slot is touched, which also removes the snapshot.
        closeScale(altar, success ? GoldenScaleView.End.SUCCESS : GoldenScaleView.End.FAILURE);
        ItemStack main = handler.extractItem(0, 1, false);
        if (success) {
            ItemStack upgraded = GoldenDiceStacks.create(view.main().upgrade());
            // The upgraded die keeps the old die's doom.
            GoldenDiceStacks.setDoom(upgraded, GoldenDiceStacks.doom(main));
            upgraded.onCraftedBy(level, player, 1);
            // The upgraded die goes back into the altar slot, and anything that does not fit is
            // dropped.
            ItemStack leftover = handler.insertItem(0, upgraded, false);
            if (!leftover.isEmpty()) release(level, pos, leftover);
            altar.setChanged();
            altar.markNetworkDirty();
        } else {
            // On failure the original die is returned by dropping it, while the offerings taken
            // during the timeline stay consumed.
            release(level, pos, main);
        }
        PacketGoldenRitualResult.send(serverLevel, pos, success, false);
        super.finish(level, pos, altar, player, activation);
    }

    /**
     * The view is built before the snapshot is removed, because it is read from that snapshot. The
     * altar must implement `GoldenScaleView.Host` for the cast to succeed.
     */
    private static void closeScale(DarkAltarBlockEntity altar, GoldenScaleView.End end) {
        CompoundTag snapshot = altar.getPersistentData().getCompound(SNAPSHOT);
        GoldenScaleView view = scaleView(snapshot, end);
        altar.getPersistentData().remove(SNAPSHOT);
        if (view != null) ((GoldenScaleView.Host) altar).goeticlegacy$finishScale(view);
    }

    /**
     * Reports whether a saved run is waiting to continue: a snapshot with no attached player is
     * pending, and a player who can no longer resume is detached and counted as pending. Otherwise
     * an upgrade is pending only while the chunk of its next offering's pedestal is unloaded.
     */
    public boolean isPending(DarkAltarBlockEntity altar) {
        if (!altar.getPersistentData().contains(SNAPSHOT, 10)) return false;
        if (altar.castingPlayer == null) return true;
        if (wash || altar.getLevel() == null) return false;
        if (!canResume(altar.castingPlayer, altar.getLevel())) {
            altar.castingPlayer = null;
            return true;
        }
        CompoundTag snapshot = altar.getPersistentData().getCompound(SNAPSHOT);
        ListTag offerings = offerings(snapshot);
        int next = snapshot.getIntArray(POINTS).length;
        return next < offerings.size()
            && !altar.getLevel().isLoaded(BlockPos.of(offerings.getCompound(next).getLong("Position")));
    }

    /**
     * Before each server tick, stops the altar if its recipe is missing, is not a golden dice
     * ritual, or has been replaced in the recipe manager. It then reattaches the casting player by
     * id when they can resume, or stops the run if an attached player no longer qualifies.
     */
    public static void beforeAltarTick(DarkAltarBlockEntity altar) {
        if (!(altar.getLevel() instanceof ServerLevel level)
                || !altar.getPersistentData().contains(SNAPSHOT, 10)) return;
        RitualRecipe recipe = altar.getCurrentRitualRecipe();
        if (recipe == null || !(recipe.getRitual() instanceof GoldenDiceRitual)
                || level.getRecipeManager().byKey(recipe.getId()).orElse(null) != recipe) {
            altar.stopRitual(false);
            return;
        }
        ServerPlayer castingPlayer = altar.castingPlayerId == null ? null
            : level.getServer().getPlayerList().getPlayer(altar.castingPlayerId);
        if (canResume(castingPlayer, level)) {
            altar.castingPlayer = castingPlayer;
        } else if (altar.castingPlayer != null) {
            altar.stopRitual(false);
        }
    }

    private static boolean canResume(Player player, Level level) {
        return player instanceof ServerPlayer && player.level() == level
            && player.isAlive() && !player.isSpectator();
    }

    /**
     * Ends a saved run as interrupted and drops the die from the altar slot.
     */
    public static void releaseAbandonedActivation(DarkAltarBlockEntity altar) {
        if (!(altar.getLevel() instanceof ServerLevel level)
                || !altar.getPersistentData().contains(SNAPSHOT, 10)) return;
        closeScale(altar, GoldenScaleView.End.INTERRUPTED);
        ItemStackHandler handler = altar.itemStackHandler.orElse(null);
        if (handler != null) release(level, altar.getBlockPos(), handler.extractItem(0, 1, false));
        altar.setChanged();
        altar.markNetworkDirty();
    }

    private static void release(Level level, BlockPos altarPos, ItemStack stack) {
        // Empty stacks are ignored; anything else drops centered on the altar, one block above its
        // base.
        if (!stack.isEmpty())
            Containers.dropItemStack(level,
                altarPos.getX() + .5, altarPos.getY() + 1, altarPos.getZ() + .5, stack);
    }

    @Override
    public void interrupt(Level level, BlockPos altarWorldPos, DarkAltarBlockEntity altar, Player player,
                          ItemStack activation) {
        // The scale is closed before the base interrupt, so clients see it end as interrupted.
        closeScale(altar, GoldenScaleView.End.INTERRUPTED);
        super.interrupt(level, altarWorldPos, altar, player, activation);
    }

    /**
     * A pedestal, a copy of its stack, and how many items to take from it: one per upgrade
     * offering, or the coins owed by a wash.
     */
    private record Offering(PedestalBlockEntity pedestal, ItemStack stack, int amount) {}

    private record Inputs(ItemStack main, GoldenRoll.Die kind, List<Offering> offerings) {
        List<GoldenRoll.Die> dice() {
            // Maps offering stacks to die kinds; in a wash this is a list of coins.
            return offerings.stream().map(offering -> GoldenDiceStacks.kind(offering.stack())).toList();
        }

        /**
         * Builds the run's snapshot. The main die is saved with count 1, while offering stacks
         * keep their full counts, so equal snapshots mean the pedestal contents have not changed.
         */
        CompoundTag snapshot(RitualRecipe recipe) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Recipe", recipe.getId().toString());
            tag.putInt("Duration", recipe.getDuration());
            tag.putInt("SoulCost", recipe.getSoulCost());
            tag.put("Main", main.copyWithCount(1).save(new CompoundTag()));
            ListTag list = new ListTag();
            for (Offering offering : offerings) {
                CompoundTag entry = new CompoundTag();
                entry.putLong("Position", offering.pedestal().getBlockPos().asLong());
                entry.put("Stack", offering.stack().save(new CompoundTag()));
                entry.putInt("Amount", offering.amount());
                list.add(entry);
            }
            tag.put("Offerings", list);
            return tag;
        }
    }
}
