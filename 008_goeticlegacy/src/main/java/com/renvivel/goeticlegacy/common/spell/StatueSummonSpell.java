/*
 * Serves as the shared base for the statue summon foci. Subclasses supply their config timings and
 * recall kind, and this class derives the cast duration, cooldown and summon-down duration from
 * them. Subclasses call recallIfRequested first, then pass whatever they spawned to
 * completeSummon, which applies SummonSap to each summon and then calls SummonDown.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.ISummonSpell;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.config.SpellConfig;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusRecall;
import com.renvivel.goeticlegacy.config.FocusConfig;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class StatueSummonSpell extends Spell implements ISummonSpell {
   protected abstract FocusConfig.StatueSummon timing();

   protected abstract StatueFocusRecall.Kind recallKind();

   @Override
   public final int defaultCastDuration() {
      return Config.read(timing().castDurationTicks);
   }

   @Override
   public final int defaultSpellCooldown() {
      return Config.read(timing().cooldownTicks);
   }

   public final int SummonDownDuration() {
      // Guards get 300 and every other kind gets 600; both are positive, so SummonDown depends
      // only on the SummonDown config flag.
      return recallKind() == StatueFocusRecall.Kind.GUARDS ? 300 : 600;
   }

   public final void commonResult(ServerLevel world, LivingEntity caster) {
      // Non-player casters, and players who are neither sneaking nor crouching, trigger nothing
      // here.
      if (caster instanceof Player player && (player.m_6144_() || player.m_6047_())) {
         StatueFocusRecall.recall(world, player, recallKind());
      }
   }

   // Crouching while casting recalls the existing summons instead of spawning new ones.
   protected final boolean recallIfRequested(ServerLevel world, Player player) {
      if (!player.m_6144_() && !player.m_6047_()) {
         return false;
      }
      commonResult(world, player);
      return true;
   }

   @Override
   public final void SummonDown(LivingEntity caster) {
      if (SpellConfig.SummonDown.get() && SummonDownDuration() > 0) {
         ISummonSpell.super.SummonDown(caster);
      }
   }

   protected final void completeSummon(Player caster, java.util.List<? extends StatueEntity> formation) {
      // An empty formation, such as when every spawn failed, skips both SummonSap and SummonDown.
      if (formation.isEmpty()) {
         return;
      }
      for (StatueEntity summoned : formation) {
         SummonSap(caster, summoned);
      }
      SummonDown(caster);
   }
}
