package com.renvivel.goeticlegacy.client.prefab.creative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The creative blueprint tab's category bar, called the way mixin/gui/BlueprintCategoryMixin calls it
 * (the stand-in host applies no mixins): the screen opens on the tab, then the player clicks a category.
 */
class BlueprintCategoryBarTest {
    private static ItemStack echo(PrefabRarity rarity) {
        ItemStack echo = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setState(echo, PrefabBlueprintItem.BlueprintState.READY);
        PrefabBlueprintItem.setPrefabRarity(echo, rarity);
        return echo;
    }

    /** The screen's private scroll position (sets it unless value is null); returns what it holds. */
    private static float scrolled(CreativeModeInventoryScreen screen, Float value) {
        try {
            java.lang.reflect.Field field = CreativeModeInventoryScreen.class.getDeclaredField("f_98508_");
            field.setAccessible(true);
            if (value != null) field.setFloat(screen, value);
            return field.getFloat(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aPlainClickShowsOneCategoryAndASecondClickShowsAllAgain() {
        TestGame.client();
        LocalPlayer player = TestGame.localPlayer("Creative Browser");
        CreativeModeInventoryScreen.ItemPickerMenu picker = new CreativeModeInventoryScreen.ItemPickerMenu(player);
        ItemStack common = echo(PrefabRarity.COMMON);
        ItemStack rare = echo(PrefabRarity.RARE);
        ItemStack empty = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        picker.f_98639_.addAll(List.of(common, rare, empty));
        CreativeModeInventoryScreen screen = new CreativeModeInventoryScreen(picker, player.m_150109_());

        // The mixin's screen init with the blueprint tab selected.
        BlueprintCategoryBar.init(screen);
        BlueprintCategoryBar.setTabActive(true);
        BlueprintCategoryRegistry.clearAllSelections();
        BlueprintCategoryBar.captureItems(picker.f_98639_);
        BlueprintCategoryBar.onBlueprintTabSelected();
        assertEquals(3, picker.f_98639_.size(), "nothing chosen shows everything");

        // The fourth button (after disabled, prefab and starter) is the first rarity, Common; the
        // bar hangs 18 px left of the GUI with 18 px per button.
        double x = screen.getGuiLeft() - 10;
        double commonY = screen.getGuiTop() + 1 + 3 * 18 + 8;
        assertFalse(BlueprintCategoryBar.mouseClicked(x, commonY, 1), "only the left button picks");
        scrolled(screen, 0.5F);
        assertTrue(BlueprintCategoryBar.mouseClicked(x, commonY, 0));
        assertEquals(List.of(common), List.copyOf(picker.f_98639_));
        assertEquals(0.0F, scrolled(screen, null), "the shorter list is shown from its top");

        double prefabY = screen.getGuiTop() + 1 + 18 + 8;
        assertTrue(BlueprintCategoryBar.mouseClicked(x, prefabY, 0));
        assertEquals(List.of(common, rare), List.copyOf(picker.f_98639_), "filled echoes of any rarity, no empty one");

        assertTrue(BlueprintCategoryBar.mouseClicked(x, prefabY, 0));
        assertEquals(3, picker.f_98639_.size(), "clicking the only chosen category again shows all");
        BlueprintCategoryBar.setTabActive(false);
    }
}
