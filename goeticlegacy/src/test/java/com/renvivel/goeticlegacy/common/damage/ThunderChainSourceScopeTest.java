package com.renvivel.goeticlegacy.common.damage;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * A thunder-chain hit keeps its own source when the other mod rebuilds it as False Justice during
 * that hit. Called the way the two mixins call it (hurt wraps LivingEntity#hurt; preserve runs on
 * the other mod's damageSource return value). Enigmatic Addons is installed (its False Justice damage type).
 */
@Tag("enigmatic")
class ThunderChainSourceScopeTest {
    private static final ResourceKey<DamageType> FALSE_JUSTICE =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("enigmaticaddons", "false_justice"));

    private final ServerLevel level = TestGame.level();
    private final ServerPlayer attacker = TestGame.player(level, "Caller");
    private final ServerPlayer target = TestGame.player(level, "Struck");
    private final ServerPlayer bystander = TestGame.player(level, "Bystander");

    private DamageSource falseJustice() {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(FALSE_JUSTICE), attacker, attacker);
    }

    private DamageSource rebuilt(ServerPlayer victim) {
        return ThunderChainSourceScope.preserve(falseJustice(), victim, FALSE_JUSTICE, attacker, attacker);
    }

    @Test
    void aFalseJusticeRebuildDuringTheChainHitKeepsTheChainSource() {
        DamageSource chain = ChainDamageSource.thunderChain(level.m_9598_(), attacker);
        try (ThunderChainSourceScope.Scope outer = ThunderChainSourceScope.hurt(target, chain)) {
            assertSame(chain, rebuilt(target));
            // Another victim, or a rebuild from other entities, is left alone.
            DamageSource other = falseJustice();
            assertSame(other, ThunderChainSourceScope.preserve(other, bystander, FALSE_JUSTICE, attacker, attacker));
            DamageSource foreign = falseJustice();
            assertSame(foreign, ThunderChainSourceScope.preserve(foreign, target, FALSE_JUSTICE, target, attacker));

            // An ordinary hit nested inside clears the chain until it returns.
            DamageSource plain = RedirectedDamageSource.redirected(level.m_9598_());
            try (ThunderChainSourceScope.Scope inner = ThunderChainSourceScope.hurt(target, plain)) {
                DamageSource nested = falseJustice();
                assertSame(nested, ThunderChainSourceScope.preserve(nested, target, FALSE_JUSTICE, attacker, attacker));
            }
            assertSame(chain, rebuilt(target));
        }
        DamageSource after = falseJustice();
        assertSame(after, ThunderChainSourceScope.preserve(after, target, FALSE_JUSTICE, attacker, attacker));
    }
}
