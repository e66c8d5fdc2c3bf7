/*
 * Grants two advancements on the server side: a base one at every login, and a full-capacity one
 * once a night cube in the main inventory reports full unlock. Login stores a per-UUID flag set to
 * false. The end-of-tick check scans the inventory only while that flag is not true, and sets it
 * to true after granting. Both grants go through grantAdvancement, which looks up the advancement
 * by id and awards the given criterion only when the player's progress check allows it.
 */
package com.renvivel.goeticlegacy.event;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 成就自动授予
 * - goetic_legacy：玩家加入游戏时自动授予
 * - full_capacity：玩家背包中有完全解锁的夜幕方块时授予
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AdvancementHandler {

    /**
     * Each id is resolved against the server's advancement list when a grant is made, so an id
     * with no loaded advancement is skipped silently by grantAdvancement.
     */
    private static final ResourceLocation GOETIC_LEGACY_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "goetic_legacy");
    private static final ResourceLocation UNWILLING_CREATION_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unwilling_creation");
    private static final ResourceLocation FULL_CAPACITY_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "full_capacity");

    /**
     * Only the login grant uses this criterion name. The full-capacity grant passes the literal
     * "impossible" instead.
     */
    private static final String CRITERION_NAME = "auto_grant";

    // 记录本次会话中是否已为某玩家授予过满电成就，避免每刻重复检测
    private static final Map<UUID, Boolean> grantedFullCapacity = new HashMap<>();

    /**
     * 玩家加入游戏时触发基础成就
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are handled, so a client-side player entity never triggers a
        // grant.
        if (event.getEntity() instanceof ServerPlayer player) {
            grantAdvancement(player, GOETIC_LEGACY_ID, CRITERION_NAME);
            // The flag is reset to false on every login, so the inventory scan resumes each
            // session until it grants. A repeat award is still avoided by the progress check in
            // grantAdvancement.
            grantedFullCapacity.put(player.m_20148_(), false);
        }
    }

    /**
     * 每刻检测玩家是否拥有满电夜幕方块
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player tick events fire in both START and END phases. Keeping only END runs the scan
        // once per player tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer player) {
            checkFullCapacity(player);
        }
    }

    /**
     * 检测玩家背包中是否有满电夜幕方块
     */
    private static void checkFullCapacity(ServerPlayer player) {
        // getOrDefault treats a UUID with no entry as false, so such a player is still scanned
        // every tick.
        if (grantedFullCapacity.getOrDefault(player.m_20148_(), false)) return;

        // 遍历玩家主背包查找夜幕方块
        for (ItemStack stack : player.m_150109_().f_35974_) {

            // The item is compared by identity with the registered night cube, so every other
            // stack, empty ones included, is skipped before any handler lookup.
            if (stack.m_41720_() != ModItems.NIGHT_CUBE.get()) continue;

            NightCubeItemHandler handler = NightCubeItem.getHandler(stack);
            // A null handler counts as not unlocked. The first fully unlocked cube grants and
            // returns, so later slots are never examined.
            if (handler != null && handler.isFullyUnlocked()) {
                grantAdvancement(player, FULL_CAPACITY_ID, "impossible");
                grantedFullCapacity.put(player.m_20148_(), true);
                return;
            }
        }
    }

    /**
     * 授予成就（仅对未获得的授予）
     */
    private static void grantAdvancement(ServerPlayer player, ResourceLocation id, String criterion) {
        // The advancement is looked up through the player's server. An unknown id gives null, and
        // the method returns without touching progress.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(id);
        if (advancement == null) return;

        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        // When progress.m_8193_() is true the award is skipped, which keeps repeated calls from
        // login and tick from awarding twice.
        if (!progress.m_8193_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
