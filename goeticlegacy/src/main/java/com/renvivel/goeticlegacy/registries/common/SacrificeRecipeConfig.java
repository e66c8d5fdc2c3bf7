package com.renvivel.goeticlegacy.registries.common;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置驱动的献祭配方
 *
 * 配置格式: "物品ID;最多献祭次数;每次献祭解开槽位数"
 * 例如: "goety:unholy_tome_curio;1;3"
 * 表示: 物品 goety:unholy_tome_curio，最多献祭1次，每次解开3个槽位
 */
public record SacrificeRecipeConfig(
    ResourceLocation itemId,
    int maxTimes,
    int slotsPerSacrifice,
    String counterKey
) {
    private static final Logger LOGGER = LoggerFactory.getLogger(SacrificeRecipeConfig.class);

    /** 配置项配方：计数键由物品ID得出 */
    public SacrificeRecipeConfig(ResourceLocation itemId, int maxTimes, int slotsPerSacrifice) {
        this(itemId, maxTimes, slotsPerSacrifice,
                "sacrifice_" + itemId.m_135827_() + "_" + itemId.m_135815_());
    }
    
    /**
     * 从配置字符串解析献祭配方
     *
     * @param raw 配置字符串
     * @return 解析后的配方配置，解析失败返回null
     */
    public static SacrificeRecipeConfig parse(String raw) {
        // Any exception from a malformed entry, such as a non-numeric count or an invalid
        // namespace/path, is caught below, so one bad line only logs and yields null.
        try {
            String[] parts = raw.split(";");
            if (parts.length != 3) {
                LOGGER.warn("[GoeticLegacy] 无效的献祭配方配置项（字段数量错误）: \"{}\"，已跳过", raw);
                return null;
            }
            
            // Splitting on ":" requires exactly one colon; "goety:unholy_tome_curio" gives two
            // parts, while a bare path or an extra colon is rejected.
            String[] idParts = parts[0].trim().split(":");
            if (idParts.length != 2) {
                LOGGER.warn("[GoeticLegacy] 无效的物品ID格式: \"{}\"，已跳过", parts[0]);
                return null;
            }
            
            ResourceLocation itemId = ResourceLocation.fromNamespaceAndPath(idParts[0], idParts[1]);
            int maxTimes = Integer.parseInt(parts[1].trim());
            // The per-sacrifice slot count is clamped to at least 1, so "0" or "-2" still unlocks
            // one slot; maxTimes is not clamped.
            int slotsPerSacrifice = Math.max(1, Integer.parseInt(parts[2].trim()));
            
            return new SacrificeRecipeConfig(itemId, maxTimes, slotsPerSacrifice);
        } catch (Exception e) {
            LOGGER.warn("[GoeticLegacy] 解析献祭配方配置失败: \"{}\"，错误: {}", raw, e.getMessage());
            return null;
        }
    }
    
    /**
     * 获取配方的唯一标识（用于NBT追踪）
     *
     * @return 配方ID字符串
     */
    public String getRecipeId() {
        // For config entries the key combines namespace and path, e.g. "goety:unholy_tome_curio"
        // becomes "sacrifice_goety_unholy_tome_curio"; definitions from files bring their own.
        // It is used to track counts per recipe.
        return counterKey;
    }
}
