/*
 * Implements a crafting recipe that merges two sealed doom cards of the same entity type and tier,
 * plus an exact number of doom bottles, into one card a tier higher. inspect scans the grid once
 * and returns a Match with the slots, both cards, the type, the tier and the bottle cost, or null
 * when anything is off. matches and assemble both rely on inspect, and DoomCardEvents reads the
 * same Match to refund gear from the sacrificed card. getRemainingItems leaves nothing behind, so
 * every ingredient is consumed.
 */
package com.renvivel.goeticlegacy.common.cards;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModRecipes;

import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class DoomCardMergeRecipe extends CustomRecipe {

    public DoomCardMergeRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    @Nullable
    public static Match inspect(Container container) {
        return inspect(container,
                stack -> stack.m_150930_(ModItems.DOOM_CARD.get()),
                stack -> stack.m_150930_(ModItems.DOOM_BOTTLE.get()),
                DoomCardData.maxTier(),
                DoomCardData::mergeBottleCost);
    }

    /**
     * Card and bottle detection, the tier cap and the cost function are parameters; the public
     * overload fills them with the registered items and DoomCardData values.
     */
    @Nullable
    static Match inspect(Container container,
                         Predicate<ItemStack> isDoomCard,
                         Predicate<ItemStack> isDoomBottle,
                         int maxTier,
                         IntUnaryOperator bottleCost) {
        int mainSlot = -1;
        int sacSlot = -1;
        ItemStack mainCard = ItemStack.f_41583_;
        ItemStack sacCard = ItemStack.f_41583_;
        int bottleCount = 0;

        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (isDoomCard.test(stack)) {
                // A single blank card rejects the whole grid, even when two sealed cards are also
                // present.
                if (!DoomCardData.hasServant(stack)) {
                    return null;
                }
                // Slot order decides roles: the first card found is the main card whose entity
                // data survives, the second is sacrificed, and a third card returns null.
                if (mainSlot == -1) {
                    mainSlot = i;
                    mainCard = stack;
                } else if (sacSlot == -1) {
                    sacSlot = i;
                    sacCard = stack;
                } else {
                    return null;
                }
            } else if (isDoomBottle.test(stack)) {
                bottleCount++;
            } else {
                // Any item that is neither a card nor a bottle rejects the grid.
                return null;
            }
        }
        if (mainSlot == -1 || sacSlot == -1) return null;

        String mainType = DoomCardData.entityTypeId(mainCard);
        String sacType = DoomCardData.entityTypeId(sacCard);
        // A null main type rejects; a null sacrificed type fails the equals check.
        if (mainType == null || !mainType.equals(sacType)) return null;

        int mainTier = DoomCardData.tier(mainCard);
        int sacTier = DoomCardData.tier(sacCard);
        // With maxTier 5, two tier-2 cards pass, while a tier-2/tier-3 pair or two tier-5 cards
        // return null.
        if (mainTier != sacTier || mainTier >= maxTier) return null;

        int requiredBottles = bottleCost.applyAsInt(mainTier);
        // The count must match exactly: if bottleCost gives 3 for tier 2, then two or four bottles
        // both fail.
        if (bottleCount != requiredBottles) return null;

        return new Match(mainSlot, sacSlot, mainCard, sacCard, mainType, mainTier, requiredBottles);
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        return matches(container, level);
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess registryAccess) {
        return assemble(container, registryAccess);
    }

    @Override
    public NonNullList<ItemStack> m_7457_(CraftingContainer container) {
        return getRemainingItems(container);
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width >= 3 && height >= 3;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.DOOM_CARD_MERGE.get();
    }

    public boolean matches(CraftingContainer container, Level level) {
        // A grid smaller than 3x3 never matches, whatever its contents.
        if (!m_8004_(container.m_39347_(), container.m_39346_())) return false;
        return inspect(container) != null;
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        if (!m_8004_(container.m_39347_(), container.m_39346_())) return ItemStack.f_41583_;
        Match match = inspect(container);
        if (match == null) return ItemStack.f_41583_;

        // Only the main card's entity data is carried into the result; nothing from the sacrificed
        // card is copied here.
        CompoundTag mainData = DoomCardData.copyEntityData(match.mainCard());
        if (mainData == null) return ItemStack.f_41583_;

        ItemStack out = new ItemStack(ModItems.DOOM_CARD.get(), 1);
        // The result is written under the GoeticDoomCard key with the tier raised by one.
        out.m_41784_().m_128365_("GoeticDoomCard",
                DoomCardData.writeCapturedTag(match.entityType(), mainData, match.currentTier() + 1, true));
        return out;
    }

    public NonNullList<ItemStack> getRemainingItems(CraftingContainer container) {
        // Every slot gets an empty remainder, so neither cards nor bottles are returned.
        return NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
    }

    public record Match(int mainSlot, int sacrificedSlot, ItemStack mainCard, ItemStack sacrificedCard,
                        String entityType, int currentTier, int bottleCost) {}
}
