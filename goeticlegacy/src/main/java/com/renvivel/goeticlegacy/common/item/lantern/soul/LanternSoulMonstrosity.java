/*
 * Handles the Redstone Monstrosity soul's passive and active parts for players on the server.
 * While the soul is active, refresh keeps two MULTIPLY_TOTAL 0.25 modifiers on a pair of
 * attributes. hurt scales ordinary damage of one tag, doubling what a carrier deals and quartering
 * what a carrier takes. activate fires scatter bombs and starts a 1,200-count cooldown, stored as
 * an int under PlayerPersisted in the player's persistent data. onlineTick counts it down and
 * cloneCooldown carries it over to a replacement player object.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.projectiles.ScatterBomb;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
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

/** Redstone Monstrosity soul armor plus its online-tick item cooldown. */
public final class LanternSoulMonstrosity {
    private static final String COOLDOWN = "goeticlegacy:lantern_monstrosity_online_ticks";
    private static final UUID ARMOR = UUID.fromString("aa51a231-c729-4f23-8eca-d4db42d82780");
    private static final UUID TOUGHNESS = UUID.fromString("f23c120f-b8e8-40f2-ac48-4729b160d317");

    private LanternSoulMonstrosity() {}

    /**
     * The final identity check rejects any player object other than the one the m_20148_ lookup
     * returns.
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
        if (!player.f_8924_.m_18695_()) return;
        boolean active = passive(player);
        set(player, Attributes.f_22284_, ARMOR, active);
        set(player, Attributes.f_22285_, TOUGHNESS, active);
    }

    public static void clear(ServerPlayer player) {
        set(player, Attributes.f_22284_, ARMOR, false);
        set(player, Attributes.f_22285_, TOUGHNESS, false);
    }

    /**
     * A matching modifier is left alone, and any other one under this id is removed first. So the
     * attribute holds at most one modifier under this id.
     */
    private static void set(ServerPlayer player, Attribute attribute, UUID id, boolean active) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        if (active && old != null && old.m_22218_() == 0.25d
            && old.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) return;
        if (old != null) instance.m_22120_(id);
        if (active) {
            // MULTIPLY_TOTAL 0.25 raises the final value by a quarter, for example 8 to 10.
            instance.m_22118_(new AttributeModifier(id, "goeticlegacy:lantern_soul/redstone_monstrosity",
                0.25d, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
        if (event.getEntity().m_9236_().f_46443_) return;
        // Refreshing here brings the target's modifiers in line with its current souls before the
        // amount is scaled.
        if (event.getEntity() instanceof ServerPlayer target) refresh(target);
        DamageSource source = event.getSource();
        if (!source.m_269533_(DamageTypeTags.f_268415_) || !ordinary(event.getEntity(), source)) return;
        double amount = event.getAmount();
        // The bonus applies when the direct entity is absent, not living, or the attacker itself.
        // So a hit made through another living entity is not doubled.
        if (source.m_7639_() instanceof ServerPlayer attacker && passive(attacker)
            && (!(source.m_7640_() instanceof LivingEntity direct) || direct == attacker)) {
            amount *= 2.0d;
        }
        // Both factors can apply: 8 becomes 16 for a carrier attacker, then 4 for a carrier
        // target.
        if (event.getEntity() instanceof ServerPlayer target && passive(target)) amount *= 0.25d;
        // Clamping to Float.MAX_VALUE stops the cast from turning a huge double into infinity.
        event.setAmount((float) Math.min(Float.MAX_VALUE, amount));
    }

    private static boolean ordinary(LivingEntity target, DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_) && !source.m_269533_(DamageTypeTags.f_268437_)
            && !source.m_269533_(DamageTypeTags.f_268630_) && !source.m_276093_(ModDamageSource.DISMISSED)
            && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_)
            && !TrueDamageUtils.isApplyingTrueDamage(target)
            && !HolyArmorDotDamageSource.isSettlement(target, source)
            && !ChainDamageSource.isThunderChain(source);
    }

