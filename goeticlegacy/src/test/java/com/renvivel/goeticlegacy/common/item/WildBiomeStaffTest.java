/*
 * Tests the Wild Biome Staff. wielder prepares a player with souls and the staff and selects a
 * mode by sending PacketSetWildBiomeMode over the loopback channel. transmutationBrew supplies the
 * brew that must be loaded into the staff, and chargeAndRelease runs one charge. The checks then
 * read the recorded biome back from the brew, the soul balance from SEHelper, and the biome at a
 * spot as seen by the server level and by the client level. Later mode changes reuse the loopback
 * sender set in wielder, so they act on that same player.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.utils.BrewUtils;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.brew.BiomeTransmutationBrewEffect;
import com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketSetWildBiomeMode;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class WildBiomeStaffTest {
    /**
     * Biome keys the tests compare against what the levels and the brew report.
     */
    private static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));
    private static final ResourceKey<Biome> THE_VOID = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("the_void"));

    /**
     * A Goety gas brew whose custom effect list holds one BiomeTransmutationBrewEffect, the brew
     * the staff is loaded with in most tests.
     */
    private static ItemStack transmutationBrew() {
        ItemStack brew = new ItemStack(com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
        BrewUtils.setCustomEffects(brew, List.of(), List.of(new BrewEffectInstance(new BiomeTransmutationBrewEffect(), 0, 0)));
        return brew;
    }

    /**
     * The loopback sender must be set before sendToServer, so the mode packet is handled as coming
     * from this player; 1000 souls cover the record and convert costs seen below.
     */
    private static ServerPlayer wielder(ServerLevel level, byte mode) {
        ServerPlayer player = TestGame.player(level, "Druid");
        player.m_6034_(0.5, 64, 0.5);
        // A pitch of 90 aims the staff straight down.
        player.m_146926_(90.0F);
        SEHelper.setSEActive(player, true);
        SEHelper.setSESouls(player, 1000);
        ItemStack staff = new ItemStack(ModItems.WILD_BIOME_STAFF.get());
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        SimpleChannel.setLoopbackSender(() -> player);
        ModNetwork.INSTANCE.sendToServer(new PacketSetWildBiomeMode(mode, true));
        return player;
    }

    /** Hold use until the charge of the selected mode is full, as the client does, then finish it. */
    private static void chargeAndRelease(ServerLevel level, ServerPlayer player) {
        ItemStack staff = player.m_21205_();
        // The finishing call follows directly, with no ticks between, so the charge is complete at
        // once.
        staff.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        staff.m_41720_().m_5922_(staff, level, player);
    }

    @Test
    void recordThenConvertTurnsTheAreaIntoTheRecordedBiome() {
        // The staff records the void of the mind court, then its wielder converts the plains of the (flat) overworld.
        ServerLevel overworld = TestGame.level();
        // Recording happens in the mind court level, whose biome the test expects to be the void.
        ServerPlayer player = wielder(overworld.m_7654_().m_129880_(MindCourtKeyItem.MIND_COURT_LEVEL_KEY), WildBiomeStaff.MODE_RECORD);
        ItemStack staff = player.m_21205_();
        WildBiomeStaff.setBrewStack(staff, transmutationBrew());

        chargeAndRelease(player.m_284548_(), player);
        assertEquals(THE_VOID, WildBiomeStaff.getRecordedBiomeFromBrew(WildBiomeStaff.getBrewStack(staff)));
        // Recording costs 50 souls: 1000 falls to 950.
        assertEquals(950, SEHelper.getSESouls(player));

        // The player moves to the overworld so the conversion acts on its plains.
        player.m_8999_(overworld, 0.5, 64, 0.5, 0.0F, 90.0F);
        Level client = TestGame.localPlayer("Druid").m_9236_();
        // Ticking with the client running lets the client level load the area, and the check right
        // after confirms it is still plains before converting.
        TestGame.withClient(() -> TestGame.tick(overworld, 2));
        BlockPos inArea = new BlockPos(2, 62, 2);
        assertEquals(PLAINS, client.m_204166_(inArea).m_203543_().orElseThrow());

        // The loopback sender set in wielder still points at this player, so this mode change
        // reaches the same staff.
        ModNetwork.INSTANCE.sendToServer(new PacketSetWildBiomeMode(WildBiomeStaff.MODE_CONVERT, true));
        TestGame.withClient(() -> chargeAndRelease(overworld, player));

        assertEquals(THE_VOID, overworld.m_204166_(inArea).m_203543_().orElseThrow());
        assertEquals(THE_VOID, client.m_204166_(inArea).m_203543_().orElseThrow());
        // Converting costs 500 more: 950 falls to 450.
        assertEquals(450, SEHelper.getSESouls(player));
        // The conversion leaves exactly one WildBiomeCircleEntity near the player.
        assertEquals(1, overworld.m_6443_(WildBiomeCircleEntity.class, player.m_20191_().m_82400_(16), e -> true).size());
    }

    @Test
    void theStaffAimedBelowTheFloorRecordsTheBiomeOfTheFloor() {
        // This test goes through the client's use key instead of calling the item directly.
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel court = TestGame.level().m_7654_().m_129880_(MindCourtKeyItem.MIND_COURT_LEVEL_KEY);
        ServerPlayer player = wielder(court, WildBiomeStaff.MODE_RECORD);
        // At y 1, with the staff aimed down, the aim passes below the floor, and the recorded
        // biome must still be the court's void.
        player.m_6034_(0.5, 1, 0.5);
        ItemStack staff = player.m_21205_();
        WildBiomeStaff.setBrewStack(staff, transmutationBrew());
        TestGame.localPlayer("Druid");

        // The release sits in finally, so the key is never left held after a failure.
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        try {
            TestGame.clientTick();
            TestGame.tick(court, 10);
        } finally {
            TestGame.press(minecraft.f_91066_.f_92095_, false);
        }
        assertEquals(THE_VOID, WildBiomeStaff.getRecordedBiomeFromBrew(WildBiomeStaff.getBrewStack(staff)));
    }

    @Test
    void chargingIsRefusedWithoutABrewOrWithoutARecordedBiome() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wielder(level, WildBiomeStaff.MODE_RECORD);
        ItemStack staff = player.m_21205_();

        // With no brew loaded, use fails and no charge starts.
        assertSame(InteractionResult.FAIL, staff.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertFalse(player.m_6117_());

        WildBiomeStaff.setBrewStack(staff, transmutationBrew());
        ModNetwork.INSTANCE.sendToServer(new PacketSetWildBiomeMode(WildBiomeStaff.MODE_CONVERT, true));
        // With a brew but nothing recorded, convert mode also fails and no charge starts.
        assertSame(InteractionResult.FAIL, staff.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertFalse(player.m_6117_());
    }

    @Test
    void recordingWithoutEnoughSoulsLeavesTheBrewBlank() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wielder(level, WildBiomeStaff.MODE_RECORD);
        // 10 souls is less than the 50 a recording costs, so the charge records nothing and takes
        // nothing.
        SEHelper.setSESouls(player, 10);
        ItemStack staff = player.m_21205_();
        WildBiomeStaff.setBrewStack(staff, transmutationBrew());

        chargeAndRelease(level, player);
        assertNull(WildBiomeStaff.getRecordedBiomeFromBrew(WildBiomeStaff.getBrewStack(staff)));
        assertEquals(10, SEHelper.getSESouls(player));
    }

    @Test
    void previewingSwitchesTheAreaOutlineOnAndOff() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = wielder(level, WildBiomeStaff.MODE_PREVIEW);

        // Each full preview charge flips the area outline, so two charges turn it on and then off
        // again.
        chargeAndRelease(level, player);
        assertTrue(WildBiomeStaff.boxHintOn(player));
        chargeAndRelease(level, player);
        assertFalse(WildBiomeStaff.boxHintOn(player));
    }
}
