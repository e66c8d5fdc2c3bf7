/*
 * Drives each focus spell through Goety's dark wand on a live server level and checks what the
 * spell leaves in the world. The static helpers are meant to run in order. wand() starts the test
 * game and fetches the wand item, and floorLevel() lays ground. caster() stands a player on it,
 * wandWith() loads a focus and puts the wand in hand, and cast() checks the spell's conditions
 * before running the wand's result step. around() then collects entities of one type near the
 * caster. SpellRulesTest reuses these package-private helpers for its own world-based checks.
 */
package com.renvivel.goeticlegacy.common.spell;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPlayerCast;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueGolemServantEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each focus cast from a wand, the way Goety's wand runs a spell: conditions, then the result. */
class SpellCastTest {
    /**
     * The test game is started before the wand is read from Goety's registry object, so any helper
     * that goes through wand() has the game running; cast() calls it twice per cast.
     */
    static DarkWand wand() {
        TestGame.start();
        return (DarkWand) com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get();
    }

    /**
     * Fills x and z from -40 to 40 at y 63, which is 81 by 81 = 6561 positions, one below the
     * caster's feet at y 64. This covers the same 40-block reach that around() searches, so
     * summons and impacts have ground under them.
     */
    static ServerLevel floorLevel() {
        ServerLevel level = TestGame.level();
        for (int x = -40; x <= 40; x++)
            for (int z = -40; z <= 40; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        return level;
    }

    /**
     * Stands the player named "caster" at (0.5, 64, 0.5) on the floor; the golem test later finds
     * the client copy of this player by the same name.
     */
    static ServerPlayer caster(ServerLevel level) {
        ServerPlayer player = TestGame.player(level, "caster");
        player.m_6034_(0.5, 64, 0.5);
        return player;
    }

    /**
     * The focus goes into slot 0 of the wand's soul-using handler before the wand is put in the
     * main hand, so the held wand already carries it.
     */
    static ItemStack wandWith(ServerPlayer player, Item focus) {
        ItemStack wand = new ItemStack(wand());
        SoulUsingItemHandler.get(wand).setStackInSlot(0, new ItemStack(focus));
        player.m_21008_(InteractionHand.MAIN_HAND, wand);
        return wand;
    }

    /** Conditions, then the spell's result, as the wand does for an instant cast. */
    static boolean cast(ServerLevel level, ServerPlayer player, Item focus) {
        ItemStack wand = wandWith(player, focus);
        ISpell spell = ((IFocus) focus).getSpell();
        // Returns false without running the spell when its conditions fail, for example a full
        // crystal spirit roster, so callers can assert a refused cast; the result step only runs
        // once the check passes.
        if (!spell.conditionsMet(level, player)) return false;
        // The stack loaded by wandWith is passed as the wand in use, so the spell sees the focus
        // in it, including any enchantment the caller added.
        wand().MagicResults(wand, level, player, spell);
        return true;
    }

    /**
     * Grows the caster's bounding box by 40 on every side and accepts every entity of the type. A
     * caster who has been moved shifts the searched box with them.
     */
    static <T extends Entity> List<T> around(ServerLevel level, ServerPlayer player, Class<T> type) {
        return level.m_6443_(type, player.m_20191_().m_82400_(40), e -> true);
    }

    @Test
    void guardFocusSummonsOwnedGuardFormation() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        cast(level, player, ModItems.STATUE_GUARD_FOCUS.get());
        // Each statue found must be owned by this caster and none may have the golem role, so
        // golems never join the guard formation.
        List<StatueEntity> guards = around(level, player, StatueEntity.class);
        assertFalse(guards.isEmpty());
        assertTrue(guards.stream().allMatch(s -> s.getTrueOwner() == player && s.role() != StatueRole.GOLEM));
    }

    @Test
    void golemFocusSummonsOwnedGolemThatTheCastersClientSeesWithItsOwner() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        cast(level, player, ModItems.STATUE_GOLEM_FOCUS.get());
        List<StatueGolemServantEntity> golems = around(level, player, StatueGolemServantEntity.class);
        // One cast of the golem focus must produce exactly one golem.
        assertEquals(1, golems.size());
        assertSame(player, golems.get(0).getTrueOwner());

