package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Enigmatic Addons' Lost Engine in the worn cube: golem servants are strengthened while it works, and no longer once it is gone. */
@Tag("enigmatic")
class LostEngineContentTest {
    @Test
    void aGolemServantLosesTheEnginesBoostWhenTheCubeIsTakenOff() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Engineer");
        player.m_6034_(0.5, 64, 0.5);
        ResourceLocation engine = new ResourceLocation("enigmaticaddons", "lost_engine");
        NightCubeEntryService.unlock(player, engine);
        NightCubeServer.wearCubeWith(player, 0, engine.toString());
        StoneMinistrosity golem = new StoneMinistrosity(ModEntityType.STONE_MINISTROSITY.get(), level);
        golem.setTrueOwner(player);
        golem.m_6034_(3.5, 64, 0.5);
        level.m_7967_(golem);
        double armor = golem.m_21133_(Attributes.f_22284_);
        double knockback = golem.m_21133_(Attributes.f_22278_);
        double damage = golem.m_21133_(Attributes.f_22281_);

        TestGame.tick(level, 20);
        assertTrue(golem.m_21133_(Attributes.f_22278_) > knockback, "boosted while the engine works");
        assertTrue(golem.m_21133_(Attributes.f_22281_) > damage);

        var slot = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("goeticlegacy").orElseThrow();
        slot.getStacks().setStackInSlot(slot.getSlots() - 1, ItemStack.f_41583_);
        TestGame.tick(level, 20);
        assertEquals(armor, golem.m_21133_(Attributes.f_22284_));
        assertEquals(knockback, golem.m_21133_(Attributes.f_22278_));
        assertEquals(damage, golem.m_21133_(Attributes.f_22281_));
    }
}
