/*
 * Turns combat events into chance-based Nether spell procs for a player and their servants. Attack
 * handlers check the level, the damage source, the NETHER_ATTACK cooldown and the projectile
 * summon limit through NightCubeSummonUtil, then roll 30% to fire a randomly picked Fireball or
 * Lavaball spell. Hurt handlers check the source and the NETHER_HURT cooldown, then roll 30% for a
 * Fire Blast centred on the hurt entity. Every cast runs inside a callback handed to
 * NightCubeSummonUtil under the NETHER_SCROLL profile. When a servant casts and its owner has the
 * unholy set, custom code spawns HellBolt or HellBlast projectiles, or builds its own blast, in
 * place of the stock spell.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.HellBlast;
import com.Polarice3.Goety.common.entities.projectiles.HellBolt;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.nether.FireBlastSpell;
import com.Polarice3.Goety.common.magic.spells.nether.FireballSpell;
import com.Polarice3.Goety.common.magic.spells.nether.LavaballSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.ItemHelper;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.Polarice3.Goety.utils.RandomUtil;
import com.Polarice3.Goety.utils.SpellExplosion;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeProcCooldowns;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonProducts;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.particle.SphereExplodeParticleOption;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Nether's Scroll passive procs. */
public final class NetherScrollProcs {

    /**
     * Single shared instance; the private constructor means no other instance can exist.
     */
    public static final NetherScrollProcs INSTANCE = new NetherScrollProcs();

    /**
     * One generator serves every proc roll and every projectile pick, so all calls draw from a
     * shared sequence.
     */
    private final Random random = new Random();

    /**
     * Candidate projectile spells, each paired with the burning level its stats get: Fireball with
     * 0 and Lavaball with 1.
     */
    private static final List<NetherProjectileEntry> PROJECTILE_SPELLS = List.of(
            new NetherProjectileEntry(FireballSpell::new, 0),
            new NetherProjectileEntry(LavaballSpell::new, 1));

    private NetherScrollProcs() {}

    public void procPlayerAttack(Player player, LivingDamageEvent event) {
        // Binding the level here means every spell below is cast with a ServerLevel.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null) {
            return;
        }
        DamageSource source = event.getSource();
        if (!NightCubeSummonUtil.canProc(source)) {
            return;
        }
        // The cooldown and summon-limit checks both run before the 30% roll, so a ready proc can
        // still roll a miss.
        if (!NightCubeSummonUtil.isProcReady(player, NightCubeProcCooldowns.Channel.NETHER_ATTACK)) {
            return;
        }
        if (!NightCubeSummonUtil.allowSummon(player, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            return;
        }
        float chance = 0.3F;
        if (random.nextFloat() < chance) {
            // The player is both caster and owner, so castProjectileSpell always takes the stock
            // spell path for this handler.
            castProjectileSpell(level, player, player, player.m_21205_());
        }
    }

