/*
 * Keeps the Nether scroll's effects in sync on the server through Forge event handlers. Each
 * player tick reconciles an additive nether spell-school modifier with the config. Each living
 * tick does the same for armor and toughness on nether servants whose player owner has the
 * corrected scroll, and logout and level-leave events strip those modifiers again. Damage and hurt
 * events drop client-side, non-positive, non-finite and ineligible hits, then pass the rest to
 * NetherScrollProcs for the player or the servant. A separate lower-priority hurt handler scales
 * down damage taken by nether-school servants, and servantDamageBonus reports the configured bonus
 * to callers.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.book.BygoneBookItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.ServantAffinity;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Nether scroll runtime: the nether spell-school damage modifier for equippers, armor/toughness for
 * owned nether servants, owner and servant procs ({@link NetherScrollProcs}), and the ordinary-defense
 * reduction for nether-school servants.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NetherScrollEffects {
    public static final double SPELL_DAMAGE_BONUS = 0.5D;
    public static final double SERVANT_DAMAGE_BONUS = 0.5D;
    public static final double SERVANT_RESISTANCE = 0.25D;

    /**
     * Fixed modifier ids let each handler find, compare and replace its own modifier on every tick
     * instead of adding another one. ARMOR and TOUGHNESS differ so both can sit on the same
     * servant, and SPELL_DAMAGE marks the player's nether spell-school modifier.
     */
    public static final UUID ARMOR = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a531");
    public static final UUID TOUGHNESS = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a532");
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a533");

    private NetherScrollEffects() {
    }

    /**
     * True when the "goeticlegacy_scroll" curio slot holds a stack whose item is a
     * NetherScrollItem; unlike corrected, it does not look at the correction flag.
     */
    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof NetherScrollItem)
                .isPresent();
    }

    /** Reconciles the nether spell-school damage modifier with the configured value for equippers, or
     *  removes it otherwise. The modifier is replaced by id, so repeated invocation never stacks. */
    public static void refresh(ServerPlayer player) {
        var attr = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("nether").get());
        // A player without the nether spell-school attribute is left untouched, so nothing is
        // added or removed.
        if (attr == null) {
            return;
        }
        if (!equipped(player)) {
            attr.m_22120_(SPELL_DAMAGE);
            return;
        }
        AttributeModifier m = attr.m_22111_(SPELL_DAMAGE);
        // The modifier is rebuilt only when it is missing or stale. With the config at 0.5 and an
        // existing 0.5 ADDITION modifier nothing happens; after the config changes to 0.75, the
        // old modifier is removed and a 0.75 one is added, so config edits take effect on the next
        // tick. Removing first keeps two modifiers from sharing one id.
        if (m == null || m.m_22218_() != Config.<Double>read(Config.SCROLLS.netherSpellDamage) || m.m_22217_() != AttributeModifier.Operation.ADDITION) {
            attr.m_22120_(SPELL_DAMAGE);
            attr.m_22118_(new AttributeModifier(SPELL_DAMAGE, "nether_scroll_spell_damage",
                    Config.<Double>read(Config.SCROLLS.netherSpellDamage), AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase and only for server players, so the modifier
        // follows equipping and unequipping within one tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        refresh(player);
    }

    /** Hands target changes aimed at a Nether equipper to the Bygone Book. */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();
        if (attacker.m_9236_().f_46443_) {
            return;
        }
        // Only target changes whose original target is an equipping server player are forwarded;
        // an equipped scroll is enough here and the correction is not needed.
        if (!(event.getOriginalTarget() instanceof ServerPlayer player) || !equipped(player)) {
            return;
        }
        if (ModItems.BYGONE_BOOK.get() instanceof BygoneBookItem book) {
            // The book handler receives the empty stack rather than a held book stack, and it is
            // called only when the registered item really is a BygoneBookItem.
            book.onChangeTarget(player, ItemStack.f_41583_, event);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Strips the modifier on logout; refresh adds it back on the player's next tick if the
        // scroll is still equipped.
        var attr = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("nether").get());
        if (attr != null) {
            attr.m_22120_(SPELL_DAMAGE);
        }
    }

    /** Whether the equipped Nether scroll has its correction enabled for {@code player}. */
    public static boolean corrected(ServerPlayer player) {
        // Yields false when no Nether scroll is equipped; otherwise it returns the slot context's
        // CORRECTION flag.
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof NetherScrollItem)
                .map(context -> context.correctionEnabled(NetherScrollItem.CORRECTION))
                .orElse(false);
    }

    /** Grants armor/toughness to a nether servant while its owner has the corrected scroll equipped,
     *  and removes them otherwise. */
    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Only server-side IServant entities are handled. Every such entity is reconciled each
        // tick, so the modifiers go away as soon as any condition below stops holding.
        if (entity.m_9236_().f_46443_ || !(entity instanceof IServant)) {
            return;
        }
        boolean grant = false;
        // Granting needs nether affinity, a server-player owner confirmed by GoetyServantHelper,
        // and that owner's scroll with the correction enabled, not merely equipped.
        if (ServantAffinity.NETHER.matches(entity)) {
            var attribution = ServantAttackAttribution.of(entity);
            if (attribution != null && attribution.owner() instanceof ServerPlayer owner) {
                grant = GoetyServantHelper.isOwnedByPlayer(entity, owner) && corrected(owner);
            }
        }
        set(entity, Attributes.f_22284_, ARMOR, grant);
        set(entity, Attributes.f_22285_, TOUGHNESS, grant);
    }

    /** Adds or removes the scroll's additive modifier {@code id} on {@code type}; an existing modifier
     *  with the configured value is left in place so repeated invocation causes no attribute updates. */
    private static void set(LivingEntity entity, Attribute type, UUID id, boolean grant) {
        AttributeInstance attr = entity.m_21051_(type);
        if (attr == null) {
            return;
        }
        AttributeModifier modifier = attr.m_22111_(id);
        if (!grant) {
            if (modifier != null) {
                attr.m_22120_(id);
            }
            return;
        }
        // The amount is picked by attribute: the armor attribute reads netherArmor, and any other
        // type reads netherToughness.
        double amount = Config.read(type == Attributes.f_22284_ ? Config.SCROLLS.netherArmor : Config.SCROLLS.netherToughness);
        // An unchanged ADDITION modifier is kept, so a steady state costs one lookup per tick,
        // while a changed config value replaces the modifier under the same id.
        if (modifier != null && modifier.m_22218_() == amount && modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
            return;
        }
        attr.m_22120_(id);
        attr.m_22118_(new AttributeModifier(id, "nether_scroll_defense", amount, AttributeModifier.Operation.ADDITION));
    }

    /** Dispatches attack procs for a corrected owner's direct hits and for hits by the owner's servants
     *  on non-allied targets in the same level. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Runs at LOWEST priority, so it sees the amount and cancellation left by every other
        // handler. Dead or removed targets, non-positive, infinite or NaN amounts, and sources
        // that NightCubeSummonUtil rejects are skipped.
        if (event.isCanceled() || target.m_9236_().f_46443_ || !target.m_6084_() || target.m_213877_()
                || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())
                || !NightCubeSummonUtil.isEligibleCombatSource(target, event.getSource())) {
            return;
        }
        // Any source whose responsible entity is a server player takes this branch and returns
        // from it, so such hits never reach the servant attribution below.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            // Self-hits, hits across levels, hits on allies, and owners without a corrected scroll
            // are dropped before the proc.
            if (target == attacker || target.m_9236_() != attacker.m_9236_()
                    || MobUtil.areAllies(attacker, target) || !corrected(attacker)) {
                return;
            }
            NetherScrollProcs.INSTANCE.procPlayerAttack(attacker, event);
            return;
        }
        var attribution = ServantAttackAttribution.from(event.getSource());
        if (attribution == null || !(attribution.owner() instanceof ServerPlayer owner)) {
            return;
        }
        // A servant hit procs only when the target is neither the servant nor its owner, all three
        // share one level, the target is allied to neither, ownership is confirmed and the owner's
        // scroll is corrected.
        if (target == attribution.servant() || target == owner || target.m_9236_() != owner.m_9236_()
                || attribution.servant().m_9236_() != target.m_9236_() || MobUtil.areAllies(owner, target)
                || MobUtil.areAllies(attribution.servant(), target)
                || !GoetyServantHelper.isOwnedByPlayer(attribution.servant(), owner)
                || !corrected(owner)) {
            return;
        }
        NetherScrollProcs.INSTANCE.procServantAttack(owner, attribution.servant(), event);
    }

    /** The configured damage bonus for a nether-school servant whose player owner equips the scroll,
     *  otherwise zero. */
    public static double servantDamageBonus(ServantAttackAttribution attribution) {
        // Needs only an equipped scroll, not the correction, and tests the school through
        // ServantSchool rather than ServantAffinity. With netherServantDamage at 0.5, an owned
        // nether-school servant yields 0.5 and anything else yields 0.0.
        return attribution != null && attribution.servant() instanceof IServant && attribution.owner() instanceof ServerPlayer owner && equipped(owner) && ServantSchool.resolve(attribution.servant()).contains(ServantSchool.NETHER) ? Config.<Double>read(Config.SCROLLS.netherServantDamage) : 0.0D;
    }

    /** Reduces ordinary damage taken by nether-school servants whose owner equips the scroll; dismissal,
     *  void, bypassing, true and the listed special damage kinds are left untouched. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ordinaryDefense(LivingHurtEvent event) {
        // At LOW priority this runs after the NORMAL-priority hurt handler below, so servant hurt
        // procs see the amount before this cut.
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // The listed damage kinds bypass the reduction, as do true damage in progress and holy
        // armor settlement; these checks run before the owner is looked up.
        if (target.m_9236_().f_46443_ || !Float.isFinite(event.getAmount())
                || event.getAmount() <= 0.0F || !(target instanceof IServant)
                || !ServantSchool.resolve(target).contains(ServantSchool.NETHER)
                || source.m_276093_(ModDamageSource.DISMISSED)
                || source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268724_)
                || source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_269533_(DamageTypeTags.f_268630_)
                || TrueDamageUtils.isApplyingTrueDamage(target)
                || HolyArmorDotDamageSource.isSettlement(target, source)
                || source.m_276093_(AxisBurrowingConstructs.damageType())
                || source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                || source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                || source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)) {
            return;
        }
        ServantAttackAttribution attribution = ServantAttackAttribution.of(target);
        // Unlike the attack and hurt paths, this needs only an equipped scroll, with no correction
        // check and no GoetyServantHelper ownership check.
        if (attribution != null && attribution.owner() instanceof ServerPlayer owner && equipped(owner)) {
            // Worked example: 10 damage with netherServantResistance at 0.25 becomes 10 × 0.75 =
            // 7.5, and a resistance of 1 would bring it to 0.
            event.setAmount((float) (event.getAmount() * (1.0D - Config.<Double>read(Config.SCROLLS.netherServantResistance))));
        }
    }

    /** Dispatches hurt procs for a corrected owner being hurt and for the owner's servants being hurt. */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Uses the same eligibility filter as damage, but runs at NORMAL priority.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F
                || !Float.isFinite(event.getAmount()) || !NightCubeSummonUtil.isEligibleCombatSource(event.getEntity(), event.getSource())) {
            return;
        }
        // A hurt player procs only with a corrected scroll and never falls through to the servant
        // branch.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (corrected(player)) {
                NetherScrollProcs.INSTANCE.procPlayerHurt(player, event);
            }
            return;
        }
        ServantAttackAttribution attribution = ServantAttackAttribution.of(event.getEntity());
        // Servant hurt procs need a server-player owner, confirmed ownership and a corrected
        // scroll, and the proc receives the owner rather than the servant.
        if (attribution != null && attribution.owner() instanceof ServerPlayer owner
                && GoetyServantHelper.isOwnedByPlayer(attribution.servant(), owner) && corrected(owner)) {
            NetherScrollProcs.INSTANCE.procServantHurt(owner, event);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Strips the armor and toughness modifiers from every server-side living entity leaving
        // the level, whether or not they were granted; set with false does nothing when they are
        // absent.
        if (event.getEntity() instanceof LivingEntity entity && !entity.m_9236_().f_46443_) {
            set(entity, Attributes.f_22284_, ARMOR, false);
            set(entity, Attributes.f_22285_, TOUGHNESS, false);
        }
    }
}
