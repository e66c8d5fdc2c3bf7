package com.renvivel.goeticlegacy.event.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Bulwark on worn robes and ruby rings (a ring put on from the hand) turns into servant damage reduction that rises towards the configured cap. */
class BulwarkEnchantmentTest {

    @Test
    void bulwarkLevelsOfARobeAndARubyRingAddUpOnTheCurveAndLeaveWithTheGear() {
        TestGame.start();
        ServerPlayer player = TestGame.player(TestGame.level(), "Bulwark");
        var curios = CuriosApi.getCuriosInventory(player).orElseThrow(IllegalStateException::new);
        // The server's data: Goety's goety:robes item tag, the mod's curios:ring.
        TestGame.loadModData(player.f_8924_);
        ItemStack robe = new ItemStack(com.Polarice3.Goety.common.items.ModItems.GEO_ROBE.get());
        robe.m_41663_(ModEnchantments.BULWARK.get(), 2);
        ItemStack ring = new ItemStack(ModItems.RUBY_RING.get());
        ring.m_41663_(ModEnchantments.BULWARK.get(), 3);
        curios.getStacksHandler("back").orElseThrow().getStacks().setStackInSlot(0, robe);
        // The ring is put on from the hand: Curios wears it in the ring slot its (shipped) curios:ring tag names.
        player.m_21008_(InteractionHand.MAIN_HAND, ring);
        player.f_8941_.m_6261_(player, player.m_284548_(), ring, InteractionHand.MAIN_HAND);

        TestGame.tick(player.m_284548_(), 1);
        double max = Config.BULWARK.bulwarkMaxReduction.get();
        double half = Config.BULWARK.bulwarkHalfLevel.get();
        assertEquals(max * 5 / (half + 5), modifier(player).m_22218_(), 1e-9);

        curios.getStacksHandler("back").orElseThrow().getStacks().setStackInSlot(0, ItemStack.f_41583_);
        curios.getStacksHandler("ring").orElseThrow().getStacks().setStackInSlot(0, ItemStack.f_41583_);
        TestGame.tick(player.m_284548_(), 1);
        assertNull(modifier(player));
    }

    private static AttributeModifier modifier(ServerPlayer player) {
        return player.m_21051_(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get()).m_22111_(BulwarkEnchantment.BULWARK_UUID);
    }
}
