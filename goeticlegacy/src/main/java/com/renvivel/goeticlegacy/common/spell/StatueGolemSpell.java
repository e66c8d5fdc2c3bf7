/*
 * Lays out one or two golem positions from the caster's horizontal facing and spawns them in two
 * passes, unless a sneaking player is recalling golems instead. The first pass grounds every
 * position with a discarded probe of the golem type, and any failure ends the cast with nothing
 * spawned. The second pass spawns each golem at its grounded spot with the caster's rotation and
 * buff, and a failure there discards the golems already made. The spawned list then goes to
 * completeSummon.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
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

/**
 * Summons a golem statue three blocks ahead of the caster. Staff level 2 adds a second golem two
 * blocks to the side; at staff level 0 the summoned statue is weakened.
 */
public final class StatueGolemSpell extends StatueSummonSpell {
    @Override
    public int defaultSoulCost() {
        return 256;
    }

    @Override
    protected FocusConfig.StatueSummon timing() {
        return Config.FOCUS.statueGolem;
    }

    @Override
    protected StatueFocusRecall.Kind recallKind() {
        return StatueFocusRecall.Kind.GOLEM;
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public SoundEvent CastingSound() {
        return SoundEvents.f_12057_;
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (!(caster instanceof Player player)) return;
        if (recallIfRequested(world, player)) return;
        int staffLevel = AxisStaffEnhancement.getStaffLevel(staff);
        int buff = summonBuffLevel(caster, stats);
        // Every staff level of 2 or above gives two golems, and levels 0 and 1 give one.
        int count = staffLevel >= 2 ? 2 : 1;

        Vec3 forward = horizontalForward(player);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 center = player.m_20182_().m_82549_(forward.m_82490_(3.0));
        List<Vec3> postProbePositions = new ArrayList<>();
        postProbePositions.add(center);
        if (count == 2) {
            // With the player at (0,64,0) facing +Z, the center is (0,64,3) and this second probe
            // spot is (-2,64,3).
            postProbePositions.add(center.m_82549_(side.m_82490_(2.0)));
        }

        List<Vec3> formationPositions = new ArrayList<>();
        for (Vec3 postProbePosition : postProbePositions) {
            // The probe uses the same entity type that will be spawned, so the ground check fits
            // the golem's footprint, and it is discarded afterwards in every case.
            StatueEntity probe = ModEntities.STATUE_GOLEM_SERVANT.get().m_20615_(world);
            if (probe == null || StatueFocusSummoner.ground(world, postProbePosition, probe).isEmpty()) {
                if (probe != null) probe.m_146870_();
                // Aborting during probing leaves the world untouched, because no golem has been
                // spawned yet.
                return;
            }
            formationPositions.add(probe.m_20182_());
            probe.m_146870_();
        }

        List<StatueEntity> spawned = new ArrayList<>();
        for (Vec3 originPos : formationPositions) {
            // Each golem spawns at the grounded position with the caster's rotation and the buff
            // level computed above.
            Optional<StatueEntity> entity = StatueFocusSummoner.statue(world, player, ModEntities.STATUE_GOLEM_SERVANT.get(), originPos, player.m_146908_(), buff);
            if (entity.isEmpty()) {
                // A later spawn failure discards the golems already created, so the cast never
                // leaves half a pair.
                spawned.forEach(Entity::m_146870_);
                return;
            }
            StatueEntity e = entity.get();
            // Weakening applies only at exactly level 0 and runs before the visuals; level 1 still
            // gets one golem at full strength.
            if (staffLevel == 0) StatueFocusSummoner.weakenLevelZero(e);
            StatueFocusSummoner.summonVisuals(world, player, e);
            spawned.add(e);
        }
        completeSummon(player, spawned);
    }

    /**
     * Drops y from the look vector, falls back to +Z when the squared length is below 0.0001
     * (looking almost straight up or down), and otherwise normalizes the result to length 1.
     */
    private static Vec3 horizontalForward(Player player) {
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        return look.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
    }
}
