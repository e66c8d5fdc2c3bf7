package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.EnderManAngerEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** The Peeper carried with its passive on: endermen stay calm under its reader's gaze and the reader's small void servants fight better. */
class PeepingBookOrdinaryEffectsTest {

    private static boolean angers(LivingEntity enderman, ServerPlayer player) {
        EnderManAngerEvent gaze = new EnderManAngerEvent(enderman, player);
        MinecraftForge.EVENT_BUS.post(gaze);
        return !gaze.isCanceled();
    }

    @Test
    void anEndermanStaysCalmOnlyWhileTheBookIsCarriedWithItsPassiveOn() {
        ServerLevel level = TestGame.level();
        ServerPlayer reader = TestGame.player(level, "Peeper");
        // The stand-in host has no enderman class; a mob of the enderman's type stands in for it.
        LivingEntity enderman = new Mob(EntityType.f_20566_, level) { };
        level.m_7967_(enderman);
        assertTrue(angers(enderman, reader));

        ItemStack book = new ItemStack(ModItems.PEEPING_BOOK.get());
        reader.m_150109_().m_6836_(5, book);
        assertFalse(angers(enderman, reader));

        book.m_41784_().m_128379_(GuideBookPassiveToggleHandler.DISABLED_TAG, true);
        assertTrue(angers(enderman, reader));
    }

    @Test
    void theReadersBlastlingHitsHarderAndTakesLessWhileTheBookIsCarried() {
        ServerLevel level = TestGame.level();
        ServerPlayer reader = TestGame.player(level, "Peeper Master");
        Summoned blastling = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        blastling.setTrueOwner(reader);
        level.m_7967_(blastling);
        LivingEntity foe = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(foe);
        reader.m_150109_().m_6836_(5, new ItemStack(ModItems.PEEPING_BOOK.get()));

        // As the damage pipeline posts its damage and hurt events.
        LivingDamageEvent dealt = new LivingDamageEvent(foe, level.m_269111_().m_269333_(blastling), 8.0F);
        MinecraftForge.EVENT_BUS.post(dealt);
        assertEquals(12.0F, dealt.getAmount(), 1e-4);
        LivingHurtEvent taken = new LivingHurtEvent(blastling, level.m_269111_().m_269333_(foe), 8.0F);
        MinecraftForge.EVENT_BUS.post(taken);
        assertEquals(4.0F, taken.getAmount(), 1e-4);

        reader.m_150109_().m_6836_(5, ItemStack.f_41583_);
        LivingDamageEvent plain = new LivingDamageEvent(foe, level.m_269111_().m_269333_(blastling), 8.0F);
        MinecraftForge.EVENT_BUS.post(plain);
        assertEquals(8.0F, plain.getAmount(), 1e-4);
    }
}
