/*
 * Shared rules for the three jade kinds. wornKinds finds which kinds sit in any curio slot, and
 * resolveActive picks one by the priority CONFLUENT > LUMEN > UMBRA. Servant damage fractions are
 * computed from getLuck and getCurse with config coefficients. syncModifier adds, replaces or
 * removes a single modifier identified by a fixed UUID, keeping attribute instances in step.
 * scanCurioBonuses totals the player's curio modifiers on Attributes.f_22281_ and f_22276_ into
 * CurioBonuses, which applyBonusesToServant scales onto a servant and clearBonusesFromServant
 * removes. The class keeps no state of its own.
 */
package com.renvivel.goeticlegacy.common.item.curios.jade;

import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class JadeAttunement {
    private JadeAttunement() {
    }

    /**
     * Declaration order is not the priority; resolveActive spells the priority out with explicit
     * checks.
     */
    public enum Kind {UMBRA, LUMEN, CONFLUENT}

    // ========= 仆从最终伤害乘区（基于运势/诅咒）=========
    // 光明护符
    private static final UUID LUMEN_SERVANT_DAMAGE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000001");
    // 暗影护符
    private static final UUID UMBRA_SERVANT_DAMAGE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000002");
    // 聚合护符
    private static final UUID CONFLUENT_SERVANT_DAMAGE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000003");

    // 饰品属性「加算」折算（攻击力）
    private static final UUID SERVANT_ATTACK_ADD_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000011");
    // 饰品属性「基乘」折算（攻击力）
    private static final UUID SERVANT_ATTACK_BASE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000012");
    // 饰品属性「总乘」折算（攻击力）
    private static final UUID SERVANT_ATTACK_TOTAL_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000013");
    // 饰品属性「加算」折算（血量）
    private static final UUID SERVANT_HEALTH_ADD_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000021");
    // 饰品属性「基乘」折算（血量）
    private static final UUID SERVANT_HEALTH_BASE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000022");
    // 饰品属性「总乘」折算（血量）
    private static final UUID SERVANT_HEALTH_TOTAL_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000023");

    // ========= UUID映射 =========

    public static UUID uuidFor(Kind kind) {
        // Each kind maps to its own UUID, so the three player damage modifiers can coexist and be
        // removed independently. The switch covers every constant.
        return switch (kind) {
            case LUMEN -> LUMEN_SERVANT_DAMAGE_UUID;
            case UMBRA -> UMBRA_SERVANT_DAMAGE_UUID;
            case CONFLUENT -> CONFLUENT_SERVANT_DAMAGE_UUID;
        };
    }

    // ========= 基础数值读取 =========

    public static double getLuck(LivingEntity entity) {
        if (entity == null) {
            return 0.0;
        }
        // A null entity or a missing f_22286_ instance yields 0.0; otherwise the result is that
        // instance's m_22135_.
        AttributeInstance instance = entity.m_21051_(Attributes.f_22286_);
        return instance == null ? 0.0 : instance.m_22135_();
    }

    public static int getCurse(Player player) {
        if (player == null) {
            return 0;
        }
        // Only null is handled here; everything else is delegated to EnigmaticLegacyHelper.
        return EnigmaticLegacyHelper.getCurseAmountWithFallback(player);
    }

    // ========= 互斥解析（聚合 > 光明 > 暗影）=========

    public static Set<Kind> wornKinds(Player player) {
        // An EnumSet collapses duplicates, so two confluent jades in different slots still yield a
        // single CONFLUENT.
        Set<Kind> worn = EnumSet.noneOf(Kind.class);

        Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(player).resolve();
        // With no curios inventory nothing counts as worn, so resolveActive returns null and
        // isActive is false for every kind.
        if (curiosOptional.isEmpty()) {
            return worn;
        }

        for (Map.Entry<String, ICurioStacksHandler> entry : curiosOptional.get().getCurios().entrySet()) {
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (stack.m_41619_()) {
                    continue;
                }
                // Matching is by item class, and each stack adds at most one kind.
                if (stack.m_41720_() instanceof ConfluentJadeItem) {
                    worn.add(Kind.CONFLUENT);
                } else if (stack.m_41720_() instanceof LumenJadeItem) {
                    worn.add(Kind.LUMEN);
                } else if (stack.m_41720_() instanceof UmbraJadeItem) {
                    worn.add(Kind.UMBRA);
                }
            }
        }

        return worn;
    }

    /**
     * Returns null when no jade is worn. Example: LUMEN and UMBRA worn together resolve to LUMEN.
     */
    public static Kind resolveActive(Player player) {
        Set<Kind> worn = wornKinds(player);
        if (worn.contains(Kind.CONFLUENT)) {
            return Kind.CONFLUENT;
        }
        if (worn.contains(Kind.LUMEN)) {
            return Kind.LUMEN;
        }
        if (worn.contains(Kind.UMBRA)) {
            return Kind.UMBRA;
        }
        return null;
    }

    /**
     * Ignores priority: UMBRA counts as equipped but not active while LUMEN is also worn.
     */
    public static boolean isEquipped(Player player, Kind kind) {
        return wornKinds(player).contains(kind);
    }

    /**
     * Each call rescans every curio slot through wornKinds. A null result equals no kind, so it
     * gives false.
     */
    public static boolean isActive(Player player, Kind kind) {
        return resolveActive(player) == kind;
    }

    // ========= 仆从最终伤害分数计算 =========

    public static double lumenDamageFraction(double luck) {
        // Config holds percent per point, and dividing by 100 gives a fraction: luck 3 at 2 per
        // point gives 0.06.
        return luck * Config.JADE_ATTUNEMENT.luckDamagePercentPerPoint.get() / 100.0;
    }

    /**
     * Same conversion for curse: 4 curses at 5 per curse give 0.2.
     */
    public static double umbraDamageFraction(int curse) {
        return curse * Config.JADE_ATTUNEMENT.curseDamagePercentPerCurse.get() / 100.0;
    }

    public static double confluentDamageFraction(double luck, int curse) {
        double multiplier = Config.JADE_ATTUNEMENT.confluentMultiplier.get();
        // The sum is scaled once: (0.06 + 0.2) * 1.5 = 0.39.
        return (lumenDamageFraction(luck) + umbraDamageFraction(curse)) * multiplier;
    }

    // ========= 属性修饰符同步 =========

    public static void syncModifier(
            LivingEntity entity,
            Attribute attribute,
            UUID uuid,
            String name,
            double amount,
            AttributeModifier.Operation operation) {

        // Entities without this attribute are skipped without any change.
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.m_22111_(uuid);

        // Zero means removal, and callers clear a modifier by syncing 0.0. This path reads neither
        // name nor operation.
        if (amount == 0.0) {
            if (existing != null) {
                instance.m_22120_(uuid);
            }
            return;
        }

        // Exact double equality: an unchanged amount and operation leaves the existing modifier
        // untouched, so repeated syncs with the same values do nothing.
        if (existing != null
                && existing.m_22218_() == amount
                && existing.m_22217_() == operation) {
            return;
        }

        // The old modifier under this UUID is taken off before the new one goes on, so changing
        // 0.3 to 0.35 leaves one modifier holding 0.35.
        if (existing != null) {
            instance.m_22120_(uuid);
        }

        instance.m_22118_(
                new AttributeModifier(uuid, name, amount, operation));
    }

    // ========= 饰品属性扫描（攻击力/血量）=========

    public static final class CurioBonuses {
        /**
         * Addition and base-multiply fields are plain sums of modifier amounts. The multiplyTotal
         * fields hold the product of (1 + amount) minus 1.
         */
        public double attackAddition;
        public double attackMultiplyBase;
        public double attackMultiplyTotal;
        public double healthAddition;
        public double healthMultiplyBase;
        public double healthMultiplyTotal;

        public boolean hasAttack() {
            return attackAddition != 0.0
                    || attackMultiplyBase != 0.0
                    || attackMultiplyTotal != 0.0;
        }

        public boolean hasHealth() {
            return healthAddition != 0.0
                    || healthMultiplyBase != 0.0
                    || healthMultiplyTotal != 0.0;
        }

        public boolean isEmpty() {
            return !hasAttack() && !hasHealth();
        }
    }

    public static CurioBonuses scanCurioBonuses(Player player) {
        // Returned with every field 0.0 when the player has no curios inventory.
        CurioBonuses result = new CurioBonuses();
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOptional.isEmpty()) {
            return result;
        }

        // Total multipliers compound, so they are accumulated as products starting from 1.0.
        double attackTotalFactor = 1.0;
        double healthTotalFactor = 1.0;

        for (Map.Entry<String, ICurioStacksHandler> entry : curiosOptional.get().getCurios().entrySet()) {
            String slotId = entry.getKey();
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (stack.m_41619_()) {
                    continue;
                }

                Multimap<Attribute, AttributeModifier> modifiers;
                try {
                    // Each slot gets its own SlotContext with its slot id and index, so Curios
                    // reports the modifiers that stack gives in that slot.
                    SlotContext slotContext = new SlotContext(slotId, player, i, false, false);
                    // A random UUID is passed per stack; only the amounts and operations of the
                    // returned modifiers are read.
                    modifiers = CuriosApi.getAttributeModifiers(slotContext, UUID.randomUUID(), stack);
                } catch (RuntimeException ignored) {
                    continue;
                }

                for (Map.Entry<Attribute, AttributeModifier> modifierEntry : modifiers.entries()) {
                    Attribute attribute = modifierEntry.getKey();
                    AttributeModifier modifier = modifierEntry.getValue();
                    double amount = modifier.m_22218_();
                    if (Attributes.f_22281_.equals(attribute)) {
                        switch (modifier.m_22217_()) {
                            case ADDITION -> result.attackAddition += amount;
                            case MULTIPLY_BASE -> result.attackMultiplyBase += amount;
                            // Two totals of 0.2 and 0.5 give 1.2 * 1.5 = 1.8, stored below as 0.8
                            // rather than 0.7.
                            case MULTIPLY_TOTAL -> attackTotalFactor *= 1.0 + amount;
                        }
                    } else if (Attributes.f_22276_.equals(attribute)) {
                        switch (modifier.m_22217_()) {
                            case ADDITION -> result.healthAddition += amount;
                            case MULTIPLY_BASE -> result.healthMultiplyBase += amount;
                            case MULTIPLY_TOTAL -> healthTotalFactor *= 1.0 + amount;
                        }
                    }
                }
            }
        }

        // Converts the product back to amount form so it can be applied as one MULTIPLY_TOTAL
        // modifier.
        result.attackMultiplyTotal = attackTotalFactor - 1.0;
        result.healthMultiplyTotal = healthTotalFactor - 1.0;
        return result;
    }

    // ========= 仆从属性注入 =========

    public static void applyBonusesToServant(LivingEntity servant, CurioBonuses bonuses) {
        // Config ratios scale every field: attackAddition 4 at ratio 0.5 becomes a 2.0 ADDITION
        // modifier on the servant.
        double attackRatio = Config.JADE_ATTUNEMENT.attackDamageToServantRatio.get();
        double healthRatio = Config.JADE_ATTUNEMENT.maxHealthToServantRatio.get();

        // Each field has its own UUID and matching operation, so the six modifiers update
        // independently and a zero field removes only its own modifier.
        syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_ADD_UUID, "jade_servant_attack",
                bonuses.attackAddition * attackRatio, AttributeModifier.Operation.ADDITION);
        syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_BASE_UUID, "jade_servant_attack_base",
                bonuses.attackMultiplyBase * attackRatio, AttributeModifier.Operation.MULTIPLY_BASE);
        // Scales the already-combined total: 0.8 at ratio 0.5 becomes 0.4.
        syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_TOTAL_UUID, "jade_servant_attack_total",
                bonuses.attackMultiplyTotal * attackRatio, AttributeModifier.Operation.MULTIPLY_TOTAL);

        syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_ADD_UUID, "jade_servant_health",
                bonuses.healthAddition * healthRatio, AttributeModifier.Operation.ADDITION);
        syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_BASE_UUID, "jade_servant_health_base",
                bonuses.healthMultiplyBase * healthRatio, AttributeModifier.Operation.MULTIPLY_BASE);
        syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_TOTAL_UUID, "jade_servant_health_total",
                bonuses.healthMultiplyTotal * healthRatio, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    public static void clearBonusesFromServant(LivingEntity servant) {
        // The same six UUIDs with 0.0, which syncModifier turns into removals of whatever
        // applyBonusesToServant added.
        syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_ADD_UUID, "jade_servant_attack",
                0.0, AttributeModifier.Operation.ADDITION);
        syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_BASE_UUID, "jade_servant_attack_base",
                0.0, AttributeModifier.Operation.MULTIPLY_BASE);
        syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_TOTAL_UUID, "jade_servant_attack_total",
                0.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_ADD_UUID, "jade_servant_health",
                0.0, AttributeModifier.Operation.ADDITION);
        syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_BASE_UUID, "jade_servant_health_base",
                0.0, AttributeModifier.Operation.MULTIPLY_BASE);
        syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_TOTAL_UUID, "jade_servant_health_total",
                0.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
}
