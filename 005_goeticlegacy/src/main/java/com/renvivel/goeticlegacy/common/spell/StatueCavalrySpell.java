/*
 * Spawns a row-based formation of sage cavalry around a player who casts the statue cavalry focus.
 * A cast first gives the shared base class the chance to treat it as a recall and stop. Otherwise
 * the staff level picks a head count, and the formation slots turn into world positions relative
 * to the caster's facing. Summons are placed one at a time until capacity runs out, and the
 * survivors go to the base class in a single batch.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusFormation;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusRecall;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.config.FocusConfig;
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

public final class StatueCavalrySpell extends StatueSummonSpell {
    @Override
    public int defaultSoulCost() {
        return Config.read(Config.FOCI.statueCavalrySoulCost);
    }

    @Override
    protected FocusConfig.StatueSummon timing() {
        return Config.FOCI.timings.statueCavalry;
    }

    @Override
    protected StatueFocusRecall.Kind recallKind() {
        return StatueFocusRecall.Kind.CAVALRY;
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public SoundEvent CastingSound() {
        return SoundEvents.f_11977_;
    }

    public List<Enchantment> acceptedEnchantments() {
        return List.of(ModEnchantments.POTENCY.get());
    }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        // Only players can own these summons, so any other caster does nothing; a cast that the
        // base class handles as a recall also ends here without spawning.
        if (!(caster instanceof Player owner) || recallIfRequested(world, owner)) {
            return;
        }
        int spellLevel = summonBuffLevel(caster, spellStat);
        int count = StatueFocusFormation.cavalryCount(AxisStaffEnhancement.getStaffLevel(staff), world.f_46441_);
        // The facing vector loses its vertical part, so slot offsets stay level even when the
        // owner looks up or down.
        Vec3 forward = owner.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // Looking almost straight up or down leaves a near-zero vector that cannot be normalised,
        // so south (+Z) is used instead.
        if (forward.m_82556_() < 1.0E-4D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();
        // Turning the flat forward vector a quarter turn gives the sideways axis; for example,
        // forward (0,0,1) gives side (-1,0,0).
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        List<Vec3> positions = new ArrayList<>();
        // Each slot holds distances along forward and side, so the formation turns with the caster
        // instead of staying fixed to world axes.
        for (StatueFocusFormation.Slot slot : StatueFocusFormation.cavalry(count)) {
            positions.add(owner.m_20182_()
                    .m_82549_(forward.m_82490_(slot.forward()))
                    .m_82549_(side.m_82490_(slot.side())));
        }
        List<SageCavalryEntity> summoned = new ArrayList<>();
        for (Vec3 position : positions) {
            // Capacity is checked again before each spawn, and once it is gone the remaining slots
            // are abandoned; a single failed spawn skips only its own slot.
            if (!hasCapacity(world, owner)) {
                break;
            }
            Optional<SageCavalryEntity> spawned = StatueFocusSummoner.cavalryNear(world, owner, position, spellLevel);
            if (spawned.isEmpty()) {
                continue;
            }
            SageCavalryEntity cavalry = spawned.get();
            StatueFocusSummoner.summonVisuals(world, owner, cavalry);
            summoned.add(cavalry);
        }
        // Runs even when the list is empty, for example when every spawn failed or no capacity was
        // left.
        completeSummon(owner, summoned);
    }
}
