package com.renvivel.goeticlegacy.common.nightcube.api;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * 盒子对玩家属性的修改集合，按操作类型分组聚合。
 * 盒子内容可通过
 * {@link INightCubeContent#applyAttributes(net.minecraft.world.entity.player.Player, net.minecraft.world.item.ItemStack, NightCubeAttributeBundle)}
 * 向此集合添加需要修改的属性条目。
 *
 * <p>每条条目由属性类型（{@link Attribute}）、数值（{@code double}）和修改操作类型
 * （{@link AttributeModifier.Operation}）组成。
 */
public class NightCubeAttributeBundle {

    /** 内部数据存储：操作类型 → (属性 → 数值)。 */
    private final Map<AttributeModifier.Operation, Map<Attribute, Double>> data = new EnumMap<>(AttributeModifier.Operation.class);

    /**
     * 向集合添加一条属性修正条目。
     * 若同一属性和操作已有条目，数值将累加。
     *
     * @param attribute 要修改的属性类型
     * @param value     修改数值
     * @param op        修改操作（加法、基础乘法、总计乘法）
     */
    public void add(Attribute attribute, double value, AttributeModifier.Operation op) {
        // Inner maps are created lazily per operation. Repeated adds for one attribute and
        // operation are summed: ADDITION 0.1 then 0.2 gives 0.3.
        data.computeIfAbsent(op, k -> new HashMap<>()).merge(attribute, value, Double::sum);
    }

    /** 最终伤害加成（非属性，累加；由盒子交给最终伤害处理）。 */
    private double finalDamageBonus;
    /** 仆从穿透真实伤害比例（非属性，累加；由盒子交给仆从真实伤害处理）。 */
    private double servantPiercingBonus;

    public void addFinalDamageBonus(double value) {
        finalDamageBonus += value;
    }

    public double getFinalDamageBonus() {
        return finalDamageBonus;
    }

    public void addServantPiercingBonus(double value) {
        servantPiercingBonus += value;
    }

    public double getServantPiercingBonus() {
        return servantPiercingBonus;
    }

    /**
     * 获取指定操作类型下的所有属性修正条目。
     *
     * @param op 操作类型
     * @return 不可变的属性映射；无对应条目时返回空映射
     */
    public Map<Attribute, Double> getByOperation(AttributeModifier.Operation op) {
        // This is a read-only view over the live inner map. Later adds to an existing operation
        // show through it.
        return Collections.unmodifiableMap(data.getOrDefault(op, Collections.emptyMap()));
    }

    /**
     * 遍历所有属性修正条目。
     *
     * @param consumer 回调接口，接收 (操作类型, 属性, 数值)
     */
    public void forEach(TriConsumer<AttributeModifier.Operation, Attribute, Double> consumer) {
        // Operations are visited in enum order because of EnumMap. Attributes within one operation
        // come in HashMap order, which is unspecified.
        data.forEach((op, attrMap) -> attrMap.forEach((attr, value) -> consumer.accept(op, attr, value)));
    }

    /**
     * 所有条目数值统一乘以给定倍率。
     *
     * @param factor 乘数
     */
    public void multiplyAll(double factor) {
        if (factor == 1.0) return;
        // Scales in place: 0.3 with factor 2 becomes 0.6. A factor of 0 keeps every entry at value
        // zero rather than removing it.
        data.forEach((op, attrMap) -> attrMap.replaceAll((attr, value) -> value * factor));
    }

    /**
     * 三参数回调接口，用于遍历属性修正条目。
     */
    @FunctionalInterface
    public interface TriConsumer<A, B, C> {
        /**
         * 处理一条属性修正条目。
         *
         * @param op        操作类型
         * @param attribute 属性类型
         * @param value     修改数值
         */
        void accept(A op, B attribute, C value);
    }
}
