package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.init.ModMobType;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Enigmatic Legacy's Blazing Core in the worn cube: nether servants are armoured while it works, and no longer once it is gone. */
@Tag("enigmatic")
class BlazingCoreContentTest {
    @Test
    void aNetherServantLosesTheCoresArmourWhenTheCubeIsTakenOff() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Stoker");
        player.m_6034_(0.5, 64, 0.5);
        ResourceLocation core = new ResourceLocation("enigmaticlegacy", "blazing_core");
        NightCubeEntryService.unlock(player, core);
        NightCubeServer.wearCubeWith(player, 0, core.toString());
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level) {
            @Override
            public MobType m_6336_() {
                return ModMobType.NETHER;
            }
        };
        servant.setTrueOwner(player);
        servant.m_6034_(3.5, 64, 0.5);
        level.m_7967_(servant);
        double armor = servant.m_21133_(Attributes.f_22284_);
        double toughness = servant.m_21133_(Attributes.f_22285_);
        TestGame.tick(level, 20);
        assertTrue(servant.m_21133_(Attributes.f_22284_) > armor, "armoured while the core works");

        var slot = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("goeticlegacy").orElseThrow();
        slot.getStacks().setStackInSlot(slot.getSlots() - 1, ItemStack.f_41583_);
        TestGame.tick(level, 20);
        assertEquals(armor, servant.m_21133_(Attributes.f_22284_));
        assertEquals(toughness, servant.m_21133_(Attributes.f_22285_));
    }
}
