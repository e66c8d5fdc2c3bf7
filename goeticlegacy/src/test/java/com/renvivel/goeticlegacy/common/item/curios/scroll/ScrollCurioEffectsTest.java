/*
 * Tests the worn effects of the school and utility scrolls on a real level built by TestGame. The
 * checks cover attribute bonuses refreshed each tick and taken away with the scroll, damage
 * changes measured through TestGame.hurt, targeting events, and the stronger behaviour a
 * correction turns on. correct() turns a correction on by equipping a Night Cube whose slot 0
 * holds the scroll's entry and then unlocking that entry for the player. A scroll is taken off by
 * emptying slot 0 of the scroll stacks handler and ticking once. Expected numbers are built from
 * the current config values, and the one test that sets a value restores it in a finally block.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.blocks.entities.BarrackBlockEntity;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.illager.VindicatorServant;
import com.Polarice3.Goety.init.ModMobType;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class ScrollCurioEffectsTest {
    /**
     * Curios slot identifier every scroll here is equipped into.
     */
    private static final String SLOT = "goeticlegacy_scroll";

    /**
     * Advances the player's level by one tick, the point at which these tests expect worn scroll
     * attributes to be applied or taken away.
     */
    private static void tick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 1);
    }

    /** Puts the scroll into an unlocked Night Cube slot and unlocks its entry, which turns on its correction. */
    private static void correct(ServerPlayer player, String entry) {
        // The entry registry is reloaded from the server so the entry id resolves, and the changed
        // handler is saved onto the cube before the cube is equipped and the entry unlocked.
        NightCubeEntryRegistry.reload(player.f_8924_);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        var handler = NightCubeItem.getHandler(cube);
        handler.unlockSlot(0);
        handler.setEntryLoadout(0, "goeticlegacy:" + entry, false);
        NightCubeItem.saveHandler(cube, handler);
        TestGame.equipCurio(player, "goeticlegacy", cube);
        NightCubeEntryService.unlock(player, new ResourceLocation("goeticlegacy", entry));
    }

    /**
     * Pairs each school scroll with its key in SPELL_SCHOOL_DAMAGE_MULTIPLIERS; several keys
     * differ from the item names, such as abyss for the ocean scroll and necromancy for the knot
     * scroll.
     */
    static Stream<Arguments> schoolScrolls() {
        return Stream.of(
                Arguments.of((Supplier<Item>) ModItems.FROST_SCROLL, "frost"),
                Arguments.of((Supplier<Item>) ModItems.OCEAN_SCROLL, "abyss"),
                Arguments.of((Supplier<Item>) ModItems.THUNDER_SCROLL, "storm"),
                Arguments.of((Supplier<Item>) ModItems.GALES_SCROLL, "wind"),
                Arguments.of((Supplier<Item>) ModItems.NETHER_SCROLL, "nether"),
                Arguments.of((Supplier<Item>) ModItems.KNOT_SCROLL, "necromancy"));
    }

    @ParameterizedTest(name = "{1}")
    @MethodSource("schoolScrolls")
    void wornScrollRaisesItsSchoolDamageUntilTakenOff(Supplier<Item> scroll, String school) {
        ServerPlayer player = TestGame.player(TestGame.level(), "Scholar");
        var attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get(school).get());
        double base = attribute.m_22135_();
        TestGame.equipCurio(player, SLOT, new ItemStack(scroll.get()));

        // Two ticks let a modifier that was added again rather than replaced show up as a second
        // entry in the count below.
        tick(player);
        tick(player);
        assertTrue(attribute.m_22135_() > base);
        assertEquals(1, attribute.m_22122_().size(), "refreshed every tick, never stacked");

        // Emptying the scroll's curio slot and ticking once must bring the attribute back to
        // exactly its starting value.
        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(SLOT).orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.f_41583_);
        tick(player);
        assertEquals(base, attribute.m_22135_());
    }

    @Test
    void thunderScrollRaisesStormDamageByTheConfiguredAmount() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Stormcaller");
        var attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("storm").get());
        double base = attribute.m_22135_();
        double configured = Config.read(Config.SCROLLS.thunderSpellDamage);
        Config.SCROLLS.thunderSpellDamage.set(1.25);
        try {
            TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.THUNDER_SCROLL.get()));
            tick(player);
            // The bonus is additive, so with thunderSpellDamage set to 1.25 the value is base +
            // 1.25.
            assertEquals(base + 1.25, attribute.m_22135_(), 1e-9, "the bonus the tooltip shows");
        } finally {
            Config.SCROLLS.thunderSpellDamage.set(configured);
        }
    }

    @Test
    void golemScrollGivesArmorAndToughness() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Mason");
        double armor = player.m_21133_(Attributes.f_22284_);
        double toughness = player.m_21133_(Attributes.f_22285_);
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.GOLEM_SCROLL.get()));

        tick(player);

        assertEquals(armor + GolemScrollEffects.ARMOR_BONUS, player.m_21133_(Attributes.f_22284_));
        assertEquals(toughness + GolemScrollEffects.TOUGHNESS_BONUS, player.m_21133_(Attributes.f_22285_));
        // Armor 8, toughness 6: a blow of 10 loses (8 - 10 / 3.5) / 25 of itself.
        player.m_6469_(player.m_269291_().m_269333_(new WitherSkeleton(EntityType.f_20497_, player.m_284548_())), 10.0F);
        // (8 − 10 / 3.5) / 25 ≈ 0.2057, so the blow lands as about 7.943 and 20 health falls to
        // about 12.057.
        assertEquals(12.057F, player.m_21223_(), 1e-3, "the scroll's armor takes its share of a blow");
    }

    @Test
    void forbiddenScrollOpensExtraScrollSlotsAndItsCorrectionMore() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Reader");
        var slots = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(SLOT).orElseThrow();
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.FORBIDDEN_SCROLL.get()));

        tick(player);
        // The slot count is 1 plus the configured extra slots, and once the correction is on the
        // corrected count replaces it on the next tick.
        assertEquals(1 + Config.read(Config.SCROLLS.forbiddenExtraSlots), slots.getSlots());

        correct(player, "forbidden_scroll");
        tick(player);
        assertEquals(1 + Config.read(Config.SCROLLS.forbiddenCorrectedExtraSlots), slots.getSlots());
    }

    @Test
    void illagerAndKnotScrollUseTogglesTheProtectionTheMixinsAsk() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Warden");
        ItemStack illager = new ItemStack(ModItems.ILLAGER_SCROLL.get());
        ItemStack knot = new ItemStack(ModItems.KNOT_SCROLL.get());
        TestGame.equipCurio(player, SLOT, illager);
        TestGame.equipCurio(player, SLOT, knot);
        // IllagerScrollAssaultMixin and KnotWightSpawnerMixin ask these two.
        assertTrue(IllagerScrollEffects.protectsFromAssault(player));
        assertTrue(KnotScrollEffects.blocksPursuit(player));

        // Each use in the main hand switches a scroll's protection off, and the second round of
        // uses switches both back on.
        for (ItemStack scroll : new ItemStack[] {illager, knot}) {
            player.m_21008_(InteractionHand.MAIN_HAND, scroll);
            scroll.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        }
        assertFalse(IllagerScrollEffects.protectsFromAssault(player));
        assertFalse(KnotScrollEffects.blocksPursuit(player));

        for (ItemStack scroll : new ItemStack[] {illager, knot}) {
            player.m_21008_(InteractionHand.MAIN_HAND, scroll);
            scroll.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        }
        assertTrue(IllagerScrollEffects.protectsFromAssault(player));
        assertTrue(KnotScrollEffects.blocksPursuit(player));
    }

    @Test
    void netherScrollShieldsNetherServantsFromOrdinaryDamageOnly() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Imp");
        // The anonymous servant reports NETHER as its mob type, so the scroll's nether-servant
        // shielding applies to it.
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level) {
            @Override
            public MobType m_6336_() {
                return ModMobType.NETHER;
            }
        };
        servant.setTrueOwner(player);
        level.m_7967_(servant);
        WitherSkeleton enemy = new WitherSkeleton(EntityType.f_20497_, level);
        level.m_7967_(enemy);
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.NETHER_SCROLL.get()));

        // The enemy's mob attack is cut by the configured resistance share: with a resistance of
        // 0.5, a hit of 10 becomes 5.
        assertEquals(10.0F * (1.0F - Config.read(Config.SCROLLS.netherServantResistance).floatValue()),
                TestGame.hurt(servant, level.m_269111_().m_269333_(enemy), 10.0F), 1e-4);

        // Out-of-world damage is built from the damage type registry and must pass through at the
        // full 10.
        DamageSource void_ = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268724_));
        assertEquals(10.0F, TestGame.hurt(servant, void_, 10.0F), "out-of-world damage keeps its full strength");
    }

    @Test
    void correctedGalesScrollScalesHitsWithTheHeightDifferenceUpToTriple() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Kite");
        WitherSkeleton target = new WitherSkeleton(EntityType.f_20497_, level);
        level.m_7967_(target);
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.GALES_SCROLL.get()));
        // With the player moved to y 12 and no correction, the hit stays 4.0; the correction
        // doubles it at that height, and at y 100 it stops at triple, 12.0.
        player.m_6034_(0, 12, 0);
        assertEquals(4.0F, TestGame.hurt(target, level.m_269111_().m_269075_(player), 4.0F));

        correct(player, "gales_scroll");
        assertEquals(8.0F, TestGame.hurt(target, level.m_269111_().m_269075_(player), 4.0F), 1e-4);

        player.m_6034_(0, 100, 0);
        assertEquals(12.0F, TestGame.hurt(target, level.m_269111_().m_269075_(player), 4.0F), 1e-4);
    }

    @Test
    void correctedThunderScrollChainsAHitToTheNextEnemyOnly() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Storm");
        // The player stands at z −3, the first enemy at the origin, the second 2 along x and the
        // owned servant 1 the other way, so the servant is nearer the struck enemy and must still
        // be skipped.
        player.m_6034_(0, 0, -3);
        WitherSkeleton first = new WitherSkeleton(EntityType.f_20497_, level);
        WitherSkeleton second = new WitherSkeleton(EntityType.f_20497_, level);
        second.m_6034_(2, 0, 0);
        Summoned ally = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        ally.setTrueOwner(player);
        ally.m_6034_(-1, 0, 0);
        level.m_7967_(first);
        level.m_7967_(second);
        level.m_7967_(ally);
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.THUNDER_SCROLL.get()));
        correct(player, "thunder_scroll");
        float secondHealth = second.m_21223_();
        float allyHealth = ally.m_21223_();

        // The player's hit on the first enemy is what starts the chain.
        first.m_6469_(level.m_269111_().m_269075_(player), 10.0F);

        assertTrue(second.m_21223_() < secondHealth, "the chain jumps to the nearby enemy");
        assertEquals(allyHealth, ally.m_21223_(), "the player's own servant is never struck");
    }

    /**
     * Creates a servant owned by the given player and adds it to the player's level.
     */
    private static Summoned servantOf(ServerPlayer owner) {
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), owner.m_284548_());
        servant.setTrueOwner(owner);
        owner.m_284548_().m_7967_(servant);
        return servant;
    }

    @Test
    void briarScrollRaisesMaxHealthOfOwnerAndServantsAndStrengthensHealing() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Thorn");
        Summoned servant = servantOf(player);
        float servantMax = servant.m_21233_();
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.BRIAR_SCROLL.get()));
        double bonus = Config.read(Config.SCROLLS.briarMaxHealth);

        TestGame.tick(player.m_284548_(), 1);
        // Both maxima scale by 1 + briarMaxHealth: with a bonus of 0.25, the player's 20 becomes
        // 25.
        assertEquals(servantMax * (1 + bonus), servant.m_21233_(), 1e-4);
        assertEquals(20.0 * (1 + bonus), player.m_21233_(), 1e-4);
        // Regeneration's heal of 1 on its first tick, through the heal event.
        player.m_21153_(10.0F);
        // Health is set to 10 first so the next tick's Regeneration heal of 1, raised by
        // briarHealingMultiplier, lands as 10 plus that multiplier.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 50));
        TestGame.tick(player.m_284548_(), 1);
        assertEquals(10.0F + Config.read(Config.SCROLLS.briarHealingMultiplier).floatValue(), player.m_21223_(), 1e-4);

        // Healing to the raised maximum first lets the last check show health being clamped when
        // the maximum falls back to 20.
        player.m_21153_(player.m_21233_());
        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(SLOT).orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.f_41583_);
        TestGame.tick(player.m_284548_(), 1);
        assertEquals(20.0F, player.m_21233_());
        assertEquals(20.0F, player.m_21223_(), "health is pulled down to the lowered maximum");
    }

    @Test
    void rampagingScrollWeakensServantArmorAndCorrectedServantsHitHarderWhenHurt() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Berserk");
        Summoned servant = servantOf(player);
        // The servant's armor base is set to 10 so the penalty scales a known number: a penalty of
        // 0.3 leaves 7.
        servant.m_21051_(Attributes.f_22284_).m_22100_(10.0);
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.RAMPAGING_SCROLL.get()));

        TestGame.tick(player.m_284548_(), 1);
        assertEquals(10.0 * (1 - Config.read(Config.SCROLLS.rampagingArmorPenalty)), servant.m_21133_(Attributes.f_22284_), 1e-6);

        WitherSkeleton enemy = new WitherSkeleton(EntityType.f_20497_, player.m_284548_());
        player.m_284548_().m_7967_(enemy);
        // Half the servant's health is now missing, and the owner's
        // SERVANT_FINAL_DAMAGE_MULTIPLIER scales the servant's hit in both checks.
        servant.m_21153_(servant.m_21233_() / 2);
        float scroll = (float) player.m_21133_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        assertEquals(5.0F * scroll, TestGame.hurt(enemy, player.m_284548_().m_269111_().m_269333_(servant), 5.0F), 1e-4,
                "without the correction the missing health adds nothing");

        // The correction adds 0.5 × rampagingMissingHealthDamage: with a value of 1.0, the hit
        // becomes 5 × multiplier × 1.5.
        correct(player, "rampaging_scroll");
        assertEquals(5.0F * scroll * (1 + 0.5F * Config.read(Config.SCROLLS.rampagingMissingHealthDamage).floatValue()),
                TestGame.hurt(enemy, player.m_284548_().m_269111_().m_269333_(servant), 5.0F), 1e-4);

        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(SLOT).orElseThrow()
                .getStacks().setStackInSlot(0, ItemStack.f_41583_);
        TestGame.tick(player.m_284548_(), 1);
        assertEquals(10.0, servant.m_21133_(Attributes.f_22284_), 1e-6, "the penalty leaves with the scroll");
    }

    @Test
    void namelessScrollKeepsWeakUndeadFromTargetingTheWearer() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Nobody");
        WitherSkeleton undead = new WitherSkeleton(EntityType.f_20497_, player.m_284548_());
        undead.m_21051_(Attributes.f_22276_).m_22100_(10.0);
        player.m_284548_().m_7967_(undead);
        // Without the scroll the target event keeps the player as the new target.
        LivingChangeTargetEvent before = new LivingChangeTargetEvent(undead, player,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(before);
        assertEquals(player, before.getNewTarget());

        // With the scroll, a MOB_TARGET change is cleared to null and a BEHAVIOR_TARGET change is
        // cancelled outright.
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.NAMELESS_SCROLL.get()));
        LivingChangeTargetEvent mob = new LivingChangeTargetEvent(undead, player,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(mob);
        assertEquals(null, mob.getNewTarget());
        LivingChangeTargetEvent behavior = new LivingChangeTargetEvent(undead, player,
                LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET);
        MinecraftForge.EVENT_BUS.post(behavior);
        assertTrue(behavior.isCanceled());

        // Marking the player as the mob's last attacker lifts the block for this provoked mob.
        undead.m_6703_(player);
        LivingChangeTargetEvent provoked = new LivingChangeTargetEvent(undead, player,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(provoked);
        assertEquals(player, provoked.getNewTarget(), "a mob the wearer hurt may strike back");
    }

    @Test
    void aServantsOwnMeleeHitDealsTheMonstersAttackDamage() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Brawler");
        Summoned servant = servantOf(player);
        WitherSkeleton enemy = new WitherSkeleton(EntityType.f_20497_, player.m_284548_());
        player.m_284548_().m_7967_(enemy);
        float scroll = (float) player.m_21133_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());

        assertTrue(servant.m_7327_(enemy));
        // Damage taken is read as max health minus current health, expected as 2.0 scaled by the
        // owner's servant damage multiplier.
        assertEquals(2.0F * scroll, enemy.m_21233_() - enemy.m_21223_(), 1e-4);
    }

    @Test
    void namelessScrollWearerIsDroppedAsTheTargetOfAnUndeadLookingForPlayers() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Noone");
        // The skeleton's only goal is to target the nearest player, so its target after a tick
        // comes from that goal alone.
        WitherSkeleton undead = new WitherSkeleton(EntityType.f_20497_, level) {
            @Override
            protected void registerGoals() {
                f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 0, false, false, null));
            }
        };
        undead.m_21051_(Attributes.f_22276_).m_22100_(10.0);
        // Placed 2 blocks from the player so that a single tick lets the goal pick the player.
        undead.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        level.m_7967_(undead);
        TestGame.tick(level, 1);
        assertEquals(player, undead.m_5448_());

        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.NAMELESS_SCROLL.get()));
        TestGame.tick(level, 1);
        assertEquals(null, undead.m_5448_());
    }

    @Test
    void transfixScrollLetsPartOfAServantHitBypassDefense() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Pin");
        Summoned servant = servantOf(player);
        WitherSkeleton enemy = new WitherSkeleton(EntityType.f_20497_, player.m_284548_());
        player.m_284548_().m_7967_(enemy);
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.TRANSFIX_SCROLL.get()));
        var source = player.m_284548_().m_269111_().m_269333_(servant);
        // One-element array so the lambda can hand its result out.
        float[] dealt = new float[1];

        // As TransfixDamageMixin wraps LivingEntity.hurt and its armor step (here: armor halves the hit).
        TransfixScrollEffects.hurt(enemy, source, 10.0F, (s, amount) -> {
            dealt[0] = TransfixScrollEffects.defense(enemy, s, amount, (s2, a2) -> a2 * 0.5F);
            return true;
        });

        double ratio = Config.read(Config.SCROLLS.transfixOutgoing);
        // The converted share skips the halving: with a transfixOutgoing of 0.4, 10 × 0.4 + 5 ×
        // 0.6 = 7.
        assertEquals(10.0 * ratio + 5.0 * (1 - ratio), dealt[0], 1e-4);
        assertFalse(TransfixScrollEffects.isConverting(enemy), "the share ends with the hit");
    }

    @Test
    void correctedIllagerScrollTurnsEachFinishedServantTrainingIntoOwnerStrength() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Drillmaster");
        TestGame.equipCurio(player, SLOT, new ItemStack(ModItems.ILLAGER_SCROLL.get()));
        correct(player, "illager_scroll");
        var illSpell = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("ill").get());
        double spellBefore = illSpell.m_22135_();
        float healthBefore = player.m_21233_();
        VindicatorServant recruit = new VindicatorServant(ModEntityType.VINDICATOR_SERVANT.get(), player.m_284548_());
        recruit.setTrueOwner(player);
        player.m_284548_().m_7967_(recruit);
        // A barrack 2 blocks away trains a pillager servant, and a total training time of 2 lets
        // the two ticks below finish the training.
        BlockPos barrack = player.m_20183_().m_7918_(2, 0, 0);
        player.m_284548_().m_7731_(barrack, ModBlocks.BARRACK.get().m_49966_(), 3);
        ((BarrackBlockEntity) player.m_284548_().m_7702_(barrack)).setTrainedMob(ModEntityType.PILLAGER_SERVANT.get());
        recruit.setTrainPos(barrack);
        recruit.setTotalTrainTime(2);

        TestGame.tick(player.m_284548_(), 2);

        // Finishing the training must raise both the ill school multiplier and the owner's max
        // health.
        assertTrue(illSpell.m_22135_() > spellBefore);
        assertTrue(player.m_21233_() > healthBefore);
    }
}
