// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (host type; only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    /** The game's generic three-row chest menu (a single chest). */
    public static final MenuType<ChestMenu> GENERIC_9x3 = Registry.m_122965_(BuiltInRegistries.MENU,
            new ResourceLocation("generic_9x3"), new MenuType<>(ChestMenu::threeRows, FeatureFlags.f_244332_));
    public static final MenuType<AnvilMenu> ANVIL = Registry.m_122965_(BuiltInRegistries.MENU,
            new ResourceLocation("anvil"), new MenuType<>(AnvilMenu::new, FeatureFlags.f_244332_));
    public static final MenuType<CraftingMenu> CRAFTING = Registry.m_122965_(BuiltInRegistries.MENU,
            new ResourceLocation("crafting"), new MenuType<>(CraftingMenu::new, FeatureFlags.f_244332_));

    private final MenuSupplier<T> constructor;
    /**
     * The flag set is stored here but never read or returned, unlike the game's MenuType, which
     * hands it out through requiredFeatures().
     */
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T m_39985_(int containerId, Inventory inventory) {
        return this.constructor.m_39994_(containerId, inventory);
    }

    /** Host (Forge): the client's menu from the server's extra data, through the type's factory when it reads any. */
    public T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        return constructor instanceof IContainerFactory<T> factory ? factory.create(containerId, inventory, extraData)
                : m_39985_(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int containerId, Inventory inventory);
    }
}
