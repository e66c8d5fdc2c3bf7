// Stand-in for auviotre.enigmatic.addon.handlers.SuperAddonHandler (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.handlers;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;

/** Plain checks and look-ups on players. */
public class SuperAddonHandler {
    private static final ResourceLocation BLESS_RING = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "bless_ring");
    private static final String ABYSS_BOOST_TAG = "AbyssBoost";

    public static <T> LazyOptional<T> getCapability(Player player, Capability<T> capability) {
        return player.getCapability(capability);
    }

    /** Whether the player wears the bless ring as a curio. */
    public static boolean isTheBlessedOne(Player player) {
        return CuriosApi.getCuriosInventory(player).map(inventory ->
                !inventory.findCurios(stack -> BLESS_RING.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))).isEmpty())
                .orElse(false);
    }

    /** Whether the player's persistent data records the abyss boost. */
    public static boolean isAbyssBoost(Player player) {
        return player.getPersistentData().m_128471_(ABYSS_BOOST_TAG);
    }
}
