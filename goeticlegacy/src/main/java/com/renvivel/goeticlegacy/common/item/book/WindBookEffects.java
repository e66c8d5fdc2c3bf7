/*
 * Adds wind-themed effects to damage events for players who carry an enabled wind book with its
 * correction switched on. When such an owner's servant is hurt, it may cast a wind horn if the hit
 * would kill it, send a cyclone at its attacker, or cast a wind blast. When the owner or a servant
 * damages an enemy, a razor wind may fire with potency scaled from the damage dealt. Each effect
 * first checks its own cooldown channel through NightCubeSummonUtil, then rolls a configured
 * chance. Holding a wind staff in either hand scales the chances, radii, potencies and durations
 * by a configured multiplier.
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
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeProcCooldowns;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonProducts;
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
 * Forge registers the static damage handler on the event bus for the goeticlegacy mod, so no
 * instance is ever created.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class WindBookEffects {
    public static final double GALE_PLAYER_RAZOR_RADIUS = 0.55D;
    public static final double GALE_SERVANT_RAZOR_RADIUS = 0.55D;
    public static final double GALE_CYCLONE_RADIUS = 0.9D;
    /**
     * Cap on how many live cyclones one owner may have across all levels at once;
     * spawnEmpoweredCyclone skips the count entirely when this is zero or less.
     */
    public static final int GALE_CYCLONE_MAX_COUNT = 6;
    public static final double GALE_WIND_HORN_RADIUS = 3.0D;
    public static final int GALE_WIND_BLAST_RANGE = 2;
    /**
     * Given in seconds before the staff bonus, so a multiplier of 1.5 turns 5 into Math.round(7.5)
     * = 8.
     */
    private static final int GALE_WIND_HORN_DURATION_SECONDS = 5;
    /**
     * Every effect path goes through correction(), which needs this id enabled on the book's
     * effect context.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "wind_book");

    private WindBookEffects() {
    }

    /**
     * Empty unless ItemEffectQuery finds a WindBookItem stack whose passive the guide book toggle
     * has not disabled.
     */
    public static Optional<ItemEffectContext> context(Player owner) {
        return ItemEffectQuery.book(owner, stack -> stack.getItem() instanceof WindBookItem
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    public static boolean correction(Player owner) {
        return context(owner).filter(itemContext -> itemContext.correctionEnabled(CORRECTION)).isPresent();
    }

    private static boolean isHoldingWindStaff(Player player) {
        return player.getMainHandItem().is(ModItems.WIND_STAFF.get())
                || player.getOffhandItem().is(ModItems.WIND_STAFF.get());
    }

    /**
     * A chance of 0.2 with a multiplier of 1.5 becomes 0.3. A scaled chance above 1 always passes,
     * because nextFloat stays below 1.
     */
    private static float applyStaffBonus(Player player, float base) {
        return isHoldingWindStaff(player)
                ? base * Config.read(Config.BOOKS.galeStaffBonusMultiplier).floatValue() : base;
    }

    /**
     * Rounds after scaling, so a base of 2 with a multiplier of 1.5 gives 3.
     */
    private static int applyStaffBonus(Player player, int base) {
        return isHoldingWindStaff(player)
                ? Math.round(base * Config.read(Config.BOOKS.galeStaffBonusMultiplier).floatValue()) : base;
    }

    /**
     * Returning early on damage from these wind projectiles keeps razor winds and cyclones from
     * setting off further effects from their own hits.
     */
    private static boolean excluded(Entity entity) {
        return entity instanceof RazorWind || entity instanceof VoidSlash || entity instanceof AbstractCyclone;
    }

    /**
     * LOWEST priority lets this handler see the amount after other handlers change it, and the
     * isCanceled check skips events they cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled()
                || !BookProcAttribution.eligible(event.getEntity(), event.getSource(), event.getAmount())
                || excluded(event.getSource().getDirectEntity()) || excluded(event.getSource().getEntity())) {
            return;
        }
        // The servant-hurt path does not return, so one event can trigger both servant effects and
        // a razor wind from the attacker's side.
        ServantAttackAttribution servantAttack = ServantAttackAttribution.of(event.getEntity());
        if (servantAttack != null && correction(servantAttack.owner())) {
            hurt(servantAttack.owner(), servantAttack.servant(), event);
        }
        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        if (attack == null || !BookProcAttribution.enemy(attack, event.getEntity())
                || !correction(attack.owner())
                || !(attack.caster().level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Player owner = attack.owner();
        if (!NightCubeSummonUtil.isProcReady(owner, NightCubeProcCooldowns.Channel.WIND_RAZOR)
                || !NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            return;
        }
        // A caster other than the owner means a servant made the attack, which selects the
        // servant's chance, ratio and radius.
        boolean servantCaster = attack.caster() != owner;
        float chance = Config.read(servantCaster
                ? Config.BOOKS.galeServantRazorChance : Config.BOOKS.galePlayerRazorChance).floatValue();
        // Uses the level's random: with a chance of 0.25, rolls from 0.25 up to 1 return without
        // casting.
        if (serverLevel.random.nextFloat() >= applyStaffBonus(owner, chance)) {
            return;
        }
        float ratio = Config.read(servantCaster
                ? Config.BOOKS.galeServantRazorDamageRatio : Config.BOOKS.galePlayerRazorDamageRatio).floatValue();
        float radius = (float) (servantCaster ? GALE_SERVANT_RAZOR_RADIUS : GALE_PLAYER_RAZOR_RADIUS);
        // The cast to int truncates before the staff bonus: 7.5 damage at ratio 0.4 gives 3, and a
        // multiplier of 1.5 then rounds 4.5 to 5.
        int potency = applyStaffBonus(owner, (int) (event.getAmount() * ratio));
        SpellStat stats = new RazorWindSpell().defaultStats()
                .setRadius(applyStaffBonus(owner, radius))
                .setPotency(potency);
        // The spell is only built inside the supplier and is passed along with the WIND_RAZOR
        // channel. The owner's main-hand item stands in as the casting item even when a servant
        // casts.
        NightCubeSummonUtil.castProjectile(
                attack.caster(),
                owner,
                NightCubeSummonProducts.Profile.WIND_BOOK,
                NightCubeProcCooldowns.Channel.WIND_RAZOR,
                () -> new RazorWindSpell().SpellResult(
                        serverLevel,
                        attack.caster(),
                        owner.getMainHandItem(),
                        stats));
    }

    private static void hurt(Player owner, LivingEntity servant, LivingDamageEvent event) {
        if (!(servant.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Lethal hit on the servant triggers a wind horn
        if (event.getAmount() >= servant.getHealth()
                && NightCubeSummonUtil.isProcReady(owner, NightCubeProcCooldowns.Channel.WIND_HORN)) {
            // The horn's potency comes from config and its radius and duration from the constants,
            // each scaled by the staff bonus.
            SpellStat stats = new WindHornSpell().defaultStats()
                    .setRadius(applyStaffBonus(owner, (float) GALE_WIND_HORN_RADIUS))
                    .setDuration(applyStaffBonus(owner, GALE_WIND_HORN_DURATION_SECONDS))
                    .setPotency(applyStaffBonus(owner, Config.read(Config.BOOKS.galeWindHornPotency)));
            NightCubeSummonUtil.castInstant(
                    servant,
                    owner,
                    NightCubeSummonProducts.Profile.WIND_BOOK,
                    NightCubeProcCooldowns.Channel.WIND_HORN,
                    () -> new WindHornSpell().SpellResult(
                            serverLevel,
                            servant,
                            owner.getMainHandItem(),
                            stats));
        }

        // The retaliation target is the living source entity, unless BookProcAttribution resolves
        // an attack, in which case its caster replaces it.
        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        LivingEntity target = event.getSource().getEntity() instanceof LivingEntity living ? living : null;
        if (attack != null) {
            target = attack.caster();
        }
        // The target must be alive, in the servant's level and allied with neither the owner nor
        // the servant. The cooldown, summon limit and chance checks come after those.
        if (target != null && target.level() == serverLevel && target.isAlive()
                && !MobUtil.areAllies(owner, target)
                && !MobUtil.areAllies(servant, target)
                && NightCubeSummonUtil.isProcReady(owner, NightCubeProcCooldowns.Channel.WIND_CYCLONE)
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)
                && serverLevel.random.nextFloat()
                < applyStaffBonus(owner, Config.read(Config.BOOKS.galeCycloneChance).floatValue())) {
            // Values passed here already carry the staff multiplier, and spawnEmpoweredCyclone
            // adds a further flat bonus for the staff.
            spawnEmpoweredCyclone(serverLevel, owner, servant, target,
                    applyStaffBonus(owner, Config.read(Config.BOOKS.galeCyclonePotency)),
                    applyStaffBonus(owner, Config.read(Config.BOOKS.galeCycloneDuration)),
                    applyStaffBonus(owner, (float) GALE_CYCLONE_RADIUS));
        }

        // This path needs no target and has its own cooldown and chance, so it can fire even when
        // no attacker is known.
        if (NightCubeSummonUtil.isProcReady(owner, NightCubeProcCooldowns.Channel.WIND_BLAST)
                && serverLevel.random.nextFloat()
                < applyStaffBonus(owner, Config.read(Config.BOOKS.galeWindBlastChance).floatValue())) {
            // Range 2 is scaled by the staff bonus, and potency is set to zero.
            SpellStat stats = new WindBlastSpell().defaultStats()
                    .setRange(applyStaffBonus(owner, GALE_WIND_BLAST_RANGE))
                    .setPotency(0);
            NightCubeSummonUtil.castInstant(
                    servant,
                    owner,
                    NightCubeSummonProducts.Profile.WIND_BOOK,
                    NightCubeProcCooldowns.Channel.WIND_BLAST,
                    () -> new WindBlastSpell().SpellResult(
                            serverLevel,
                            servant,
                            owner.getMainHandItem(),
                            stats));
        }
    }

    private static void spawnEmpoweredCyclone(
            ServerLevel serverLevel,
            Player owner,
            LivingEntity servant,
            LivingEntity target,
            int potency,
            int duration,
            float radius) {
        // The count stops as soon as it reaches the cap, so the scan over every entity in every
        // loaded level ends early once the limit is proven.
        int maxCount = GALE_CYCLONE_MAX_COUNT;
        if (maxCount > 0) {
            // Skip spawning once the owner already has the maximum number of live cyclones in any level
            int count = 0;
            for (var level : serverLevel.getServer().getAllLevels()) {
                for (Entity old : level.getAllEntities()) {
                    if (old instanceof AbstractCyclone cyclone && !cyclone.isRemoved()
                            && cyclone.getOwnerId() != null
                            && cyclone.getOwnerId().equals(owner.getUUID())) {
                        count++;
                        if (count >= maxCount) {
                            return;
                        }
                    }
                }
            }
        }
        // The direction points from the servant to the target. Vec3.normalize gives a zero vector
        // when the two positions nearly coincide.
        Vec3 dirVec = target.position().subtract(servant.position()).normalize();
        double dx = dirVec.x;
        double dy = dirVec.y;
        double dz = dirVec.z;
        AbstractCyclone cyclone;
        // An unholy curio set or a halo swaps the normal cyclone for a fire tornado. Both go
        // through the same setup below.
        if (CuriosFinder.hasUnholySet(owner) || CuriosHelper.hasHalo(owner)) {
            cyclone = new FireTornado(serverLevel, owner, dx, dy, dz);
        } else {
            cyclone = new Cyclone(serverLevel, owner, dx, dy, dz);
        }
        // This flat +1 stacks on the multiplier already applied by the caller, for example radius
        // 0.9 × 1.5 = 1.35 becomes 2.35.
        if (isHoldingWindStaff(owner)) {
            radius++;
            potency++;
        }
        // An enchanted focus multiplies potency by (potency level + 1) and duration by (duration
        // levels + 1). It also adds a tenth of the radius levels, so radius 2 adds 0.2. Speed
        // becomes 1 plus the velocity levels.
        if (WandUtil.enchantedFocus(owner)) {
            potency *= WandUtil.getPotencyLevel(owner) + 1;
            duration *= WandUtil.getLevels(ModEnchantments.DURATION.get(), owner) + 1;
            radius += (float) WandUtil.getLevels(ModEnchantments.RADIUS.get(), owner) / 10;
            int velocity = 1 + WandUtil.getLevels(ModEnchantments.VELOCITY.get(), owner);
            cyclone.setBoltSpeed(velocity);
        } else {
            cyclone.setBoltSpeed(1);
        }
        cyclone.setOwner(owner);
        cyclone.setTarget(target);
        cyclone.setDamage(potency);
        cyclone.setTotalLife(duration);
        cyclone.setSize(radius);
        // The spawn point is half a look vector ahead of the servant horizontally and 0.2 below
        // its eye height.
        Vec3 look = servant.getViewVector(1.0F);
        double cx = servant.getX() + look.x / 2;
        double cy = servant.getEyeY() - 0.2;
        double cz = servant.getZ() + look.z / 2;
        cyclone.setPos(cx, cy, cz);
        NightCubeSummonUtil.castProjectile(
                servant,
                owner,
                NightCubeSummonProducts.Profile.WIND_BOOK,
                NightCubeProcCooldowns.Channel.WIND_CYCLONE,
                () -> {
                    // The wind sound plays only when the level accepts the new entity.
                    if (serverLevel.addFreshEntity(cyclone)) {
                        cyclone.playSound(ModSounds.WIND.get(), 1.0F, 1.0F);
                    }
                });
    }
}
