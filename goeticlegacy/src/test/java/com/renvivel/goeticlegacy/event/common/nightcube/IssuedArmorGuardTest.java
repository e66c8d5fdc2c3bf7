/*
 * Checks how armor stacks carrying the illusion lantern flag or a Nameless origin tag are kept
 * from leaving servants. Such stacks are refused as item entities, withheld from a dying mob's
 * drops and cleared from a player's inventory on tick. When tossed, a lantern piece loses its mark
 * and a Nameless piece disappears. A Nameless piece worn by a servant is set never to drop, and a
 * servant's completed flag survives barrack training into its new form. Fixture stacks are made by
 * writing the tags directly onto the same plain item used as the untagged control.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.blocks.entities.BarrackBlockEntity;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.illager.PillagerServant;
import com.Polarice3.Goety.common.entities.ally.illager.VindicatorServant;
import com.renvivel.goeticlegacy.common.item.curios.scroll.NamelessIssuedArmor;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Armor that a cube content (Illusion Lantern, Nameless scroll) issues to servants stays theirs. */
class IssuedArmorGuardTest {
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Quartermaster");

    /**
     * The only difference from the plain control stack is a true boolean under the illusion
     * lantern key in the stack's tag.
     */
    private static ItemStack lanternArmor() {
        ItemStack armor = new ItemStack(Items.f_42469_);
        armor.m_41784_().m_128379_("goeticlegacy:illusion_lantern_armor", true);
        return armor;
    }

    /**
     * Builds a version 1 Nameless origin with random issue, owner and servant UUIDs and slot
     * "chest", stored under NamelessIssuedArmor.KEY. Because the UUIDs are random, no real owner
     * or servant matches them.
     */
    private static ItemStack namelessArmor() {
        ItemStack armor = new ItemStack(Items.f_42469_);
        CompoundTag origin = new CompoundTag();
        origin.m_128405_("version", 1);
        origin.m_128362_("issue", UUID.randomUUID());
        origin.m_128362_("owner", UUID.randomUUID());
        origin.m_128362_("servant", UUID.randomUUID());
        origin.m_128359_("slot", "chest");
        armor.m_41784_().m_128365_(NamelessIssuedArmor.KEY, origin);
        return armor;
    }

    /**
     * Returns the level's add result for a new item entity holding the stack; false means the
     * entity was refused.
     */
    private boolean spawns(ItemStack stack) {
        return level.m_7967_(new ItemEntity(level, 0, 70, 0, stack));
    }

