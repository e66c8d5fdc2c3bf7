/*
 * These tests check the mod's attribute-driven damage handlers by running real hurts in a test
 * world. In each test, TestGame and the small helpers here spawn the entities, then one
 * attribute's base value is set on a caster or owner, a target is hurt, and the test checks the
 * damage that landed or the invulnerability ticks left. Spell-related attributes only apply after
 * GoetyEventFactory.onStartSpell has run for the caster, so each test starts the spell before the
 * hurt it measures. Servant-related attributes are read from the owner that servantOf assigns.
 * Soul regeneration is checked by ticking the level for one full second.
 */
package com.renvivel.goeticlegacy.event.attribute;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.common.events.spell.GoetyEventFactory;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The attribute handlers as the game's hurt posts its hurt and damage events. */
class AttributeDamageHandlersTest {
    /**
     * Overwrites the base value of the entity's attribute instance. The lookup result is used
     * directly, so the entity must carry that attribute.
     */
    static void set(LivingEntity entity, Attribute attribute, double value) {
        entity.m_21051_(attribute).m_22100_(value);
    }

    /**
     * Spawns a plain vanilla mob into the level, so hurts on it pass through the normal hurt and
     * damage event path.
     */
    static LivingEntity monster(ServerLevel level) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(mob);
        return mob;
    }

    /**
     * Sets the owner before the statue joins the level. The owner is where the servant attributes
     * in these tests are set and read.
     */
    static StatueEntity servantOf(ServerLevel level, ServerPlayer owner) {
        StatueEntity statue = ModEntities.STATUE_SPEARMAN_SERVANT.get().m_20615_(level);
        statue.setTrueOwner(owner);
        level.m_7967_(statue);
        return statue;
    }

    @Test
    void spellDamageScalesByCasterMagicMultiplierOnlyWhileCasting() {
        ServerLevel level = TestGame.level();
        ServerPlayer caster = TestGame.player(level, "magic caster");
        LivingEntity target = monster(level);
        set(caster, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), 1.5);
        // The same source is used for both hurts, so the only thing that changes between them is
        // whether a spell has been started.
        DamageSource hit = level.m_269111_().m_269075_(caster);

        // No spell has started yet, so the 1.5 multiplier is ignored and 10 stays 10.
        assertEquals(10.0F, TestGame.hurt(target, hit, 10.0F), 1e-4, "a plain hit is not magic");
        // Starting the meteor focus spell with an empty stack marks the caster as casting. After
        // that, the same 10-point hit lands as 10 × 1.5 = 15.
        GoetyEventFactory.onStartSpell(caster, ItemStack.f_41583_, ((IFocus) ModItems.METEOR_FOCUS.get()).getSpell());
        assertEquals(15.0F, TestGame.hurt(target, hit, 10.0F), 1e-4);
    }

    @Test
    void magicInvulnerabilityReductionShortensTargetWindowWhileCasting() {
        ServerLevel level = TestGame.level();
        ServerPlayer caster = TestGame.player(level, "invul caster");
        LivingEntity target = monster(level);
        set(caster, ModAttributes.MAGIC_INVUL_REDUCTION.get(), 4.9);
        // The spell is started before the hurt so that the invulnerability reduction applies to
        // this hit.
        GoetyEventFactory.onStartSpell(caster, ItemStack.f_41583_, ((IFocus) ModItems.METEOR_FOCUS.get()).getSpell());
        TestGame.hurt(target, level.m_269111_().m_269075_(caster), 5.0F);
        // The invulnerability field ends at 20 - 4 = 16 because the 4.9 reduction counts only its
        // whole ticks.
        assertEquals(16, target.f_19802_, "the hit's 20 ticks less 4.9 counted as 4 whole ticks");
        set(caster, ModAttributes.MAGIC_INVUL_REDUCTION.get(), 24.0);
        // A reduction of 24 would give 20 - 24 = -4, and the handler clamps the result to 0.
        TestGame.hurt(target, level.m_269111_().m_269075_(caster), 5.0F);
        assertEquals(0, target.f_19802_, "never below zero");
    }

    @Test
    void servantFinalMultiplierScalesServantHitsNotOwnerHits() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "owner");
        StatueEntity servant = servantOf(level, owner);
        LivingEntity target = monster(level);
        set(owner, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), 2.0);

        // The servant's 8-point hit is doubled by the owner's multiplier of 2.0, giving 16.
        assertEquals(16.0F, TestGame.hurt(target, level.m_269111_().m_269333_(servant), 8.0F), 1e-4);
        // The owner's own hit is not a servant hit, so it stays at 8.
        assertEquals(8.0F, TestGame.hurt(target, level.m_269111_().m_269075_(owner), 8.0F), 1e-4);
    }

    @Test
    void servantDamageReductionRatioProtectsOwnedServantsOnly() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "owner");
        StatueEntity servant = servantOf(level, owner);
        StatueEntity stray = ModEntities.STATUE_SPEARMAN.get().m_20615_(level);
        level.m_7967_(stray);
        set(owner, ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get(), 0.25);
        LivingEntity attacker = monster(level);

        // Both statues take the same 10-point mob hit. Only the owned servant gets the extra cut,
        // landing at 3.6923 against the unowned spearman's 5.2308.
        assertEquals(3.6923F, TestGame.hurt(servant, level.m_269111_().m_269333_(attacker), 10.0F), 1e-4);
        assertEquals(5.2308F, TestGame.hurt(stray, level.m_269111_().m_269333_(attacker), 10.0F), 1e-4);
    }

    @Test
    void areaWaveThatStruckManyServantsIsResistedWhenItStrikesAgain() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "aoe owner");
        set(owner, ModAttributes.SERVANT_AOE_RESISTANCE.get(), 1.0);
        LivingEntity caster = monster(level);
        java.util.List<StatueEntity> servants = new java.util.ArrayList<>();
        // Lays a floor of blocks at y 63 for x -2..5 and z -2..2, so the four statues placed at x
        // 0..3 and y 64 stand on it.
        for (int x = -2; x <= 5; x++)
            for (int z = -2; z <= 2; z++)
                level.m_7731_(new net.minecraft.core.BlockPos(x, 63, z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
        // Places four owned servants side by side, so one blast source can strike several of them.
        for (int i = 0; i < 4; i++) {
            StatueEntity servant = servantOf(level, owner);
            servant.m_6034_(i, 64, 0);
            servants.add(servant);
        }
        // A single source object is reused for every hit, so the handler can tell a repeat of the
        // same blast from a new one.
        DamageSource blast = level.m_269111_().m_269333_(caster);
        // One tick lets the new servants settle in the level before they are hurt.
        TestGame.tick(level, 1);
        for (StatueEntity servant : servants) {
            // Every servant in the first wave takes the same 5.2308 as an unowned statue, so no
            // resistance applies yet.
            assertEquals(5.2308F, TestGame.hurt(servant, blast, 10.0F), 1e-4, "the first wave is only measured");
        }
        // Forty ticks pass before the same blast strikes the first servant again.
        TestGame.tick(level, 40);
        float next = TestGame.hurt(servants.get(0), blast, 10.0F);
        // The assertion only sets bounds: the repeat must land below the unresisted 5.23 but above
        // zero.
        assertTrue(next < 5.23F && next > 0.0F, "the same blast again is resisted: " + next);
    }

    @Test
    void servantHitsShortenTargetInvulnerability() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "owner");
        StatueEntity servant = servantOf(level, owner);
        LivingEntity target = monster(level);
        set(owner, ModAttributes.SERVANT_INVUL_REDUCTION.get(), 3.0);
        // The servant's hit leaves the target 20 - 3 = 17 invulnerability ticks under the owner's
        // reduction of 3.0.
        TestGame.hurt(target, level.m_269111_().m_269333_(servant), 4.0F);
        assertEquals(17, target.f_19802_);
    }

    @Test
    void soulRegenerationAddsFlatAndRatioSoulsEverySecond() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "regen");
        // Turns on the player's soul energy so that regenerated souls have somewhere to be stored.
        SEHelper.setSEActive(player, true);
        set(player, ModAttributes.SOUL_REGEN.get(), 1.9);
        set(player, ModAttributes.SOUL_REGEN_RATIO.get(), 1.0);
        // The maximum is read from Goety's config because the ratio part of the regeneration
        // scales with it.
        int max = com.Polarice3.Goety.config.MainConfig.MaxArcaSouls.get();
        // Twenty ticks give exactly one per-second regeneration pulse.
        TestGame.tick(level, 20);
        // The flat 1.9 counts as 1, and a ratio of 1.0 adds 1% of the maximum, truncated. For
        // example, a maximum of 10000 gives 1 + 100 = 101 souls.
        assertEquals(1 + (int) (max * 0.01), SEHelper.getSESouls(player));
    }
}
