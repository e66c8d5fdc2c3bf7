/*
 * Applies the nether scroll's effects through Forge event handlers that share no state except the
 * fixed modifier UUIDs. Merely wearing the scroll gives a nether spell damage modifier on the
 * player, extra servant damage through servantDamageBonus, and a cut in the damage taken by nether
 * servants. The wider "corrected" state also needs correction to be enabled on the slot. It adds
 * armor and toughness to owned nether servants, routes player and servant attacks and hurts to
 * NetherScrollProcs, and lets the bygone book handle target changes. Modifiers are rewritten only
 * when they differ from config, and they are stripped on logout, on leaving the level, or when the
 * conditions lapse.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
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
    public static final double SPELL_DAMAGE_BONUS = 0.5D;
    public static final double SERVANT_DAMAGE_BONUS = 0.5D;
    public static final double SERVANT_RESISTANCE = 0.25D;

    /**
     * The fixed UUIDs let each modifier be found and replaced by id, so repeated refreshes never
     * stack copies.
     */
    public static final UUID ARMOR = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a531");
    public static final UUID TOUGHNESS = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a532");
    public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a533");

    private NetherScrollEffects() {
    }

    // 装备判定：玩家是否装备恶魔断罪。
    public static boolean equipped(ServerPlayer player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof NetherScrollItem).isPresent();
    }

    // 同步属性：刷新玩家掌握的下界魔法属性加成。
    public static void refresh(ServerPlayer player) {
        // Returns early when the player lacks the nether multiplier attribute, so there is nothing
        // to add or remove.
        AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("nether").get());
        if (attribute == null) {
            return;
        }
        if (!equipped(player)) {
            attribute.m_22120_(SPELL_DAMAGE);
            return;
        }
        AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
        // The modifier is replaced only when it is missing or its amount or operation differs from
        // config. For example, an existing 0.5 ADDITION stays while config reads 0.5, and is
        // swapped for a 0.7 one once config changes to 0.7.
        if (current == null
                || current.m_22218_() != Config.read(Config.SCROLLS.netherSpellDamage)
                || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
            attribute.m_22120_(SPELL_DAMAGE);
            attribute.m_22118_(new AttributeModifier(SPELL_DAMAGE, "nether_scroll_spell_damage", Config.read(Config.SCROLLS.netherSpellDamage), AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Handling only the END phase on the server refreshes once per tick, which also picks up
        // config changes without an equip event.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    // 目标切换：装备时由往昔之书处理以该玩家为原目标的仇恨变更。
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // The event is skipped on the client, for players without the scroll, or when the
        // registered bygone book item is not a BygoneBookItem.
        if (event.getEntity().m_9236_().f_46443_
                || !(event.getOriginalTarget() instanceof ServerPlayer player)
                || !equipped(player)
                || !(ModItems.BYGONE_BOOK.get() instanceof BygoneBookItem book)) {
            return;
        }
        book.onChangeTarget(player, ItemStack.f_41583_, event);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The spell modifier is removed when the player logs out, and refresh adds it back on
            // a later tick if the scroll is still worn.
            AttributeInstance attribute = player.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("nether").get());
            if (attribute != null) {
                attribute.m_22120_(SPELL_DAMAGE);
            }
        }
    }

    // 效果启用：检查当前条件并返回结果。
    public static boolean corrected(ServerPlayer player) {
        // Unlike equipped, this also needs correction enabled for CORRECTION on the matched slot,
        // and it is false when no scroll is found.
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof NetherScrollItem)
                .map(context -> context.correctionEnabled(NetherScrollItem.CORRECTION))
                .orElse(false);
    }

    // 属性同步：按下界仆从、拥有者与效果启用状态同步护甲加成。
    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        // This runs for every living entity each server tick, so any entity that fails the checks
        // has its armor and toughness modifiers removed.
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        ServantAttackAttribution attack = ServantAttackAttribution.of(entity);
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
     * The config key is picked by comparing the attribute with the armor one: the armor attribute
     * uses netherArmor and any other attribute uses netherToughness.
     */
    private static void set(LivingEntity entity, net.minecraft.world.entity.ai.attributes.Attribute type, UUID id, boolean active) {
        AttributeInstance attribute = entity.m_21051_(type);
        if (attribute == null) {
            return;
        }
        AttributeModifier previous = attribute.m_22111_(id);
        // When inactive the modifier is removed, which is a no-op if it was never present.
        if (!active) {
            attribute.m_22120_(id);
            return;
        }
        if (previous == null
                || previous.m_22218_() != Config.read(type == Attributes.f_22284_ ? Config.SCROLLS.netherArmor : Config.SCROLLS.netherToughness)
                || previous.m_22217_() != AttributeModifier.Operation.ADDITION) {
            attribute.m_22120_(id);
            attribute.m_22118_(new AttributeModifier(id, "nether_scroll_defense",
                    Config.read(type == Attributes.f_22284_ ? Config.SCROLLS.netherArmor : Config.SCROLLS.netherToughness),
                    AttributeModifier.Operation.ADDITION));
        }
    }

    // 伤害前攻防：按来源判定玩家或仆从的攻击效果。
    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || event.getAmount() <= 0.0F
                || !Float.isFinite(event.getAmount())
                || !NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        // An attack caused by a player returns here whether or not the player is corrected, so the
        // servant path is only tried for other sources.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            if (corrected(player)) {
                NetherScrollProcs.INSTANCE.procPlayerAttack(player, event);
            }
            return;
        }
        ServantAttackAttribution attack = ServantAttackAttribution.from(event.getSource());
        // Servant attacks proc only when the attribution names a server player owner that owns the
        // servant and has correction enabled.
        if (attack != null
                && attack.owner() instanceof ServerPlayer owner
                && GoetyServantHelper.isOwnedByPlayer(attack.servant(), owner)
                && corrected(owner)) {
            NetherScrollProcs.INSTANCE.procServantAttack(owner, attack.servant(), event);
        }
    }

    // 属性同步：读取下界仆从额外攻击倍率。
    public static double servantDamageBonus(ServantAttackAttribution attack) {
        // Returns the configured bonus or 0. It needs only the scroll to be equipped, not
        // corrected, and the servant's resolved schools must contain NETHER.
        return attack != null && attack.servant() instanceof IServant
                && attack.owner() instanceof ServerPlayer player
                && equipped(player)
                && ServantSchool.resolve(attack.servant()).contains(ServantSchool.NETHER)
                ? Config.read(Config.SCROLLS.netherServantDamage) : 0.0D;
    }

    // 受击防护：装备时削弱下界仆从受到的普通伤害。
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ordinaryDefense(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // The resolved schools must include NETHER, and the listed damage types, tags, true damage
        // application and holy armor settlement are all exempt, so only ordinary damage is
        // reduced.
        if (!target.m_9236_().f_46443_
                && Float.isFinite(event.getAmount())
                && event.getAmount() > 0.0F
                && target instanceof IServant
                && ServantSchool.resolve(target).contains(ServantSchool.NETHER)
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
                && !TrueDamageUtils.isApplyingTrueDamage(target)
                && !HolyArmorDotDamageSource.isSettlement(target, source)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)) {
            // This reduction checks only that the owner has the scroll equipped; it does not check
            // correction or ownership through GoetyServantHelper.
            ServantAttackAttribution attack = ServantAttackAttribution.of(target);
            if (attack != null
                    && attack.owner() instanceof ServerPlayer player
                    && equipped(player)) {
                // With LOW priority this scaling runs after normal-priority hurt handlers. For
                // example, with resistance 0.25 an 8 damage hit becomes 8 × 0.75 = 6.
                event.setAmount(event.getAmount() * (float) (1.0D - Config.read(Config.SCROLLS.netherServantResistance)));
            }
        }
    }

    // 受击效果：按来源判定玩家或仆从的受击形态。
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || event.getAmount() <= 0.0F
                || !Float.isFinite(event.getAmount())
                || !NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        // A player target returns here even when not corrected, so a player is never treated as a
        // servant.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (corrected(player)) {
                NetherScrollProcs.INSTANCE.procPlayerHurt(player, event);
            }
            return;
        }
        ServantAttackAttribution attack = ServantAttackAttribution.of(event.getEntity());
        if (attack != null
                && attack.owner() instanceof ServerPlayer owner
                && GoetyServantHelper.isOwnedByPlayer(attack.servant(), owner)
                && corrected(owner)) {
            NetherScrollProcs.INSTANCE.procServantHurt(owner, event);
        }
    }

    // 运行态清理：实体离开世界时移除护甲与韧性加成。
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // The bonuses are cleared when a server-side entity leaves the level, and livingTick adds
        // them back if the entity ticks again and still qualifies.
        if (event.getEntity() instanceof LivingEntity entity && !entity.m_9236_().f_46443_) {
            set(entity, Attributes.f_22284_, ARMOR, false);
            set(entity, Attributes.f_22285_, TOUGHNESS, false);
        }
    }
}
