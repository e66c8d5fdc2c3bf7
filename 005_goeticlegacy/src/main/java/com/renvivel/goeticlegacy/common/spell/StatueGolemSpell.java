/*
 * Summons one or two statue golem servants in front of a player who casts the statue golem focus.
 * As in the other statue spells, the base class may first handle the cast as a recall. The staff
 * level sets how many golems appear and whether they are weakened. The positions are fixed offsets
 * from the caster's flattened facing.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class StatueGolemSpell extends StatueSummonSpell {
    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.statueGolemSoulCost);
    }

    @Override
    protected FocusConfig.StatueSummon timing() {
        return Config.FOCI.timings.statueGolem;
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
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        if (!(caster instanceof Player owner) || recallIfRequested(world, owner)) {
            return;
        }
        int spaced = AxisStaffEnhancement.getStaffLevel(staff);
        int spellLevel = summonBuffLevel(caster, spellStat);
        // Staff level 2 or higher gives two golems, and anything lower gives one.
        int count = spaced >= 2 ? 2 : 1;
        // A flat unit vector is needed so that the three-block offset is measured along the
        // ground.
        Vec3 forward = horizontalForward(owner);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The first golem stands three blocks ahead of the owner; with forward (0,0,1), an owner
        // at (10,64,10) gets a centre of (10,64,13).
        Vec3 center = owner.m_20182_().m_82549_(forward.m_82490_(3.0D));
        List<Vec3> positions = new ArrayList<>();
        positions.add(center);
        if (count == 2) {
            // The second golem sits two blocks to the side of the centre, so the pair stands side
            // by side and not one behind the other.
            positions.add(center.m_82549_(side.m_82490_(2.0D)));
        }
        List<StatueEntity> summoned = new ArrayList<>();
        for (Vec3 position : positions) {
            // When capacity runs out partway, the second golem is dropped, but the first one that
            // already spawned is kept.
            if (!hasCapacity(world, owner)) {
                break;
            }
            Optional<StatueEntity> spawned = StatueFocusSummoner.statueNear(world, owner,
                    ModEntities.STATUE_GOLEM_SERVANT.get(), position, spellLevel);
            if (spawned.isEmpty()) {
                continue;
            }
            StatueEntity statue = spawned.get();
            // Only a staff level of exactly 0 weakens the golem; levels 1 and above leave it at
            // full strength.
            if (spaced == 0) {
                StatueFocusSummoner.weakenLevelZero(statue);
            }
            StatueFocusSummoner.summonVisuals(world, owner, statue);
            summoned.add(statue);
        }
        completeSummon(owner, summoned);
    }

    /**
     * Uses the same flattening and near-vertical fallback as the cavalry spell, returning
     * unit-length +Z when the flat vector is too short to normalise.
     */
    private static Vec3 horizontalForward(Player player) {
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        return forward.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
    }
}
