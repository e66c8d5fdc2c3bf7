package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.entities.IOwned;

import net.minecraft.world.entity.Entity;

/**
 * 统一判断"是否为临时召唤物"的工具类。
 *
 * <p>判定维度：
 * <ul>
 *   <li>Goety：{@link IOwned} 实体的 {@code hasLifespan()} 或 {@code getLifespan()} > 0；</li>
 *   <li>Iron Spells：{@code IMagicSummon} 标记接口。</li>
 * </ul>
 */
public final class TemporarySummonUtil {

    private TemporarySummonUtil() {
    }

    /**
     * 判断实体是否为临时召唤物。
     */
    public static boolean isTemporarySummon(Entity entity) {
        if (entity instanceof IOwned owned) {
            // A positive remaining lifespan is enough even when hasLifespan is false. An IOwned
            // that fails both checks still gets the Iron Spells check.
            if (owned.hasLifespan() || owned.getLifespan() > 0) {
                return true;
            }
        }
        return isIronSpellsMagicSummon(entity);
    }

    /**
     * 判断实体是否为 Iron Spells 的 IMagicSummon。
     */
    public static boolean isIronSpellsMagicSummon(Entity entity) {
        try {
            // isInstance(null) is false, so a null entity returns false here. Without Iron Spells
            // installed the result is always false.
            Class<?> interfaceClass = Class.forName("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon");
            return interfaceClass.isInstance(entity);
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