    @Nullable
    private static CompoundTag saved(ServerPlayer player, boolean create) {
        CompoundTag root = player.getPersistentData();
        // A PlayerPersisted entry that is not a compound (NBT type 10) makes the lookup fail
        // rather than being replaced.
        if (root.m_128441_("PlayerPersisted") && !root.m_128425_("PlayerPersisted", 10)) return null;
        if (!root.m_128441_("PlayerPersisted")) {
            if (!create) return null;
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag saved = root.m_128469_("PlayerPersisted");
        // A COOLDOWN entry of any type other than int (type 3) also gives null. A missing entry is
        // allowed and reads as 0.
        return saved.m_128441_(COOLDOWN) && !saved.m_128425_(COOLDOWN, 3) ? null : saved;
    }

    public static int itemCooldownRemaining(ServerPlayer player) {
        CompoundTag data = saved(player, false);
        // Every read clamps the stored value to 0..1200, so an edited tag cannot go negative or
        // exceed a full cooldown.
        return data == null ? 0 : Math.max(0, Math.min(1_200, data.m_128451_(COOLDOWN)));
    }

    public static boolean activate(ServerPlayer player) {
        if (!valid(player)) return false;
        // The soul is looked up in LanternSoulActiveDispatcher.activeSources, not in the carrier
        // policy list that passive reads.
        LanternSoulCarrierPolicy.ActiveSoul soul = LanternSoulActiveDispatcher.activeSources(player).stream()
            .filter(found -> found.kind() == LanternSoulKind.REDSTONE_MONSTROSITY)
            .findFirst().orElse(null);
        if (soul == null) return false;
        CompoundTag saved = saved(player, true);
        if (saved == null) return false;
        int remaining = Math.max(0, Math.min(1_200, saved.m_128451_(COOLDOWN)));
        if (remaining > 0) {
            PacketShowPrefabMessage.sendToPlayer(player, "message.goeticlegacy.monstrosity.cooldown",
                1, 80, (remaining + 19) / 20);
            return false;
        }
        boolean corrected = soul.context().correctionEnabled(LanternSoulKind.REDSTONE_MONSTROSITY.correction());
        // The cooldown is written before any bomb spawns, so a refused spawn still costs the full
        // 1,200.
        saved.m_128405_(COOLDOWN, 1_200);
        // A corrected soul fires 5 bombs; an uncorrected one fires 3.
        for (int index = 0; index < (corrected ? 5 : 3); index++) {
            ScatterBomb bomb = new ScatterBomb(player, player.m_9236_());
            bomb.m_37251_(player, player.m_146909_() - 20.0f, player.m_146908_(), 0.0f, 1.0f, 30.0f);
            // A bomb the level refuses is discarded, and activate still returns true.
            if (!player.m_284548_().m_7967_(bomb)) bomb.m_146870_();
        }
        return true;
    }

    public static void onlineTick(ServerPlayer player) {
        CompoundTag saved = saved(player, false);
        if (saved == null) return;
        int remaining = Math.max(0, Math.min(1_200, saved.m_128451_(COOLDOWN)));
        // Each call subtracts one, so the cooldown moves only while something calls this. 1,200
        // calls clear a full cooldown.
        if (remaining > 0) saved.m_128405_(COOLDOWN, remaining - 1);
    }

    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        CompoundTag before = saved(original, false);
        // Copies only when the original holds an int cooldown, clamping the value on the way.
        if (before != null && before.m_128425_(COOLDOWN, 3)) {
            CompoundTag after = saved(replacement, true);
            if (after != null) {
                after.m_128405_(COOLDOWN, Math.max(0, Math.min(1_200, before.m_128451_(COOLDOWN))));
            }
        }
        // Both player objects lose the armor modifiers; the replacement regains them only when
        // refresh runs for it.
        clear(original);
        clear(replacement);
    }
}
