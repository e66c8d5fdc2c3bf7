/*
 * Reacts to the scroll through callbacks registered with the night cube handler. onLooting raises
 * the looting level by one per two points of the holder's luck, and onKill rolls a flat chance to
 * drop one emerald where the victim died. tick keeps an effect on the player's Prisoner servants,
 * and appendTooltip shows the current looting bonus. computeLootingBonus is the shared helper, so
 * the looting event and the tooltip compute the bonus the same way. The class keeps no per-player
 * state, and one shared INSTANCE serves every player.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 贪婪卷轴 (avarice_scroll)
 * 
 * 效果:
 * - 每2点幸运值提升1级抢夺
 * - 每次击杀有概率掉落绿宝石（仆从击杀概率降低）
 * - 为囚犯仆从提供急迫III
 */
public class AvariceScrollContent implements INightCubeContent {
    
    public static final AvariceScrollContent INSTANCE = new AvariceScrollContent();
    
    public static void register() {
        // Hands the shared instance to NightCubeContentHandler.
        NightCubeContentHandler.register(INSTANCE);
    }
    
    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Matches by registry id only, so stack size and NBT play no part; the null check turns a
        // missing key into no match.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "avarice_scroll"));
    }
    
    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }
    
    private int computeLootingBonus(Player player) {
        double luck = player.m_21133_(Attributes.f_22286_);
        // Floors rather than truncates, so negative luck lowers looting: luck 5 gives 2, luck 1.9
        // gives 0, and luck -1 gives -1.
        return (int)Math.floor(luck / 2.0); // 每2点幸运值提升1级
    }
    
    @Override
    public void onLooting(Player player, ItemStack stack, LootingLevelEvent event) {
        int bonus = computeLootingBonus(player);
        // Adds to whatever level the event already carries instead of replacing it.
        event.setLootingLevel(event.getLootingLevel() + bonus);
    }
    
    @Override
    public void onKill(Player player, ItemStack stack, LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        boolean isPlayerKill = event.getSource().m_7639_() instanceof Player;
        // Both flags read the damage source's causing entity; a kill with no such entity sets
        // neither flag.
        boolean isServantKill = event.getSource().m_7639_() instanceof Summoned;

        // 基础概率 0.15，来自仆从击杀时降低为 0.75x（=0.1125）
        float chance = 0.15f;
        // Only a Summoned source lowers the chance; player kills and every other source keep 0.15,
        // since the player multiplier is 1.
        if (isServantKill) {
            chance *= 0.75f;
        }
        // 玩家亲手击杀保持原概率（1x）
        if (isPlayerKill) {
            chance *= 1.0f;
        }

        // Rolls on the player's random: a roll of 0.12 drops an emerald on a player kill (0.12 <
        // 0.15) but not on a servant kill (0.12 ≥ 0.1125).
        if (player.m_217043_().m_188501_() < chance) {
            spawnEmerald(player, dead);
        }
    }
    
    private void spawnEmerald(Player player, LivingEntity at) {
        // Items are only created on the server side; on the client the call returns without
        // dropping anything.
        if (at.m_9236_().f_46443_) return;
        ItemStack emerald = new ItemStack(Items.f_42616_);
        // Pops a single emerald at the dead entity's block position in its own level, not at the
        // player.
        Block.m_49840_(at.m_9236_(), at.m_20183_(), emerald);
    }
    
    @Override
    public void tick(Player player, ItemStack stack) {
        // Works one tick in ten; the effect lasts 40 ticks, so refreshing every 10 ticks keeps it
        // running without gaps.
        if (player.f_19797_ % 10 != 0) return;
        
        List<Summoned> servants = GoetyServantHelper.getServants(player);
        for (LivingEntity servant : servants) {
            // 为囚犯仆从提供急迫
            if (servant instanceof Prisoner prisoner) {
                // Amplifier 2 is level III; the two false flags make the effect non-ambient and
                // hide its particles.
                prisoner.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 40, 2, false, false));
            }
        }
    }
    
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int bonus = 0;
        // With a null player the tooltip shows +0.
        if (player != null) {
            bonus = computeLootingBonus(player);
        }
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("无尽贪婪卷轴").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 每2点幸运值提升1级抢夺").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 当前抢夺 +" + bonus).m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 玩家与仆从击杀概率掉落绿宝石").m_130940_(ChatFormatting.DARK_PURPLE),
        Component.m_237113_("• 囚犯仆从获得急迫 III").m_130940_(ChatFormatting.DARK_PURPLE)
        );
    }
}
