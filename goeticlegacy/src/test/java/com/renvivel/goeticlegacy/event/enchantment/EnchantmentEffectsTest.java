/*
 * Checks that enchanted gear held or worn by a player becomes attribute modifiers after a server
 * tick, each keyed by a fixed UUID so it can be found, replaced and removed. Each test gets a
 * fresh player from the constructor, changes that player's equipment, runs one or more ticks
 * through tick(), and reads the bonus back with modifier(). The anvil test instead drives the
 * anvil menu with shift-clicks and checks both the resulting enchantment level and the experience
 * it costs.
 */
package com.renvivel.goeticlegacy.event.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Wand Power, Bulwark and Breaking Stance turn the enchanted gear a player carries into attribute bonuses each tick. */
class EnchantmentEffectsTest {
    /**
     * Modifier ids the handler is expected to use; modifier() looks bonuses up by these, so a
     * different id in the handler makes every lookup come back null.
     */
    private static final UUID WAND_POWER = UUID.fromString("8103a8bd-ddd3-4de0-a180-10a014e549e2");
    private static final UUID BREAKING_STANCE = UUID.fromString("ec32bcd4-d759-498f-b5f7-313a14fb8620");

    private final ServerPlayer player;

    /**
     * JUnit builds a new instance for each test method, so every test starts the game setup and
     * gets its own player.
     */
    EnchantmentEffectsTest() {
        TestGame.start();
        player = TestGame.player(TestGame.level(), "Enchanter");
    }

    @Test
    void aWandPowerWandInHandRaisesMagicDamageUntilPutAway() {
        ItemStack wand = new ItemStack(com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get());
        wand.m_41663_(ModEnchantments.WAND_POWER.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, wand);
        tick();
        // Level 2 gives 0.10, which is 0.05 of magic damage multiplier per level.
        assertEquals(0.10, modifier(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), WAND_POWER).m_22218_(), 1e-9);

        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Emptying the hand and ticking again must remove the modifier rather than leave it at its
        // last value.
        tick();
        assertNull(modifier(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), WAND_POWER));
    }

    @Test
    void aWandPowerBookOnAnAnvilEnchantsTheWandForItsLevels() {
        player.m_150109_().m_6836_(0, new ItemStack(com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get()));
        player.m_150109_().m_6836_(1, EnchantedBookItem.m_41161_(new EnchantmentInstance(ModEnchantments.WAND_POWER.get(), 2)));
        // Five levels on hand; the assertion below expects two of them to be spent, which leaves
        // 3.
        player.experienceLevel = 5;
        BlockPos anvil = player.m_20183_().m_122029_();
        player.m_9236_().m_7731_(anvil, Blocks.f_50322_.m_49966_(), 3);
        TestGame.use(player, anvil);
        // Shift-clicks: the wand and the book from the hotbar into the anvil, then the output out.
        player.f_36096_.m_150399_(30, 0, ClickType.QUICK_MOVE, player);
        player.f_36096_.m_150399_(31, 0, ClickType.QUICK_MOVE, player);
        player.f_36096_.m_150399_(2, 0, ClickType.QUICK_MOVE, player);
        // The test expects the shift-clicked result to end up in hotbar slot 8.
        ItemStack wand = player.m_150109_().m_8020_(8);
        assertEquals(2, EnchantmentHelper.m_44843_(ModEnchantments.WAND_POWER.get(), wand), wand.toString());
        assertEquals(3, player.experienceLevel, "an uncommon enchantment's halved weight per level off a book");
    }

    @Test
    void wandPowerCountsAtMostTheConfiguredLevelPerItemAndNeverStacks() {
        int cap = Config.WAND_POWER.maxPerItemLevel.get();
        ItemStack wand = new ItemStack(com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get());
        // Enchanting above the cap checks the clamp. With a cap of 3, level 8 still counts as 3
        // and gives 0.15.
        wand.m_41663_(ModEnchantments.WAND_POWER.get(), cap + 5);
        player.m_21008_(InteractionHand.OFF_HAND, wand);
        // Two ticks: if the handler added a new modifier on each tick instead of replacing the old
        // one, the value would no longer equal cap × 0.05.
        tick();
        tick();
        assertEquals(cap * 0.05, modifier(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), WAND_POWER).m_22218_(), 1e-9);
    }

    @Test
    void breakingStanceAddsHalfALevelPerRubyRingLevel() {
        ItemStack ring = new ItemStack(ModItems.RUBY_RING.get());
        ring.m_41663_(ModEnchantments.BREAKING_STANCE.get(), 3);
        ItemStack plain = new ItemStack(ModItems.JADE_AMULET.get());
        plain.m_41663_(ModEnchantments.BREAKING_STANCE.get(), 4);
        TestGame.equipCurio(player, "ring", ring);
        // An amulet in a ring slot is no ruby ring and counts for nothing here.
        TestGame.equipCurio(player, "ring", plain);
        // Had the amulet counted as well, its level 4 would add 2.0 and the bonus would read 3.5
        // instead of 1.5.
        tick();
        // Ring level 3 at half a level each gives 1.5.
        assertEquals(1.5, modifier(ModAttributes.SERVANT_INVUL_REDUCTION.get(), BREAKING_STANCE).m_22218_(), 1e-9);
    }

    private void tick() {
        TestGame.tick(player.m_284548_(), 1);
    }

    /**
     * Yields null when the player's attribute has no modifier with that id, which the put-away
     * check depends on.
     */
    private AttributeModifier modifier(Attribute attribute, UUID id) {
        return player.m_21051_(attribute).m_22111_(id);
    }
}
