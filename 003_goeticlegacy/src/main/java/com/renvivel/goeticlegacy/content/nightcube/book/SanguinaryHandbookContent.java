/*
 * Boosts a player's Goety servants while the sanguinary_handbook item is in the night cube's book
 * slot. When one of the player's own servants within 24 blocks hurts something, the damage rises
 * by a base 25%, plus bonuses tied to the player's berserk charm and cursed scroll curios. Each
 * tick it also checks the player's items for three other books and gives every servant a short
 * effect for each one found. Those effects last 40 ticks, so they only persist while this tick
 * keeps renewing them.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class SanguinaryHandbookContent implements INightCubeContent {

    public static final SanguinaryHandbookContent INSTANCE = new SanguinaryHandbookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "sanguinary_handbook"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Only damage attributed to a Summoned servant is boosted; any other attacker, or none,
        // leaves the event untouched.
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof Summoned servant)) {
            return;
        }

        // Reference check: the servant must belong to this exact player, not merely to some owner.
        if (servant.m_269323_() != player) {
            return;
        }

        // Servants more than 24 blocks from their owner get no bonus.
        if (player.m_20270_(servant) > 24f) {
            return;
        }

        // Base bonus; with neither curio the hit is multiplied by 1.25.
        float damageMultiplier = 0.25f;

        // Berserk charm: bonus scales with the player's missing health
        if (InventoryQueryUtils.hasItemInCurios(player, ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "berserk_charm"))) {
            // Fraction of health lost, 0 at full health and nearing 1 close to death. Example: max
            // 20 and health 5 give 0.75, which adds 0.375.
            float missingHealth = (player.m_21233_() - player.m_21223_()) / player.m_21233_();
            damageMultiplier += 0.5f * missingHealth;
        }

        // Cursed scroll: bonus scales with the player's curse count
        if (InventoryQueryUtils.hasItemInCurios(player, ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cursed_scroll"))) {
            int curse = SuperpositionHandler.getCurseAmount(player);
            // Adds 0.075 per curse point, so a curse amount of 10 adds 0.75.
            damageMultiplier += 0.75f * curse * 0.1f;
        }

        // Example: berserk charm at half health plus curse 10 gives 0.25 + 0.25 + 0.75 = 1.25, so
        // 8 damage becomes 18.
        event.setAmount(event.getAmount() * (1f + damageMultiplier));
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        List<Summoned> servants = GoetyServantHelper.getServants(player);

        // Each hasItem call rebuilds the player's item id list, so the three checks run once per
        // tick, outside the servant loop.
        boolean hasHunter = hasItem(player, "enigmaticlegacy:hunter_guidebook");
        boolean hasAnimal = hasItem(player, "enigmaticlegacy:animal_guidebook");
        // Same item id that OdeToLivingContent matches.
        boolean hasOde = hasItem(player, "enigmaticaddons:ode_to_living");

        for (Summoned servant : servants) {
            if (hasHunter) {
                // Each effect lasts 40 ticks at amplifier 0 with particles hidden, so it lapses
                // soon after the matching book is gone or this tick stops running.
                servant.m_7292_(new MobEffectInstance(
                    MobEffects.f_19600_, 40, 0, false, false));
            }

            if (hasAnimal) {
                servant.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 40, 0, false, false));
            }

            if (hasOde) {
                servant.m_7292_(new MobEffectInstance(
                    MobEffects.f_19606_, 40, 0, false, false));
            }
        }
    }

    /**
     * Parses the namespaced id string and checks whether it appears among the ids
     * InventoryQueryUtils reports for the player, with all seven of its flags set to true.
     */
    private boolean hasItem(Player player, String idStr) {
        ResourceLocation id = new ResourceLocation(idStr);
        List<ResourceLocation> items = InventoryQueryUtils.getItemIds(player,
            true, true, true, true, true, true, true);
        return items.contains(id);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("血腥狩猎手册").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237113_("• 仆从享有75%血战沙场之证效果").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 仆从享有75%千咒卷轴效果").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 如果装备野猎手册：仆从获得力量").m_130940_(ChatFormatting.GREEN),
                Component.m_237113_("• 如果装备生灵颂词：仆从获得抗性").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 如果装备兽友指南：仆从获得速度").m_130940_(ChatFormatting.AQUA)
        );
    }
}
