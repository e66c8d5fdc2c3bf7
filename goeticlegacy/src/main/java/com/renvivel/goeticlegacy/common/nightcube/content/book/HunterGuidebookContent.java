/*
 * Moves damage aimed at a Goety servant onto the servant's owner when that owner has the
 * enigmaticlegacy hunter_guidebook in the Night Cube. onServantHurt confirms that the hurt entity
 * is an IServant owned by this player and then calls handleRedirect. That method skips redirected,
 * starvation and dismissal damage, requires the same level and a distance within range, and
 * optionally scales the amount when the animal guidebook is carried. It then cancels the servant's
 * hurt event and deals the amount to the player with a RedirectedDamageSource. appendTooltip shows
 * the configured range and, if the animal guidebook item exists, the reduction percentage.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.RedirectedDamageSource;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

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

/**
 * Hunter Guidebook (EnigmaticLegacy) - Damage Redirection Effect
 *
 * When a servant of the book owner is attacked:
 * - If within maxDistance, redirect the damage to the player
 * - If the player also carries the Animal Guidebook, the redirected damage
 *   is scaled by damageFactorWithAnimalBook
 *
 * Uses RedirectedDamageSource to prevent infinite redirection loops.
 */
public class HunterGuidebookContent implements INightCubeContent {

    /**
     * Single instance shared by every player; register() passes it to NightCubeContentHandler.
     */
    public static final HunterGuidebookContent INSTANCE = new HunterGuidebookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "hunter_guidebook");

    @Override
    public boolean matches(ItemStack stack) {
        // Matches by comparing the stack item's registry key with
        // enigmaticlegacy:hunter_guidebook; an item without a key never matches.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "hunter_guidebook"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    // ========== Combat hooks ==========

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        // Hurt events for entities that are not IServant pass through untouched.
        if (!(entity instanceof IServant servant)) return;

        // Verify it's the book owner's servant
        Player owner = GoetyServantHelper.getOwnerPlayer(servant);
        // This is a reference comparison: a servant owned by another player, or one whose owner
        // does not resolve to a player, takes its damage normally.
        if (owner != player) return;

        handleRedirect(player, event);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if ("nightcube_redirect".equals(event.getSource().m_19385_())) {
            return;
        }
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {}

    // ========== Redirect logic ==========

    private void handleRedirect(Player player, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Prevent infinite redirection
        if (source.m_269150_().m_203565_(
                ResourceKey.m_135785_(Registries.f_268580_,
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "redirected")))) {
            return;
        }
        // Starvation damage (message id starve) and Goety dismissal damage stay on the servant and
        // are never moved to the player.
        if ("starve".equals(source.m_19385_())) return;
        // Skip dismiss damage
        if ("goety.dismissed".equals(source.m_19385_())) return;

        // Distance check
        if (player.m_9236_() != target.m_9236_()) return;
        // The level test comes first, so distance is only measured within one level. The
        // comparison is strict, so a servant exactly at maxDistance still redirects, while with
        // maxDistance 16 a servant at distance 20 keeps its damage.
        if (player.m_20270_(target) > Config.HUNTER_GUIDEBOOK.maxDistance.get()) return;

        float damage = event.getAmount();
        // With a factor of 0.5, a 10-point hit becomes 5 on the player; without the animal book
        // the player takes the full 10.
        boolean hasAnimalBook = hasAnimalGuidebook(player);

        if (hasAnimalBook) {
            // Scale damage when the Animal Guidebook is also carried
            damage *= Config.HUNTER_GUIDEBOOK.damageFactorWithAnimalBook.get().floatValue();
        }

        // Cancel the original damage to the servant
        event.setCanceled(true);

        // Apply damage to the player
        RegistryAccess registryAccess = target.m_9236_().m_9598_();
        // The event is cancelled before the player is hurt, so the servant takes nothing from this
        // event. The player is then hit with the goeticlegacy:redirected type that the check at
        // the top rejects, so that hit is not redirected again.
        DamageSource redirectedSource = RedirectedDamageSource.redirected(registryAccess);
        player.m_6469_(redirectedSource, damage);
    }

    private boolean hasAnimalGuidebook(Player player) {
        // Gathers item ids from the inventory areas chosen by the seven flags and looks for
        // enigmaticlegacy:animal_guidebook among them; this runs again on every redirect.
        List<ResourceLocation> ids = InventoryQueryUtils.getItemIds(
                player, true, true, false, false, true, true, true);
        return ids.contains(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "animal_guidebook"));
    }

    // ========== Tooltip ==========

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // maxDistance is truncated by intValue() for display, so 16.9 shows as 16.
        int maxDist = Config.HUNTER_GUIDEBOOK.maxDistance.get().intValue();
        // This only asks whether the animal guidebook item is registered, not whether this player
        // carries it, so the reduction line appears whenever the item exists.
        boolean hasAnimalBook = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "animal_guidebook")) != null;

        if (hasAnimalBook) {
            // Shown as the share removed: a factor of 0.5 gives (1 - 0.5) * 100 = 50, displayed as
            // 50%, and the cast drops any fraction.
            int halfPct = (int) ((1.0 - Config.HUNTER_GUIDEBOOK.damageFactorWithAnimalBook.get()) * 100);
            tooltip.add(NightCubeTooltip.SlotType.BOOK,
                    Component.m_237115_("nightcube.book.hunter_guidebook.title"),
                    Component.m_237115_("nightcube.book.hunter_guidebook.line1"),
                    Component.m_237110_("nightcube.book.hunter_guidebook.line2",
                            Component.m_237113_("" + maxDist).m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.book.hunter_guidebook.line3",
                            Component.m_237113_(halfPct + "%").m_130940_(ChatFormatting.GOLD)));
        } else {
            tooltip.add(NightCubeTooltip.SlotType.BOOK,
                    Component.m_237115_("nightcube.book.hunter_guidebook.title"),
                    Component.m_237115_("nightcube.book.hunter_guidebook.line1"),
                    Component.m_237110_("nightcube.book.hunter_guidebook.line2",
                            Component.m_237113_("" + maxDist).m_130940_(ChatFormatting.GOLD)));
        }
    }
}
