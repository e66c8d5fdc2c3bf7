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
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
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
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class WildBiomeStaffTest {
    private static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));
    private static final ResourceKey<Biome> DESERT = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("desert"));

    /** An overworld whose registries know plains and desert, with the chunks around the origin all plains. */
    private static ServerLevel plainsLevel() {
        ServerLevel base = TestGame.level();
        Registry<Biome> biomes = new Registry<>(Registries.f_256952_);
        biomes.register(PLAINS.m_135782_(), new Biome(new BiomeSpecialEffects(0, java.util.Optional.empty(), java.util.Optional.empty())));
        biomes.register(DESERT.m_135782_(), new Biome(new BiomeSpecialEffects(0, java.util.Optional.empty(), java.util.Optional.empty())));
        base.m_7654_().setRegistryAccess(new RegistryAccess(base.m_9598_().m_175515_(Registries.f_268580_), biomes));
        ServerLevel level = new ServerLevel(base.m_7654_(), Level.f_46428_, new DimensionType(true, false, -64, 384), null, 0L);
        base.m_7654_().putLevel(Level.f_46428_, level);
        Holder<Biome> plains = biomes.m_203636_(PLAINS).orElseThrow();
        for (int cx = -3; cx <= 3; cx++)
            for (int cz = -3; cz <= 3; cz++)
                level.m_6325_(cx, cz).m_183442_((x, y, z, sampler) -> plains, null);
        return level;
    }

    private static ItemStack transmutationBrew() {
        ItemStack brew = new ItemStack(com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
        BrewUtils.setCustomEffects(brew, List.of(), List.of(new BrewEffectInstance(new BiomeTransmutationBrewEffect(), 0, 0)));
        return brew;
    }

    private static ServerPlayer wielder(ServerLevel level, byte mode) {
        ServerPlayer player = TestGame.player(level, "Druid");
        player.m_6034_(0.5, 64, 0.5);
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
        staff.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        staff.m_41720_().m_5922_(staff, level, player);
    }

    @Test
    void recordThenConvertTurnsTheAreaIntoTheRecordedBiome() {
        ServerLevel level = plainsLevel();
        ServerPlayer player = wielder(level, WildBiomeStaff.MODE_RECORD);
        ItemStack staff = player.m_21205_();
        WildBiomeStaff.setBrewStack(staff, transmutationBrew());

        chargeAndRelease(level, player);
        assertEquals(PLAINS, WildBiomeStaff.getRecordedBiomeFromBrew(WildBiomeStaff.getBrewStack(staff)));
        assertEquals(950, SEHelper.getSESouls(player));

        // The recorded biome is changed to desert in the brew, then converted around the player.
        ItemStack brew = WildBiomeStaff.getBrewStack(staff);
        WildBiomeStaff.setRecordedBiomeInBrew(brew, DESERT);
        WildBiomeStaff.setBrewStack(staff, brew);
        ModNetwork.INSTANCE.sendToServer(new PacketSetWildBiomeMode(WildBiomeStaff.MODE_CONVERT, true));
        chargeAndRelease(level, player);

        assertEquals(DESERT, level.m_204166_(new BlockPos(2, 62, 2)).m_203543_().orElseThrow());
        assertEquals(450, SEHelper.getSESouls(player));
        assertEquals(1, level.m_6443_(WildBiomeCircleEntity.class, player.m_20191_().m_82400_(16), e -> true).size());
    }

    @Test
    void chargingIsRefusedWithoutABrewOrWithoutARecordedBiome() {
        ServerLevel level = plainsLevel();
        ServerPlayer player = wielder(level, WildBiomeStaff.MODE_RECORD);
        ItemStack staff = player.m_21205_();

        assertSame(InteractionResult.FAIL, staff.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertFalse(player.m_6117_());

        WildBiomeStaff.setBrewStack(staff, transmutationBrew());
        ModNetwork.INSTANCE.sendToServer(new PacketSetWildBiomeMode(WildBiomeStaff.MODE_CONVERT, true));
        assertSame(InteractionResult.FAIL, staff.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertFalse(player.m_6117_());
    }

    @Test
    void recordingWithoutEnoughSoulsLeavesTheBrewBlank() {
        ServerLevel level = plainsLevel();
        ServerPlayer player = wielder(level, WildBiomeStaff.MODE_RECORD);
        SEHelper.setSESouls(player, 10);
        ItemStack staff = player.m_21205_();
        WildBiomeStaff.setBrewStack(staff, transmutationBrew());

        chargeAndRelease(level, player);
        assertNull(WildBiomeStaff.getRecordedBiomeFromBrew(WildBiomeStaff.getBrewStack(staff)));
        assertEquals(10, SEHelper.getSESouls(player));
    }

    @Test
    void previewingSwitchesTheAreaOutlineOnAndOff() {
        ServerLevel level = plainsLevel();
        ServerPlayer player = wielder(level, WildBiomeStaff.MODE_PREVIEW);

        chargeAndRelease(level, player);
        assertTrue(WildBiomeStaff.boxHintOn(player));
        chargeAndRelease(level, player);
        assertFalse(WildBiomeStaff.boxHintOn(player));
    }
}
