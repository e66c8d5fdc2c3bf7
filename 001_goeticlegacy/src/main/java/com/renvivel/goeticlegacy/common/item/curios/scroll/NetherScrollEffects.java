/*
 * Keeps the nether scroll's effects in sync on the server. A player wearing a NetherScrollItem in
 * the scroll curio slot gets a modifier on the nether spell school damage multiplier.
 * Nether-school servants of that player take less ordinary damage, and servantDamageBonus reports
 * an extra damage share. When the scroll's correction toggle is on, nether servants the player
 * owns also get fixed armor and toughness modifiers, and attack and hurt events on the player or
 * those servants are passed to the Blazing Core procs. Modifiers use fixed UUIDs, so tick, logout
 * and leave-level handlers can find, replace or remove them.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.book.BygoneBookItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.BlazingCoreContent;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NetherScrollEffects {
    /**
     * Flat ADDITION to the nether spell multiplier, so a multiplier value of 1.0 would read 1.5.
     */
    public static final double SPELL_DAMAGE_BONUS = 0.5D;
    /**
     * Returned by servantDamageBonus and shown in the item tooltip. Applying it is left to whoever
     * calls that method.
     */
    public static final double SERVANT_DAMAGE_BONUS = 0.5D;
    /**
     * Share cut from ordinary damage in ordinaryDefense: the amount is multiplied by 0.75, so 8
     * becomes 6.
     */
    public static final double SERVANT_RESISTANCE = 0.25D;
    /**
     * Fixed ids let the same modifier be found and replaced on later ticks instead of stacking.
     * ARMOR and TOUGHNESS go on servants, and SPELL_DAMAGE goes on the player.
     */
    public static final UUID ARMOR = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a531");
    public static final UUID TOUGHNESS = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a532");
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a533");

    private NetherScrollEffects() {
    }

    /**
     * Checks only that a NetherScrollItem is in the scroll slot. Unlike corrected, it ignores the
     * correction toggle.
     */
    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(
                player,
                "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof NetherScrollItem
        ).isPresent();
    }

    /**
     * Runs every tick. It removes the bonus when the scroll is not equipped, leaves an exact 0.5
     * ADDITION modifier alone, and otherwise replaces whatever sits under the id, so a changed
     * amount or operation is overwritten rather than doubled.
     */
    public static void refresh(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS
                .get("nether")
                .get());
        // A player without the nether school attribute has nothing to sync.
        if (attribute == null) {
            return;
        }
        if (!equipped(player)) {
            attribute.m_22120_(SPELL_DAMAGE);
            return;
        }
        AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
        if (current != null
                && current.m_22218_() == SPELL_DAMAGE_BONUS
                && current.m_22217_() == AttributeModifier.Operation.ADDITION) {
            return;
        }
        // The old modifier is removed before adding, because the attribute will not accept a
        // second modifier with an id it already holds.
        attribute.m_22120_(SPELL_DAMAGE);
        attribute.m_22118_(new AttributeModifier(
                SPELL_DAMAGE,
                "nether_scroll_spell_damage",
                SPELL_DAMAGE_BONUS,
                AttributeModifier.Operation.ADDITION
        ));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and server players are handled, so the check runs once per tick on
        // the server.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // Acts only on the server, when the entity's previous target was a player wearing the
        // scroll.
        if (event.getEntity().m_9236_().f_46443_
                || !(event.getOriginalTarget() instanceof ServerPlayer player)
                || !equipped(player)) {
            return;
        }
        if (ModItems.BYGONE_BOOK.get() instanceof BygoneBookItem book) {
            // Runs the Bygone Book's target-change logic for the scroll wearer, passing an empty
            // stack in place of a book item.
            book.onChangeTarget(player, ItemStack.f_41583_, event);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the spell modifier as the player leaves. After the next login, the first tick
        // adds it back if the scroll is still worn.
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS
                    .get("nether")
                    .get());
            if (attribute != null) {
                attribute.m_22120_(SPELL_DAMAGE);
            }
        }
    }

    /**
     * Like equipped, but also requires the scroll's toggle for CORRECTION to be on. It yields
     * false when no scroll is found.
     */
    public static boolean corrected(final ServerPlayer player) {
        return ItemEffectQuery.curio(
                        player,
                        "goeticlegacy_scroll",
                        stack -> stack.m_41720_() instanceof NetherScrollItem
                )
                .map(context -> context.correctionEnabled(NetherScrollItem.CORRECTION))
                .orElse(false);
    }

    /**
     * Runs for every living entity on each server tick and recomputes whether the defense
     * modifiers apply. The modifiers drop on the first tick after any condition fails, for example
     * when the owner unequips the scroll or turns correction off.
     */
    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        ServantAttackAttribution attack = ServantAttackAttribution.of(entity);
        // The entity must be a nether-affinity servant whose attributed owner is a ServerPlayer
        // that owns it and has correction enabled.
        boolean active = entity instanceof IServant
                && ServantAffinity.NETHER.matches(entity)
                && attack != null
                && attack.owner() instanceof ServerPlayer player
                && GoetyServantHelper.isOwnedByPlayer(entity, player)
                && corrected(player);
        set(entity, Attributes.f_22284_, ARMOR, active);
        set(entity, Attributes.f_22285_, TOUGHNESS, active);
    }

    /**
     * Brings one fixed-id modifier into line with active. It removes the modifier when inactive;
     * when active, it re-adds +6.0 ADDITION only if the modifier is missing or differs, so steady
     * ticks leave it untouched.
     */
    private static void set(
            LivingEntity entity,
            Attribute type,
            UUID id,
            boolean active
    ) {
        AttributeInstance attribute = entity.m_21051_(type);
        if (attribute == null) {
            return;
        }
        AttributeModifier previous = attribute.m_22111_(id);
        if (!active) {
            attribute.m_22120_(id);
        } else if (previous == null
                || previous.m_22218_() != 6.0D
                || previous.m_22217_() != AttributeModifier.Operation.ADDITION) {
            attribute.m_22120_(id);
            attribute.m_22118_(
                    new AttributeModifier(id, "nether_scroll_defense", 6.0D, AttributeModifier.Operation.ADDITION)
            );
        }
    }

    /**
     * Handles damage dealt. A player attacker with correction triggers the player-attack proc;
     * otherwise an attributed servant whose owning player has correction triggers the
     * servant-attack proc.
     */
    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        // Skips the client side, zero or negative amounts, and NaN or infinite amounts.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())) {
            return;
        }
        // Sources that NightCubeSummonUtil rules out never trigger a proc.
        if (!NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            if (corrected(player)) {
                BlazingCoreContent.INSTANCE.procPlayerAttack(player, ItemStack.f_41583_, event);
            }
            // A player source ends handling here even without correction, so the servant branch
            // only sees non-player sources.
            return;
        }
        ServantAttackAttribution attack = ServantAttackAttribution.from(event.getSource());
        if (attack != null
                && attack.owner() instanceof ServerPlayer owner
                && GoetyServantHelper.isOwnedByPlayer(attack.servant(), owner)
                && corrected(owner)) {
            BlazingCoreContent.INSTANCE.procServantAttack(owner, attack.servant(), event);
        }
    }

    /**
     * Returns 0.5 when the attacker is a nether-school servant whose owner wears the scroll, and
     * 0.0 otherwise, including for a null attack. Correction is not required here.
     */
    public static double servantDamageBonus(ServantAttackAttribution attack) {
        return attack != null
                && attack.servant() instanceof IServant
                && attack.owner() instanceof ServerPlayer player
                && equipped(player)
                && ServantSchool.resolve(attack.servant()).contains(ServantSchool.NETHER)
                ? SERVANT_DAMAGE_BONUS
                : 0.0D;
    }

    // Reduces ordinary damage taken by nether servants; unblockable and true damage is left untouched.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ordinaryDefense(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Besides client-side and invalid amounts, it skips entities that are not nether-school
        // servants. It also skips dismissal, two vanilla damage types, two vanilla damage tags,
        // true damage in progress, holy armor settlement, and the burrowing, meteor percent,
        // gale's wake true and divine spear piercing types.
        if (target.m_9236_().f_46443_
                || !Float.isFinite(event.getAmount())
                || event.getAmount() <= 0.0F
                || !(target instanceof IServant)
                || !ServantSchool.resolve(target).contains(ServantSchool.NETHER)
                || source.m_276093_(ModDamageSource.DISMISSED)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)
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
        ServantAttackAttribution attack = ServantAttackAttribution.of(target);
        // Requires only that the attributed owner is a ServerPlayer wearing the scroll.
        if (attack != null
                && attack.owner() instanceof ServerPlayer player
                && equipped(player)) {
            // At LOW priority this scales the amount left after normal-priority handlers have run,
            // so 10 becomes 7.5.
            event.setAmount(event.getAmount() * (float) (1.0D - SERVANT_RESISTANCE));
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())) {
            return;
        }
        if (!NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            if (corrected(player)) {
                BlazingCoreContent.INSTANCE.procPlayerHurt(player, ItemStack.f_41583_, event);
            }
            // A hurt player never reaches the servant branch, whether or not correction is on.
            return;
        }
        ServantAttackAttribution attack = ServantAttackAttribution.of(event.getEntity());
        if (attack != null
                && attack.owner() instanceof ServerPlayer owner
                && GoetyServantHelper.isOwnedByPlayer(attack.servant(), owner)
                && corrected(owner)) {
            BlazingCoreContent.INSTANCE.procServantHurt(owner, ItemStack.f_41583_, event);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Strips both defense modifiers from any living entity leaving the level, so none stay
        // attached while the entity is away.
        if (event.getEntity() instanceof LivingEntity entity && !entity.m_9236_().f_46443_) {
            set(entity, Attributes.f_22284_, ARMOR, false);
            set(entity, Attributes.f_22285_, TOUGHNESS, false);
        }
    }
}