        // The caster plays on a client in this process; its login sends it what it sees.
        LocalPlayer local = TestGame.localPlayer("caster");
        // The client world is searched by the server entity's numeric id, so this only finds the
        // golem if the server sent it to the caster's client.
        Entity seen = local.m_9236_().m_6815_(golems.get(0).m_19879_());
        StatueGolemServantEntity golem = assertInstanceOf(StatueGolemServantEntity.class, seen);
        assertEquals(golems.get(0).m_20182_(), golem.m_20182_());
        // The owner id on the client is the server player's numeric id. The next check also
        // resolves the owner by UUID to the local player.
        assertEquals(player.m_19879_(), golem.getOwnerClientId());
        assertSame(local, local.m_9236_().m_46003_(golem.getOwnerId()), "its owner, found by the UUID the client was sent");
    }

    @ParameterizedTest
    @ValueSource(strings = {"statue_golem_focus", "statue_guard_focus", "statue_cavalry_focus"})
    void statueCastUnderSummonDownGetsNoPotencyBuff(String focusId) {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        ItemStack focus = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("goeticlegacy", focusId)));
        // Potency 2 is put on the focus so that a fresh cast has a buff to hand its statues.
        focus.m_41663_(ModEnchantments.POTENCY.get(), 2);
        ItemStack wand = new ItemStack(wand());
        SoulUsingItemHandler.get(wand).setStackInSlot(0, focus);
        player.m_21008_(InteractionHand.MAIN_HAND, wand);
        ISpell spell = ((IFocus) focus.m_41720_()).getSpell();

        // The first cast happens with no summon-down on the caster, so its statues get the buff
        // and the caster receives summon-down.
        wand().MagicResults(wand, level, player, spell);
        List<StatueEntity> first = around(level, player, StatueEntity.class);
        assertFalse(first.isEmpty());
        assertTrue(first.stream().allMatch(s -> s.m_21023_(GoetyEffects.BUFF.get())), "a fresh cast buffs its statues by the potency");
        assertTrue(player.m_21023_(GoetyEffects.SUMMON_DOWN.get()));
        // The first batch is removed so that the second lookup sees only statues from the second
        // cast.
        first.forEach(Entity::m_146870_);

        // This goes straight to MagicResults and skips conditionsMet, so the result step runs
        // whatever the conditions would say while summon-down lasts.
        wand().MagicResults(wand, level, player, spell);
        List<StatueEntity> second = around(level, player, StatueEntity.class);
        assertFalse(second.isEmpty());
        assertTrue(second.stream().noneMatch(s -> s.m_21023_(GoetyEffects.BUFF.get())), "cast while still under summon-down");
    }

    @Test
    void cavalryFocusSummonsOwnedRider() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        cast(level, player, ModItems.STATUE_CAVALRY_FOCUS.get());
        List<SageCavalryEntity> riders = around(level, player, SageCavalryEntity.class);
        assertFalse(riders.isEmpty());
        assertSame(player, riders.get(0).getTrueOwner());
    }

    @Test
    void crystalSpiritFocusSummonsPlayerSpirits() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        assertTrue(cast(level, player, ModItems.CRYSTAL_SPIRIT_FOCUS.get()));
        List<EarthSpiritEntity> spirits = around(level, player, EarthSpiritEntity.class);
        assertFalse(spirits.isEmpty());
        // Each spirit must be a player spirit whose owner id is present and equal to the caster's
        // UUID; orElseThrow fails the test on a spirit with no owner.
        assertTrue(spirits.stream().allMatch(s -> s.isPlayerSpirit() && s.ownerId().orElseThrow().equals(player.m_20148_())));
    }

    @Test
    void crystallizationFocusGrantsTierBuff() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        cast(level, player, ModItems.CRYSTALLIZATION_FOCUS.get());
        // A plain wand has no staff level and counts as level 1: the Crystallization tier.
        assertTrue(player.m_21023_(GeomancyStatusService.buffForTier(1)));
        // Removing the tier-1 buff must bring the attribute back to exactly 0 within 1e-9, so on
        // this fresh caster the buff is the only thing raising it.
        assertTrue(player.m_21133_(Attributes.f_22284_) > 0.0, "the buff hardens the caster");
        player.m_21195_(GeomancyStatusService.buffForTier(1));
        assertEquals(0.0, player.m_21133_(Attributes.f_22284_), 1e-9, "its armor goes with it");
    }

    /**
     * Spawns a fresh mob at (0.5, 64, z), on the caster's x column and z blocks along the z axis;
     * the meteor test uses 8.5, which is 8 blocks from the caster.
     */
    static LivingEntity monsterAhead(ServerLevel level, double z) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        mob.m_6034_(0.5, 64, z);
        level.m_7967_(mob);
        return mob;
    }

    @Test
    void meteorFocusLaunchesOwnedMeteorThatStrikesTheTarget() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        LivingEntity target = monsterAhead(level, 8.5);
        cast(level, player, ModItems.METEOR_FOCUS.get());
        List<MeteorEntity> meteors = around(level, player, MeteorEntity.class);
        assertEquals(1, meteors.size());
        assertSame(player, meteors.get(0).m_19749_());
        // The meteor gets 20 ticks to cover the 8 blocks and burst on the target.
        TestGame.tick(level, 20);
        assertTrue(meteors.get(0).m_213877_(), "the meteor burst on impact");
        assertTrue(target.m_21223_() < target.m_21233_(), "the target took the blow");
    }

    /** A right-click holds the wand while the spell charges; let go once charged, it casts: every spell event reaches the mod. */
    @Test
    void starfallFocusChargesWhileHeldAndCastsOnRelease() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        ItemStack wand = wandWith(player, ModItems.STARFALL_FOCUS.get());
        // Uses the wand the way a right-click does. This starts the charge and creates the
        // caster's starfall scene, which is looked up right after.
        wand.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        SageStarfallEntity scene = StarfallPlayerCast.scene(level, player);
        assertNotNull(scene);
        // Ticks exactly the spell's cast duration for this player and wand, so the charge is full
        // while the player is still using the item.
        TestGame.tick(level, ((IFocus) ModItems.STARFALL_FOCUS.get()).getSpell().castDuration(player, wand));
        assertTrue(player.m_6117_() && scene.charging(), "held while it charges");
        // Stopping use of the item is the release, which commits the scene and casts.
        player.m_21253_();
        assertFalse(scene.charging(), "released scene is committed");
        assertTrue(player.m_21023_(MobEffects.f_19591_));
        // Goety's start, casting, cast and stop events, as the mod's GoetyEventHandler records them.
        ListTag events = player.getPersistentData().m_128437_("spellMonitorHistory", 10);
        // distinct keeps only the first appearance of each event, so repeats such as the charging
        // event over many ticks collapse and the order of the four phases is what is compared.
        assertEquals(List.of("开始", "蓄力中", "释放", "停止"),
                events.stream().map(e -> ((CompoundTag) e).m_128461_("event")).distinct().toList());
        assertEquals(1, UnholyScrollPlayerData.getSpellHistory(player).size(), "the cast is in the scroll's spell history");
    }

    /** With the focus's cooldown set to none, Starfall's own check on the wand's cast refuses a use while the released sky falls. */
    @Test
    void starfallFocusRefusesAnotherCastWhileItsSkyFalls() {
        // The configured cooldown is saved and set to 0 so that only starfall's own check can
        // refuse the second use; the finally block restores it for later tests.
        int cooldown = Config.FOCI.starfallCooldownTicks.get();
        Config.FOCI.starfallCooldownTicks.set(0);
        try {
            ServerLevel level = floorLevel();
            ServerPlayer player = caster(level);
            player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
            ItemStack wand = wandWith(player, ModItems.STARFALL_FOCUS.get());
            wand.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            // Ticks one at a time for at most 200 ticks and stops as soon as the player is no
            // longer using the wand, which is when the charged cast has gone off.
            for (int tick = 0; tick < 200 && player.m_6117_(); tick++) TestGame.tick(level, 1);
            assertFalse(StarfallPlayerCast.scene(level, player).charging(), "the charged cast went off and its sky falls");

            // A second right-click while the released sky still falls must not leave the player
            // using the wand.
            wand.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            assertFalse(player.m_6117_(), "the wand is not held for a second cast");
        } finally {
            Config.FOCI.starfallCooldownTicks.set(cooldown);
        }
    }

    @Test
    void soaringFocusLaunchesAlongLookAndSetsCooldown() {
        ServerLevel level = floorLevel();
        ServerPlayer player = caster(level);
        // The caster's look is set to -90 before casting, so a launch along the look shows up as
        // upward speed above 1.
        player.m_146926_(-90.0F);
        cast(level, player, ModItems.SOARING_FOCUS.get());
        assertTrue(player.m_20184_().f_82480_ > 1.0, "launched upward");
        assertTrue(SEHelper.isOnCooldown(player, new ItemStack(ModItems.SOARING_FOCUS.get())));
    }
}
