/*
 * Before each test, binds a servant to a phylactery and releases its body onto a stone floor. The
 * tests then check three cases: lethal damage and Goety's dismissal damage both end with the body
 * taken out of the world and stored in the vessel rather than dead, and tesseract capture of that
 * body is refused. The body field is found by scanning the level for the live Summoned after
 * release.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A pact servant's body out in the world is pulled back into its phylactery instead of dying or being dismissed. */
class PhylacteryProtectionEventsTest {
    /**
     * The three fields are set up again before each test, so no test sees another's entities or
     * vessel state.
     */
    private ServerLevel level;
    private ItemStack vessel;
    private Summoned body;

    @BeforeEach
    void aBoundBodyOutOfItsVessel() {
        level = TestGame.level();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        ServerPlayer player = TestGame.player(level, "Lich");
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.setTrueOwner(player);
        servant.m_6034_(1.5, 0, 0.5);
        level.m_7967_(servant);
        vessel = new ItemStack(ModItems.PHYLACTERY.get());
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        TestGame.interact(player, servant, InteractionHand.MAIN_HAND);
        TestGame.interact(player, servant, InteractionHand.MAIN_HAND);
        // Waits the same 25 ticks the other phylactery tests wait before a vessel use.
        for (int i = 0; i < 25; i++) level.m_7654_().m_5705_(() -> true);
        // With the body stored, a use not aimed at a block also releases it, as the assertion at
        // the end of setup confirms.
        vessel.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // Keeps the last live Summoned it finds, which is the released body because it is the only
        // servant in this level.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Summoned summoned && !summoned.m_213877_()) body = summoned;
        }
        assertTrue(new PhylacteryHandler(vessel).isBodyOutInWorld());
    }

    @Test
    void aFatalHitIsCancelledAndTheBodyGoesBackIntoItsVessel() {
        float health = body.m_21223_();
        // Half of the current health is not fatal, so this hit must land normally.
        body.m_6469_(level.m_269111_().m_268989_(), health / 2);
        assertEquals(health / 2, body.m_21223_(), 1e-4, "a hit that is not fatal lands");

        body.f_19802_ = 0;
        // Damage equal to the remaining health is exactly lethal, and that is the case the
        // protection must intercept.
        body.m_6469_(level.m_269111_().m_268989_(), body.m_21223_());
        assertFalse(body.m_21224_(), "the fatal hit never lands");
        assertTrue(body.m_213877_());
        assertTrue(new PhylacteryHandler(vessel).isStoredInsideVessel());
    }

    @Test
    void aDismissalIsCancelledAndTheBodyGoesBackIntoItsVessel() {
        // Builds a damage source from the registry entry ModDamageSource.DISMISSED, the kind Goety
        // uses to dismiss a servant.
        DamageSource dismissed = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSource.DISMISSED));
        // 1000 is far above the body's health, so the dismissal would kill it if it were not
        // intercepted.
        body.m_6469_(dismissed, 1000.0F);
        assertFalse(body.m_21224_(), "the dismissal never lands");
        assertTrue(body.m_213877_());
        assertTrue(new PhylacteryHandler(vessel).isStoredInsideVessel());
    }

    @Test
    void aPactBodyCannotBeTakenIntoAMyriadOrAnEsotericTesseract() {
        ServerPlayer owner = (ServerPlayer) body.getTrueOwner();
        ItemStack myriad = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        // Left-clicking the body with a myriad tesseract must return false and leave the body in
        // the world.
        assertFalse(myriad.m_41720_().onLeftClickEntity(myriad, owner, body));
        assertFalse(body.m_213877_());
        // As mixin/goety/PhylacteryTesseractMixin asks before Goety's tesseract stores or takes a servant.
        assertFalse(PhylacteryContainerPolicy.canCapture(body));
    }
}
