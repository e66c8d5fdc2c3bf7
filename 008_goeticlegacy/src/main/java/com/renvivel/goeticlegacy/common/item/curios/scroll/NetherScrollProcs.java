/*
 * Rolls random nether spell procs for the blazing core: when the player or a servant deals damage
 * it may fire a fireball or lavaball, and when either is hurt it may release a fire blast from the
 * hurt entity. All four public proc methods share one cooldown stamp in the player's persistent
 * data, so a successful proc of any kind delays every other kind. Each cast runs between
 * NightCubeSummonUtil.push and pop, with pop in a finally block so the pushed context is removed
 * even if the spell throws. When the owner has the Unholy set, servant casts go through local
 * copies of the spell logic that spawn HellBolt, HellBlast or a SpellExplosion directly.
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
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.particle.SphereExplodeParticleOption;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Blazing core procs: random nether projectiles on attack and a fire blast when hurt.
 * Cast paths are wrapped in NightCubeSummonUtil push/pop so they are attributed to the core.
 */
public final class NetherScrollProcs {
    /**
     * Single shared instance, so the Random below serves every caller.
     */
    public static final NetherScrollProcs INSTANCE = new NetherScrollProcs();
    /**
     * Key of the one stamp shared by attack and hurt procs; for example, an attack proc stamped at
     * 100 still blocks a hurt check at 110, because the gap of 10 is below HURT_COOLDOWN.
     */
    private static final String TAG_COOLDOWN = "GoeticLegacyBlazingCoreCooldown";
    private NetherScrollProcs() {}
    private final Random random = new Random();

    /** Projectile spells with their burning level: fireball(0), lavaball(1). */
    private static final List<NetherProjectileEntry> PROJECTILE_SPELLS = List.of(
            new NetherProjectileEntry(FireballSpell::new, 0),
            new NetherProjectileEntry(LavaballSpell::new, 1)
    );

    /**
     * Minimum gap from the stored stamp before an attack proc may roll again; hurt procs need the
     * longer gap below.
     */
    private static final int ATTACK_COOLDOWN = 8;
    private static final int HURT_COOLDOWN = 20;

