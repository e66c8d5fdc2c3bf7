/*
 * Cube book content for the enigmaticlegacy hunter guidebook that moves damage from a player's
 * Goety servants onto that player. A hurt event on a servant owned by this player is cancelled.
 * The same amount, halved if the animal guidebook turns up on the player, is then dealt to the
 * player with a redirected damage source. The event is left alone for damage of the goeticlegacy
 * redirected type, starvation, dismissal, a servant in another level, or a servant more than 24
 * blocks away.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.content.damage.RedirectedDamageSource;
import com.renvivel.goeticlegacy.utils.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class HunterGuidebookContent implements INightCubeContent {
    public static final HunterGuidebookContent INSTANCE = new HunterGuidebookContent();
    /**
     * Greatest distance in blocks between player and servant at which damage is still moved.
     */
    private static final double MAX_DISTANCE = 24.0D;

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "hunter_guidebook"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Summoned servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            // Servants owned by anyone else, or by no player, keep their damage.
            if (owner != player) {
                return;
            }
            handleRedirect(player, event);
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if ("nightcube_redirect".equals(event.getSource().m_19385_())) {
            return;
        }
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    // Cancels the servant's damage and deals it to the owning player instead
    private void handleRedirect(Player player, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Damage whose type key is goeticlegacy:redirected is never moved again.
        if (source.m_269150_()
                .m_203565_(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("goeticlegacy", "redirected")))) {
            return;
        }
        String msgId = source.m_19385_();
        // Starvation and goety.dismissed damage are excluded by message id, so that damage stays
        // on the servant.
        if ("starve".equals(msgId)) {
            return;
        }
        if ("goety.dismissed".equals(msgId)) {
            return;
        }
            // Levels are compared by reference, so a servant in another level keeps its damage.
            if (player.m_9236_() != target.m_9236_()) {
                return;
            }
            // The test is strictly greater than, so a servant at exactly 24.0 still passes its
            // damage on while one at 30 does not.
            if (player.m_20270_(target) > MAX_DISTANCE) {
                return;
            }
            float damage = event.getAmount();
            boolean hasAnimalBook = hasAnimalGuidebook(player);
            if (hasAnimalBook) {
                // E.g. 10 damage to the servant becomes 5 on the player when the animal guidebook
                // is found.
                damage *= 0.5F;
            }
            // The cancel does not depend on whether the hit on the player lands, so the servant
            // takes none of this damage.
            event.setCanceled(true);
            RegistryAccess registryAccess = target.m_9236_().m_9598_();
            // The source is built from the servant's level registries; by this point the player is
            // in that same level.
            DamageSource redirectedSource = RedirectedDamageSource.redirected(registryAccess);
            player.m_6469_(redirectedSource, damage);
        }

    private boolean hasAnimalGuidebook(Player player) {
        // Seven flags choose which inventory areas are searched, and the guidebook counts if its
        // id appears anywhere in the returned list.
        List<ResourceLocation> ids = InventoryQueryUtils.getItemIds(player, true, true, false, false, true, true, true);
        return ids.contains(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "animal_guidebook"));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The lines go into the BOOK section, the same type getSlotType reports.
        tooltip.add(
                NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("野猎手册").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                Component.m_237113_("• 仆从受到的伤害转移至玩家").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 作用范围：24格").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 携带动物指南时伤害减半").m_130940_(ChatFormatting.AQUA)
        );
    }
}
