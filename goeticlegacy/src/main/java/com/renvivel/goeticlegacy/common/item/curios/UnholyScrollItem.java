/*
 * Defines a Curios back-slot item whose bonuses grow with a spell record, kept per player and
 * falling back to the stack's own NBT when the wearer is not a player. getAttributeModifiers
 * gathers the record count, per-type counts and summed SoulCost and CastDuration. It turns them
 * through getBonus, getPotencyBonus, getDiscountBonus, getSoulDiscount and getCooldownDiscount
 * into modifiers with fixed UUIDs. The stack also carries an item-handler capability whose
 * contents travel in the network share tag under "cap". Right-clicking on the server sends the
 * stack NBT under a random key, then opens a menu that carries the same key. The tooltip reads the
 * same statistics and has an Alt-paged history view whose page state lives in static fields.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.unholyscroll.SpellEntry;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollStatCache;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.lwjgl.glfw.GLFW;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * 触媒书（仅 Curios 背饰版本）。
 * - 记录法术历史（优先玩家数据，无玩家时降级 ItemStack NBT）。
 * - 背饰佩戴时通过固定属性 UUID 的 Modifier 增幅（幸运 + 魔法伤害）。
 *
 * Unholy Scroll - Spell record + Curios-only bonus
 */
public class UnholyScrollItem extends Item implements ICurioItem {

    // ========== NBT 结构说明 ==========
    // 主标签 (Tag):
    // - "SpellList" (ListTag): 字符串列表，存储所有载入成功的法术ID
    //   示例: ["goety:guardian", "goety:cold_snap", ...]
    //
    // - "SpellHistory" (ListTag): 复合标签列表，存储每条法术记录
    //   每条记录包含:
    //     - "SpellId" (String, 必须): 法术完整ID (如 "goety:guardian")
    //     - "SpellType" (String): 法术类型（统计时转为大写）
    //       示例类型: ABYSS, FROST, GEOMANCY, NECROMANCY, NETHER, STORM, VOID, WILD, WIND
    //     - "SoulCost" (Int): 魂耗
    //     - "CastDuration" (Int): 施法耗时（单位：游戏刻 ticks，1秒=20ticks）
    // ===================================

    // 自动最大法术数量
    /**
     * 根据配置决定最大法术数量：
     * - 如果启用自动计算，返回缓存中的总法术数量
     * - 否则返回配置文件中指定的值
     *
     * @return 当前允许的最大法术数量
     */
    public static int getMaxSpells() {
        // With auto mode on, the cap is the number of spells the cache manager currently holds, so
        // it moves as that cache changes; an empty cache gives 0, which makes getBonus return 0.
        if (Config.read(Config.SCROLLS.unholyScroll.enableAutoMaxSpells)) {
            return UnholyScrollSpellCacheManager.getAllSpells().size();
        }
        return Config.read(Config.SCROLLS.unholyScroll.maxSpells);
    }

    // 根据载入的法术数量计算幸运加成（指数增长，加成以系数为上限）
    public static final double LUCK_BONUS_EXPONENT = 1.3;

    /**
     * 潜能加成计算（指数衰减增长）
     * - 公式 = coeff * (1 - e^(-count / divisor))
     */
    public static final double POTENCY_DIVISOR = 15.0;
    /**
     * Divisor for the per-type discount curve: at 20 spells of one type the discount reaches 1 -
     * e^-1 ≈ 63.2% of the configured coefficient, against 15 spells for potency.
     */
    public static final double DISCOUNT_DIVISOR = 20.0;
    /** 魂耗折扣：每累计 SOUL_DISCOUNT_DIVISOR（33333.33）点魂耗 = 1% */
    public static final double SOUL_DISCOUNT_DIVISOR = 33333.33;
    /** 施法耗时折扣：每累计 CAST_TIME_DISCOUNT_DIVISOR（5000）ticks 施法耗时 = 1% */
    public static final double CAST_TIME_DISCOUNT_DIVISOR = 5000.0;

    /**
     * RGB colours passed to the style colour setter for each kind of tooltip line: headings, body
     * text, numbers, key names, history entries, muted hints and the empty-history warning.
     */
    private static final int TEXT_HEADING = 0xD8AA58;
    private static final int TEXT_BODY = 0xB8A27E;
    private static final int TEXT_VALUE = 0xF1CB72;
    private static final int TEXT_KEY = 0xF29A38;
    private static final int TEXT_HISTORY = 0xD6B98A;
    private static final int TEXT_MUTED = 0x796E63;
    private static final int TEXT_DANGER = 0x8E3028;

    /**
     * Keyed by the same upper-case type names that applyPotencyBonuses and applyDiscountBonuses
     * look up in the type counts.
     */
    private static final Map<String, String> TYPE_DISPLAY_NAMES = new HashMap<>();
    static {
        TYPE_DISPLAY_NAMES.put("ABYSS", "\u6df1\u6e0a");
        TYPE_DISPLAY_NAMES.put("FROST", "\u971c\u51bb");
        TYPE_DISPLAY_NAMES.put("GEOMANCY", "\u5730\u8d28");
        TYPE_DISPLAY_NAMES.put("NECROMANCY", "\u4ea1\u7075");
        TYPE_DISPLAY_NAMES.put("NETHER", "\u4e0b\u754c");
        TYPE_DISPLAY_NAMES.put("STORM", "\u98ce\u66b4");
        TYPE_DISPLAY_NAMES.put("VOID", "\u865a\u7a7a");
        TYPE_DISPLAY_NAMES.put("WILD", "\u8352\u91ce");
        TYPE_DISPLAY_NAMES.put("WIND", "\u70c8\u98ce");
    }

