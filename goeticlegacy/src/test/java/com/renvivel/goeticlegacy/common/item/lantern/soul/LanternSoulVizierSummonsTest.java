/*
 * vizierLantern writes the soul tag by hand, with no kill. The test then sends
 * PacketLanternSoulActive with the VIZIER action over the loopback channel twice, and looks for
 * VizierSoulAuxiliary entities within 8 of the player after each send.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulActive;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** A lantern holding a Vizier's soul: its active key calls up the Vizier's shadows beside the holder, once per cooldown. */
class LanternSoulVizierSummonsTest {
    /** A dark alloy lantern holding a captured Vizier soul, as the capture writes it. */
    static ItemStack vizierLantern() {
        ItemStack lantern = new ItemStack(ModItems.DARK_ALLOY_LANTERN.get());
        CompoundTag tag = lantern.m_41784_();
        // The tag holds a content marker, a random vessel UUID, and a soul compound with the
        // current LanternSoulData.VERSION and the kind's id.
        tag.m_128359_(PhylacteryContentPolicy.TAG_CONTENT, "Soul");
        tag.m_128362_(LanternSoulData.TAG_VESSEL_ID, UUID.randomUUID());
        CompoundTag soul = new CompoundTag();
        soul.m_128405_("Version", LanternSoulData.VERSION);
        soul.m_128359_("Kind", "goeticlegacy:vizier");
        tag.m_128365_(LanternSoulData.TAG_SOUL, soul);
        return lantern;
    }

    @Test
    void theActiveKeyCallsTwoShadowsAndThenWaitsForItsCooldown() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Vizier keeper");
        player.m_21008_(InteractionHand.MAIN_HAND, vizierLantern());
        SimpleChannel.setLoopbackSender(() -> player);

        ModNetwork.INSTANCE.sendToServer(new PacketLanternSoulActive(PacketLanternSoulActive.Action.VIZIER));
        // Only shadows whose true owner is this player count, so the two found are the ones this
        // press called.
        var shadows = level.m_6443_(VizierSoulAuxiliary.class, player.m_20191_().m_82400_(8), u -> u.getTrueOwner() == player);
        assertEquals(2, shadows.size());

        // The shadows are removed before the second send, so any found afterwards would have to be
        // new.
        shadows.forEach(u -> u.m_146870_());
        ModNetwork.INSTANCE.sendToServer(new PacketLanternSoulActive(PacketLanternSoulActive.Action.VIZIER));
        // This query drops the owner filter and keeps any entity whose m_213877_ is false, so a
        // summon for anyone would fail the check.
        assertTrue(level.m_6443_(VizierSoulAuxiliary.class, player.m_20191_().m_82400_(8), u -> !u.m_213877_()).isEmpty(),
                "the lantern is cooling down");
    }
}
