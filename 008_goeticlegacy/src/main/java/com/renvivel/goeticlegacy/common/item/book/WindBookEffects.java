/*
 * Adds wind-themed extra attacks from damage events when a player carries a wind book whose
 * correction is enabled. When the owner or one of their servants hits an enemy, a chance roll
 * casts a razor wind from that attacker, with damage taken from the hit. When such a servant is
 * hurt, it may cast a wind horn on a lethal hit, send a cyclone at the attacker, and cast a wind
 * blast. Holding a wind staff in either hand scales chances and stats by a configured multiplier,
 * and each spawn must pass NightCubeSummonUtil.allowSummon and runs between push and pop so it is
 * credited to its caster and owner.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.AbstractCyclone;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.common.entities.projectiles.RazorWind;
import com.Polarice3.Goety.common.entities.projectiles.VoidSlash;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.wind.RazorWindSpell;
import com.Polarice3.Goety.common.magic.spells.wind.WindBlastSpell;
import com.Polarice3.Goety.common.magic.spells.wind.WindHornSpell;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.utils.query.CuriosHelper;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static handlers below on the Forge event bus, so damage runs for every
 * LivingDamageEvent.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class WindBookEffects {
    /**
     * Razor wind radius for each caster kind, before the staff bonus.
     */
    public static final double GALE_PLAYER_RAZOR_RADIUS = 0.55D;
    public static final double GALE_SERVANT_RAZOR_RADIUS = 0.55D;
    public static final double GALE_CYCLONE_RADIUS = 0.9D;
    /**
     * Limit on live cyclones owned by one player, counted across all levels; a value of zero or
     * less would skip the count.
     */
    public static final int GALE_CYCLONE_MAX_COUNT = 10;
    public static final double GALE_WIND_HORN_RADIUS = 3.0D;
    public static final int GALE_WIND_BLAST_RANGE = 2;
    /**
     * Passed to setDuration after the int staff bonus, so a multiplier of 1.5 gives
     * Math.round(7.5) = 8.
     */
    private static final int GALE_WIND_HORN_DURATION_SECONDS = 5;
    /**
     * Key passed to correctionEnabled on the book context; both damage paths require it.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "wind_book");

    private WindBookEffects() {
    }

    /**
     * Resolves the owner's wind book through ItemEffectQuery.book and ignores books whose passive
     * is turned off by the guide book toggle; the result is empty when no book qualifies.
     */
    public static Optional<ItemEffectContext> context(Player owner) {
        return ItemEffectQuery.book(owner, stack -> stack.getItem() instanceof WindBookItem
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    /**
     * True only when a qualifying book is found and that book has this correction enabled.
     */
    public static boolean correction(Player owner) {
        return context(owner).filter(book -> book.correctionEnabled(CORRECTION)).isPresent();
    }

    private static boolean isHoldingWindStaff(Player owner) {
        return owner.getMainHandItem().is(ModItems.WIND_STAFF.get()) || owner.getOffhandItem().is(ModItems.WIND_STAFF.get());
    }

    /**
     * The float form multiplies without rounding: a 0.2 chance with multiplier 1.5 becomes 0.3,
     * and a chance pushed to 1 or above procs on every roll.
     */
    private static float applyStaffBonus(Player owner, float value) {
        return isHoldingWindStaff(owner) ? value * Config.read(Config.BOOKS.galeStaffBonusMultiplier).floatValue() : value;
    }

    /**
     * The int form rounds to the nearest integer: 5 with multiplier 1.3 gives 6.5, which rounds to
     * 7.
     */
    private static int applyStaffBonus(Player owner, int value) {
        return isHoldingWindStaff(owner) ? Math.round(value * Config.read(Config.BOOKS.galeStaffBonusMultiplier).floatValue()) : value;
    }

    /**
     * Damage dealt by these projectiles is ignored, so razor winds, void slashes and cyclones
     * cannot start further procs in a chain.
     */
    private static boolean excluded(Entity entity) {
        return entity instanceof RazorWind || entity instanceof VoidSlash || entity instanceof AbstractCyclone;
    }

    /**
     * Lowest priority lets this handler see the amount after other handlers have changed it and
     * skip events they cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || !BookProcAttribution.eligible(event.getEntity(), event.getSource(), event.getAmount())) {
            return;
        }
        // Both the direct entity and the causing entity are checked, so a player-owned projectile
        // of these kinds is also excluded.
        if (excluded(event.getSource().getDirectEntity()) || excluded(event.getSource().getEntity())) {
            return;
        }

        // The servant-hurt path does not return early, so one event can feed both this path and
        // the attack path below.
        var servantAttack = ServantAttackAttribution.of(event.getEntity());
        if (servantAttack != null && correction(servantAttack.owner())) {
            hurt(servantAttack.owner(), servantAttack.servant(), event);
        }

        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        // The attack path needs an attributed owner with the correction enabled and a victim that
        // counts as that attack's enemy.
        if (attack == null || !BookProcAttribution.enemy(attack, event.getEntity()) || !correction(attack.owner())) {
            return;
        }
        if (!(attack.caster().level() instanceof ServerLevel level)) {
            return;
        }
        Player owner = attack.owner();
        // A caster other than the owner is treated as a servant and reads the servant config
        // values.
        boolean servant = attack.caster() != owner;
        float galeRazorChance = Config.read(servant ? Config.BOOKS.galeServantRazorChance : Config.BOOKS.galePlayerRazorChance).floatValue();
        // The razor procs when the roll is below the chance, so a chance of 0.25 procs about one
        // hit in four.
        if (level.random.nextFloat() >= applyStaffBonus(owner, galeRazorChance)) {
            return;
        }

        float galeRazorDamageRatio = Config.read(servant ? Config.BOOKS.galeServantRazorDamageRatio : Config.BOOKS.galePlayerRazorDamageRatio)
                .floatValue();
        float radius = (float) (servant ? GALE_SERVANT_RAZOR_RADIUS : GALE_PLAYER_RAZOR_RADIUS);
        // The cast truncates toward zero: 7 damage at ratio 0.5 gives 3.5, which becomes 3 before
        // the rounding staff bonus.
        int baseDamage = (int) (event.getAmount() * galeRazorDamageRatio);
        SpellStat spellStat = new RazorWindSpell().defaultStats()
                .setRadius(applyStaffBonus(owner, radius)).setPotency(applyStaffBonus(owner, baseDamage));
        // A denied summon ends the handler after the stats are built, without casting.
        if (!NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            return;
        }
        // Pop sits in finally, so the attribution stack stays balanced even if the spell throws.
        NightCubeSummonUtil.push(attack.caster(), owner, "wind_book");
        try {
            // The owner's main-hand item is passed even when a servant is the caster.
            new RazorWindSpell().SpellResult(level, attack.caster(), owner.getMainHandItem(), spellStat);
        } finally {
            NightCubeSummonUtil.pop();
        }
    }

    /**
     * Reacts to a servant, owned by a player with the correction enabled, being hurt; each of the
     * three effects rolls or checks on its own.
     */
    private static void hurt(Player owner, LivingEntity servant, LivingDamageEvent event) {
        if (!(servant.level() instanceof ServerLevel level)) {
            return;
        }
        // A hit counts as lethal when the amount is at least the servant's current health.
        if (event.getAmount() >= servant.getHealth()
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            SpellStat spellStat = new WindHornSpell().defaultStats()
                    .setRadius(applyStaffBonus(owner, (float) GALE_WIND_HORN_RADIUS))
                    .setDuration(applyStaffBonus(owner, GALE_WIND_HORN_DURATION_SECONDS))
                    .setPotency(applyStaffBonus(owner, Config.read(Config.BOOKS.galeWindHornPotency).intValue()));
            NightCubeSummonUtil.push(servant, owner, "wind_book");
            try {
                new WindHornSpell().SpellResult(level, servant, owner.getMainHandItem(), spellStat);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }

        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        // The target defaults to the living causing entity and is replaced by the caster when the
        // source has an attributed attack.
        LivingEntity target = event.getSource().getEntity() instanceof LivingEntity living ? living : null;
        if (attack != null) {
            target = attack.caster();
        }
        // A cyclone is only aimed at a living target in the same level that is allied with neither
        // the owner nor the servant.
        if (target != null && target.level() == level && target.isAlive()
                && !MobUtil.areAllies(owner, target) && !MobUtil.areAllies(servant, target)
                && level.random.nextFloat() < applyStaffBonus(owner, Config.read(Config.BOOKS.galeCycloneChance).floatValue())) {
            int potency = applyStaffBonus(owner, Config.read(Config.BOOKS.galeCyclonePotency).intValue());
            int duration = applyStaffBonus(owner, Config.read(Config.BOOKS.galeCycloneDuration).intValue());
            spawnEmpoweredCyclone(level, owner, servant, target, potency, duration,
                    applyStaffBonus(owner, (float) GALE_CYCLONE_RADIUS));
        }

        if (level.random.nextFloat() < applyStaffBonus(owner, Config.read(Config.BOOKS.galeWindBlastChance).floatValue())
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            // The blast deals no potency and only its range of 2 is scaled by the staff.
            SpellStat spellStat = new WindBlastSpell().defaultStats()
                    .setRange(applyStaffBonus(owner, GALE_WIND_BLAST_RANGE))
                    .setPotency(0);
            NightCubeSummonUtil.push(servant, owner, "wind_book");
            try {
                new WindBlastSpell().SpellResult(level, servant, owner.getMainHandItem(), spellStat);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
    }

    private static void spawnEmpoweredCyclone(ServerLevel level, Player owner, LivingEntity source,
                                              LivingEntity target, int potency, int duration, float radius) {
        int maxCount = GALE_CYCLONE_MAX_COUNT;
        // The count scans every entity in every server level on each proc, and returns as soon as
        // the limit is reached.
        if (maxCount > 0) {
            // Skip spawning once the owner already has the maximum number of live cyclones in any level.
            int count = 0;
            for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
                for (Entity entity : serverLevel.getAllEntities()) {
                    if (entity instanceof AbstractCyclone cyclone && !cyclone.isRemoved()
                            && cyclone.getOwnerId() != null && cyclone.getOwnerId().equals(owner.getUUID())) {
                        count++;
                        if (count >= maxCount) {
                            return;
                        }
                    }
                }
            }
        }

        // Direction points from the servant toward its target; it is normalized because only
        // heading matters to the cyclone constructor.
        Vec3 targetVector = target.position().subtract(source.position()).normalize();
        double dirX = targetVector.x;
        double dirY = targetVector.y;
        double dirZ = targetVector.z;

        AbstractCyclone cyclone;
        // An unholy curio set or a halo turns the cyclone into a fire tornado; both share the
        // setup below.
        if (CuriosFinder.hasUnholySet(owner) || CuriosHelper.hasHalo(owner)) {
            cyclone = new FireTornado(level, owner, dirX, dirY, dirZ);
        } else {
            cyclone = new Cyclone(level, owner, dirX, dirY, dirZ);
        }

        // This flat +1 to radius and potency comes on top of the multiplier the caller already
        // applied for the staff.
        if (isHoldingWindStaff(owner)) {
            radius = radius + 1.0F;
            potency += 1;
        }
        // Focus levels scale multiplicatively: potency 3 with potency level 2 becomes 3 × 3 = 9,
        // and radius level 5 adds 0.5.
        if (WandUtil.enchantedFocus(owner)) {
            int potencyLevel = 1 + WandUtil.getPotencyLevel(owner);
            int durationLevel = 1 + WandUtil.getLevels(ModEnchantments.DURATION.get(), owner);
            float radiusLevel = (float) WandUtil.getLevels(ModEnchantments.RADIUS.get(), owner) / 10;
            int velocityLevel = 1 + WandUtil.getLevels(ModEnchantments.VELOCITY.get(), owner);

            potency *= potencyLevel;
            duration *= durationLevel;
            radius += radiusLevel;
            cyclone.setBoltSpeed(velocityLevel);
        } else {
            cyclone.setBoltSpeed(1);
        }

        cyclone.setOwner(owner);
        cyclone.setTarget(target);
        cyclone.setDamage(potency);
        cyclone.setTotalLife(duration);
        cyclone.setSize(radius);

        // The cyclone spawns half a look vector ahead horizontally and 0.2 below the source's
        // eyes.
        Vec3 look = source.getViewVector(1.0F);
        cyclone.setPos(source.getX() + look.x / 2, source.getEyeY() - 0.2, source.getZ() + look.z / 2);

        // Permission is checked only after the cyclone is fully built; a denial drops it without
        // adding it to the level.
        if (!NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            return;
        }
        NightCubeSummonUtil.push(source, owner, "wind_book");
        try {
            level.addFreshEntity(cyclone);
            cyclone.playSound(ModSounds.WIND.get(), 1.0F, 1.0F);
        } finally {
            NightCubeSummonUtil.pop();
        }
    }
}
