// Stand-in for net.minecraft.client.gui.screens.MenuScreens (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Which screen opens for which menu type; the game's own generic chest menu opens the plain container screen, its crafting menu the crafting screen. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();

    static {
        m_96206_(MenuType.GENERIC_9x3, ContainerScreen::new);
        m_96206_(MenuType.CRAFTING, net.minecraft.client.gui.screens.inventory.CraftingScreen::new);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        m_96206_(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getScreenFactory(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** The client's side of a menu the server opened: the type's menu and its screen (a type with no screen opens nothing). */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int id, Component title) {
        ScreenConstructor<T, ?> screens = getScreenFactory(type);
        if (screens != null) {
            screens.open(type.m_39985_(id, minecraft.player.m_150109_()), title);
        }
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U m_96214_(T menu, Inventory inventory, Component title);

        /** Makes the screen over the menu, then the menu becomes the player's open menu and the screen is shown. */
        default void open(T menu, Component title) {
            Minecraft minecraft = Minecraft.m_91087_();
            U screen = m_96214_(menu, minecraft.player.m_150109_(), title);
            minecraft.player.setContainerMenu(menu);
            minecraft.m_91152_(screen);
        }
    }
}
