/*
 * Gives a chance of extra loot from chests that have been queued for a player. addPendingChest
 * records a chest position and its loot table per player UUID in a static concurrent map. tick
 * then looks in the player's open menu for an unexplored randomizable container; if its position
 * is queued, it removes that entry and calls doBonusLoot. doBonusLoot flags the chest as explored
 * before any chance roll, so findOpenLootChestPos never picks it again. It then rolls the loot
 * table once more and inserts the results into the chest, dropping whatever does not fit.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * <h3>Explorer Scroll Content (探索卷轴内容)</h3>
 * <p>
 * 记录玩家待打开的战利品箱子及其战利品表；玩家实际打开该箱子后，按概率再掷一次战利品表。</p>
 * <p>
 * 额外掉落直接放进箱子，放不下的掉落在箱子处；每个箱子只处理一次。</p>
 */
public class ExplorerScrollContent implements INightCubeContent {

    public static final ExplorerScrollContent INSTANCE = new ExplorerScrollContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "explorer_scroll");
    private static final String TAG_EXPLORED = "GoeticLegacyChestExplored";

    /**
     * Keyed by player UUID and holding synchronized lists; tick removes a key once its list
     * empties, so an absent key and an empty list both mean there is nothing to do.
     */
    private static final Map<UUID, List<PendingChest>> PENDING_CHESTS = new ConcurrentHashMap<>();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    /**
     * The position is stored immutable so a BlockPos mutated later cannot shift the entry; queuing
     * the same position twice gives two entries.
     */
    public static void addPendingChest(Player player, BlockPos pos, ResourceLocation lootTableId) {
        PENDING_CHESTS.computeIfAbsent(player.getUUID(), k -> Collections.synchronizedList(new ArrayList<>()))
            .add(new PendingChest(pos.immutable(), lootTableId));
    }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return id != null && id.equals(ITEM_ID);
    }

    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }
    @Override public boolean requireCursed() { return false; }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Bonus loot is server-only; the client never reads the queue.
        if (player.level().isClientSide) return;

        UUID uuid = player.getUUID();
        List<PendingChest> pending = PENDING_CHESTS.get(uuid);
        if (pending == null || pending.isEmpty()) return;

        // This is the first unexplored randomizable container in the open menu. If that chest
        // isn't queued, the loop below finds no match and nothing changes this tick.
        BlockPos openChestPos = findOpenLootChestPos(player);
        if (openChestPos == null) {
            return;
        }

        Iterator<PendingChest> it = pending.iterator();
        while (it.hasNext()) {
            PendingChest entry = it.next();
            if (entry.pos().equals(openChestPos)) {
                // The entry is removed before the loot is rolled, and the break limits each tick
                // to at most one entry.
                it.remove();
                doBonusLoot(player, openChestPos, entry.lootTable());
                break;
            }
        }
        // Drops the player's key once its list is empty, so the map keeps no empty lists.
        if (pending.isEmpty()) {
            PENDING_CHESTS.remove(uuid);
        }
    }

    @Nullable
    private BlockPos findOpenLootChestPos(Player player) {
        for (Slot slot : player.containerMenu.slots) {
            if (slot.container instanceof RandomizableContainerBlockEntity be) {
                if (!be.getPersistentData().getBoolean(TAG_EXPLORED)) {
                    return be.getBlockPos();
                }
            }
        }
        return null;
    }

    private void doBonusLoot(Player player, BlockPos pos, ResourceLocation lootTableId) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        if (!(serverLevel.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest)) {
            return;
        }

        // The flag is set and the chest marked changed before the config and chance checks, so a
        // failed roll or a disabled bonus still uses up the chest.
        chest.getPersistentData().putBoolean(TAG_EXPLORED, true);
        chest.setChanged();

        if (!Config.EXPLORER_SCROLL.enableChestLootBonus.get()) return;

        double chance = Config.EXPLORER_SCROLL.triggerChance.get();
        // A chance of 1.0 or more always passes. Otherwise nextFloat in [0,1) must fall below it,
        // e.g. 0.25 passes about a quarter of the time.
        if (chance < 1.0 && player.level().random.nextFloat() >= chance) return;

        LootTable lootTable = serverLevel.getServer().getLootData().getLootTable(lootTableId);
        // An unknown table id resolves to LootTable.EMPTY, which yields no bonus.
        if (lootTable == LootTable.EMPTY) return;

        // Uses the CHEST parameter set, with the chest centre as origin and the player as this
        // entity.
        LootParams lootParams = new LootParams.Builder(serverLevel)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
            .withParameter(LootContextParams.THIS_ENTITY, player)
            .create(LootContextParamSets.CHEST);

        List<ItemStack> bonusItems = lootTable.getRandomItems(lootParams);

        // The wrapper is always present; insertItemStacked tops up matching stacks before using
        // empty slots.
        LazyOptional<IItemHandler> itemHandlerOpt = LazyOptional.of(() -> new InvWrapper(chest));
        itemHandlerOpt.ifPresent(handler -> {
            for (ItemStack item : bonusItems) {
                if (item.isEmpty()) continue;
                // A copy is inserted so the rolled list stays unchanged; any leftover is dropped
                // at the chest block's corner, half a block up.
                ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, item.copy(), false);
                if (!remainder.isEmpty()) {
                    Containers.dropItemStack(serverLevel, pos.getX(), pos.getY() + 0.5, pos.getZ(), remainder);
                }
            }
        });
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The cast truncates, so 0.255 shows as 25%.
        int pct = (int) (Config.EXPLORER_SCROLL.triggerChance.get() * 100.0);
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.translatable("nightcube.scroll.explorer.title"),
            Component.translatable("nightcube.scroll.explorer.line1", Component.literal(pct + "%").withStyle(ChatFormatting.GOLD)),
            Component.translatable("nightcube.scroll.explorer.line2"));
    }

    /**
     * One queued chest: where it stands and which loot table to roll again.
     */
    private record PendingChest(BlockPos pos, ResourceLocation lootTable) {}
}