    /**
     * Returns true when no stamp has been stored yet, otherwise only when the level counter has
     * moved at least ticks past the stamp; e.g. stamp 100, now 108 and ticks 8 gives true.
     */
    private boolean checkCooldown(Player player, int ticks) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(TAG_COOLDOWN)) {
            long last = data.m_128454_(TAG_COOLDOWN);
            long current = player.m_9236_().m_46467_();
            return current - last >= ticks;
        }
        return true;
    }

    /**
     * Stores the level's current counter under the shared key, overwriting any earlier stamp.
     */
    private void setCooldown(Player player) {
        CompoundTag data = player.getPersistentData();
        data.m_128356_(TAG_COOLDOWN, player.m_9236_().m_46467_());
    }

    /**
     * Runs only server-side; the cooldown is checked before the roll but stamped only when the
     * roll succeeds, so a failed roll leaves the next attack free to roll again.
     */
    public void procPlayerAttack(Player player, LivingDamageEvent event) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity target = event.getEntity();
        if (target == null) return;
        if (!checkCooldown(player, ATTACK_COOLDOWN)) return;

        float chance = 0.30F;
        // nextFloat is uniform in [0,1), so this passes about 30 percent of the time.
        if (random.nextFloat() < chance) {
            setCooldown(player);
            // The player is both caster and owner here, so the Unholy servant path in
            // castProjectileSpell is never taken.
            castProjectileSpell(level, player, player, player.m_21205_());
        }
    }

    /**
     * Same flow as procPlayerAttack, but the servant is the caster while the player's cooldown and
     * main-hand item are used, and sources rejected by NightCubeSummonUtil.canProc never proc.
     */
    public void procServantAttack(Player player, LivingEntity servant, LivingDamageEvent event) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (event.getEntity() == null) return;
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        if (!checkCooldown(player, ATTACK_COOLDOWN)) return;
        if (random.nextFloat() >= 0.30F) return;
        setCooldown(player);
        castProjectileSpell(level, servant, player, player.m_21205_());
    }

    /**
     * Procs only when the hurt entity is this player; the blast uses FireBlastSpell's default
     * stats with potency 1 and burning 1.
     */
    public void procPlayerHurt(Player player, LivingHurtEvent event) {
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        if (!event.getEntity().equals(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!checkCooldown(player, HURT_COOLDOWN)) return;

        float chance = 0.30F;
        if (random.nextFloat() < chance) {
            SpellStat stat = new FireBlastSpell().defaultStats().setPotency(1).setBurning(1);
            setCooldown(player);
            // Pushed with the player as both caster and owner; pop sits in finally so a failing
            // cast cannot leave the pushed context in place.
            NightCubeSummonUtil.push(player, player, "blazing_core");
            try {
                new FireBlastSpell().SpellResult(level, player, player.m_21205_(), stat);
            } finally {
                NightCubeSummonUtil.pop();
            }
            setCooldown(player);
        }
    }

    // With the Unholy set equipped, the servant's blast is cast as the Unholy explosion instead.
    public void procServantHurt(Player player, LivingHurtEvent event) {
        // The cooldown and wand come from the player, but the blast is cast by the hurt entity
        // from the event, in that entity's level.
        if (!NightCubeSummonUtil.canProc(event.getSource())) return;
        LivingEntity servant = event.getEntity();
        if (!(servant.m_9236_() instanceof ServerLevel level)) return;
        if (!checkCooldown(player, HURT_COOLDOWN)) return;
        if (random.nextFloat() >= 0.30F) return;
        SpellStat stat = new FireBlastSpell().defaultStats().setPotency(1).setBurning(1);
        setCooldown(player);
        NightCubeSummonUtil.push(servant, player, "blazing_core");
        try {
            if (CuriosFinder.hasUnholySet(player)) {
                castUnholyServantBlast(level, servant, player.m_21205_(), stat);
            } else {
                new FireBlastSpell().SpellResult(level, servant, player.m_21205_(), stat);
            }
        } finally {
            NightCubeSummonUtil.pop();
        }
        setCooldown(player);
    }

    /**
     * Picks fireball or lavaball with equal odds, fixes potency at 0 and takes burning from the
     * entry, then casts inside a pushed context; when allowSummon refuses a PROJECTILE the method
     * returns early and finally still pops.
     */
    private void castProjectileSpell(ServerLevel level, LivingEntity caster, Player owner, ItemStack wand) {
        NetherProjectileEntry entry = PROJECTILE_SPELLS.get(random.nextInt(PROJECTILE_SPELLS.size()));
        Spell spell = entry.factory().get();
        SpellStat stat = spell.defaultStats().setPotency(0).setBurning(entry.burning());

        NightCubeSummonUtil.push(caster, owner, "blazing_core");
        try {
            if (!NightCubeSummonUtil.allowSummon(
                    owner,
                    NightCubeSummonUtil.SummonKind.PROJECTILE)) {
                return;
            }
            // Only a servant caster (caster differs from owner) whose owner has the Unholy set
            // uses the local projectile path.
            if (caster != owner && CuriosFinder.hasUnholySet(owner)) {
                castUnholyServantProjectile(level, caster, wand, spell, stat);
            } else {
                spell.SpellResult(level, caster, wand, stat);
            }
        } finally {
            NightCubeSummonUtil.pop();
        }
    }

    /**
     * Rebuilds the projectile spells by hand: an enchanted focus on the caster adds its potency
     * level and BURNING levels, and for lavaball half its RADIUS level (RADIUS 3 adds 1.5).
     * Fireball spawns HellBolt, lavaball HellBlast.
     */
    private static void castUnholyServantProjectile(ServerLevel level, LivingEntity caster, ItemStack wand, Spell spell, SpellStat stat) {
        int potency = stat.getPotency();
        int burning = stat.getBurning();
        float radius = (float) stat.getRadius();
        boolean fireball = spell instanceof FireballSpell;
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            burning += WandUtil.getLevels((Enchantment) ModEnchantments.BURNING.get(), caster);
            if (!fireball) {
                radius += WandUtil.getLevels((Enchantment) ModEnchantments.RADIUS.get(), caster) / 2.0F;
            }
        }
        Vec3 look = caster.m_20252_(1.0F);
        // A matching staff fires three projectiles, otherwise one; the first starts just in front
        // of the caster and later ones are shifted by two random draws from the level random.
        int count = spell.rightStaff(wand) ? 3 : 1;
        for (int j = 0; j < count; j++) {
            Vec3 from = new Vec3(caster.m_20185_() + look.f_82479_ / 2.0, caster.m_20188_() - 0.2, caster.m_20189_() + look.f_82481_ / 2.0);
            if (j > 0) from = from.m_82520_(level.m_213780_().m_188583_(), 0.0, level.m_213780_().m_188583_());
            if (fireball && spell.rightStaff(wand) && ItemHelper.hasMaleficHelm(caster)) {
                // With a fireball, matching staff and Malefic helm, shots fan out at yaws 0, -10
                // and 10 for j of 0, 1 and 2, and both start point and direction are recomputed
                // per shot.
                float yaw = j == 0 ? 0.0F : j == 1 ? -10.0F : 10.0F;
                from = MobUtil.vecFromCenterToFrontOfFace(caster, 0.5, yaw);
                look = MobUtil.vecCenterFaceVector(caster, 2.0, yaw);
            }
            if (fireball) {
                HellBolt bolt = new HellBolt(from.f_82479_, from.f_82480_, from.f_82481_, look.f_82479_, look.f_82480_, look.f_82481_, level);
                bolt.m_5602_(caster);
                // Damage is the configured fireball damage times the wand multiplier plus potency;
                // e.g. 4.0 × 1.0 with potency 2 gives 6.0.
                bolt.setDamage(((Double) SpellConfig.FireballDamage.get()).floatValue() * WandUtil.damageMultiply() + potency);
                bolt.setFiery(burning);
                level.m_7967_(bolt);
            } else {
                HellBlast blast = new HellBlast(from.f_82479_, from.f_82480_, from.f_82481_, look.f_82479_, look.f_82480_, look.f_82481_, level);
                blast.m_5602_(caster);
                blast.setExtraDamage(potency);
                // Adds the computed radius on top of the HellBlast's own radius instead of
                // replacing it.
                blast.setRadius(blast.getRadius() + radius);
                blast.setFiery(burning);
                level.m_7967_(blast);
            }
        }
        // One sound plays for the whole volley, after every projectile is spawned.
        spell.playSound(level, caster, fireball ? (SoundEvent) ModSounds.HELL_BOLT_SHOOT.get() : SoundEvents.f_11923_, 2.0F, spell.projPitch(level.m_213780_()));
    }

    /**
     * Hand-made fire blast: focus enchantments add RADIUS levels, half the potency level to both
     * damage bounds, and BURNING levels; stat potency is then added to both bounds, and a matching
     * staff adds 0.5 to radius.
     */
    private static void castUnholyServantBlast(ServerLevel level, LivingEntity caster, ItemStack wand, SpellStat stat) {
        FireBlastSpell spell = new FireBlastSpell();
        float radius = (float) stat.getRadius();
        float damage = ((Double) SpellConfig.FireBlastDamage.get()).floatValue() * WandUtil.damageMultiply();
        float maxDamage = ((Double) SpellConfig.FireBlastMaxDamage.get()).floatValue() * WandUtil.damageMultiply();
        int burning = stat.getBurning();
        if (WandUtil.enchantedFocus(caster)) {
            radius += WandUtil.getLevels((Enchantment) ModEnchantments.RADIUS.get(), caster);
            damage += WandUtil.getPotencyLevel(caster) / 2.0F;
            maxDamage += WandUtil.getPotencyLevel(caster) / 2.0F;
            burning += WandUtil.getLevels((Enchantment) ModEnchantments.BURNING.get(), caster);
        }
        damage += stat.getPotency();
        maxDamage += stat.getPotency();
        radius += spell.rightStaff(wand) ? 0.5F : 0.0F;
        ColorUtil color = new ColorUtil(0xDD9C16);
        level.m_8767_(new ShockwaveParticleOption(color.red(), color.green(), color.blue(), radius, 1, true), caster.m_20185_(), caster.m_20186_() + 0.5, caster.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(new SphereExplodeParticleOption(color.red(), color.green(), color.blue(), radius, 1), caster.m_20185_(), caster.m_20186_() + 0.5, caster.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        // The number of BIG_FIRE particles is drawn from the level random, with 16 instead of 8 as
        // the upper argument when the staff matches.
        int count = level.m_213780_().m_216332_(4, spell.rightStaff(wand) ? 16 : 8);
        for (int i = 0; i < count; i++) {
            Vec3 pos = caster.m_20182_().m_82520_(0.0, 0.5, 0.0).m_272010_(level.m_213780_(), radius);
            level.m_8767_((SimpleParticleType) ModParticles.BIG_FIRE.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Damage roll: damage plus a random integer over the gap, truncated to int, then passed
        // with damage and maxDamage as bounds; e.g. damage 6.0 and maxDamage 10.5 give a gap of 4.
        float actual = Mth.m_14036_(damage + RandomUtil.nextInt(level.m_213780_(), (int) (maxDamage - damage)), damage, maxDamage);
        // Copied into an effectively final local because the anonymous subclass below captures it
        // and burning was reassigned.
        int finalBurning = burning;
        new SpellExplosion(level, caster, ModDamageSource.hellfire(caster, caster), caster.m_20183_(), radius, actual) {
            @Override
            public void explodeHurt(Entity target, DamageSource source, double x, double y, double z, double seen, float amount) {
                // Non-living targets take nothing from this explosion; living ones are damaged by
                // the parent logic and then set alight for 5 × (burning + 1), e.g. 10 at burning
                // 1, unless target.m_5825_() is true.
                if (target instanceof LivingEntity living) {
                    super.explodeHurt(target, source, x, y, z, seen, amount);
                    if (!target.m_5825_()) living.m_20254_(5 * (finalBurning + 1));
                }
            }
        };
        spell.playSound(level, caster, SoundEvents.f_11913_, 2.0F, 1.0F);
        spell.playSound(level, caster, (SoundEvent) ModSounds.HELL_BLAST_IMPACT.get(), 2.0F, 1.0F);
    }

    /**
     * Pairs a spell constructor with the burning level used when that spell procs.
     */
    private record NetherProjectileEntry(Supplier<Spell> factory, int burning) {}
}
