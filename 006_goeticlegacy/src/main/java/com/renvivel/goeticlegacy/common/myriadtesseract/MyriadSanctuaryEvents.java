/*
 * Intercepts the death of a mob that was deployed from a tesseract and, when allowed, stores it
 * back in that tesseract at low health instead. onDeath runs at high priority on the server. It
 * finds the online owner and the tesseract with the matching instance id, then consults
 * MyriadSanctuaryPolicy and a replaceable eligibility predicate. It applies a per-tesseract
 * cooldown and window cap kept in the stack's tag, picks a storage slot, charges the replaceable
 * SanctuaryCost, writes the serialized mob and cancels the death. Both static hooks are shared by
 * every call and revert to defaults when set to null.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyriadSanctuaryEvents
{
    /**
     * Tag keys on the tesseract stack: the game time when the cooldown ends, the start tick of the
     * current window, and the rescues counted in that window.
     */
    private static final String COOLDOWN_UNTIL = "sanctuaryCooldownUntil";
    private static final String WINDOW_START = "sanctuaryWindowStart";
    private static final String WINDOW_USES = "sanctuaryWindowUses";

    /**
     * The default eligibility refuses deaths whose direct damage came from a creative-mode player;
     * the default cost always succeeds.
     */
    private static BiPredicate<Mob, DamageSource> eligibility = MyriadSanctuaryEvents::defaultEligible;
    private static SanctuaryCost sanctuaryCost = (player, tesseract, mob) -> true;

    private MyriadSanctuaryEvents()
    {
    }

    public static void setEligibility(BiPredicate<Mob, DamageSource> predicate)
    {
        eligibility = predicate == null ? MyriadSanctuaryEvents::defaultEligible : predicate;
    }

    public static void setSanctuaryCost(SanctuaryCost cost)
    {
        sanctuaryCost = cost == null ? (player, tesseract, mob) -> true : cost;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event)
    {
        // Only deaths that are server-side, not yet cancelled and of a Mob are considered.
        if (event.isCanceled() || event.getEntity().level().isClientSide() || !(event.getEntity() instanceof Mob mob))
        {
            return;
        }
        CompoundTag source = mob.getPersistentData();
        // The mob must carry both the source-tesseract and owner UUIDs from deployment; a mob that
        // also has a PhylacteryVesselOwner UUID is left alone.
        if (!source.hasUUID("goeticlegacy.myriad_source") || !source.hasUUID("goeticlegacy.myriad_owner")
                || source.hasUUID("PhylacteryVesselOwner"))
        {
            return;
        }
        // The owner must be online, since getPlayer returns null otherwise.
        ServerPlayer player = mob.level().getServer().getPlayerList().getPlayer(source.getUUID("goeticlegacy.myriad_owner"));
        if (player == null)
        {
            return;
        }
        ItemStack tesseract = find(player, source.getUUID("goeticlegacy.myriad_source"));
        if (tesseract.isEmpty() || !MyriadAwakening.isAwakened(tesseract))
        {
            return;
        }
        if (MyriadSanctuaryPolicy.evaluate(mob, event.getSource(), player, tesseract)
                != MyriadSanctuaryPolicy.Decision.ALLOWED || !eligibility.test(mob, event.getSource()))
        {
            return;
        }

        // Rate limit: a cooldown after each rescue plus a capped number of rescues per time window.
        long now = player.serverLevel().getGameTime();
        CompoundTag telemetry = tesseract.getOrCreateTag();
        if (telemetry.getLong(COOLDOWN_UNTIL) > now)
        {
            return;
        }
        long windowStart = telemetry.getLong(WINDOW_START);
        // The window resets once its length has passed. For example, with a 1200-tick window
        // started at tick 5000, a death at 6200 starts a new window with zero uses, while a death
        // at 6199 still counts against the old one.
        if (now - windowStart >= Config.MYRIAD_TESSERACT.sanctuaryWindowTicks.get())
        {
            windowStart = now;
            telemetry.putLong(WINDOW_START, now);
            telemetry.putInt(WINDOW_USES, 0);
        }
        if (telemetry.getInt(WINDOW_USES) >= Config.MYRIAD_TESSERACT.sanctuaryUsesPerWindow.get())
        {
            return;
        }

        // Prefer the slot the servant was deployed from, then its original row/column, then any free slot.
        int originalRow = source.getInt("goeticlegacy.myriad_row");
        int originalColumn = source.getInt("goeticlegacy.myriad_column");
        MyriadAddress destination = null;
        // The exact deployed slot is reused only when both index tags are present and the mob's
        // width still fits there. A failed fit clears destination so the row/column fallback runs.
        if (source.contains("goeticlegacy.myriad_owner_index", Tag.TAG_INT)
                && source.contains("goeticlegacy.myriad_local_slot", Tag.TAG_INT))
        {
            destination = MyriadStorageResolver.addressFor(
                    source.getInt("goeticlegacy.myriad_owner_index"),
                    source.getInt("goeticlegacy.myriad_local_slot"));
            if (destination != null)
            {
                MyriadStorageResolver.Resolved targetStorage = MyriadStorageResolver.resolve(tesseract, destination);
                int size = EsotericTesseractAdapter.width(mob);
                if (targetStorage == null || !EsotericTesseractAdapter.canFit(
                        targetStorage.storage(), targetStorage.localSlot(), size))
                {
                    destination = null;
                }
            }
        }
        if (destination == null)
        {
            // The column bound of 8 matches the eight columns per row used by
            // MyriadStorageResolver. Missing row/column tags read as 0, which points at the first
            // slot.
            if (originalRow >= 0 && originalRow < MyriadStorageResolver.maxRows()
                    && originalColumn >= 0 && originalColumn < 8)
            {
                MyriadAddress candidate = new MyriadAddress(originalRow, originalColumn);
                MyriadStorageResolver.Resolved storage = MyriadStorageResolver.resolve(tesseract, candidate);
                int size = EsotericTesseractAdapter.width(mob);
                if (storage != null && EsotericTesseractAdapter.canFit(
                        storage.storage(), storage.localSlot(), size))
                {
                    destination = candidate;
                }
            }
        }
        if (destination == null)
        {
            destination = MyriadDeploymentService.findCaptureDestination(
                    tesseract, EsotericTesseractAdapter.width(mob));
        }
        if (destination == null)
        {
            return;
        }
        // The cost is charged only after a destination is found, so a full tesseract never
        // consumes it.
        if (!sanctuaryCost.tryConsume(player, tesseract, mob))
        {
            return;
        }

        // destination may have come from findCaptureDestination, so it is resolved here before the
        // record is written.
        MyriadStorageResolver.Resolved storage = MyriadStorageResolver.resolve(tesseract, destination);
        if (storage == null)
        {
            return;
        }
        // Store the servant back with 5% of its max health (at least 1) instead of letting it die.
        CompoundTag stored = EsotericTesseractAdapter.serialize(mob);
        MyriadSanctuaryPolicy.stampOrigin(mob, stored);
        // For example, max health 40 gives 2.0, and max health 10 gives 0.5, which is raised to 1.
        stored.putFloat("Health", Math.max(1F, mob.getMaxHealth() * 0.05F));
        stored.putFloat("GLMyriadMaxHealth", mob.getMaxHealth());
        stored.putInt("GLMyriadLocalSlot", storage.localSlot());
        MyriadDeploymentService.markRecovery(stored, now, true);
        // The record goes under a fresh key from nextKey. commit then writes the storage tag back
        // to the tesseract or to its extension.
        storage.storage().put(EsotericTesseractAdapter.nextKey(storage.storage()), stored);
        storage.commit();

        // The cooldown and use count are recorded only after a successful store.
        telemetry.putLong(COOLDOWN_UNTIL, now + Config.MYRIAD_TESSERACT.sanctuaryCooldownTicks.get());
        telemetry.putInt(WINDOW_USES, telemetry.getInt(WINDOW_USES) + 1);
        // Cancelling the event stops the death. The mob is then set to 1 health and discarded,
        // since its state now lives in the stored record.
        event.setCanceled(true);
        mob.setHealth(1F);
        mob.discard();
    }

    private static boolean defaultEligible(Mob mob, DamageSource source)
    {
        Entity direct = source.getDirectEntity();
        return !(direct instanceof Player sourcePlayer && sourcePlayer.isCreative());
    }

    /**
     * Searches the main inventory first, then the offhand. Armor slots are not checked.
     */
    private static ItemStack find(Player player, UUID source)
    {
        for (ItemStack stack : player.getInventory().items)
        {
            if (stack.getItem() instanceof MyriadTesseractItem
                    && source.equals(MyriadTesseractItem.getOrCreateInstanceId(stack)))
            {
                return stack;
            }
        }
        if (player.getOffhandItem().getItem() instanceof MyriadTesseractItem
                && source.equals(MyriadTesseractItem.getOrCreateInstanceId(player.getOffhandItem())))
        {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    @FunctionalInterface
    public interface SanctuaryCost
    {
        boolean tryConsume(ServerPlayer player, ItemStack tesseract, Mob mob);
    }
}
