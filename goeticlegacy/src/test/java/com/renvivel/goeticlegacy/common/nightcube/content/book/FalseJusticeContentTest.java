/*
 * Checks, on a started test server, that an Enigmatic Addons False Justice book a player obtains
 * unlocks its cube entry, and that a worn cube holding it in slot 2 changes the damage the
 * wearer's own blow deals to a wither skeleton. The steps must run in this order. The book is
 * reported as acquired before the cube is loaded. The skeleton's health is read before the blow,
 * so the expected drop can be worked out from the configured multiplier.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Enigmatic Addons' False Justice: got, put in the worn cube and carried, it sets the wearer's blows, which land. */
@Tag("enigmatic")
class FalseJusticeContentTest {
    @Test
    void theBookGotAndWornInTheCubeScalesTheWearersBlows() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Judge");
        ResourceLocation id = new ResourceLocation("enigmaticaddons", "false_justice");
        ItemStack book = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
        // Inventory.setItem, then what the mod's mixin on it (mixin/item/NightCubeAcquisitionInventoryMixin) reports.
        player.m_150109_().m_6836_(5, book);
        // The unlock is checked right after this report, so the entry must unlock through
        // acquisition alone, with no explicit unlock call.
        NightCubeEntryService.acquired(player, book);
        assertTrue(NightCubeEntryService.isUnlocked(player, id));

        NightCubeServer.wearCubeWith(player, 2, id.toString());
        WitherSkeleton skeleton = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(skeleton);

        // Health is sampled after spawning and before the blow, so the difference is the damage of
        // this one hit.
        float health = skeleton.m_21223_();
        assertTrue(skeleton.m_6469_(level.m_269111_().m_269075_(player), 4.0F), "the wearer's own hit lands");
        // Example: with a configured multiplier of 1.5, a 4.0 blow must take 6.0 health; the 1e-4
        // tolerance absorbs float rounding.
        assertEquals(health - 4.0F * Config.FALSE_JUSTICE.playerDamageMultiplier.get().floatValue(), skeleton.m_21223_(), 1e-4);
    }
}
