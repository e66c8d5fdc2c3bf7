// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

/** The player's own inventory screen, on the player's inventory menu. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), Component.m_237115_("container.crafting"));
    }

    /** A player of a game mode with infinite items (creative) gets the creative inventory in its place. */
    @Override
    protected void m_7856_() {
        if (f_96541_.f_91072_.hasInfiniteItems()) {
            f_96541_.m_91152_(new CreativeModeInventoryScreen(
                    new CreativeModeInventoryScreen.ItemPickerMenu(f_96541_.f_91074_), f_96541_.f_91074_.m_150109_()));
        } else {
            super.m_7856_();
        }
    }

    /** Draws an entity into a GUI (nothing is drawn here). */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
                                 Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