    /**
     * Maps a hash-derived id to the page index last shown in the Alt view; being static, it is
     * shared by every stack and kept for the life of the process.
     */
    private static final Map<Integer, Integer> ALT_PAGE_BY_STACK = new HashMap<>();
    /**
     * Key states from the previous tooltip render, so a page turns once per press rather than on
     * every frame the key stays down.
     */
    private static boolean NEXT_PAGE_KEY_HELD = false;
    private static boolean PREV_PAGE_KEY_HELD = false;

    /**
     * Default instance is epic rarity; the second constructor applies the argument 1 again, so
     * Properties passed in by other callers get it too.
     */
    public UnholyScrollItem() {
        this(new Properties().m_41497_(Rarity.EPIC).m_41487_(1));
    }

    /**
     * Forces the same setting with 1 whatever Properties the caller built.
     */
    public UnholyScrollItem(Properties props) {
        super(props.m_41487_(1));
    }

    /**
     * Forge calls this for each new stack; the handler is bound to that stack and becomes the
     * ITEM_HANDLER capability that the share-tag methods read.
     */
    @Override
    @Nullable
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, @Nullable net.minecraft.nbt.CompoundTag nbt) {
        return new UnholyScrollFocusBagItemHandler(stack);
    }

    /**
     * Capability contents are not part of the stack tag, so they are added here to reach the
     * client; the result starts from the stack's tag, or from an empty tag when the stack has
     * none.
     */
    @Override
    public net.minecraft.nbt.CompoundTag getShareTag(ItemStack stack) {
        net.minecraftforge.items.IItemHandler handler =
                stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        net.minecraft.nbt.CompoundTag nbt = stack.m_41783_() != null
                ? stack.m_41783_().m_6426_()
                : new net.minecraft.nbt.CompoundTag();
        // Only an ItemStackHandler can serialize itself; any other handler type sends no "cap"
        // entry, and the client keeps whatever contents it had.
        if (handler instanceof net.minecraftforge.items.ItemStackHandler) {
            nbt.m_128365_("cap", ((net.minecraftforge.items.ItemStackHandler) handler).serializeNBT());
        }
        return nbt;
    }

    /**
     * Inverse of getShareTag: a null tag clears the stack's tag and leaves the handler untouched.
     */
    @Override
    public void readShareTag(ItemStack stack, @Nullable net.minecraft.nbt.CompoundTag nbt) {
        if (nbt == null) {
            stack.m_41751_(null);
            return;
        }
        // The handler is loaded only when "cap" is a compound and the stack's handler is an
        // ItemStackHandler; otherwise the capability data is dropped.
        net.minecraftforge.items.IItemHandler handler =
                stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // 10 = CompoundTag
        if (nbt.m_128425_("cap", 10)
                && handler instanceof net.minecraftforge.items.ItemStackHandler) {
            ((net.minecraftforge.items.ItemStackHandler) handler).deserializeNBT(
                    nbt.m_128469_("cap"));
        }
        // "cap" is removed from a copy before it becomes the stack tag, so the inventory lives
        // only in the handler and is not also kept as plain item data.
        net.minecraft.nbt.CompoundTag itemTag = nbt.m_6426_();
        itemTag.m_128473_("cap");
        stack.m_41751_(itemTag);
    }

    /**
     * Luck and magic bonus: coeff × (count / cap)^1.3, with the ratio clamped to 1. Example: cap
     * 100, count 50, coeff 0.5 gives 0.5 × 0.5^1.3 ≈ 0.5 × 0.406 ≈ 0.203. Counts at or above the
     * cap give exactly coeff.
     */
    public static double getBonus(int count) {
        int cap = getMaxSpells();
        // A cap of 0 would divide by zero below, and no records means no bonus; both return 0.
        if (cap <= 0 || count <= 0) return 0D;
        double ratio = Math.min((double) count / (double) cap, 1D);
        double coeff = Config.read(Config.SCROLLS.unholyScroll.luckBonusCoefficient);
        double exponent = LUCK_BONUS_EXPONENT;
        double bonus = coeff * Math.pow(ratio, exponent);
        return Math.min(bonus, coeff);
    }

    /**
     * 计算潜能加成（指数衰减增长）
     * 公式: coeff * (1 - e^(-count / divisor))
     * @param count 该流派法术数量
     * @return 潜能加成百分比
     */
    public static double getPotencyBonus(int count) {
        // Grows quickly, then flattens toward coeff. Example: 0 spells → 0; 15 spells → coeff × (1
        // - e^-1) ≈ 0.632 × coeff; 45 spells → coeff × (1 - e^-3) ≈ 0.95 × coeff.
        double coeff = Config.read(Config.SCROLLS.unholyScroll.potencyCoefficient);
        double divisor = POTENCY_DIVISOR;
        if (divisor <= 0D) return 0D;
        return coeff * (1D - Math.exp(-(double) count / divisor));
    }

    /**
     * 计算折扣加成（指数衰减增长）
     * 公式: coeff * (1 - e^(-count / divisor))
     * @param count 该流派法术数量
     * @return 折扣加成百分比
     */
    public static double getDiscountBonus(int count) {
        // Same curve as potency but slower: 20 spells of a type give ≈ 0.632 × coeff, and 40
        // spells give ≈ 0.865 × coeff.
        double coeff = Config.read(Config.SCROLLS.unholyScroll.discountCoefficient);
        double divisor = DISCOUNT_DIVISOR;
        if (divisor <= 0D) return 0D;
        return coeff * (1D - Math.exp(-(double) count / divisor));
    }

    /**
     * 计算魂耗折扣（线性增长）。
     * 公式: totalSoul / SOUL_DISCOUNT_DIVISOR * 0.01
     * 每累计 33333.33 点魂耗 → 折扣 +1%，上限由配置决定。
     *
     * @param totalSoul 历史法术总灵魂消耗（所有法术 SoulCost 之和）
     * @return 魂耗折扣（0.0 ~ 上限）
     */
    public static double getSoulDiscount(long totalSoul) {
        // Linear in total SoulCost, then capped by config. Example: totalSoul 100000 → 100000 /
        // 33333.33 ≈ 3.0 → × 0.01 = 0.03, a 3% discount, unless the configured cap is lower.
        double maxDiscount = Config.read(
                Config.SCROLLS.unholyScroll.soulDiscountCoefficient);
        double rate = SOUL_DISCOUNT_DIVISOR;
        if (rate <= 0D || totalSoul <= 0L) return 0D;
        // totalSoul is a long and rate a double, so the division is done in floating point and
        // keeps fractions.
        double raw = (totalSoul / rate) * 0.01;
        return Math.min(raw, maxDiscount);
    }

    /**
     * 计算施法耗时折扣（线性增长）。
     * 公式: totalCastDuration / CAST_TIME_DISCOUNT_DIVISOR * 0.01
     * 每累计 5000 ticks（250秒）施法耗时 → 折扣 +1%，上限由配置决定。
     *
     * @param totalDuration 历史法术累计施法耗时（所有法术 CastDuration 之和，单位：ticks）
     * @return 施法耗时折扣（0.0 ~ 上限）
     */
    public static double getCooldownDiscount(long totalDuration) {
        // Example: 25000 ticks → 25000 / 5000 = 5 → × 0.01 = 0.05, a 5% discount before the
        // configured cap is applied. Zero or negative totals give 0.
        double maxDiscount = Config.read(
                Config.SCROLLS.unholyScroll.castTimeDiscountCoefficient);
        double rate = CAST_TIME_DISCOUNT_DIVISOR;
        if (rate <= 0D || totalDuration <= 0L) return 0D;
        double raw = (totalDuration / rate) * 0.01;
        return Math.min(raw, maxDiscount);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the non-cosmetic "goeticlegacy_scroll" slot accepts the item; getAttributeModifiers
        // checks this too, so a cosmetic copy grants nothing.
        return "goeticlegacy_scroll".equals(slotContext.identifier()) && !slotContext.cosmetic();
    }

    /**
     * A fixed UUID gives the luck modifier the same identity on every evaluation, so the attribute
     * system can match it and remove the previous one instead of piling up copies.
     */
    private static final UUID LUCK_UUID = UUID.fromString("bac5b479-a848-42a6-b1a9-8890650855b9");

    /**
     * Fixed identity for the magic-damage modifier, for the same reason as the luck UUID.
     */
    private static final UUID MAGIC_UUID = UUID.fromString("d3c5b479-a848-42a6-b1a9-8890650855b9");

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        // Stays empty when the slot check fails, so no attribute is touched.
        Multimap<Attribute, AttributeModifier> map = HashMultimap.create();
        if (canEquip(slotContext, stack)) {
            LivingEntity entity = slotContext.entity();
            int count = 0;
            Map<String, Integer> typeCounts = new HashMap<>();
            long totalSoul = 0L;
            long totalDuration = 0L;
            // Players are read from UnholyScrollPlayerData; any other living entity falls back to
            // the record stored on the stack.
            if (entity instanceof Player player) {
                count = UnholyScrollPlayerData.getSpellCount(player);
                typeCounts = UnholyScrollPlayerData.countSpellsByType(player);
                totalSoul = UnholyScrollPlayerData.sumIntField(player, "SoulCost");
                totalDuration = UnholyScrollPlayerData.sumIntField(player, "CastDuration");
            } else {
                count = legacyGetSpellCount(stack);
                typeCounts = legacyCountSpellsByType(stack);
                // History entries are read as compound tags (NBT type 10); entries of another type
                // are not returned by this list read.
                net.minecraft.nbt.CompoundTag tag = stack.m_41784_();
                net.minecraft.nbt.ListTag hist = tag.m_128437_("SpellHistory", 10);
                totalSoul = legacySumIntField(hist, "SoulCost");
                totalDuration = legacySumIntField(hist, "CastDuration");
            }
            // With no records the map is returned empty, so per-type and stat discounts are
            // skipped even if history entries exist.
            if (count <= 0) return map;
            double bonus = getBonus(count);
            // Base luck is zero, so the luck bonus is added directly: a bonus of 0.2 adds 0.2 luck.
            // The same value feeds magic damage as MULTIPLY_BASE.
            map.put(Attributes.f_22286_, new AttributeModifier(LUCK_UUID, "unholy_scroll_luck", bonus, AttributeModifier.Operation.ADDITION));
            // MULTIPLY_BASE scales the attribute's base: with bonus 0.203 and base 1.0, magic
            // damage becomes 1.203.
            map.put(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), new AttributeModifier(MAGIC_UUID, "unholy_scroll_magic", bonus, AttributeModifier.Operation.MULTIPLY_BASE));

            // 为各流派类型添加潜能加成
            applyPotencyBonuses(map, uuid, typeCounts);

            // 为各流派类型添加折扣加成
            applyDiscountBonuses(map, uuid, typeCounts);

            // 魂耗折扣 & 施法耗时折扣（基于所有法术的统计数据）
            applyStatBasedDiscounts(map, uuid, totalSoul, totalDuration);
        }
        return map;
    }

    /**
     * 为各种流派类型应用潜能加成
     */
    private void applyPotencyBonuses(Multimap<Attribute, AttributeModifier> map, UUID uuid, Map<String, Integer> typeCounts) {
        // Each type name must equal the upper-cased SpellType that the counting code produces;
        // types missing from typeCounts get no modifier.
        applyTypeBonus(map, uuid, typeCounts, "ABYSS", com.Polarice3.Goety.init.ModAttributes.ABYSS_POTENCY, "abyss_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "FROST", com.Polarice3.Goety.init.ModAttributes.FROST_POTENCY, "frost_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "GEOMANCY", com.Polarice3.Goety.init.ModAttributes.GEOMANCY_POTENCY, "geomancy_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "NECROMANCY", com.Polarice3.Goety.init.ModAttributes.NECROMANCY_POTENCY, "necromancy_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "NETHER", com.Polarice3.Goety.init.ModAttributes.NETHER_POTENCY, "nether_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "STORM", com.Polarice3.Goety.init.ModAttributes.STORM_POTENCY, "storm_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "VOID", com.Polarice3.Goety.init.ModAttributes.VOID_POTENCY, "void_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "WILD", com.Polarice3.Goety.init.ModAttributes.WILD_POTENCY, "wild_potency", true);
        applyTypeBonus(map, uuid, typeCounts,"WIND", com.Polarice3.Goety.init.ModAttributes.WIND_POTENCY, "wind_potency", true);
    }

    /**
     * 为各种流派类型应用折扣加成
     */
    private void applyDiscountBonuses(Multimap<Attribute, AttributeModifier> map, UUID uuid, Map<String, Integer> typeCounts) {
        // Same nine type keys as potency; the false flag routes the count through
        // getDiscountBonus.
        applyTypeBonus(map, uuid, typeCounts, "ABYSS", com.Polarice3.Goety.init.ModAttributes.ABYSS_DISCOUNT, "abyss_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "FROST", com.Polarice3.Goety.init.ModAttributes.FROST_DISCOUNT, "frost_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "GEOMANCY", com.Polarice3.Goety.init.ModAttributes.GEOMANCY_DISCOUNT, "geomancy_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "NECROMANCY", com.Polarice3.Goety.init.ModAttributes.NECROMANCY_DISCOUNT, "necromancy_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "NETHER", com.Polarice3.Goety.init.ModAttributes.NETHER_DISCOUNT, "nether_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "STORM", com.Polarice3.Goety.init.ModAttributes.STORM_DISCOUNT, "storm_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "VOID", com.Polarice3.Goety.init.ModAttributes.VOID_DISCOUNT, "void_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "WILD", com.Polarice3.Goety.init.ModAttributes.WILD_DISCOUNT, "wild_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "WIND", com.Polarice3.Goety.init.ModAttributes.WIND_DISCOUNT, "wind_discount", false);
    }

    /**
     * 为特定流派类型应用加成（如果该类型有法术）
     * @param map 属性修饰符Map
     * @param uuid 增益来源的UUID
     * @param typeCounts 按流派统计的法术数量
     * @param typeName 流派名称（大写）
     * @param attrSupplier 属性供应商
     * @param attrName 属性名称（用于生成固定UUID）
     * @param isPotency 是否为潜能（true）或折扣（false）
     */
    private void applyTypeBonus(Multimap<Attribute, AttributeModifier> map, UUID uuid,
                                Map<String, Integer> typeCounts, String typeName,
                                java.util.function.Supplier<Attribute> attrSupplier, String attrName,
                                boolean isPotency) {
        // Only types with at least one recorded spell get a modifier.
        if (typeCounts.containsKey(typeName)) {
            // Any exception while resolving the attribute or computing the value skips only this
            // type, leaving the other modifiers in place.
            try {
                Attribute attr = attrSupplier.get();
                double value = isPotency
                    ? getPotencyBonus(typeCounts.get(typeName))
                    : getDiscountBonus(typeCounts.get(typeName));

                // 为每个属性生成固定UUID（基于属性名称）
                UUID fixedUuid = UUID.nameUUIDFromBytes(("unholy_scroll_" + attrName).getBytes());
                // The UUID is derived from a name, so the same attrName yields the same UUID on
                // every call; potency and discount names differ, so their modifiers stay separate.
                // ADDITION adds the value directly: 15 frost spells with coeff 0.5 add ≈ 0.316.
                map.put(attr, new AttributeModifier(fixedUuid,
                    "unholy_scroll_" + attrName, value, AttributeModifier.Operation.ADDITION));
            } catch (Exception ignored) {}
        }
    }

    /**
     * 应用基于累计统计值的折扣（魂耗、施法耗时）。
     * 这两个折扣基于所有历史法术的综合数据，而非按单个流派分别统计。
     */
    private void applyStatBasedDiscounts(Multimap<Attribute, AttributeModifier> map,
                                          UUID uuid, long totalSoul, long totalDuration) {
        // 魂耗折扣
        double soulDiscount = getSoulDiscount(totalSoul);
        // A zero discount adds no modifier at all rather than a zero-valued one.
        if (soulDiscount != 0D) {
            try {
                // Name-derived UUID, stable across evaluations, like the per-type modifiers.
                UUID fixedUuid = UUID.nameUUIDFromBytes("unholy_scroll_soul_discount".getBytes());
                map.put(com.Polarice3.Goety.init.ModAttributes.SOUL_DISCOUNT.get(),
                        new AttributeModifier(fixedUuid, "unholy_scroll_soul_discount",
                                soulDiscount, AttributeModifier.Operation.ADDITION));
            } catch (Exception ignored) {}
        }
        // 施法耗时折扣
        double cooldownDiscount = getCooldownDiscount(totalDuration);
        // Added only when nonzero, with a name-derived UUID for the same reason as the soul
        // discount.
        if (cooldownDiscount != 0D) {
            try {
                UUID fixedUuid = UUID.nameUUIDFromBytes("unholy_scroll_cooldown_discount".getBytes());
                map.put(com.Polarice3.Goety.init.ModAttributes.COOLDOWN_DISCOUNT.get(),
                        new AttributeModifier(fixedUuid, "unholy_scroll_cooldown_discount",
                                cooldownDiscount, AttributeModifier.Operation.ADDITION));
            } catch (Exception ignored) {}
        }
    }

    // ========== Public API ==========

    public static int getSpellCount(LivingEntity entity) {
        // Non-players count as 0 here, unlike getAttributeModifiers, which falls back to the
        // stack's NBT.
        if (entity instanceof Player player) return UnholyScrollPlayerData.getSpellCount(player);
        return 0;
    }

    /**
     * Overload picked when the static type is Player; it avoids the instanceof check.
     */
    public static int getSpellCount(Player player) {
        return UnholyScrollPlayerData.getSpellCount(player);
    }

    // convenience wrappers for older callers (where ItemStack is known but entity may be null)
    /**
     * @deprecated No-player fallback only. Internal callers should prefer player-based queries.
     */
    @Deprecated
    public static int legacyGetSpellCount(ItemStack stack) {
        // Reads "SpellList" as string tags (NBT type 8) and clamps the size to the current cap.
        // Example: 120 entries with cap 100 → 100.
        net.minecraft.nbt.ListTag list = stack.m_41784_().m_128437_("SpellList", 8);
        return Math.min(list.size(), getMaxSpells());
    }

    /**
     * @deprecated No-player fallback only. Internal callers should use UnholyScrollPlayerData.countSpellsByType.
     */
    @Deprecated
    private static Map<String, Integer> legacyCountSpellsByType(ItemStack stack) {
        // Counts history entries per upper-cased type: "frost" and "FROST" merge into one key, and
        // empty or "NONE" types are skipped.
        Map<String, Integer> typeCounts = new HashMap<>();
        net.minecraft.nbt.CompoundTag tag = stack.m_41784_();
        net.minecraft.nbt.ListTag hist = tag.m_128437_("SpellHistory", 10);
        for (int i = 0; i < hist.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = hist.m_128728_(i);
            String spellType = entry.m_128461_("SpellType");
            if (!spellType.isEmpty() && !spellType.equals("NONE")) {
                typeCounts.merge(spellType.toUpperCase(), 1, Integer::sum);
            }
        }
        return typeCounts;
    }

    /**
     * @deprecated No-player fallback only. Internal callers should use UnholyScrollPlayerData.sumIntField.
     */
    @Deprecated
    private static int legacySumIntField(net.minecraft.nbt.ListTag hist, String field) {
        // Missing fields and values of 0 or below add nothing; the running sum is an int, which
        // the caller widens to long.
        int sum = 0;
        for (int i = 0; i < hist.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = hist.m_128728_(i);
            if (entry.m_128441_(field)) {
                int val = entry.m_128451_(field);
                if (val > 0) sum += val;
            }
        }
        return sum;
    }

    // ========== 右键使用打开 GUI ==========
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, Player player, net.minecraft.world.InteractionHand hand) {
        // All work happens on a server player; the client side only returns the result.
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // A fresh random key ties the NBT packet to the menu being opened: the packet carries
            // it, and the menu buffer writes it.
            java.util.UUID cacheKey = java.util.UUID.randomUUID();
            // The full stack NBT goes to this player before the screen opens, and both carry the
            // same key.
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollNbt(cacheKey, stack.m_41739_(new net.minecraft.nbt.CompoundTag()))
            );
            net.minecraftforge.network.NetworkHooks.openScreen(serverPlayer,
                    new net.minecraft.world.SimpleMenuProvider(
                            (id, inv, p) -> new com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu(id, inv, stack),
                            net.minecraft.network.chat.Component.m_237115_("container.unholy_scrow")
                                    .m_130938_(style -> style.m_131136_(true))),
                    buf -> buf.m_130077_(cacheKey)
            );
        }
        // Returns the held stack unchanged, with a success result whose flag comes from the
        // level's side.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level worldIn, List<Component> list, TooltipFlag flagIn) {
        // The physical side decides the data source: on a physical client every call reads the
        // local sync cache, even when the level is an integrated server's.
        boolean isClient = net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient();

        // 获取玩家/存储数据 — 客户端从本地同步缓存读取，
        // 服务端使用需要实际 Player 对象的方法
        int count;
        net.minecraft.nbt.ListTag hist;
        net.minecraft.nbt.CompoundTag nameMap;
        long totalSoul;
        long totalDuration;
        int uniqueCount;
        long totalCasts;
        long firstTime;

        // The client path needs no Player object, because the sync cache already belongs to the
        // local player.
        if (isClient) {
            // 客户端：本地玩家的同步缓存
            count = UnholyScrollPlayerData.getSpellCount();
            hist = UnholyScrollPlayerData.getSpellHistory();
            nameMap = UnholyScrollPlayerData.getSpellNameMap();
            totalSoul = UnholyScrollPlayerData.sumIntField("SoulCost");
            totalDuration = UnholyScrollPlayerData.sumIntField("CastDuration");
            uniqueCount = UnholyScrollPlayerData.countUniqueSpells();
            totalCasts = UnholyScrollPlayerData.getHistorySize();
            firstTime = UnholyScrollPlayerData.getEarliestTime();
        } else {
            // 服务端：使用世界中的第一个玩家
            Player rawPlayer = null;
            // The server path needs a server-side level with at least one player and uses the
            // first entry of its player list.
            if (worldIn != null && !worldIn.f_46443_) {
                if (!worldIn.m_6907_().isEmpty()) {
                    rawPlayer = worldIn.m_6907_().get(0);
                }
            }
            // Without such a player, only the hints and a no-context line are shown.
            if (rawPlayer == null) {
                showFallbackTooltip(list);
                return;
            }
            count = UnholyScrollPlayerData.getSpellCount(rawPlayer);
            hist = UnholyScrollPlayerData.getSpellHistory(rawPlayer);
            nameMap = UnholyScrollPlayerData.getSpellNameMap(rawPlayer);
            totalSoul = UnholyScrollPlayerData.sumIntField(rawPlayer, "SoulCost");
            totalDuration = UnholyScrollPlayerData.sumIntField(rawPlayer, "CastDuration");
            uniqueCount = UnholyScrollPlayerData.countUniqueSpells(rawPlayer);
            totalCasts = UnholyScrollPlayerData.getHistorySize(rawPlayer);
            firstTime = UnholyScrollPlayerData.getEarliestTime(rawPlayer);
        }

        // Converted to a whole percentage by truncation: 0.203 → 20.
        int bonus = (int) (getBonus(count) * 100);
        // 1200000 毫秒 = 20 分钟（一个游戏日）
        long daysUsed = firstTime > 0 ? (System.currentTimeMillis() - firstTime) / 1200000L : 0;
        // Modifier-key states are read only on a physical client; elsewhere both stay false.
        boolean isAltDown = net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()
                && com.renvivel.goeticlegacy.client.util.ClientDistUtil.hasAltDown();
        boolean shiftDown = net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()
                && com.renvivel.goeticlegacy.client.util.ClientDistUtil.hasShiftDown();
        // Holding Alt replaces the whole tooltip with the paged history, so none of the lines
        // below appear.
        if (isAltDown) {
            Player clientPlayer = isClient
                    ? com.renvivel.goeticlegacy.client.util.ClientDistUtil.getClientPlayer()
                    : null;
            appendAltPagedList(clientPlayer, list, hist, nameMap);
            return;
        }
        list.add(Component.m_237115_("tooltips.unholyscrow.open_focus")
                .m_130938_(style -> style.m_178520_(TEXT_BODY)));
        // Key names come from the client's key bindings; without a client, literal "Alt" and "R"
        // are shown.
        Component cycleKey = isClient
                ? com.renvivel.goeticlegacy.client.util.ClientDistUtil.getUnholyScrollCycleKeyName()
                : Component.m_237113_("Alt");
        Component castKey = isClient
                ? com.renvivel.goeticlegacy.client.util.ClientDistUtil.getUnholyScrollCastKeyName()
                : Component.m_237113_("R");
        list.add(Component.m_237110_("tooltips.unholyscrow.cycle_focus", cycleKey.m_6881_()
                        .m_130938_(style -> style.m_178520_(TEXT_KEY)))
                .m_130938_(style -> style.m_178520_(TEXT_BODY)));
        list.add(Component.m_237110_("tooltips.unholyscrow.cast_focus", castKey.m_6881_()
                        .m_130938_(style -> style.m_178520_(TEXT_KEY)))
                .m_130938_(style -> style.m_178520_(TEXT_BODY)));

        // The Shift hint is shown only while Shift is up, because holding it switches to the
        // statistics view below.
        if (!shiftDown) {
            list.add(createShiftHint());
        }
        list.add(Component.m_237110_("tooltips.unholyscrow.alt_hint", Component.m_237113_("Alt")
                        .m_130938_(style -> style.m_178520_(TEXT_KEY)))
                .m_130938_(style -> style.m_178520_(TEXT_BODY)));
        list.add(Component.m_237119_());
        // 第一部分：基础信息和分页法术记录
        list.add(Component.m_237110_("tooltips.unholyscrow.record_count", count, getMaxSpells())
                .m_130938_(style -> style.m_178520_(TEXT_VALUE)));

        // One less than the configured count is shown: config 5 → 4 entries; config 1 or less
        // hides the recent section.
        int recentLimit = com.renvivel.goeticlegacy.config.UnholyScrollDisplayConfig.recentCount();
        int visibleRecent = Math.max(0, recentLimit - 1);
        if (!shiftDown && visibleRecent > 0) {
            list.add(Component.m_237119_());
            list.add(Component.m_237115_("tooltips.unholyscrow.recent_title")
                    .m_130938_(style -> style.m_178520_(TEXT_HEADING)));
            appendRecentHistory(list, hist, nameMap, visibleRecent);
        }

        // Shift 模式显示统计信息
        if (shiftDown) {
            list.add(Component.m_237119_());
            list.add(Component.m_237115_("tooltips.unholyscrow.detail_line1")
                    .m_130938_(style -> style.m_178520_(TEXT_BODY)));
            list.add(Component.m_237115_("tooltips.unholyscrow.detail_line2")
                    .m_130938_(style -> style.m_178520_(TEXT_BODY)));
            // 如果有法术记录，显示统计信息
            if (totalCasts > 0L) {
                list.add(Component.m_237119_());
                list.add(Component.m_237115_("tooltips.unholyscrow.stat_title")
                        .m_130938_(style -> style.m_178520_(TEXT_HEADING)));
                list.add(Component.m_237110_("tooltips.unholyscrow.stat_total_casts", totalCasts)
                        .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
                list.add(Component.m_237110_("tooltips.unholyscrow.stat_unique_spells", uniqueCount)
                        .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
                list.add(Component.m_237110_("tooltips.unholyscrow.stat_total_soul", totalSoul)
                        .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
                // Formatting from ticks is left to UnholyScrollStatCache.fmtTicks.
                String totalSec = UnholyScrollStatCache.fmtTicks(totalDuration);
                list.add(Component.m_237110_("tooltips.unholyscrow.stat_total_duration", totalSec)
                        .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
                if (totalDuration > 0L) {
                    // Integer division truncates: 2500 ticks over 3 casts → 833 ticks. The
                    // enclosing totalCasts > 0 check keeps the divisor nonzero.
                    long avgTicks = totalDuration / totalCasts;
                    String avgSec = UnholyScrollStatCache.fmtTicks(avgTicks);
                    list.add(Component.m_237110_("tooltips.unholyscrow.stat_avg_duration", avgSec)
                            .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
                }
                // 使用天数（根据最早记录的时间计算）
                if (daysUsed > 0L) {
                    list.add(Component.m_237110_("tooltips.unholyscrow.stat_days_used", daysUsed)
                            .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
                }
            }
        }

        // 折扣计算：基于上方获取的累计数据
        double soulDiscountPct = 0D;
        double cooldownDiscountPct = 0D;
        // The same functions drive the attribute modifiers, so the percentages shown match what is
        // applied. Example: 100000 soul → 0.03 → shown as "3.00".
        double rawSoul = getSoulDiscount(totalSoul);
        double rawCooldown = getCooldownDiscount(totalDuration);
        soulDiscountPct = rawSoul * 100D;
        cooldownDiscountPct = rawCooldown * 100D;

        // 第三部分：基础加成属性值
        list.add(Component.m_237119_());
        list.add(Component.m_237115_("tooltips.unholyscrow.base_bonus_title")
                .m_130938_(style -> style.m_178520_(TEXT_HEADING)));
        list.add(Component.m_237110_("tooltips.unholyscrow.luck_bonus", bonus)
                .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
        list.add(Component.m_237110_("tooltips.unholyscrow.magic_damage_bonus", bonus)
                .m_130938_(style -> style.m_178520_(TEXT_VALUE)));

        // 魂耗折扣显示在基础加成区域（仅显示有数值的折扣）
        if (soulDiscountPct > 0D) {
            list.add(Component.m_237110_("tooltips.unholyscrow.stat_soul_discount",
                    String.format("%.2f", soulDiscountPct))
                    .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
        }
        // 施法时间折扣显示在基础加成区域（仅显示有数值的折扣）
        if (cooldownDiscountPct > 0D) {
            list.add(Component.m_237110_("tooltips.unholyscrow.stat_cooldown_discount",
                    String.format("%.2f", cooldownDiscountPct))
                    .m_130938_(style -> style.m_178520_(TEXT_VALUE)));
        }

    }

    /**
     * 无可用玩家上下文时的降级提示。
     */
    private static void showFallbackTooltip(List<Component> list) {
        // Drops the focus-control lines and statistics, since they all need the player data that
        // is unavailable here.
        list.add(createShiftHint());
        list.add(Component.m_237110_("tooltips.unholyscrow.alt_hint", Component.m_237113_("Alt")
                        .m_130938_(style -> style.m_178520_(TEXT_KEY)))
                .m_130938_(style -> style.m_178520_(TEXT_BODY)));
        list.add(Component.m_237119_());
        list.add(Component.m_237115_("tooltips.unholyscroll.no_player_context")
                .m_130938_(style -> style.m_178520_(TEXT_MUTED)));
    }

    /**
     * 创建带键名提示的 Shift 提示 Component。
     */
    private static Component createShiftHint() {
        // The key name is a literal "Shift", not read from key bindings.
        return Component.m_237110_("tooltips.unholyscrow.shift_hint", Component.m_237113_("Shift")
                        .m_130938_(style -> style.m_178520_(TEXT_KEY)))
                .m_130938_(style -> style.m_178520_(TEXT_BODY));
    }

    /**
     * Newest records are at the end of the list, so the loop walks backwards. Example: 10 entries
     * with limit 4 shows indices 9, 8, 7 and 6.
     */
    private static void appendRecentHistory(List<Component> list, net.minecraft.nbt.ListTag hist,
                                            net.minecraft.nbt.CompoundTag nameMap, int limit) {
        // 仅显示最近的 N 条法术记录（按时间降序排列）
        if (hist.isEmpty()) {
            list.add(Component.m_237115_("tooltips.unholyscrow.no_history")
                    .m_130938_(style -> style.m_178520_(TEXT_DANGER)));
            return;
        }

        // 从后往前遍历得到最新的法术，取前 limit 条
        int start = hist.size() - 1;
        int shown = 0;
        for (int i = start; i >= 0 && shown < limit; i--, shown++) {
            net.minecraft.nbt.CompoundTag entry = hist.m_128728_(i);
            String spellId = entry.m_128461_("SpellId");
            String display = resolveDisplayName(entry, nameMap, spellId);
            // 如果有详细信息（灵魂消耗、施法时间），显示它们
            int soulCost = entry.m_128441_("SoulCost") ? entry.m_128451_("SoulCost") : -1;
            int castDuration = entry.m_128441_("CastDuration") ? entry.m_128451_("CastDuration") : -1;
            if (soulCost > 0 || castDuration > 0) {
                StringBuilder detail = new StringBuilder();
                if (soulCost > 0) {
                    // § formatting codes colour the detail: grey brackets around a yellow soul
                    // cost, then grey parentheses around an aqua tick count with the suffix "t".
                    detail.append(" §7[§e").append(soulCost).append("§7]");
                }
                if (castDuration > 0) {
                    detail.append(" §7(§b").append(castDuration).append("t§7)");
                }
                list.add(Component.m_237110_("tooltips.unholyscrow.history_entry_detailed",
                                display, detail.toString())
                        .m_130938_(style -> style.m_178520_(TEXT_HISTORY)));
            } else {
                list.add(Component.m_237110_("tooltips.unholyscrow.history_entry", display)
                        .m_130938_(style -> style.m_178520_(TEXT_HISTORY)));
            }
        }
    }

    /**
     * Does nothing each tick; bonuses come only from getAttributeModifiers.
     */
    @Override
    public void curioTick(SlotContext ctx, ItemStack stack) {
    }

    /**
     * An empty list stops Curios from adding its own attribute lines; the bonuses appear in the
     * item's own tooltip instead.
     */
    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        return List.of();
    }

    /**
     * The page id is taken from the player's persistent data, so any change to that data gives a
     * new id, whose page starts at 0.
     */
    private static void appendAltPagedList(@Nullable Player player, List<Component> list, net.minecraft.nbt.ListTag hist, net.minecraft.nbt.CompoundTag nameMap) {
        // Alt 模式显示所有法术记录（支持分页浏览）
        if (hist.isEmpty()) {
            list.add(Component.m_237115_("tooltips.unholyscrow.full_list_title")
                    .m_130938_(style -> style.m_178520_(TEXT_HEADING)));
            list.add(Component.m_237115_("tooltips.unholyscrow.no_history")
                    .m_130938_(style -> style.m_178520_(TEXT_DANGER)));
            return;
        }

        int stackId;
        if (player != null) {
            String tagStr = player.getPersistentData().toString();
            stackId = tagStr.hashCode();
        } else {
            // Without a player, the id depends on the history text, so every new record also
            // starts from page 0.
            stackId = hist.toString().hashCode();
        }
        int totalEntries = hist.size();
        int pageSize = com.renvivel.goeticlegacy.config.UnholyScrollDisplayConfig.pageSize();
        // Ceiling division: 23 entries with page size 10 → 3 pages.
        int maxPage = (totalEntries + pageSize - 1) / pageSize;

        // Z (next page) and X (previous page) are polled straight from the GLFW window on each
        // tooltip render, not through key bindings.
        boolean nextDown = net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()
                && GLFW.glfwGetKey(com.renvivel.goeticlegacy.client.util.ClientDistUtil.getWindowHandle(), GLFW.GLFW_KEY_Z) == GLFW.GLFW_PRESS;
        boolean prevDown = net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()
                && GLFW.glfwGetKey(com.renvivel.goeticlegacy.client.util.ClientDistUtil.getWindowHandle(), GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS;

        int currentPage = ALT_PAGE_BY_STACK.getOrDefault(stackId, 0);
        // A page moves only on the render where the key changes from up to down, clamped to the
        // range 0 to maxPage - 1.
        if (nextDown && !NEXT_PAGE_KEY_HELD) {
            currentPage = Math.min(currentPage + 1, maxPage - 1);
        }
        if (prevDown && !PREV_PAGE_KEY_HELD) {
            currentPage = Math.max(currentPage - 1, 0);
        }
        // The current key states are saved for the next render's edge check, and the page is
        // stored under this id.
        NEXT_PAGE_KEY_HELD = nextDown;
        PREV_PAGE_KEY_HELD = prevDown;
        ALT_PAGE_BY_STACK.put(stackId, currentPage);

        // 显示当前页的法术列表（按时间从新到旧）
        int startIdx = Math.max(0, totalEntries - (currentPage + 1) * pageSize);
        // Pages count back from the newest record. With 23 entries and page size 10: page 0 shows
        // indices 22 to 13, page 1 shows 12 to 3, and page 2 shows 2 to 0, with startIdx clamped
        // at 0.
        int endIdx = totalEntries - currentPage * pageSize;

        list.add(Component.m_237115_("tooltips.unholyscrow.full_list_title")
                .m_130938_(style -> style.m_178520_(TEXT_HEADING)));
        list.add(Component.m_237110_("tooltips.unholyscrow.page_info", currentPage + 1, maxPage)
                .m_130938_(style -> style.m_178520_(TEXT_BODY)));

        // 从后往前遍历，显示时间从新到旧
        for (int i = endIdx - 1; i >= startIdx; i--) {
            net.minecraft.nbt.CompoundTag entry = hist.m_128728_(i);
            String spellId = entry.m_128461_("SpellId");
            String display = resolveDisplayName(entry, nameMap, spellId);
            list.add(Component.m_237110_("tooltips.unholyscrow.history_entry", display)
                    .m_130938_(style -> style.m_178520_(TEXT_HISTORY)));
        }
        list.add(Component.m_237115_("tooltips.unholyscrow.page_nav")
                .m_130938_(style -> style.m_178520_(TEXT_MUTED)));
    }

    /** records may carry a resolved name or only a spellId; resolve via namemap or spell cache. */
    private static String resolveDisplayName(net.minecraft.nbt.CompoundTag historyEntry, net.minecraft.nbt.CompoundTag nameMap, String spellId) {
        // Lookup order: the record's own non-blank SpellName, then a non-blank nameMap entry for
        // the id, then the spell cache's display name. Only then is the text after the id's last
        // '.' used; an id with no '.' is returned whole.
        if (historyEntry.m_128425_("SpellName", 8)) {
            String existing = historyEntry.m_128461_("SpellName");
            if (!existing.isBlank()) return existing;
        }
        if (nameMap.m_128425_(spellId, 8)) {
            String mapped = nameMap.m_128461_(spellId);
            if (!mapped.isBlank()) return mapped;
        }
        // Linear scan over every cached spell; the first id match wins.
        for (SpellEntry entry : UnholyScrollSpellCacheManager.getAllSpells()) {
            if (entry.spellId().equals(spellId)) {
                return entry.displayName().getString();
            }
        }
        int slash = spellId.lastIndexOf('.');
        return slash >= 0 ? spellId.substring(slash + 1) : spellId;
    }
}
