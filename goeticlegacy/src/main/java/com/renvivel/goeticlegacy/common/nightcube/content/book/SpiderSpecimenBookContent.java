/*
 * Keeps Venomous Hands on the owner and, once a second, gives Rallied and Iron Hide to the owner's
 * spider servants. Servants are found within 64 blocks of the owner, and the owner is matched by
 * UUID. All work in tick happens on the server. isSpiderServant decides which servants count,
 * first by class and then by registry name. The tooltip reads the same amplifier config the
 * effects use.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.spider.AbstractSpiderServant;
import com.Polarice3.Goety.common.entities.ally.spider.BroodMotherServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * spider_specimen_book
 * - 拥有者获得 venomous hands
 * - 周围所有蜘蛛类仆从获得 rallied 和 iron hide（每20 tick刷新）
 */
public class SpiderSpecimenBookContent implements INightCubeContent {

    public static final SpiderSpecimenBookContent INSTANCE = new SpiderSpecimenBookContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spider_specimen_book");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spider_specimen_book"));
    }
    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Effects are applied only on the server side. The client returns at once.
        if (player.level().isClientSide) return;

        // venomous hands — 剩余时间不足时长时间刷新
        MobEffectInstance venom = player.getEffect(GoetyEffects.VENOMOUS_HANDS.get());
        // Venomous Hands is checked every tick and reset to 400 ticks once fewer than 200 remain,
        // so it never runs out while the book is equipped.
        if (venom == null || venom.getDuration() < 200) {
            player.addEffect(new MobEffectInstance(GoetyEffects.VENOMOUS_HANDS.get(),
                    400, Config.SPIDER_SPECIMEN_BOOK.venomousAmplifier.get(), false, true, true));
        }

        // 每 20 tick（1秒）检查一次周围蜘蛛仆从
        if (player.tickCount % 20 != 0) return;

        // The 20-tick gate above limits this entity scan to once a second. The scan box is the
        // player's bounding box grown by 64 blocks each way. Servants whose true owner is null are
        // excluded before the UUID comparison.
        List<LivingEntity> servants = player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(64),
                e -> e instanceof IServant servant
                        && servant.getTrueOwner() != null
                        && servant.getTrueOwner().getUUID().equals(player.getUUID()));

        // Each effect lasts 40 ticks but is reapplied every 20, so a spider servant in range keeps
        // both effects without a gap.
        for (LivingEntity entity : servants) {
            if (!isSpiderServant(entity)) continue;
            // rallied：刷新时间为 40 tick（2秒），确保一直存在
            entity.addEffect(new MobEffectInstance(GoetyEffects.RALLIED.get(),
                    40, Config.SPIDER_SPECIMEN_BOOK.ralliedAmplifier.get(), false, false));
            // iron hide：刷新时间为 40 tick
            entity.addEffect(new MobEffectInstance(GoetyEffects.IRON_HIDE.get(),
                    40, Config.SPIDER_SPECIMEN_BOOK.ironHideAmplifier.get(), false, false));
        }
    }

    /**
     * 判断是否为 Goety 蜘蛛类仆从。
     * 优先用 class 判断，注册名只作子类未知时的补充。
     */
    private boolean isSpiderServant(LivingEntity entity) {
        // Known Goety spider classes are accepted first. Only otherwise is the entity type's
        // registry key consulted.
        if (entity instanceof AbstractSpiderServant) return true;
        if (entity instanceof BroodMotherServant) return true;
        // 注册名补充判断
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
        if (id != null) {
            if (id.equals(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("goety_spillage", "ragno_servant"))) return true;
            String path = id.getPath();
            // Any entity path holding both words counts. For example, "cave_spider_servant"
            // passes, while "spider" alone or "zombie_servant" does not.
            return path.contains("spider") && path.contains("servant");
        }
        return false;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Amplifiers count from 0, so the tooltip adds 1 to show the effect level. An amplifier of
        // 0 shows as 1.
        int ralliedAmp = Config.SPIDER_SPECIMEN_BOOK.ralliedAmplifier.get();
        int ironHideAmp = Config.SPIDER_SPECIMEN_BOOK.ironHideAmplifier.get();
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.translatable("nightcube.book.spider_specimen_book.title"),
                Component.translatable("nightcube.book.spider_specimen_book.line1"),
                Component.translatable("nightcube.book.spider_specimen_book.line2",
                        Component.literal("" + (ralliedAmp + 1)).withStyle(ChatFormatting.GOLD)),
                Component.translatable("nightcube.book.spider_specimen_book.line3",
                        Component.literal("" + (ironHideAmp + 1)).withStyle(ChatFormatting.GOLD)));
    }
}
