/*
 * Keeps venomous hands on the player and buffs nearby spider servants while the
 * spider_specimen_book item is in the night cube's book slot. Work happens only on the server:
 * venom is topped up on every tick, while the servant scan runs once every 20 ticks. Spider
 * servants owned by the player within 64 blocks get rallied and iron hide for 40 ticks, long
 * enough to bridge the gap to the next scan.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.spider.AbstractSpiderServant;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class SpiderSpecimenBookContent implements INightCubeContent {

    public static final SpiderSpecimenBookContent INSTANCE = new SpiderSpecimenBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spider_specimen_book"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Client-side calls return at once, so effects are only applied on the server.
        if (player.m_9236_().f_46443_) {
            return;
        }

        // Refresh venomous hands before it runs low
        MobEffectInstance venom = player.m_21124_((MobEffect) GoetyEffects.VENOMOUS_HANDS.get());
        // Renewed to 400 ticks once fewer than 200 remain, so the effect never runs out but is not
        // re-added on every tick.
        if (venom == null || venom.m_19557_() < 200) {
            // Not ambient and without particles, but with its icon shown.
            player.m_7292_(new MobEffectInstance((MobEffect) GoetyEffects.VENOMOUS_HANDS.get(), 400, 0, false, false, true));
        }

        // The venom refresh above runs on every tick; everything below runs only on ticks
        // divisible by 20.
        if (player.f_19797_ % 20 != 0) {
            return;
        }

        // The box grows by 64 blocks in every direction around the player; owners are compared by
        // UUID, and a servant whose true owner is null is excluded.
        List<LivingEntity> servants = player.m_9236_().m_6443_(
            LivingEntity.class,
            player.m_20191_().m_82400_(64.0D),
            e -> e instanceof IServant servant
                && servant.getTrueOwner() != null
                && servant.getTrueOwner().m_20148_().equals(player.m_20148_())
        );

        for (LivingEntity entity : servants) {
            if (isSpiderServant(entity)) {
                // Amplifiers 4 and 2 are levels V and III; 40 ticks outlast the 20-tick scan
                // interval, so the buffs do not lapse between scans.
                entity.m_7292_(new MobEffectInstance((MobEffect) GoetyEffects.RALLIED.get(), 40, 4, false, false));
                entity.m_7292_(new MobEffectInstance((MobEffect) GoetyEffects.IRON_HIDE.get(), 40, 2, false, false));
            }
        }
    }

    /**
     * Recognizes spider servants by class first, then by entity type id.
     */
    private boolean isSpiderServant(LivingEntity entity) {
        if (entity instanceof AbstractSpiderServant) {
            return true;
        }

        // Fall back to the registry name for spider servants from other sources
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id != null) {
            String path = id.m_135815_();
            // Both words must appear somewhere in the path: a path such as cave_spider_servant
            // matches, while one containing only spider does not.
            return path.contains("spider") && path.contains("servant");
        }

        return false;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("蜘蛛标本册").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD),
                Component.m_237113_("• 玩家获得剧毒之手效果").m_130940_(ChatFormatting.GREEN),
                Component.m_237113_("• 蜘蛛类仆从获得斗志 V").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 蜘蛛类仆从获得铁皮 III").m_130940_(ChatFormatting.GOLD)
        );
    }
}
