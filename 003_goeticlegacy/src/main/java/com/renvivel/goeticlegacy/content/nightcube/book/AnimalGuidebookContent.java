/*
 * Cube book content for the enigmaticlegacy animal guidebook, registered with the content handler
 * as one shared instance. In hurt events it cuts damage by a quarter for two kinds of entity. The
 * first is Goety servants owned by this player. The second is tame animals whose owner is this
 * player. Every 20 ticks it also gives each of the player's servants a short regeneration effect.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.common.entities.ally.Summoned;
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
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class AnimalGuidebookContent implements INightCubeContent {
    public static final AnimalGuidebookContent INSTANCE = new AnimalGuidebookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Matching is by registry id alone, so NBT on the stack plays no part; an item without a
        // registry key gives a null id and no match.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "animal_guidebook"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Summoned servant) {
            // Reference comparison: servants with another owner, or with no owning player, keep
            // their full damage.
            if (GoetyServantHelper.getOwnerPlayer(servant) != player) {
                return;
            }
            applyReduction(event);
        }
        if (entity instanceof TamableAnimal pet) {
            // A tame animal counts only when m_21824_ holds and m_269323_ returns this same player
            // object.
            if (!pet.m_21824_() || pet.m_269323_() != player) {
                return;
            }
            applyReduction(event);
        }
    }

    private void applyReduction(LivingHurtEvent event) {
        // Keeps three quarters of the damage, e.g. 8 becomes 6, the 25% cut shown in the tooltip.
        float reduced = event.getAmount() * 0.75F;
        event.setAmount(reduced);
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Refresh the effect on the player's servants once per second
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        // The servant list is fetched again on each pass, so servants summoned since the last pass
        // get the effect within 20 ticks.
        List<Summoned> servants = GoetyServantHelper.getServants(player);
        for (Summoned servant : servants) {
            // A 60 tick duration refreshed every 20 ticks keeps the effect running without gaps and
            // passes the 50 tick mark where level-one regeneration heals;
            // the effect is ambient-free and shows no particles.
            servant.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false));
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The lines go into the BOOK section, the same type getSlotType reports.
        tooltip.add(
                NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("兽友指南").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD),
                Component.m_237113_("• 仆从与宠物受到伤害降低25%").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 提高随从生存能力").m_130940_(ChatFormatting.AQUA)
        );
    }
}
