package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.ISummonSpell;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.config.SpellConfig;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusRecall;
import com.renvivel.goeticlegacy.config.FocusConfig;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Shared shell for the Goeticlegacy statue focus summons: cast durations, cooldowns and Summon Down
 * come from the FocusConfig. Each concrete spell provides its own config section, entity set and
 * recall kind.
 */
public abstract class StatueSummonSpell extends Spell implements ISummonSpell {
    /**
     * Config section holding this spell's cast duration, cooldown and Summon Down timings.
     */
    protected abstract FocusConfig.StatueSummon timing();

    /**
     * Which group of the player's statues a sneaking cast recalls.
     */
    protected abstract StatueFocusRecall.Kind recallKind();

    /**
     * Timings are read from the config section on every call rather than stored here.
     */
    @Override
    public final int defaultCastDuration() {
        return timing().castDurationTicks.get();
    }

    @Override
    public final int defaultSpellCooldown() {
        return timing().cooldownTicks.get();
    }

    public final int SummonDownDuration() {
        return timing().summonDownTicks.get();
    }

    /**
     * Recalls the statues of this kind when the caster is a sneaking player.
     */
    public final void commonResult(ServerLevel world, LivingEntity caster) {
        // Either sneak check counts as a request to recall.
        if (caster instanceof Player player && (player.m_6144_() || player.m_6047_())) {
            StatueFocusRecall.recall(world, player, recallKind());
        }
    }

    /** Returns true when this cast was a recall and the caller should skip its summon logic. */
    protected final boolean recallIfRequested(ServerLevel world, Player player) {
        // Once this returns true the caller must skip its summon, so a sneaking cast only recalls.
        if (player.m_6144_() || player.m_6047_()) {
            commonResult(world, player);
            return true;
        }
        return false;
    }

    @Override
    public final void SummonDown(LivingEntity caster) {
        // A Summon Down duration of 0 turns it off for this spell even while the global setting is
        // on.
        if (SpellConfig.SummonDown.get() && SummonDownDuration() > 0) {
            ISummonSpell.super.SummonDown(caster);
        }
    }

    protected final void completeSummon(Player caster, List<? extends StatueEntity> formation) {
        // An empty formation gets no sap link and no Summon Down.
        if (formation.isEmpty()) {
            return;
        }
        for (StatueEntity servant : formation) {
            SummonSap(caster, servant);
        }
        // Summon Down runs once per cast, after every servant has been passed to SummonSap.
        SummonDown(caster);
    }
}
