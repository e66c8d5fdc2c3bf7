/*
 * Matches an offered item stack against an ordered list of entries and returns the first matching
 * entry's result, or a failing result with the wrong-item message and no effect. reloadFromConfig
 * rebuilds the list from the sacrifice recipe strings in Config and skips any string that
 * SacrificeRecipeConfig.parse rejects. Each rebuilt entry matches one item id. Its effect unlocks
 * locked menu slots in index order and records the sacrifice on the cube stack. Its canConsume
 * check needs a menu that is not fully unlocked, plus NightCubeItem.canSacrificeMore's approval
 * for the recipe id and maxTimes.
 */
package com.renvivel.goeticlegacy.registries.common;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 献祭系统注册表
 * 持有多个有序的献祭条目，逐一检查物品是否匹配
 */
public class SacrificeRegistry {
    
    /**
     * 献祭结果记录
     */
    public record SacrificeResult(boolean success, Component message, 
                                  BiConsumer<NightCubeMenu, Player> effect,
                                  BiPredicate<NightCubeMenu, ItemStack> canConsume) {
        public SacrificeResult(boolean success, Component message, BiConsumer<NightCubeMenu, Player> effect) {
            // The three-argument form makes canConsume ignore the menu and stack and return
            // success, so a failing result never allows consumption and a successful one always
            // does.
            this(success, message, effect, (menu, stack) -> success);
        }

        public void apply(NightCubeMenu menu, Player player) {
            effect.accept(menu, player);
        }
    }
    
    /**
     * 献祭条目记录
     */
    public record SacrificeEntry(Predicate<ItemStack> predicate, SacrificeResult result) {}
    
    /**
     * Insertion order is match priority: evaluate returns the first hit, so if two entries accept
     * the same item the earlier one wins.
     */
    private static final List<SacrificeEntry> ENTRIES = new ArrayList<>();
    
    /**
     * 注册献祭条目
     */
    public static void register(Predicate<ItemStack> predicate, SacrificeResult result) {
        ENTRIES.add(new SacrificeEntry(predicate, result));
    }
    
    /**
     * 评估物品
     */
    public static SacrificeResult evaluate(ItemStack stack, NightCubeMenu menu) {
        for (SacrificeEntry entry : ENTRIES) {
            if (entry.predicate().test(stack)) {
                return entry.result();
            }
        }
        // Fallback when nothing matches, including when the list is still empty; success is false,
        // so its default canConsume refuses too.
        return new SacrificeResult(false,
            Component.m_237115_("nightcube.sacrifice.wrong_item"),
            (m, p) -> {});
    }
    
    public static void registerDefaults() {
    }
    
    /**
     * 清除所有已注册的献祭条目，并重新注册配置文件中定义的配方
     */
    public static void reloadFromConfig() {
        // Clearing first makes a reload replace the list rather than append to it; otherwise every
        // reload would add duplicates that the earlier copies shadow.
        ENTRIES.clear();
        
        // 从配置读取并注册献祭配方，无效项跳过
        List<? extends String> rawList = Config.NIGHT_CUBE.sacrificeRecipes.get();
        for (String raw : rawList) {
            SacrificeRecipeConfig cfg = SacrificeRecipeConfig.parse(raw);
            if (cfg != null) {
                registerFromConfig(cfg);
            }
        }
    }
    
    /**
     * 从配置项注册单个献祭配方
     *
     * @param cfg 配方配置
     */
    private static void registerFromConfig(SacrificeRecipeConfig cfg) {
        register(
            stack -> {
                if (stack.m_41619_()) return false;
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                return cfg.itemId().equals(id);
            },
            new SacrificeResult(
                true,
                Component.m_237115_("nightcube.sacrifice.slot_unlocked")
                    .m_130940_(ChatFormatting.GOLD),
                (menu, player) -> {
                    // 解开 slotsPerSacrifice 个槽位
                    int unlocked = 0;
                    // Scans from slot 0 and stops once enough slots are open. For example,
                    // slotsPerSacrifice 3 with slots 0 and 1 already open unlocks 2, 3 and 4.
                    // Fewer are unlocked when the functional slots run out.
                    for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT
                            && unlocked < cfg.slotsPerSacrifice(); i++) {
                        if (!menu.isSlotUnlocked(i)) {
                            menu.unlockSlot(i);
                            unlocked++;
                        }
                    }
                    // The count is only recorded when at least one slot actually opened, so a
                    // sacrifice that unlocked nothing adds nothing to the recipe's count.
                    if (unlocked > 0) {
                        // 记录献祭次数
                        NightCubeItem.incrementSacrificeCount(menu.getCubeStack(), cfg.getRecipeId());
                    }
                },
                (menu, stack) -> !menu.isFullyUnlocked()
                    && NightCubeItem.canSacrificeMore(menu.getCubeStack(), cfg.getRecipeId(), cfg.maxTimes())
            )
        );
    }
}
