/*
 * Adds bonus loot to loot chests the first time a player opens them. addPendingChest records a
 * chest position and loot table under the player's UUID in a static map. On each server tick,
 * tick() looks through the open menu for an unexplored randomizable container. When that container
 * matches a pending entry, tick() removes the entry and calls doBonusLoot. That method marks the
 * chest explored, rolls the configured chance and rolls the loot table again. It then stacks the
 * results into the chest and drops whatever does not fit.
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
 * 探宝卷轴 NightCube 内容实现
 */
public class ExplorerScrollContent implements INightCubeContent {

    public static final ExplorerScrollContent INSTANCE = new ExplorerScrollContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "enigmaticaddons", "explorer_scroll");
    private static final String TAG_EXPLORED = "GoeticLegacyChestExplored";
    /**
     * Keyed by player UUID, with each list created as a synchronized list. Entries are removed
     * only by tick() when the matching chest is open, and a player's key is dropped once their
     * list empties.
     */
    private static final Map<UUID, List<PendingChest>> PENDING_CHESTS = new ConcurrentHashMap<>();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    /**
     * 记录待补发 bonus 的宝箱
     */
    public static void addPendingChest(Player player, BlockPos pos, ResourceLocation lootTableId) {
        // Stores an immutable copy of the position, so a mutable BlockPos passed in cannot change
        // the entry later. Repeated calls for the same chest add separate entries.
        PENDING_CHESTS.computeIfAbsent(player.m_20148_(), k -> Collections.synchronizedList(new ArrayList<>())).add(new PendingChest(pos.m_7949_(), lootTableId));
    }

    @Override
    public boolean matches(net.minecraft.world.item.ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireCursed() {
        return false;  // 非诅咒也生效
    }

    // ---- Tick 逻辑：检测玩家是否打开了待处理的宝箱，若开则补发 bonus ----

    @Override
    public void tick(Player player, net.minecraft.world.item.ItemStack stack) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        UUID uuid = player.m_20148_();
        List<PendingChest> pending = PENDING_CHESTS.get(uuid);
        // Early exit for players with nothing pending, before scanning the open menu.
        if (pending == null || pending.isEmpty()) {
            return;
        }

        // 检测玩家当前打开的容器
        BlockPos openChestPos = findOpenLootChestPos(player);
        if (openChestPos == null) {
            return;
        }

        // 找到了打开的箱子，消费对应的待办项
        Iterator<PendingChest> it = pending.iterator();
        while (it.hasNext()) {
            PendingChest entry = it.next();
            // Only the first entry for this position is used. Once doBonusLoot has marked the
            // chest explored, findOpenLootChestPos stops returning it, so a duplicate entry stays
            // in the list.
            if (entry.pos().equals(openChestPos)) {
                it.remove();
                doBonusLoot(player, openChestPos, entry.lootTable());
                break;
            }
        }

        // Removes the player's key once the list is empty, so the early exit above applies on the
        // next tick.
        if (pending.isEmpty()) {
            PENDING_CHESTS.remove(uuid);
        }
    }

    @Nullable
    private BlockPos findOpenLootChestPos(Player player) {
        // 检查玩家当前打开的容器中是否有一个 RandomizableContainerBlockEntity
        for (Slot slot : player.f_36096_.f_38839_) {
            if (slot.f_40218_ instanceof RandomizableContainerBlockEntity be) {
                // 判断是否为"首次打开"：未被探索过
                if (!be.getPersistentData().m_128471_(TAG_EXPLORED)) {
                    return be.m_58899_();
                }
            }
        }
        return null;
    }

    private void doBonusLoot(Player player, BlockPos pos, ResourceLocation lootTableId) {
        // tick() has already left on the client; this cast also provides the ServerLevel needed
        // for the loot lookup.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        var be = serverLevel.m_7702_(pos);
        // Reads the block entity again at the stored position, so a chest broken or replaced since
        // the entry was recorded gets no bonus.
        if (!(be instanceof RandomizableContainerBlockEntity chest)) return;

        // 标记为已探索，防止重复
        chest.getPersistentData().m_128379_(TAG_EXPLORED, true);
        // Marks the block entity changed so the new flag is saved with the chunk.
        chest.m_6596_();

        // 检查 bonus 开关及触发概率
        if (!Config.EXPLORER_SCROLL.enableChestLootBonus.get()) return;
        double chance = Config.EXPLORER_SCROLL.triggerChance.get();
        // The roll is skipped entirely when the chance is 1.0 or more; with 0.3, only rolls below
        // 0.3 pass. The chest was marked before this check, so each chest gets exactly one try,
        // win or lose.
        if (chance < 1.0 && player.m_9236_().f_46441_.m_188501_() >= chance) return;

        // 重新加载战利品表
        LootTable lootTable = serverLevel.m_7654_().m_278653_().m_278676_(lootTableId);
        // An unknown table ID comes back as the shared empty table, which is detected here by
        // identity.
        if (lootTable == LootTable.f_79105_) return;

        // The loot origin is the centre of the chest block and the player is the this-entity
        // parameter, built under the chest parameter set.
        LootParams lootParams = new LootParams.Builder(serverLevel)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287286_(LootContextParams.f_81455_, player)
                .m_287235_(LootContextParamSets.f_81411_);
        // A fresh roll of the table, separate from the contents the chest already holds.
        List<ItemStack> bonusItems = lootTable.m_287195_(lootParams);

        // 将战利品插入箱子
        LazyOptional<IItemHandler> itemHandlerOpt = LazyOptional.of(() -> new InvWrapper(chest));
        itemHandlerOpt.ifPresent(handler -> {
            for (ItemStack item : bonusItems) {
                if (!item.m_41619_()) {
                    // Inserts a copy. insertItemStacked fills matching stacks first, then empty
                    // slots, and returns whatever did not fit.
                    ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, item.m_41777_(), false);
                    if (!remainder.m_41619_()) {
                        // 箱子满了，掉落到地面
                        Containers.m_18992_(serverLevel, pos.m_123341_(), pos.m_123342_() + 0.5, pos.m_123343_(), remainder);
                    }
                }
            }
        });
    }

    @Override
    public void appendTooltip(Player player, net.minecraft.world.item.ItemStack stack, NightCubeTooltip tooltip) {
        // The percentage is truncated: a chance of 0.255 shows as 25%.
        int pct = (int)(Config.EXPLORER_SCROLL.triggerChance.get() * 100);
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.explorer.title"),
                Component.m_237110_("nightcube.scrow.explorer.line1", Component.m_237113_(pct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scrow.explorer.line2")
        );
    }

    // ---- 待处理宝箱记录 ----

    private record PendingChest(BlockPos pos, ResourceLocation lootTable) {}
}
