/*
 * Runs two server scenarios around the carried Peeper. In the first, an enderman's target depends
 * on whether the book's disable tag is set. In the second, a blastling servant's dealt and taken
 * damage is scaled only while its owner carries the book. Targets are read after TestGame ticks,
 * and damage is measured through TestGame.hurt.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import org.junit.jupiter.api.Test;

/** The Peeper carried with its passive on: endermen stay calm under its reader's gaze and the reader's small void servants fight better. */
class PeepingBookOrdinaryEffectsTest {

    @Test
    void anEndermanTurnsOnAPlayerWhoStaresAtItUnlessHeCarriesTheBookWithItsPassiveOn() {
        ServerLevel level = TestGame.level();
        ServerPlayer reader = TestGame.player(level, "Peeper");
        reader.m_6034_(0.5, 64, 0.5);
        Mob enderman = EntityType.f_20566_.m_20615_(level);
        // The enderman stands 8 blocks along z from the reader, which is the same 8.0 used as the
        // horizontal run in the pitch formula below.
        enderman.m_6034_(0.5, 64, 8.5);
        enderman.m_20242_(true);
        level.m_7967_(enderman);
        // The reader looks at its head.
        reader.m_146926_((float) -Math.toDegrees(Math.atan2(enderman.m_20188_() - reader.m_20188_(), 8.0)));
        ItemStack book = new ItemStack(ModItems.PEEPING_BOOK.get());
        // Slot 5 is an inventory slot, not a hand, so carrying the book is enough.
        reader.m_150109_().m_6836_(5, book);
        TestGame.tick(level, 10);
        // After ten ticks a null target means the stare has not turned the enderman on the reader.
        assertNull(enderman.m_5448_());

        // The tag is set on the very stack in slot 5, so the passive goes off without the book
        // being moved, and the next ten ticks must make the reader the target.
        book.m_41784_().m_128379_(GuideBookPassiveToggleHandler.DISABLED_TAG, true);
        TestGame.tick(level, 10);
        assertSame(reader, enderman.m_5448_());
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

        // With the book carried, 8 damage dealt by the blastling lands as 12, a factor of 1.5, and
        // 8 dealt to it lands as 4, a factor of 0.5.
        assertEquals(12.0F, TestGame.hurt(foe, level.m_269111_().m_269333_(blastling), 8.0F), 1e-4);
        assertEquals(4.0F, TestGame.hurt(blastling, level.m_269111_().m_269333_(foe), 8.0F), 1e-4);

        // Clearing slot 5 removes the book, and the same hit goes back to a plain 8.
        reader.m_150109_().m_6836_(5, ItemStack.f_41583_);
        assertEquals(8.0F, TestGame.hurt(foe, level.m_269111_().m_269333_(blastling), 8.0F), 1e-4);
    }
}
