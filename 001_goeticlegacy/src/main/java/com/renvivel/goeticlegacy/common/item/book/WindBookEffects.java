/*
 * Reacts to living damage events by casting wind spells for players whose wind book has its
 * correction enabled. The handler runs at lowest priority and takes two paths that can both fire
 * for one event. When the damaged entity is a servant whose owner qualifies, hurt fires defensive
 * effects: a wind horn, a cyclone at the attacker and a wind blast. When the hit was dealt by a
 * qualifying owner or their servant, a chance-based razor wind is cast from the caster. Each cast
 * is gated by allowSummon and wrapped in NightCubeSummonUtil push/pop, and holding the wind staff
 * scales chances and strengths by the configured multiplier.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class WindBookEffects {
    /**
     * Key passed to correctionEnabled on the book context; correction() is true only when this key
     * is enabled.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "wind_book");

    private WindBookEffects() {
    }

    /**
     * Looks up the player's book through ItemEffectQuery and accepts only a WindBookItem stack
     * whose passive has not been switched off with the guide-book toggle; the result is empty when
     * no stack qualifies.
     */
    public static Optional<ItemEffectContext> context(Player player) {
        return ItemEffectQuery.book(player,
                stack -> stack.m_41720_() instanceof WindBookItem && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    /**
     * Both damage paths gate on this, so a wind book that is present but has correction off gives
     * no spell effects.
     */
    public static boolean correction(Player player) {
        return context(player).filter(ctx -> ctx.correctionEnabled(CORRECTION)).isPresent();
    }

    private static boolean isHoldingWindStaff(Player player) {
        return player.m_21205_().m_150930_(ModItems.WIND_STAFF.get())
                || player.m_21206_().m_150930_(ModItems.WIND_STAFF.get());
    }

    /**
     * Applies the configured staffBonusMultiplier only while the wind staff is held. For example,
     * a chance of 0.2 with multiplier 1.5 becomes 0.3, and a chance pushed past 1 always succeeds.
     */
    private static float applyStaffBonus(Player player, float value) {
        return isHoldingWindStaff(player) ? value * Config.FABULOUS_SCROLL.staffBonusMultiplier.get().floatValue() : value;
    }

    /**
     * The integer variant rounds to the nearest whole number: 5 with multiplier 1.5 gives 7.5,
     * which Math.round turns into 8.
     */
    private static int applyStaffBonus(Player player, int value) {
        return isHoldingWindStaff(player) ? Math.round(value * Config.FABULOUS_SCROLL.staffBonusMultiplier.get().floatValue()) : value;
    }

    /**
     * Used on both the direct and the causing entity of a damage source, so hits by razor winds,
     * void slashes or cyclones never start another round of effects.
     */
    private static boolean excluded(Entity entity) {
        return entity instanceof RazorWind || entity instanceof VoidSlash || entity instanceof AbstractCyclone;
    }

    /**
     * At lowest priority, other handlers get to adjust or cancel the event first, and an event
     * that is already cancelled is skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // These checks guard both branches below: the hit must pass BookProcAttribution.eligible,
        // and neither entity on the source may be an excluded projectile.
        if (!BookProcAttribution.eligible(event.getEntity(), event.getSource(), event.getAmount())
                || excluded(event.getSource().m_7640_()) || excluded(event.getSource().m_7639_())) {
            return;
        }
        // Defensive branch. It does not return afterwards, so the offensive branch below can still
        // fire for the same event.
        ServantAttackAttribution servant = ServantAttackAttribution.of(event.getEntity());
        if (servant != null && correction(servant.owner())) {
            hurt(servant.owner(), servant.servant(), event);
        }

        // Offensive branch: it needs an attack attribution whose victim counts as an enemy, an
        // owner with correction on, and a caster that is in a server level.
        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        if (attack == null || !BookProcAttribution.enemy(attack, event.getEntity()) ||
                !correction(attack.owner()) || !(attack.caster().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Player owner = attack.owner();
        // A caster that differs from the owner means a servant dealt the hit, which selects the
        // servant config values instead of the player ones.
        boolean servantAttack = attack.caster() != owner;
        float razorChance = servantAttack ? Config.FABULOUS_SCROLL.servantRazorChance.get().floatValue()
                : Config.FABULOUS_SCROLL.playerRazorChance.get().floatValue();
        if (level.f_46441_.m_188501_() < applyStaffBonus(owner, razorChance)) {
            float ratio = servantAttack ? Config.FABULOUS_SCROLL.servantRazorDamageRatio.get().floatValue()
                    : Config.FABULOUS_SCROLL.playerRazorDamageRatio.get().floatValue();
            float radius = servantAttack ? Config.FABULOUS_SCROLL.servantRazorRadius.get().floatValue()
                    : Config.FABULOUS_SCROLL.playerRazorRadius.get().floatValue();
            // The damage share is truncated to an int before the staff bonus. For example, 9
            // damage at ratio 0.5 gives 4, and with multiplier 1.5, Math.round(6.0) keeps it at 6.
            int potency = applyStaffBonus(owner, (int) (event.getAmount() * ratio));
            SpellStat stats = new RazorWindSpell().defaultStats().setRadius(applyStaffBonus(owner, radius)).setPotency(potency);
            // The cast is skipped when the owner may not summon another projectile. Popping in
            // finally keeps the push/pop attribution balanced even if the spell throws.
            if (NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
                NightCubeSummonUtil.push(attack.caster(), owner, "wind_book");
                try {
                    new RazorWindSpell().SpellResult(level, attack.caster(), owner.m_21205_(), stats);
                } finally {
                    NightCubeSummonUtil.pop();
                }
            }
        }
    }

    /**
     * Each reaction below is gated on its own, so a single hit can produce the horn, a cyclone and
     * a blast together.
     */
    private static void hurt(Player owner, LivingEntity servant, LivingDamageEvent event) {
        if (!(servant.m_9236_() instanceof ServerLevel level)) return;

        // The wind horn has no chance roll; it fires only when the incoming amount is at least the
        // servant's m_21223_() value.
        if (event.getAmount() >= servant.m_21223_() && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            SpellStat stats = new WindHornSpell().defaultStats()
                    .setRadius(applyStaffBonus(owner, Config.FABULOUS_SCROLL.windHornRadius.get().floatValue()))
                    .setDuration(applyStaffBonus(owner, Config.FABULOUS_SCROLL.windHornDuration.get()))
                    .setPotency(applyStaffBonus(owner, Config.FABULOUS_SCROLL.windHornPotency.get()));
            NightCubeSummonUtil.push(servant, owner, "wind_book");
            try {
                new WindHornSpell().SpellResult(level, servant, owner.m_21205_(), stats);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }

        // The counter target defaults to the living causing entity, but an attack attribution
        // replaces it with its caster.
        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        LivingEntity target = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        if (attack != null) {
            target = attack.caster();
        }
        // The target must share this level, pass m_6084_(), and be allied with neither the owner
        // nor the servant before the cyclone chance is rolled.
        if (target != null && target.m_9236_() == level && target.m_6084_()
                && !MobUtil.areAllies(owner, target) && !MobUtil.areAllies(servant, target)
                && level.f_46441_.m_188501_() < applyStaffBonus(owner, Config.FABULOUS_SCROLL.cycloneChance.get().floatValue())) {
            spawnEmpoweredCyclone(level, owner, servant, target,
                    applyStaffBonus(owner, Config.FABULOUS_SCROLL.cyclonePotency.get()),
                    applyStaffBonus(owner, Config.FABULOUS_SCROLL.cycloneDuration.get()),
                    applyStaffBonus(owner, Config.FABULOUS_SCROLL.cycloneRadius.get().floatValue()));
        }

        // The wind blast rolls its own chance and is cast with potency 0 and a staff-boosted
        // range.
        if (level.f_46441_.m_188501_() < applyStaffBonus(owner, Config.FABULOUS_SCROLL.windBlastChance.get().floatValue())
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            SpellStat stats = new WindBlastSpell().defaultStats()
                    .setRange(applyStaffBonus(owner, Config.FABULOUS_SCROLL.windBlastRange.get()))
                    .setPotency(0);
            NightCubeSummonUtil.push(servant, owner, "wind_book");
            try {
                new WindBlastSpell().SpellResult(level, servant, owner.m_21205_(), stats);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
    }

    /**
     * When the wind staff is held, the bonus applies twice: callers already scale the config
     * values, and this method adds 1 to radius and 1 to potency on top.
     */
    private static void spawnEmpoweredCyclone(ServerLevel level, Player owner, LivingEntity source, LivingEntity target,
                                              int potency, int duration, float radius) {
        // A cap of zero or less disables the limit. Otherwise, cyclones owned by this player are
        // counted across every loaded level, and the method returns once the count reaches the
        // cap; with a cap of 3, the third match found stops the spawn.
        int maxCount = Config.FABULOUS_SCROLL.cycloneMaxCount.get();
        if (maxCount > 0) {
            int existing = 0;
            for (ServerLevel loadedLevel : level.m_7654_().m_129785_()) {
                for (Entity entity : loadedLevel.m_8583_()) {
                    if (entity instanceof AbstractCyclone cyclone && !cyclone.m_213877_()
                            && cyclone.getOwnerId() != null && cyclone.getOwnerId().equals(owner.m_20148_())
                            && ++existing >= maxCount) {
                        return;
                    }
                }
            }
        }
        Vec3 direction = target.m_20182_().m_82546_(source.m_20182_()).m_82541_();
        double x = direction.f_82479_;
        double y = direction.f_82480_;
        double z = direction.f_82481_;
        // A FireTornado replaces the plain Cyclone when the owner has the unholy set or a halo.
        AbstractCyclone cyclone = CuriosFinder.hasUnholySet(owner) || CuriosHelper.hasHalo(owner)
                ? new FireTornado(level, owner, x, y, z)
                : new Cyclone(level, owner, x, y, z);
        if (isHoldingWindStaff(owner)) {
            radius += 1.0F;
            potency += 1;
        }
        // With an enchanted focus, potency and duration are multiplied by their level plus one,
        // and radius gains a tenth per level. For example, potency 4 with potency level 2 becomes
        // 12, and radius 2.0 with radius level 3 becomes 2.3.
        if (WandUtil.enchantedFocus(owner)) {
            int potencyLevel = WandUtil.getPotencyLevel(owner) + 1;
            int durationLevel = WandUtil.getLevels(ModEnchantments.DURATION.get(), owner) + 1;
            float radiusLevel = WandUtil.getLevels(ModEnchantments.RADIUS.get(), owner) / 10.0F;
            potency *= potencyLevel;
            duration *= durationLevel;
            radius += radiusLevel;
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
        Vec3 viewVec = source.m_20252_(1.0F);
        // The spawn point is offset from the source by half of viewVec's x and z, and sits 0.2
        // below the source's m_20188_() value.
        cyclone.m_6034_(source.m_20185_() + viewVec.f_82479_ / 2.0D, source.m_20188_() - 0.2D, source.m_20189_() + viewVec.f_82481_ / 2.0D);
        // allowSummon is checked again here, after the cap count, so the cyclone is built but only
        // added to the level when permitted.
        if (NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            NightCubeSummonUtil.push(source, owner, "wind_book");
            try {
                level.m_7967_(cyclone);
                cyclone.m_5496_(ModSounds.WIND.get(), 1.0F, 1.0F);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
    }
}
