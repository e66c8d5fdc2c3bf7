/*
 * Casts a mounted statue formation for a player, or recalls the player's cavalry statues when the
 * player is sneaking. The staff level and the world random source set the rider count. The
 * formation slots become world positions measured from the caster's horizontal facing, and each
 * position is tested with a throwaway horse probe before anything spawns. Riders spawn only when
 * every slot grounds, and if one rider fails the earlier ones are discarded, so the cast yields
 * the whole formation or nothing before completeSummon takes over.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusFormation;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusRecall;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.config.FocusConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class StatueCavalrySpell extends StatueSummonSpell {
    @Override
    public int defaultSoulCost() {
        return 96;
    }

    @Override
    protected FocusConfig.StatueSummon timing() {
        // The base class reads cast time, cooldown and Summon Down length from this section each
        // time it asks, so config changes apply without touching this spell.
        return Config.FOCUS.statueCavalry;
    }

    @Override
    protected StatueFocusRecall.Kind recallKind() {
        return StatueFocusRecall.Kind.CAVALRY;
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    };

    public SoundEvent CastingSound() {
        return SoundEvents.f_11977_;
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (!(caster instanceof Player player)) {
            return;
        }
        if (recallIfRequested(world, player)) {
            return;
        }
        int buff = summonBuffLevel(caster, stats);
        int count = StatueFocusFormation.cavalryCount(AxisStaffEnhancement.getStaffLevel(staff), world.f_46441_);

        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // Scaling by (1,0,1) drops the vertical part of the look vector. A near-vertical gaze
        // leaves a squared length under 0.0001, which cannot be normalized reliably, so +Z is used
        // instead.
        Vec3 forward = look.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
        // (-z, 0, x) is forward turned a quarter turn in the horizontal plane, so facing (0,0,1)
        // gives a side of (-1,0,0) and side offsets are measured at right angles to the facing.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        List<Vec3> postProbePositions = new ArrayList<>();
        for (StatueFocusFormation.Slot slot : StatueFocusFormation.cavalry(count)) {
            // Slot offsets are in blocks from the caster's position; forward 2 and side 1 while
            // facing +Z from (0,64,0) give (-1,64,2).
            postProbePositions.add(player.m_20182_().m_82549_(forward.m_82490_(slot.forward())).m_82549_(side.m_82490_(slot.side())));
        }

        List<Vec3> formationPositions = new ArrayList<>();
        for (Vec3 postProbePosition : postProbePositions) {
            // The probe exists only to test the spot with the mount's footprint, and it is
            // discarded on both the success and the failure path.
            SageCavalryHorseEntity probe = ModEntities.SAGE_CAVALRY_HORSE.get().m_20615_(world);
            if (probe == null || StatueFocusSummoner.ground(world, postProbePosition, probe).isEmpty()) {
                if (probe != null) probe.m_146870_();
                // Returning here happens before any rider exists, so one slot that cannot be
                // placed cancels the whole cast.
                return;
            }
            // The spawn point recorded is the probe's position after ground(), not the raw slot
            // position.
            formationPositions.add(probe.m_20182_());
            probe.m_146870_();
        }

        List<SageCavalryEntity> spawned = new ArrayList<>();
        for (Vec3 originPos : formationPositions) {
            Optional<SageCavalryEntity> entity = StatueFocusSummoner.cavalry(world, player, originPos, buff);
            if (entity.isEmpty()) {
                // Discarding the riders already spawned keeps the cast all-or-nothing when a later
                // spawn fails.
                spawned.forEach(Entity::m_146870_);
                return;
            }
            SageCavalryEntity e = entity.get();
            StatueFocusSummoner.summonVisuals(world, player, e);
            spawned.add(e);
        }
        // Each rider is bound to the caster, and Summon Down is applied once for the whole group.
        completeSummon(player, spawned);
    }
}
