/*
 * Summons a ring of earth spirits around a player caster. The number of spirits comes from the
 * staff level plus a boolean drawn from world.f_46441_. Their buff level comes from the potency
 * helper in CrystallizationSpell. They are upgraded only when both the laurel and the robe
 * accessories are worn. Each spirit gets up to eight randomized placement attempts, and the summon
 * sound plays only if at least one spirit appeared.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class CrystalSpiritSpell extends Spell {
    @Override public int defaultSoulCost() { return 256; }
    @Override public int defaultCastDuration() { return 40; }
    @Override public int defaultSpellCooldown() { return 1200; }
    @Override public SpellType getSpellType() { return SpellType.GEOMANCY; }
    public SoundEvent CastingSound() { return ModSounds.PREPARE_SUMMON.get(); }
    public List<Enchantment> acceptedEnchantments() { return List.of(ModEnchantments.POTENCY.get()); }

    /**
     * Staff level 1 gives 4 spirits with fullBonus or 3 without, and level 2 always gives 7. Any
     * other value passed through Mth.m_14045_ falls to default and gives 2 or 1. For example,
     * level 1 without the bonus gives 3.
     */
    public static int count(int staffLevel, boolean fullBonus) {
        int base = switch (Mth.m_14045_(staffLevel, 0, 2)) {
            case 1 -> fullBonus ? 4 : 3;
            case 2 -> 7;
            default -> fullBonus ? 2 : 1;
        };
        return base;
    }

    /**
     * Potency is clamped to 0..9 and then raised by one, so the buff runs 1..10. Potency 4 gives
     * 5, potency 15 gives 10, and a negative potency gives 1.
     */
    public static int buffLevel(int potency) { return 1 + Math.min(9, Math.max(0, potency)); }

    @Override
    public void SpellResult(ServerLevel world, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (!(caster instanceof Player player)) return;
        // The boolean read from world.f_46441_ fills fullBonus, which only changes the count below
        // tier 2.
        int spawnCount = count(AxisStaffEnhancement.getStaffLevel(staff), world.f_46441_.m_188499_());
        int buff = buffLevel(CrystallizationSpell.potency(caster, stats));
        // Both accessories are needed. Either one alone leaves the spirits unupgraded.
        boolean upgraded = SageAccessoryRules.hasLaurel(player) && SageAccessoryRules.hasRobe(player);
        // start is one angle offset in radians shared by every spirit of this cast, so the whole
        // ring turns together.
        double start = world.f_46441_.m_188500_() * Math.PI * 2.0D;
        int successful = 0;
        for (int index = 0; index < spawnCount; index++) {
            for (int attempt = 0; attempt < 8; attempt++) {
                // Spirit number index gets its own slice of the circle, index / spawnCount of a
                // full turn, shifted by (value - 0.5) * 0.6 of a slice. With spawnCount 4 and
                // index 1, the unshifted angle is start + π/2.
                double angle = start + Math.PI * 2.0D * (index + (world.f_46441_.m_188500_() - 0.5D) * 0.6D) / spawnCount;
                double radius = 2.0D + world.f_46441_.m_188500_() * 2.0D;
                Vec3 spawn = player.m_20182_().m_82520_(Math.cos(angle) * radius, 0.3D + world.f_46441_.m_188500_(), Math.sin(angle) * radius);
                // A null result means this position failed. The next attempt draws a fresh angle,
                // radius and height. After eight failures this spirit is skipped, so fewer than
                // spawnCount spirits may appear.
                EarthSpiritEntity spirit = EarthSpiritEntity.spawnForPlayer(world, player, spawn, buff, upgraded);
                if (spirit != null) {
                    ServerParticles.summonUndeadParticles(world, spirit, 0.70980394F, 0.39607844F, 0.9372549F, 0xb565ef, 0xe0b2ff);
                    successful++;
                    // Stops trying further positions for this index once one spirit exists, so
                    // each index adds at most one spirit.
                    break;
                }
            }
        }
        // The sound is tied to successful spawns, so a cast where every attempt failed stays
        // silent.
        if (successful > 0) world.m_5594_(null, player.m_20183_(), ModSounds.SUMMON_SPELL.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }
}