    @Test
    void issuedArmorNeitherDropsNorAppearsAsAnItem() {
        assertFalse(spawns(lanternArmor()));
        assertFalse(spawns(namelessArmor()));
        // The untagged stack spawns, so each refusal above depends on the tag alone.
        assertTrue(spawns(new ItemStack(Items.f_42469_)));

        // A mob wearing the pieces as sure drops (as a summon's ArmorDropChances sets them) is killed.
        Mob wearer = EntityType.f_20497_.m_20615_(level);
        // The mob stands 20 blocks from the origin, away from the item entities the spawn checks
        // above may have added, so the count below sees only its drops.
        wearer.m_6034_(20, 70, 0);
        wearer.m_8061_(EquipmentSlot.HEAD, lanternArmor());
        wearer.m_8061_(EquipmentSlot.CHEST, namelessArmor());
        wearer.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42469_));
        // A 2.0 chance, above any roll, is set on every slot including hands, which are empty and
        // drop nothing.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            wearer.m_21409_(slot, 2.0F);
        }
        // Float.MAX_VALUE damage kills the mob at once, so its equipment drops are decided right
        // away.
        wearer.m_6469_(level.m_269111_().m_269425_(), Float.MAX_VALUE);
        // Exactly one item entity of that item lies within 2 blocks: the untagged piece from the
        // legs slot. The two issued pieces added none.
        assertEquals(1, level.m_6443_(ItemEntity.class, wearer.m_20191_().m_82400_(2), item -> item.m_32055_().m_150930_(Items.f_42469_)).size());
    }

    /** The player's drop key on the stack in the selected hotbar slot: the item entities around the player after it. */
    private int dropped(ItemStack stack) {
        // Hotbar slot 0 is the selected slot of a new player. The drop action is sent as the
        // client's packet would send it.
        player.m_150109_().m_6836_(0, stack);
        player.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.DROP_ITEM,
                BlockPos.f_121853_, Direction.DOWN));
        // Counts every item entity within 2 blocks of the player, not only the one just tossed, so
        // earlier tosses in the same test are included.
        return level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(2), item -> true).size();
    }

    @Test
    void aTossedLanternPieceLosesItsMarkAndATossedNamelessPieceIsGone() {
        // The tossed lantern piece became one item entity, which the spawn guard could only allow
        // without its mark.
        assertEquals(1, dropped(lanternArmor()), "an ordinary chestplate now");
        // Still 1: the count is the lantern piece tossed above, and the Nameless piece added no
        // entity.
        assertEquals(1, dropped(namelessArmor()));
        // Slot 0 is empty, so the Nameless piece left the inventory instead of being kept back.
        assertTrue(player.m_150109_().m_8020_(0).m_41619_());
    }

    @Test
    void aNamelessPieceInAPlayersInventoryIsRemovedOnTheirTick() {
        player.m_150109_().m_6836_(12, namelessArmor());
        player.m_150109_().m_6836_(13, lanternArmor());
        // One level tick runs the player's tick, after which both tagged stacks in slots 12 and 13
        // must be empty.
        TestGame.tick(level, 1);
        assertTrue(player.m_150109_().m_8020_(12).m_41619_());
        assertTrue(player.m_150109_().m_8020_(13).m_41619_(), "the older lantern mark counts too");
    }

    @Test
    void aNamelessPiecePutOnAServantIsSetNeverToDropOnItsNextTick() {
        VindicatorServant servant = new VindicatorServant(ModEntityType.VINDICATOR_SERVANT.get(), level);
        level.m_7967_(servant);
        servant.m_8061_(EquipmentSlot.CHEST, namelessArmor());
        // One tick lets the servant's tick see the Nameless chest piece. The check then saves the
        // servant to a fresh compound and reads ArmorDropChances as a float list (tag type 5) at
        // index 2.
        TestGame.tick(level, 1);
        // The saved armour drop chances run feet, legs, chest, head.
        assertEquals(0.0F, servant.m_20240_(new CompoundTag()).m_128437_("ArmorDropChances", 5).m_128775_(2));
    }

    @Test
    void aServantWhoseNamelessArmorWasCompletedKeepsThatAfterItsTraining() {
        VindicatorServant recruit = new VindicatorServant(ModEntityType.VINDICATOR_SERVANT.get(), level);
        recruit.setTrueOwner(player);
        level.m_7967_(recruit);
        recruit.getPersistentData().m_128379_(NamelessIssuedArmor.COMPLETE, true); // as the Nameless scroll's issue leaves it
        // Places a barrack two blocks along +x from the player, set to train pillager servants. A
        // total training time of 1 lets the single tick below finish the training.
        BlockPos barrack = player.m_20183_().m_7918_(2, 0, 0);
        level.m_7731_(barrack, ModBlocks.BARRACK.get().m_49966_(), 3);
        ((BarrackBlockEntity) level.m_7702_(barrack)).setTrainedMob(ModEntityType.PILLAGER_SERVANT.get());
        recruit.setTrainPos(barrack);
        recruit.setTotalTrainTime(1);

        TestGame.tick(level, 1);

        // Finds the trained servant as a PillagerServant within 8 blocks of the player. get(0)
        // throws if training produced none.
        PillagerServant trained = level.m_6443_(PillagerServant.class, player.m_20191_().m_82400_(8), s -> true).get(0);
        assertTrue(NamelessIssuedArmor.completed(trained), "no second issue to the trained servant");
    }
}
