package com.renvivel.goeticlegacy.testsupport;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** The part of a Goety Dark Altar that picks the ritual a player starts on it. */
public final class DarkAltars {
    private DarkAltars() {
    }

    /**
     * The ritual the altar starts when the player uses it holding the given item: of the loaded ritual
     * recipes, one whose ritual takes the item and whose offerings all lie on the pedestals around the altar
     * (the one asking most of them first, so a ritual asking fewer does not take its place); null if none.
     */
    public static RitualRecipe match(ServerLevel level, DarkAltarBlockEntity altar, ServerPlayer player, ItemStack held) {
        RitualRecipe found = null;
        for (RitualRecipe recipe : level.m_7465_().m_44013_(ModRecipeSerializer.RITUAL_TYPE.get()).stream()
                .sorted(Comparator.comparing(recipe -> recipe.getId().toString())).toList()) {
            Ritual ritual = recipe.getRitual();
            List<ItemStack> offered = new ArrayList<>();
            for (PedestalBlockEntity pedestal : ritual.getPedestals(level, altar.m_58899_())) {
                offered.add(pedestal.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_));
            }
            List<Ingredient> missing = new ArrayList<>();
            for (Ingredient ingredient : recipe.m_7527_()) {
                ItemStack offering = offered.stream().filter(ingredient).findFirst().orElse(null);
                if (offering == null) missing.add(ingredient);
                else offered.remove(offering);
            }
            if (ritual.identify(level, altar.m_58899_(), player, held)
                    && ritual.isValid(level, altar.m_58899_(), altar, player, held, missing)
                    && (found == null || recipe.m_7527_().size() > found.m_7527_().size())) {
                found = recipe;
            }
        }
        return found;
    }

    /** The ritual the altar starts for the held item, which must be the mod's recipe of the given path. */
    public static RitualRecipe starts(ServerLevel level, DarkAltarBlockEntity altar, ServerPlayer player, ItemStack held,
                                      String path) {
        RitualRecipe recipe = match(level, altar, player, held);
        org.junit.jupiter.api.Assertions.assertEquals(new ResourceLocation("goeticlegacy", path),
                recipe == null ? null : recipe.getId(), "the ritual the altar starts");
        return recipe;
    }
}
