/*
 * Keeps Goety's insight effect on a player while they carry the Patchouli guide book tagged as the
 * witches brew book, in inventory slots 0 to 35 or in the antique book bag. At the end of each
 * server player tick it applies a fresh 400-tick insight whenever the current one is missing or
 * has under 200 ticks left. Each time it does, it records the player's UUID in BOOK_INSIGHT. Once
 * the book is gone, only recorded players lose the effect. Insight from other sources on players
 * never recorded is left in place.
 */
package com.renvivel.goeticlegacy.event.passive;

import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler;

import com.Polarice3.Goety.common.effects.GoetyEffects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * 监听玩家 Tick，检测女巫酿造书被动效果的激活/失活，管理 insight 效果。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WitchesBrewPassiveHandler {

    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";

    /** Players whose insight effect was applied by the book. */
    private static final Set<UUID> BOOK_INSIGHT = new HashSet<>();

    /**
     * 判断物品是否为女巫酿造书（Goety）
     */
    private static boolean isWitchBrew(ItemStack stack) {
        // Empty stacks, stacks of other items, guide books with no tag and guide books naming
        // another book all return false.
        if (stack.m_41619_()) return false;
        if (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(GUIDE_BOOK_ID)) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        String book = tag.m_128461_(PATCHOULI_BOOK_TAG);
        return GOETY_WITCH_BREW.equals(book);
    }

    /**
     * 检查玩家是否持有女巫酿造书（背包、典籍袋均可）
     */
    private static boolean hasWitchBrew(Player player) {
        // 扫描背包 0-35 格
        for (int i = 0; i < 36; i++) {
            // Returns at the first match, so the bag is scanned only when the inventory holds no
            // such book.
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isWitchBrew(stack)) return true;
        }
        // 扫描典籍袋 Capability
        LazyOptional<IAntiqueBagHandler> cap = player.getCapability(AntiqueBagCapability.INVENTORY);
        // A player without the bag capability, or with a null bag inventory, is judged on the
        // inventory alone.
        if (cap.isPresent()) {
            // The capability was confirmed present just above, so this returns the handler rather
            // than throwing.
            IAntiqueBagHandler handler = cap.orElseThrow(() -> new IllegalStateException("Capability missing"));
            IItemHandlerModifiable inv = handler.getInventory();
            if (inv != null) {
                for (int i = 0; i < inv.getSlots(); i++) {
                    ItemStack stack = inv.getStackInSlot(i);
                    if (isWitchBrew(stack)) return true;
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase does work, so the check runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        boolean active = hasWitchBrew(player);

        MobEffect insight = GoetyEffects.INSIGHT.get();
        if (active) {
            // 被动激活，剩余时间不足时刷新效果
            MobEffectInstance current = player.m_21124_(insight);
            // Refreshing below 200 with a 400-tick effect means it is reapplied about every 200
            // ticks rather than every tick; at 199 ticks left it is replaced by a fresh 400.
            if (current == null || current.m_19557_() < 200) { // 低于 10 秒时刷新
                // Amplifier 0 is level I; the flags make it non-ambient, hide its particles and
                // show its icon.
                player.m_7292_(new MobEffectInstance(insight, 400, 0, false, false, true));
                // A player is recorded only on a refresh tick. If insight from another source
                // still has 200 or more ticks, the player is not recorded until that drops below
                // 200.
                BOOK_INSIGHT.add(player.m_20148_());
            }
        } else {
            // 被动未激活：清除效果
            if (BOOK_INSIGHT.remove(player.m_20148_())) {
                // The whole insight effect is removed, including duration added by other sources
                // since the last refresh.
                player.m_21195_(insight);
            }
        }
    }
}