    /**
     * Same gate order as procPlayerAttack, but the servant becomes the caster while the cooldown,
     * summon limit and staff all come from the owning player.
     */
    public void procServantAttack(Player player, LivingEntity servant, LivingDamageEvent event) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity() == null) {
            return;
        }
        if (!NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        if (!NightCubeSummonUtil.isProcReady(player, NightCubeProcCooldowns.Channel.NETHER_ATTACK)) {
            return;
        }
        if (!NightCubeSummonUtil.allowSummon(player, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            return;
        }
        if (random.nextFloat() < 0.3F) {
            castProjectileSpell(level, servant, player, player.m_21205_());
        }
    }

    public void procPlayerHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        // The source is checked first, and the proc is then dropped unless the hurt entity is this
        // same player.
        if (!event.getEntity().equals(player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!NightCubeSummonUtil.isProcReady(player, NightCubeProcCooldowns.Channel.NETHER_HURT)) {
            return;
        }
        float chance = 0.3F;
        if (random.nextFloat() < chance) {
            // Fire Blast stats are fixed at potency 1 and burning 1, whatever the held item. These
            // stats are built before the callback, which only reads them.
            SpellStat stat = new FireBlastSpell().defaultStats().setPotency(1).setBurning(1);
            NightCubeSummonUtil.castInstant(player, player, NightCubeSummonProducts.Profile.NETHER_SCROLL,
                    NightCubeProcCooldowns.Channel.NETHER_HURT,
                    () -> new FireBlastSpell().SpellResult(level, player, player.m_21205_(), stat));
        }
    }

    public void procServantHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        LivingEntity servant = event.getEntity();
        // The level comes from the servant, so the blast is centred on where the servant stands.
        if (!(servant.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!NightCubeSummonUtil.isProcReady(player, NightCubeProcCooldowns.Channel.NETHER_HURT)) {
            return;
        }
        float chance = 0.3F;
        if (random.nextFloat() < chance) {
            SpellStat stat = new FireBlastSpell().defaultStats().setPotency(1).setBurning(1);
            NightCubeSummonUtil.castInstant(servant, player, NightCubeSummonProducts.Profile.NETHER_SCROLL,
                    NightCubeProcCooldowns.Channel.NETHER_HURT, () -> {
                        // The unholy set is checked inside the callback, so it is read when
                        // castInstant runs the cast rather than when the roll succeeds.
                        if (CuriosFinder.hasUnholySet(player)) {
                            castUnholyServantBlast(level, servant, player.m_21205_(), stat);
                        } else {
                            new FireBlastSpell().SpellResult(level, servant, player.m_21205_(), stat);
                        }
                    });
        }
    }

    private void castProjectileSpell(ServerLevel level, LivingEntity caster, Player owner, ItemStack staff) {
        // Each list entry has an equal chance; with two entries, nextInt(2) picks Fireball on 0
        // and Lavaball on 1.
        NetherProjectileEntry entry = PROJECTILE_SPELLS.get(random.nextInt(PROJECTILE_SPELLS.size()));
        Spell spell = entry.factory.get();
        // Projectile procs start at potency 0; only the entry's burning value is set.
        SpellStat stat = spell.defaultStats().setPotency(0).setBurning(entry.burning);
        NightCubeSummonUtil.castProjectile(caster, owner, NightCubeSummonProducts.Profile.NETHER_SCROLL, NightCubeProcCooldowns.Channel.NETHER_ATTACK, () -> {
            // The caster differs from the owner only on the servant path, so a player's own attack
            // never takes the unholy branch.
            if (caster != owner && CuriosFinder.hasUnholySet(owner)) {
                castUnholyServantProjectile(level, caster, staff, spell, stat);
            } else {
                spell.SpellResult(level, caster, staff, stat);
            }
        });
    }

    private static void castUnholyServantProjectile(ServerLevel level, LivingEntity caster, ItemStack staff, Spell spell, SpellStat stat) {
        // Stats are copied into locals so the enchanted-focus bonuses can add to them without
        // touching the SpellStat object.
        int potency = stat.getPotency();
        int burning = stat.getBurning();
        float radius = (float) stat.getRadius();
        boolean fireball = spell instanceof FireballSpell;
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), caster);
            // Only the lavaball path gets a radius bonus, at half the RADIUS level: level 3 adds
            // 1.5.
            if (!fireball) {
                radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster) / 2F;
            }
        }
        Vec3 view = caster.m_20252_(1.0F);
        // A staff that passes rightStaff fires three shots; any other stack fires one.
        int shots = spell.rightStaff(staff) ? 3 : 1;
        for (int shot = 0; shot < shots; shot++) {
            Vec3 origin = new Vec3(caster.m_20185_() + view.f_82479_ / 2.0, caster.m_20188_() - 0.2, caster.m_20189_() + view.f_82481_ / 2.0);
            if (shot > 0) {
                // Shots after the first have their origin shifted in x and z by two random draws,
                // so the extra projectiles do not start from the same point.
                origin = origin.m_82520_(level.m_213780_().m_188583_(), 0, level.m_213780_().m_188583_());
            }
            // With the Malefic helm, the three fireball shots fan out at angles 0, -10 and 10.
            // This also resets the view vector, which later shots keep using.
            if (fireball && spell.rightStaff(staff) && ItemHelper.hasMaleficHelm(caster)) {
                float angle = shot == 0 ? 0.0F : shot == 1 ? -10.0F : 10.0F;
                origin = MobUtil.vecFromCenterToFrontOfFace(caster, 0.5, angle);
                view = MobUtil.vecCenterFaceVector(caster, 2.0, angle);
            }
            if (fireball) {
                HellBolt bolt = new HellBolt(origin.f_82479_, origin.f_82480_, origin.f_82481_, view.f_82479_, view.f_82480_, view.f_82481_, level);
                bolt.m_5602_(caster);
                // Fireball damage is the configured base times the global multiplier, plus flat
                // potency. For example, a base of 4 with multiplier 1 and potency 2 gives 6.
                bolt.setDamage(SpellConfig.FireballDamage.get().floatValue() * WandUtil.damageMultiply() + potency);
                bolt.setFiery(burning);
                level.m_7967_(bolt);
            } else {
                HellBlast blast = new HellBlast(origin.f_82479_, origin.f_82480_, origin.f_82481_, view.f_82479_, view.f_82480_, view.f_82481_, level);
                blast.m_5602_(caster);
                blast.setExtraDamage(potency);
                // The extra radius is added to the blast's own default rather than replacing it.
                blast.setRadius(blast.getRadius() + radius);
                blast.setFiery(burning);
                level.m_7967_(blast);
            }
        }
        // The sound plays once after the loop, however many shots were fired.
        spell.playSound(level, caster, fireball ? ModSounds.HELL_BOLT_SHOOT.get() : SoundEvents.f_11923_, 2.0F, spell.projPitch(level.m_213780_()));
    }

    private static void castUnholyServantBlast(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stat) {
        FireBlastSpell spell = new FireBlastSpell();
        float radius = (float) stat.getRadius();
        float damage = SpellConfig.FireBlastDamage.get().floatValue() * WandUtil.damageMultiply();
        float maxDamage = SpellConfig.FireBlastMaxDamage.get().floatValue() * WandUtil.damageMultiply();
        int burning = stat.getBurning();
        if (WandUtil.enchantedFocus(caster)) {
            // Unlike the projectile path, the blast gets the full RADIUS level, and potency adds
            // only half its level to both damage bounds.
            radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
            damage += WandUtil.getPotencyLevel(caster) / 2.0F;
            maxDamage += WandUtil.getPotencyLevel(caster) / 2.0F;
            burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), caster);
        }
        damage += stat.getPotency();
        maxDamage += stat.getPotency();
        // A matching staff widens the blast by half a block; the same check doubles the upper
        // bound of the fire-particle count.
        radius += spell.rightStaff(staff) ? 0.5F : 0.0F;
        ColorUtil color = new ColorUtil(14523414);
        level.m_8767_(new ShockwaveParticleOption(color.red(), color.green(), color.blue(), radius, 1, true), caster.m_20185_(), caster.m_20186_() + 0.5, caster.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(new SphereExplodeParticleOption(color.red(), color.green(), color.blue(), radius, 1), caster.m_20185_(), caster.m_20186_() + 0.5, caster.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        int particles = level.m_213780_().m_216332_(4, spell.rightStaff(staff) ? 16 : 8);
        for (int i = 0; i < particles; i++) {
            // Each fire particle lands at a random spot within the blast radius around a point
            // half a block above the caster.
            Vec3 pos = caster.m_20182_().m_82520_(0.0, 0.5, 0.0).m_272010_(level.m_213780_(), radius);
            level.m_8767_(ModParticles.BIG_FIRE.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
            // The random extra is drawn from the gap between the bounds. With damage 5 and
            // maxDamage 8, RandomUtil.nextInt gets 3 and its result is added to 5, then passed to
            // Mth with 5 and 8 as the other arguments.
            float actual = Mth.m_14036_(damage + RandomUtil.nextInt(level.m_213780_(), (int) (maxDamage - damage)), damage, maxDamage);
        // The burning total is copied into a final local so the anonymous subclass below can
        // capture it.
        int finalBurning = burning;
            new SpellExplosion(level, caster, ModDamageSource.hellfire(caster, caster), caster.m_20183_(), radius, actual) {
            @Override
            public void explodeHurt(Entity target, DamageSource source, double x, double y, double z, double seen, float amount) {
                // Non-living entities are skipped entirely. Living ones take the normal explosion
                // damage, then get 5 * (burning + 1) passed to m_20254_ unless m_5825_ returns
                // true; for example, burning 1 gives 10.
                if (target instanceof LivingEntity living) {
                    super.explodeHurt(target, source, x, y, z, seen, amount);
                    if (!target.m_5825_()) {
                        living.m_20254_(5 * (finalBurning + 1));
                    }
                }
            }
        };
        spell.playSound(level, caster, SoundEvents.f_11913_, 2.0F, 1.0F);
        spell.playSound(level, caster, ModSounds.HELL_BLAST_IMPACT.get(), 2.0F, 1.0F);
    }

    /**
     * Pairs a fresh-spell factory with the burning level that castProjectileSpell sets on that
     * spell's default stats.
     */
    private record NetherProjectileEntry(Supplier<Spell> factory, int burning) {
    }
}
