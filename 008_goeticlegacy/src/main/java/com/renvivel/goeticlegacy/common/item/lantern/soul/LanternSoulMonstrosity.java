/*
 * Applies the REDSTONE_MONSTROSITY lantern soul's effects to server players: two MULTIPLY_TOTAL
 * attribute modifiers while the soul is carried and active, scaled damage for sources tagged
 * f_268415_, and an activated burst of ScatterBomb projectiles. The passive parts decide whether
 * the soul counts through LanternSoulCarrierPolicy.active, and activation decides through
 * LanternSoulActiveDispatcher.activeSources. hurt calls refresh on any player target, so the
 * modifiers are re-synced whenever that player is damaged, while clear and cloneCooldown strip
 * them outright. Modifier amounts, multipliers, bomb counts and the cooldown are read from Config
 * on each call.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.projectiles.ScatterBomb;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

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
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulMonstrosity {
    /**
     * Fixed ids let set find, compare and remove the same modifier across calls instead of
     * stacking new ones.
     */
    private static final UUID ARMOR = UUID.fromString("aa51a231-c729-4f23-8eca-d4db42d82780");
    private static final UUID TOUGHNESS = UUID.fromString("f23c120f-b8e8-40f2-ac48-4729b160d317");

    private LanternSoulMonstrosity() {}

    /**
     * Requires the f_8924_ check to pass, a player that passes m_6084_ and fails m_213877_ and
     * m_5833_, and that the player list still maps this UUID to this exact instance, so a replaced
     * player object is rejected.
     */
    private static boolean valid(ServerPlayer player) {
        return player.f_8924_.m_18695_() && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    private static boolean passive(ServerPlayer player) {
        return valid(player) && LanternSoulCarrierPolicy.active(player).stream()
                .anyMatch(soul -> soul.kind() == LanternSoulKind.REDSTONE_MONSTROSITY);
    }

    public static void refresh(ServerPlayer player) {
        // Returns without touching modifiers when the f_8924_ check fails; clear has no such
        // guard.
        if (!player.f_8924_.m_18695_()) return;
        boolean active = passive(player);
        set(player, Attributes.f_22284_, ARMOR, active);
        set(player, Attributes.f_22285_, TOUGHNESS, active);
    }

    public static void clear(ServerPlayer player) {
        set(player, Attributes.f_22284_, ARMOR, false);
        set(player, Attributes.f_22285_, TOUGHNESS, false);
    }

    // Keeps the modifier only while active, replacing it when the configured amount changed.
    private static void set(ServerPlayer player, Attribute type, UUID id, boolean active) {
        AttributeInstance attribute = player.m_21051_(type);
        // A player lacking the attribute is skipped silently.
        if (attribute == null) return;
        AttributeModifier before = attribute.m_22111_(id);
        // Only the attribute equal to f_22284_ reads monstrosityArmor; any other type, here
        // f_22285_, reads monstrosityToughness.
        double amount = Config.read(type == Attributes.f_22284_ ? Config.LANTERN_SOULS.monstrosityArmor
                : Config.LANTERN_SOULS.monstrosityToughness);
        // Skipping when the stored modifier already has the same amount and operation avoids a
        // remove and re-add on every refresh; the amount is compared exactly, so any config change
        // forces a replacement.
        if (active && before != null && before.m_22218_() == amount && before.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) return;
        // Removal serves both deactivation and replacement, keeping at most one modifier per id
        // when the amount changed.
        if (before != null) attribute.m_22120_(id);
        if (active) attribute.m_22118_(new AttributeModifier(id, "goeticlegacy:lantern_soul/redstone_monstrosity", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    public static void hurt(LivingHurtEvent event) {
        // Cancelled events, non-finite or non-positive amounts, and events whose entity level has
        // f_46443_ set are left alone.
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
                || event.getEntity().m_9236_().f_46443_) return;
        // Refreshing runs before the tag check, so any damage to a player re-syncs its modifiers,
        // not only tagged damage.
        if (event.getEntity() instanceof ServerPlayer target) refresh(target);
        DamageSource source = event.getSource();
        if (!source.m_269533_(DamageTypeTags.f_268415_)) return;
        double amount = event.getAmount();
        ServerPlayer attacker = LanternSoulPlayerDamage.player(event.getEntity(), source);
        // The attacker multiplier applies only when LanternSoulPlayerDamage.player resolves a
        // causing player that passes its proc filters; the target multiplier applies
        // independently, so both can stack on one hit, e.g. 10 damage with multipliers 1.5 and 0.5
        // becomes 10 × 1.5 × 0.5 = 7.5.
        if (attacker != null && passive(attacker)) {
            amount *= Config.read(Config.LANTERN_SOULS.monstrosityExplosionDamage).floatValue();
        }
        if (event.getEntity() instanceof ServerPlayer target && ordinary(target, source) && passive(target)) {
            amount *= Config.read(Config.LANTERN_SOULS.monstrosityExplosionTaken).floatValue();
        }
        // Clamping to Float.MAX_VALUE keeps a large double product from turning into infinity when
        // cast back to float.
        event.setAmount((float) Math.min(Float.MAX_VALUE, amount));
    }

    /**
     * Sources with any of three tags, three listed damage types, active true-damage application on
     * the target, holy-armor settlement or thunder-chain damage keep their amount on the target
     * side.
     */
    private static boolean ordinary(LivingEntity target, DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268437_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !TrueDamageUtils.isApplyingTrueDamage(target)
                && !HolyArmorDotDamageSource.isSettlement(target, source)
                && !ChainDamageSource.isThunderChain(source);
    }

    public static boolean activate(ServerPlayer player) {
        if (!valid(player)) return false;
        // Only the first matching active source is used; none means nothing happens and false is
        // returned.
        var soul = LanternSoulActiveDispatcher.activeSources(player).stream()
                .filter(source -> source.kind() == LanternSoulKind.REDSTONE_MONSTROSITY).findFirst().orElse(null);
        if (soul == null) return false;
        // The correction flag of that source selects between the corrected and normal bomb counts.
        boolean corrected = soul.context().correctionEnabled(LanternSoulKind.REDSTONE_MONSTROSITY.correction());
        // A false result from tryStart means no cooldown was started; no bombs spawn and false is
        // returned.
        if (!LanternItemCooldowns.tryStart(player, LanternSoulKind.REDSTONE_MONSTROSITY,
                Config.read(Config.LANTERN_SOULS.monstrosityCooldownTicks))) {
            return false;
        }
        // A count of zero or less spawns nothing but still consumes the cooldown and returns true.
        int count = Config.read(corrected ? Config.LANTERN_SOULS.monstrosityCorrectedBombCount
                : Config.LANTERN_SOULS.monstrosityBombCount);
        for (int i = 0; i < count; i++) {
            ScatterBomb bomb = new ScatterBomb(player, player.m_9236_());
            bomb.m_37251_(player, player.m_146909_() - 20.0F, player.m_146908_(), 0.0F, 1.0F, 30.0F);
            // A bomb that m_7967_ refuses is discarded through m_146870_ rather than left behind.
            if (!player.m_284548_().m_7967_(bomb)) bomb.m_146870_();
        }
        return true;
    }

    /**
     * Strips the modifiers from both the old and the new player object; the replacement gets them
     * back on its next refresh if the soul is still active.
     */
    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        clear(original);
        clear(replacement);
    }
}
