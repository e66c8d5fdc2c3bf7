/*
 * Defines a Curios-wearable scroll item. Its attribute bonuses grow with the spells recorded for
 * its holder, and its tooltip and menu show that record. getAttributeModifiers gathers the spell
 * count, per-school tallies and summed SoulCost and CastDuration: from UnholyScrollPlayerData for
 * players, or from the stack's own legacy NBT for any other holder. It passes these through the
 * config-driven curve helpers to build luck, magic damage, per-school potency and discount, and
 * soul and cooldown discount modifiers. The tooltip reads the same player data and switches
 * between a default view, a Shift detail view and an Alt paged history whose page state lives in
 * static fields. Right-clicking on the server sends a stack snapshot to the client under a random
 * UUID, then opens a menu whose extra data carries that UUID.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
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
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

import org.lwjgl.glfw.GLFW;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class UnholyScrollItem extends Item implements ICurioItem {

    // ── 颜色常量（替换魔法数字） ──────────────────────────────────────────
    private static final int TEXT_HEADING    = 0xD8AA58; // 标题（金）
    private static final int TEXT_BODY       = 0xB8A27E; // 正文（暖灰）
    private static final int TEXT_VALUE      = 0xF1CB72; // 数值（亮金）
    private static final int TEXT_KEY        = 0xF29A38; // 按键提示（橙）
    private static final int TEXT_HISTORY    = 0xD6B98A; // 历史条目（暗金）
    private static final int TEXT_MUTED      = 0x796E63; // 辅助/静默（灰褐）
    private static final int TEXT_DANGER     = 0x8E3028; // 错误/缺失（红褐）

    /**
     * Keyed by the same upper-case school keys that applyPotencyBonuses and applyDiscountBonuses
     * pass to applyTypeBonus, one entry per school (nine in all).
     */
    private static final Map<String, String> TYPE_DISPLAY_NAMES = new HashMap<>();

    static {
        TYPE_DISPLAY_NAMES.put("ABYSS", "深渊");
        TYPE_DISPLAY_NAMES.put("FROST", "霜冻");
        TYPE_DISPLAY_NAMES.put("GEOMANCY", "地质");
        TYPE_DISPLAY_NAMES.put("NECROMANCY", "亡灵");
        TYPE_DISPLAY_NAMES.put("NETHER", "下界");
        TYPE_DISPLAY_NAMES.put("STORM", "风暴");
        TYPE_DISPLAY_NAMES.put("VOID", "虚空");
        TYPE_DISPLAY_NAMES.put("WILD", "荒野");
        TYPE_DISPLAY_NAMES.put("WIND", "烈风");
    }

    /**
     * 获取最大法术数量
     * 如果启用自动统计，则从法术缓存中获取
     * 否则使用配置中的固定值
     */
    public static int getMaxSpells() {
        // The auto mode ties the cap to however many spells UnholyScrollSpellCacheManager
        // currently holds, so the result can change as that cache fills. An empty cache gives 0,
        // which makes getBonus return 0 and legacyGetSpellCount cap at 0.
        if (Config.UNHOLY_SCROLL.enableAutoMaxSpells.get()) {
            return UnholyScrollSpellCacheManager.getAllSpells().size();
        } else {
            return Config.UNHOLY_SCROLL.maxSpells.get();
        }
    }

    // ===== 构造 =====
    public UnholyScrollItem() {
        this(new Properties().m_41497_(Rarity.EPIC).m_41487_(1));
    }

    public UnholyScrollItem(Properties props) {
        // m_41487_(1) is applied to whatever Properties a caller supplies, so every instance ends
        // up with that setting even if the caller chose otherwise; the no-argument constructor's
        // own call is then repeated here.
        super(props.m_41487_(1));
    }

    // ===== NBT / Capability =====
    @Nullable
    @Override
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Every stack gets its own UnholyScrollFocusBagItemHandler as capability provider, and
        // getShareTag and readShareTag look for an ItemStackHandler through it.
        return new UnholyScrollFocusBagItemHandler(stack);
    }

    // 将物品栏能力的内容写入 "cap" 键随 NBT 同步
    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        // The handler is looked up first so its contents can be written under "cap" next to the
        // stack's own tag data. readShareTag reads that same key back.
        IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // A stack without a tag still produces a share tag, so the "cap" contents are sent even
        // when nothing else is stored.
        CompoundTag nbt = stack.m_41783_() != null ? stack.m_41783_() : new CompoundTag();
        // Only an ItemStackHandler has serializeNBT, so any other handler type, or no handler,
        // leaves "cap" out.
        if (handler instanceof ItemStackHandler itemHandler) {
            nbt.m_128365_("cap", itemHandler.serializeNBT());
        }
        return nbt;
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        // A null tag from the network clears the stack's tag and leaves the handler's contents
        // untouched.
        if (nbt == null) {
            stack.m_41751_(null);
        } else {
            IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler instanceof ItemStackHandler itemHandler) {
                // The handler is restored from "cap" before the tag is applied to the stack, and
                // the "cap" entry stays inside the tag that is set.
                itemHandler.deserializeNBT(nbt.m_128469_("cap"));
            }
            stack.m_41751_(nbt);
        }
    }

    // ===== 属性加成（按法术数量动态） =====
    private static double getBonus(int count) {
        // Progress is the fraction of the spell cap reached, clamped to 1, and raised to a
        // configured exponent. For example, with a cap of 100, count 25, coefficient 0.5 and
        // exponent 2: progress 0.25 gives 0.5 × 0.0625 = 0.03125. A cap or count of zero or less
        // returns 0.
        int maxSpells = getMaxSpells();
        if (maxSpells <= 0 || count <= 0) return 0.0;
        double progress = Math.min((double) count / maxSpells, 1.0);
        double coeff = Config.UNHOLY_SCROLL.luckBonusCoefficient.get();
        double exponent = Config.UNHOLY_SCROLL.luckBonusExponent.get();
        double bonus = coeff * Math.pow(progress, exponent);
        // Math.min keeps the result at or below the coefficient even when progress^exponent
        // exceeds 1, as it does for a negative exponent.
        return Math.min(bonus, coeff);
    }

    /**
     * 计算某系法术类型的威能加成
     * 公式: 系统配置效能系数 * (1 - exp(-spell_count / 系统配置效能除数))
     *
     * @param typeCount 某系的法术释放数量
     * @return 该系的威能加成值
     */
    private static double getPotencyBonus(int typeCount) {
        double coeff = Config.UNHOLY_SCROLL.potencyCoefficient.get();
        double divisor = Config.UNHOLY_SCROLL.potencyDivisor.get();

        // A non-positive divisor would make the exponent meaningless, so it disables the bonus.
        // With count 10, divisor 20 and coefficient 0.5, exp(-0.5) ≈ 0.607 gives 0.5 × 0.393 ≈
        // 0.197.
        if (divisor <= 0) return 0.0;

        // exp(-count / divisor)
        double expTerm = Math.exp(-typeCount / divisor);
        // The curve starts at 0 for a count of 0 and rises toward the coefficient without reaching
        // it, so each extra spell adds less than the last.
        double bonus = coeff * (1.0 - expTerm);

        return bonus;
    }

    /**
     * 计算某系法术类型的折扣加成
     * 公式: 系统配置折扣系数 * (1 - exp(-spell_count / 系统配置折扣除数))
     *
     * @param typeCount 某系的法术释放数量
     * @return 该系的折扣加成值
     */
    private static double getDiscountBonus(int typeCount) {
        double coeff = Config.UNHOLY_SCROLL.discountCoefficient.get();
        double divisor = Config.UNHOLY_SCROLL.discountDivisor.get();

        // Same saturating curve as getPotencyBonus, but driven by the discount coefficient and
        // divisor. It returns 0 for a count of 0 or a non-positive divisor.
        if (divisor <= 0) return 0.0;

        // exp(-count / divisor)
        double expTerm = Math.exp(-typeCount / divisor);
        double bonus = coeff * (1.0 - expTerm);

        return bonus;
    }

    /**
     * 计算总灵魂消耗的折扣
     * 公式: min(系统配置灵魂折扣系数, totalSoulCost / 系统配置灵魂折扣除数 * 0.01)
     *
     * @param totalSoulCost 总灵魂消耗值
     * @return 灵魂消耗折扣值（加到节省灵魂消耗上）
     */
    private static double getSoulDiscount(int totalSoulCost) {
        double maxDiscount = Config.UNHOLY_SCROLL.soulDiscountCoefficient.get();
        double discountDivisor = Config.UNHOLY_SCROLL.soulDiscountDivisor.get();

        if (discountDivisor <= 0 || totalSoulCost <= 0) return 0.0;

        // Unlike the per-school curves, this grows linearly and is then clamped. With a total of
        // 5000, divisor 100 and cap 0.3: 5000 / 100 × 0.01 = 0.5, clamped to 0.3.
        double discount = (totalSoulCost / discountDivisor) * 0.01;
        // Non-positive totals or divisors return 0 above, so the result lies between 0 and the
        // configured cap whenever the cap is non-negative.
        return Math.min(discount, maxDiscount);
    }

    /**
     * 计算总施法时间的折扣
     * 公式: min(系统配置冷却折扣系数, totalCastDuration / 系统配置冷却折扣除数 * 0.01)
     *
     * @param totalCastDuration 总施法时间值
     * @return 施法时间折扣值（加到节省施法时间上）
     */
    private static double getCooldownDiscount(int totalCastDuration) {
        double maxDiscount = Config.UNHOLY_SCROLL.castTimeDiscountCoefficient.get();
        double discountDivisor = Config.UNHOLY_SCROLL.castTimeDiscountDivisor.get();

        if (discountDivisor <= 0 || totalCastDuration <= 0) return 0.0;

        // Same linear-then-clamped rule as getSoulDiscount, using the cast-time config. A total of
        // 400 with divisor 100 gives 0.04 unless the cap is lower.
        double discount = (totalCastDuration / discountDivisor) * 0.01;
        return Math.min(discount, maxDiscount);
    }

    // ===== 使用固定 UUID =====
    private static final UUID LUCK_UUID  = UUID.fromString("bac5b479-a848-42a6-b1a9-8890650855b9");
    /**
     * Luck and magic damage use these constants rather than the Curios-supplied uuid, so each
     * recomputation produces modifiers with the same identities.
     */
    private static final UUID MAGIC_UUID = UUID.fromString("d3c5b479-a848-42a6-b1a9-8890650855b9");

    /**
     * Each call rebuilds the modifier map from scratch. Players are read from
     * UnholyScrollPlayerData; other holders such as item entities fall back to the stack's legacy
     * NBT. No modifiers at all are produced until at least one spell is recorded.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> map = HashMultimap.create();
        LivingEntity entity = slotContext.entity();

        int count = 0;
        Map<String, Integer> typeCounts = new HashMap<>();
        int totalSoulCost = 0;
        int totalCastDuration = 0;

        // The Player check picks the data source. Any non-player holder is read from the stack,
        // not from player data.
        if (entity instanceof Player player) {
            // NEW architecture
            count = UnholyScrollPlayerData.getSpellCount(player);
            typeCounts = UnholyScrollPlayerData.countSpellsByType(player);
            totalSoulCost = UnholyScrollPlayerData.sumIntField(player, "SoulCost");
            totalCastDuration = UnholyScrollPlayerData.sumIntField(player, "CastDuration");
        } else {
            // Legacy ItemStack (item entity / non-player holder)
            count = legacyGetSpellCount(stack);
            typeCounts = legacyCountSpellsByType(stack);
            CompoundTag tag = stack.m_41784_();
            // 10 = compound tag type
            ListTag history = tag.m_128437_("SpellHistory", 10);
            // Both totals come from the same SpellHistory list. legacySumIntField ignores entries
            // that lack the field and values of zero or less.
            totalSoulCost = legacySumIntField(history, "SoulCost");
            totalCastDuration = legacySumIntField(history, "CastDuration");
        }

        // This early return also suppresses per-school and stat discounts, even when typeCounts or
        // the totals are non-zero.
        if (count <= 0) return map;

        // One value feeds two modifiers: added directly to luck, and applied as MULTIPLY_BASE on
        // magic damage. So 0.125 adds 12.5% of the magic damage base value.
        double bonus = getBonus(count);
        // Base luck is zero, so the luck bonus is added directly. A bonus of 0.125 adds 0.125 luck.
        map.put(Attributes.f_22286_,
                new AttributeModifier(LUCK_UUID, "unholy_scroll_luck", bonus, AttributeModifier.Operation.ADDITION));
        map.put(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                new AttributeModifier(MAGIC_UUID, "unholy_scroll_magic", bonus, AttributeModifier.Operation.MULTIPLY_BASE));

        // The three helpers add further entries to the same map after the luck and magic entries.
        // Each uses its own name-derived UUID, so they do not collide with LUCK_UUID or
        // MAGIC_UUID.
        applyPotencyBonuses(map, uuid, typeCounts);
        applyDiscountBonuses(map, uuid, typeCounts);
        applyStatBasedDiscounts(map, uuid, totalSoulCost, totalCastDuration);

        return map;
    }

    /**
     * 应用各系的威能加成
     * 只有当该系有法术释放时才给予威能加成
     */
    private void applyPotencyBonuses(Multimap<Attribute, AttributeModifier> map, UUID uuid,
                                      Map<String, Integer> typeCounts) {
        // One call per school. Schools missing from typeCounts are skipped inside applyTypeBonus,
        // and the true flag selects the potency curve.
        applyTypeBonus(map, uuid, typeCounts, "ABYSS",
                com.Polarice3.Goety.init.ModAttributes.ABYSS_POTENCY,
                "abyss_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "FROST",
                com.Polarice3.Goety.init.ModAttributes.FROST_POTENCY,
                "frost_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "GEOMANCY",
                com.Polarice3.Goety.init.ModAttributes.GEOMANCY_POTENCY,
                "geomancy_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "NECROMANCY",
                com.Polarice3.Goety.init.ModAttributes.NECROMANCY_POTENCY,
                "necromancy_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "NETHER",
                com.Polarice3.Goety.init.ModAttributes.NETHER_POTENCY,
                "nether_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "STORM",
                com.Polarice3.Goety.init.ModAttributes.STORM_POTENCY,
                "storm_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "VOID",
                com.Polarice3.Goety.init.ModAttributes.VOID_POTENCY,
                "void_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "WILD",
                com.Polarice3.Goety.init.ModAttributes.WILD_POTENCY,
                "wild_potency", true);
        applyTypeBonus(map, uuid, typeCounts, "WIND",
                com.Polarice3.Goety.init.ModAttributes.WIND_POTENCY,
                "wind_potency", true);
    }

    /**
     * 应用各系的折扣加成
     * 只有当该系有法术释放时才给予折扣加成
     */
    private void applyDiscountBonuses(Multimap<Attribute, AttributeModifier> map, UUID uuid,
                                      Map<String, Integer> typeCounts) {
        // Mirrors applyPotencyBonuses for the discount attributes. Passing false selects
        // getDiscountBonus.
        applyTypeBonus(map, uuid, typeCounts, "ABYSS",
                com.Polarice3.Goety.init.ModAttributes.ABYSS_DISCOUNT,
                "abyss_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "FROST",
                com.Polarice3.Goety.init.ModAttributes.FROST_DISCOUNT,
                "frost_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "GEOMANCY",
                com.Polarice3.Goety.init.ModAttributes.GEOMANCY_DISCOUNT,
                "geomancy_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "NECROMANCY",
                com.Polarice3.Goety.init.ModAttributes.NECROMANCY_DISCOUNT,
                "necromancy_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "NETHER",
                com.Polarice3.Goety.init.ModAttributes.NETHER_DISCOUNT,
                "nether_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "STORM",
                com.Polarice3.Goety.init.ModAttributes.STORM_DISCOUNT,
                "storm_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "VOID",
                com.Polarice3.Goety.init.ModAttributes.VOID_DISCOUNT,
                "void_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "WILD",
                com.Polarice3.Goety.init.ModAttributes.WILD_DISCOUNT,
                "wild_discount", false);
        applyTypeBonus(map, uuid, typeCounts, "WIND",
                com.Polarice3.Goety.init.ModAttributes.WIND_DISCOUNT,
                "wind_discount", false);
    }

    /**
     * 为单个法术系添加加成
     * 只有当该系有法术释放时才给予增幅（威能或折扣）
     *
     * @param map 属性修改器映射
     * @param uuid Curios 提供的 UUID（未使用）
     * @param typeCounts 各系释放次数统计
     * @param typeKey 法术系键名
     * @param attrSupplier 属性供应商
     * @param attrName 属性名称
     * @param isPotency true为威能，false为折扣
     */
    private void applyTypeBonus(Multimap<Attribute, AttributeModifier> map, UUID uuid,
                                Map<String, Integer> typeCounts,
                                String typeKey, Supplier<Attribute> attrSupplier,
                                String attrName, boolean isPotency) {
        // 检查该系是否有法术释放，没有则不给予加成
        if (!typeCounts.containsKey(typeKey)) return;

        // Resolving the attribute happens inside the try, so a supplier that throws (for example,
        // an attribute that is not registered) just drops this school's modifier and leaves the
        // others in place.
        try {
            Attribute attr = attrSupplier.get();
            double bonus;

            if (isPotency) {
                // typeCounts.get is safe to unbox here because containsKey was checked first.
                bonus = getPotencyBonus(typeCounts.get(typeKey));
            } else {
                bonus = getDiscountBonus(typeCounts.get(typeKey));
            }

            // 为每个属性生成确定性的UUID（基于属性名称）
            UUID fixedUuid = UUID.nameUUIDFromBytes(("unholy_scroll_" + attrName).getBytes());
            // nameUUIDFromBytes is deterministic, so "unholy_scroll_frost_potency" always yields
            // the same UUID, and each distinct attrName yields its own.
            map.put(attr, new AttributeModifier(fixedUuid,
                    "unholy_scroll_" + attrName,
                    bonus,
                    AttributeModifier.Operation.ADDITION));
        } catch (Exception e) {
            // 属性可能不存在，忽略错误
        }
    }

    /**
     * 应用基于法术累计数据的折扣加成
     * - 灵魂消耗(SoulCost)累加 -> 给SOUL_DISCOUNT
     * - 施法时间(CastDuration)累加 -> 给COOLDOWN_DISCOUNT
     */
    private void applyStatBasedDiscounts(Multimap<Attribute, AttributeModifier> map, UUID uuid,
                                          int totalSoulCost, int totalCastDuration) {
        // 灵魂消耗折扣
        double soulDiscountBonus = getSoulDiscount(totalSoulCost);
        // A zero discount adds no entry rather than a zero-valued modifier. Each attribute lookup
        // sits in its own try so one failure does not block the other.
        if (soulDiscountBonus != 0) {
            try {
                // A fixed name yields the same UUID on every call, as in applyTypeBonus.
                UUID fixedUuid = UUID.nameUUIDFromBytes(("unholy_scroll_soul_discount").getBytes());
                map.put(com.Polarice3.Goety.init.ModAttributes.SOUL_DISCOUNT.get(),
                        new AttributeModifier(fixedUuid, "unholy_scroll_soul_discount",
                                soulDiscountBonus, AttributeModifier.Operation.ADDITION));
            } catch (Exception e) {
                // 忽略错误
            }
        }

        // 施法时间折扣
        double cooldownDiscountBonus = getCooldownDiscount(totalCastDuration);
        if (cooldownDiscountBonus != 0) {
            try {
                UUID fixedUuid = UUID.nameUUIDFromBytes(("unholy_scroll_cooldown_discount").getBytes());
                map.put(com.Polarice3.Goety.init.ModAttributes.COOLDOWN_DISCOUNT.get(),
                        new AttributeModifier(fixedUuid, "unholy_scroll_cooldown_discount",
                                cooldownDiscountBonus, AttributeModifier.Operation.ADDITION));
            } catch (Exception e) {
                // 忽略错误
            }
        }
    }

    // ===== 帮助方法（读取 NBT） =====
    /**
     * Read spell count for a living entity (via player data).
     */
    public static int getSpellCount(LivingEntity entity) {
        // Non-players always report 0 here, unlike getAttributeModifiers, which reads the stack's
        // legacy NBT for them.
        if (entity instanceof Player player) {
            return UnholyScrollPlayerData.getSpellCount(player);
        }
        return 0;
    }

    /**
     * Read spell count for a player (NEW architecture).
     */
    public static int getSpellCount(Player player) {
        // Chosen at compile time whenever the argument's static type is Player, and it delegates
        // straight to player data.
        return UnholyScrollPlayerData.getSpellCount(player);
    }

    /**
     * Legacy ItemStack-based spell count (old architecture).
     * Kept for backward compatibility with non-player holders only.
     *
     * @deprecated Use {@link #getSpellCount(Player)} instead.
     */
    @Deprecated
    public static int legacyGetSpellCount(ItemStack stack) {
        // Legacy support for non-player holders (item entity / container); 8 = string tag type
        var list = stack.m_41784_().m_128437_("SpellList", 8);
        // Counts the string entries under "SpellList" and caps the result at getMaxSpells. Five
        // entries with a cap of 3 report 3.
        return Math.min(list.size(), getMaxSpells());
    }

    /**
     * Count spells by type from a legacy ItemStack's inline NBT.
     *
     * @deprecated Data is now in player data -- use UnholyScrollPlayerData APIs.
     */
    @Deprecated
    private static Map<String, Integer> legacyCountSpellsByType(ItemStack stack) {
        Map<String, Integer> typeCounts = new HashMap<>();
        CompoundTag tag = stack.m_41784_();
        ListTag history = tag.m_128437_("SpellHistory", 10);
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            String spellType = entry.m_128461_("SpellType");
            // Entries with an empty or "NONE" type are left out of every school.
            if (!spellType.isEmpty() && !spellType.equals("NONE")) {
                // Upper-casing merges case variants, so "frost" and "FROST" both count toward
                // FROST, the key applyTypeBonus looks up.
                typeCounts.merge(spellType.toUpperCase(), 1, Integer::sum);
            }
        }
        return typeCounts;
    }

    /**
     * Sum an int NBT field from legacy ItemStack's inline SpellHistory.
     *
     * @deprecated Data is now in player data -- use UnholyScrollPlayerData APIs.
     */
    @Deprecated
    private static int legacySumIntField(ListTag history, String field) {
        int sum = 0;
        for (int i = 0; i < history.size(); i++) {
            CompoundTag entry = history.m_128728_(i);
            // Entries without the field are skipped, and only positive values are added, so a
            // negative cost never lowers the total.
            if (entry.m_128441_(field)) {
                int val = entry.m_128451_(field);
                if (val > 0) sum += val;
            }
        }
        return sum;
    }

    // ===== 右键打开 GUI =====
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The held stack is used both for the snapshot sent to the client and, by reference, for
        // the server-side menu.
        ItemStack stack = player.m_21120_(hand);

        // Only server players reach this branch; on the client the call just returns the holder
        // below.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // Stage 1: Send the stack snapshot to the client, keyed by a fresh UUID.
            java.util.UUID cacheKey = java.util.UUID.randomUUID();
            // The snapshot is sent before the screen opens so the client can file it under
            // cacheKey, which the menu's extra data then carries. Each use gets a fresh random
            // key.
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollNbt(
                            cacheKey,
                            stack.m_41739_(new CompoundTag())
                    )
            );

            // Stage 2: Open the menu with the UUID as extension data.
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new UnholyScrollMenu(id, inv, stack),
                            Component.m_237115_("container.unholy_scroll")
                                    .m_130938_(s -> s.m_131136_(true))
                    ),
                    buf -> buf.m_130077_(cacheKey)
            );
        }

        // The same stack is returned in every case; opening the menu does not change it.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    // ===== Tooltip：最近历史 + Shift详情 + Alt分页 =====
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> list, TooltipFlag flagIn) {
        // Decides whether data comes from the locally synced player data (no-argument calls) or
        // from a player found through the world.
        final boolean client = FMLEnvironment.dist.isClient();

        // ── NEW architecture: player-based data ──
        int count;
        ListTag history;
        CompoundTag nameMap;
        int totalSoulCost, totalCastDuration, uniqueSpells, historySize;
        long earliestTime;

        // On the client the no-argument UnholyScrollPlayerData calls are used, so the data shown
        // belongs to whatever player data is synced locally, whichever stack is hovered.
        if (client) {
            // Client path — read the locally synced player data
            count = UnholyScrollPlayerData.getSpellCount();
            history = UnholyScrollPlayerData.getSpellHistory();
            nameMap = UnholyScrollPlayerData.getSpellNameMap();
            totalSoulCost = UnholyScrollPlayerData.sumIntField("SoulCost");
            totalCastDuration = UnholyScrollPlayerData.sumIntField("CastDuration");
            uniqueSpells = UnholyScrollPlayerData.countUniqueSpells();
            historySize = UnholyScrollPlayerData.getHistorySize();
            earliestTime = UnholyScrollPlayerData.getEarliestTime();
        } else {
            // Server path — resolve player from world context, then read player data.
            Player resolvedPlayer = null;
            // The tooltip call has no player argument, so on the server the first player in the
            // world's list is used, whoever holds the stack.
            if (worldIn != null && !worldIn.f_46443_ && !worldIn.m_6907_().isEmpty()) {
                resolvedPlayer = worldIn.m_6907_().get(0);
            }

            // With no world or no players there is no data to show, so only hints and a notice are
            // added.
            if (resolvedPlayer == null) {
                // Fallback: show hint without player-specific data
                showFallbackTooltip(list);
                return;
            }

            count = UnholyScrollPlayerData.getSpellCount(resolvedPlayer);
            history = UnholyScrollPlayerData.getSpellHistory(resolvedPlayer);
            nameMap = UnholyScrollPlayerData.getSpellNameMap(resolvedPlayer);
            totalSoulCost = UnholyScrollPlayerData.sumIntField(resolvedPlayer, "SoulCost");
            totalCastDuration = UnholyScrollPlayerData.sumIntField(resolvedPlayer, "CastDuration");
            uniqueSpells = UnholyScrollPlayerData.countUniqueSpells(resolvedPlayer);
            historySize = UnholyScrollPlayerData.getHistorySize(resolvedPlayer);
            earliestTime = UnholyScrollPlayerData.getEarliestTime(resolvedPlayer);
        }

        // Truncated to a whole percent: a bonus of 0.03125 shows as 3.
        int overallBonus = (int) (getBonus(count) * 100);
        // Elapsed wall-clock milliseconds are divided by 1000, 60 and 20, counting one unit per 20
        // real minutes. One hour (3,600,000 ms) gives 3, and an earliest time of 0 or less gives
        // 0.
        long daysUsed = (earliestTime > 0)
                ? (System.currentTimeMillis() - earliestTime) / 1000 / 60 / 20
                : 0L;

        // Modifier keys are only queried on the client, so on the server both flags stay false and
        // the default view is built.
        final boolean alt = FMLEnvironment.dist.isClient() && ClientDistUtil.hasAltDown();
        final boolean shift = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();

        // Alt paged mode: scrollable history with its own footer
        if (alt) {
            // The client player is only used to key the page state. On the server it stays null,
            // and appendAltPagedList keys by the history text instead.
            Player localPlayer = null;
            if (client) {
                localPlayer = ClientDistUtil.getClientPlayer();
            }
            appendAltPagedList(localPlayer, list, history, nameMap);
            return;
        }

        // Default / Shift mode header
        if (!shift) {
            // The Shift hint is dropped while Shift is held, but the Alt hint below is always
            // shown in both the default and Shift views.
            list.add(createShiftHint());
        }
        // 匹配原版风格的提示
        list.add(Component.m_237110_("tooltips.unholyscroll.alt_hint", Component.m_237113_("Alt").m_130938_(s -> s.m_178520_(TEXT_KEY)))
                .m_130938_(s -> s.m_178520_(TEXT_BODY)));

        // Open focus key hint
        list.add(Component.m_237119_());
        // Kept when not on the client, or when the key-name lookup throws.
        String focusKeyName = "O";
        if (FMLEnvironment.dist.isClient()) {
            try {
                focusKeyName = ClientDistUtil.getKeyName("key.goeticlegacy.unholy_scroll_focus").getString();
            } catch (Exception ignored) {}
        }
        list.add(Component.m_237110_("tooltips.unholyscroll.open_focus", Component.m_237113_(focusKeyName).m_130938_(s -> s.m_178520_(TEXT_KEY)))
                .m_130938_(s -> s.m_178520_(TEXT_BODY)));

        list.add(Component.m_237119_());
        list.add(Component.m_237110_("tooltips.unholyscroll.record_count", count, getMaxSpells())
                .m_130938_(s -> s.m_178520_(TEXT_VALUE)));

        // 最近施放法术
        list.add(Component.m_237119_());
        list.add(Component.m_237115_("tooltips.unholyscroll.recent_title")
                .m_130938_(s -> s.m_178520_(TEXT_HEADING)));
        // The configured count limits how many entries are shown, newest first.
        appendRecentHistory(list, history, nameMap, Config.UNHOLY_SCROLL.recentDefaultCount.get());

        if (shift) {
            list.add(Component.m_237119_());
            list.add(Component.m_237115_("tooltips.unholyscroll.detail_line1")
                    .m_130938_(s -> s.m_178520_(TEXT_BODY)));
            list.add(Component.m_237115_("tooltips.unholyscroll.detail_line2")
                    .m_130938_(s -> s.m_178520_(TEXT_BODY)));
            list.add(Component.m_237115_("tooltips.unholyscroll.detail_line3")
                    .m_130938_(s -> s.m_178520_(TEXT_BODY)));

            // The statistics block is shown only with a non-empty history, which also keeps the
            // average below from dividing by zero.
            if (historySize > 0) {
                list.add(Component.m_237119_());
                list.add(Component.m_237115_("tooltips.unholyscroll.stat_title")
                        .m_130938_(s -> s.m_178520_(TEXT_HEADING)));
                list.add(Component.m_237110_("tooltips.unholyscroll.stat_total_casts", historySize)
                        .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
                list.add(Component.m_237110_("tooltips.unholyscroll.stat_unique_spells", uniqueSpells)
                        .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
                list.add(Component.m_237110_("tooltips.unholyscroll.stat_total_soul", totalSoulCost)
                        .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
                String totalSec = UnholyScrollStatCache.fmtTicks(totalCastDuration);
                list.add(Component.m_237110_("tooltips.unholyscroll.stat_total_duration", totalSec)
                        .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
                if (totalCastDuration > 0) {
                    // Integer division drops the remainder: 250 ticks over 4 casts averages 62
                    // ticks.
                    int avgTicks = totalCastDuration / historySize;
                    String avgSec = UnholyScrollStatCache.fmtTicks(avgTicks);
                    list.add(Component.m_237110_("tooltips.unholyscroll.stat_avg_duration", avgSec)
                            .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
                }
                // 添加天数显示（仅当天数大于 0 时）
                if (daysUsed > 0) {
                    list.add(Component.m_237110_("tooltips.unholyscroll.stat_days_used", daysUsed)
                            .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
                }
            }
        }

        // ① 基础加成
            double totalSoulDiscount = 0.0;
            double totalCooldownDiscount = 0.0;
            // The fractions from the discount helpers are scaled to percent for display. A saved
            // soul discount of 0.3 shows as "30.00", and a zero discount hides its line.
            double totalSoulDiscountSaved = getSoulDiscount(totalSoulCost);
            double totalCooldownDiscountSaved = getCooldownDiscount(totalCastDuration);
            totalSoulDiscount = totalSoulDiscountSaved * 100;
            totalCooldownDiscount = totalCooldownDiscountSaved * 100;

        list.add(Component.m_237119_());
        list.add(Component.m_237115_("tooltips.unholyscroll.base_bonus_title")
                .m_130938_(s -> s.m_178520_(TEXT_HEADING)));
        list.add(Component.m_237110_("tooltips.unholyscroll.luck_bonus", overallBonus)
                .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
        list.add(Component.m_237110_("tooltips.unholyscroll.magic_damage_bonus", overallBonus)
                .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
        
        // 显示永久节省的数据
        if (totalSoulDiscount > 0) {
            list.add(Component.m_237110_("tooltips.unholyscroll.stat_soul_discount", 
                    String.format("%.2f", totalSoulDiscount))
                    .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
        }
        if (totalCooldownDiscount > 0) {
            list.add(Component.m_237110_("tooltips.unholyscroll.stat_cooldown_discount", 
                    String.format("%.2f", totalCooldownDiscount))
                    .m_130938_(s -> s.m_178520_(TEXT_VALUE)));
        }
    }

    /**
     * Custom fallback tooltip for when player context is not available.
     */
    private static void showFallbackTooltip(List<Component> list) {
        // Same hint lines as the default view, followed by a muted notice in place of any
        // player-specific numbers.
        list.add(createShiftHint());
        list.add(Component.m_237110_("tooltips.unholyscroll.alt_hint", Component.m_237113_("Alt").m_130938_(s -> s.m_178520_(TEXT_KEY)))
                .m_130938_(s -> s.m_178520_(TEXT_BODY)));
        list.add(Component.m_237119_());
        list.add(Component.m_237115_("tooltips.unholyscroll.no_player_context")
                .m_130938_(s -> s.m_178520_(TEXT_MUTED)));
    }

    private static Component createShiftHint() {
        return Component.m_237110_("tooltips.unholyscroll.shift_hint", Component.m_237113_("Shift").m_130938_(s -> s.m_178520_(TEXT_KEY)))
                .m_130938_(s -> s.m_178520_(TEXT_BODY));
    }

    /**
     * Render spell history entries most-recent-first.
     * NEW architecture: history is ListTag of CompoundTag entries, with a SpellNameMap for display names.
     */
    private static void appendRecentHistory(List<Component> list, ListTag history,
                                             CompoundTag nameMap, int limit) {
        // An empty history shows a single notice. A non-empty history with a limit of zero or less
        // shows no entries at all.
        if (history.isEmpty()) {
            list.add(Component.m_237115_("tooltips.unholyscroll.no_history")
                    .m_130938_(s -> s.m_178520_(TEXT_DANGER)));
            return;
        }
        int shown = 0;
        // Newest entries sit at the end of the list, so iteration runs backwards. With 10 entries
        // and a limit of 3 it shows indices 9, 8 and 7.
        for (int i = history.size() - 1; i >= 0 && shown < limit; shown++, i--) {
            CompoundTag entry = history.m_128728_(i);
            String spellId = entry.m_128461_("SpellId");
            // Prefer inline SpellName, fall back to SpellNameMap, the spell cache, then spellId
            String display = resolveDisplayName(entry, nameMap, spellId);

            // 尝试显示灵魂消耗和施法时间
            int soulCost = entry.m_128441_("SoulCost") ? entry.m_128451_("SoulCost") : -1;
            // -1 marks a missing field. Zero and negative values are treated like missing ones, so
            // they add no suffix.
            int castDuration = entry.m_128441_("CastDuration") ? entry.m_128451_("CastDuration") : -1;

            // The detailed translation key is used only when at least one suffix part exists, so
            // entries without stats keep the plain format.
            if (soulCost > 0 || castDuration > 0) {
                StringBuilder suffix = new StringBuilder();
                if (soulCost > 0) {
                    // The suffix embeds section-sign formatting codes directly in the string, so
                    // its styling comes from those codes rather than the Component style.
                    suffix.append(" §7[§e").append(soulCost).append("§7]");
                }
                if (castDuration > 0) {
                    suffix.append(" §7(§b").append(castDuration).append("t§7)");
                }
                list.add(Component.m_237110_("tooltips.unholyscroll.history_entry_detailed", display, suffix.toString())
                        .m_130938_(s -> s.m_178520_(TEXT_HISTORY)));
            } else {
                list.add(Component.m_237110_("tooltips.unholyscroll.history_entry", display)
                        .m_130938_(s -> s.m_178520_(TEXT_HISTORY)));
            }
        }
    }

    /**
     * No per-tick work is done; all bonuses are recomputed in getAttributeModifiers.
     */
    @Override
    public void curioTick(SlotContext ctx, ItemStack stack) {
    }

    // ===== 防止原版 attributes 重复显示 =====
    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // 返回空列表，让我们的自定义 tooltip 系统完全控制属性显示
        return List.of();
    }


    // ===== Alt全量：支持翻页 =====
    // Page state keyed by a player/history fingerprint
    private static final Map<Integer, Integer> ALT_PAGE_BY_STACK = new HashMap<>();

    // ===== 按键状态跟踪 (Z = Next Page, X = Prev Page) =====
    private static boolean NEXT_PAGE_KEY_HELD = false;  // Track Z key state
    /**
     * These flags remember whether each key was down on the previous tooltip build. This method
     * runs on every build, so without them a held key would turn a page on every rebuild.
     */
    private static boolean PREV_PAGE_KEY_HELD = false;  // Track X key state

    /**
     * Builds the Alt view: a title, page info, one page of entries newest first, and a navigation
     * line. The page index is read from and written back to the static map on every build.
     */
    private static void appendAltPagedList(@Nullable Player player, List<Component> list, ListTag history, CompoundTag nameMap) {
        // 标题
        if (history.isEmpty()) {
            list.add(Component.m_237115_("tooltips.unholyscroll.full_list_title")
                    .m_130938_(s -> s.m_178520_(TEXT_HEADING)));
            list.add(Component.m_237115_("tooltips.unholyscroll.no_history")
                    .m_130938_(s -> s.m_178520_(TEXT_DANGER)));
            return;
        }

        // 使用玩家持久化数据的哈希值作为页码状态的键
        int stackKey;
        if (player != null) {
            // The key comes from the text of the player's persistent data, so any change to that
            // data produces a new key, and the page starts again at 0 under it.
            stackKey = player.getPersistentData().toString().hashCode();
        } else {
            // 如果没有玩家引用，使用 history 内容的哈希值作为备选
            stackKey = history.toString().hashCode();
        }

        int total = history.size();
        int perPage = Config.UNHOLY_SCROLL.altPageSize.get();
        // Ceiling division: 23 entries at 10 per page gives 3 pages.
        int totalPages = (total + perPage - 1) / perPage;

        // 在客户端通过 GLFW 查询键盘状态，支持游戏中查看历史记录
        boolean nextPressed = FMLEnvironment.dist.isClient() &&
                GLFW.glfwGetKey(ClientDistUtil.getWindowHandle(), GLFW.GLFW_KEY_Z) == GLFW.GLFW_PRESS;  // Z = Next Page
        // Both checks are client-only and short-circuit before ClientDistUtil is touched, so on
        // the server neither key ever counts as pressed.
        boolean prevPressed = FMLEnvironment.dist.isClient() &&
                GLFW.glfwGetKey(ClientDistUtil.getWindowHandle(), GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS;  // X = Prev Page

        // 获取当前页码
        int page = ALT_PAGE_BY_STACK.getOrDefault(stackKey, 0);

        // 检测按键：仅在状态改变时切换页面
        if (nextPressed && !NEXT_PAGE_KEY_HELD) {
            // Paging advances only on the build where the key goes from up to down, and is clamped
            // to the last page: on page 2 of 3, pressing Z stays on page 2.
            page = Math.min(page + 1, totalPages - 1);  // Z = Next Page
        }
        if (prevPressed && !PREV_PAGE_KEY_HELD) {
            // Clamped at the first page, so pressing X on page 0 keeps page 0.
            page = Math.max(page - 1, 0);  // X = Prev Page
        }

        // 更新按键状态
        NEXT_PAGE_KEY_HELD = nextPressed;
        PREV_PAGE_KEY_HELD = prevPressed;
        // The key-held flags are shared by every stack and player, while the page index is stored
        // per key.
        ALT_PAGE_BY_STACK.put(stackKey, page);

        // 计算显示范围（从最新的开始）
        int start = Math.max(0, total - (page + 1) * perPage);
        // Page 0 covers the newest entries. With 23 entries at 10 per page, page 0 spans indices
        // 13 to 22, page 1 spans 3 to 12, and page 2 spans 0 to 2, where start is clamped at 0.
        int end = total - page * perPage;

        // 渲染标题与页信息
        list.add(Component.m_237115_("tooltips.unholyscroll.full_list_title")
                .m_130938_(s -> s.m_178520_(TEXT_HEADING)));
        list.add(Component.m_237110_("tooltips.unholyscroll.page_info", page + 1, totalPages)
                .m_130938_(s -> s.m_178520_(TEXT_BODY)));

        // 渲染条目（从最新到最旧）
        for (int i = end - 1; i >= start; i--) {
            // Entries are listed without the cost and duration suffix that appendRecentHistory
            // adds.
            CompoundTag entry = history.m_128728_(i);
            String spellId = entry.m_128461_("SpellId");
            String display = resolveDisplayName(entry, nameMap, spellId);
            list.add(Component.m_237110_("tooltips.unholyscroll.history_entry", display)
                    .m_130938_(s -> s.m_178520_(TEXT_HISTORY)));
        }

        list.add(Component.m_237115_("tooltips.unholyscroll.page_nav")
                .m_130938_(s -> s.m_178520_(TEXT_MUTED)));
    }

    /**
     * Resolve display name for a spell history entry.
     * Priority:
     * 1. Inline "SpellName" in the entry
     * 2. SpellNameMap lookup
     * 3. Spell cache lookup
     * 4. Last segment of spellId
     */
    private static String resolveDisplayName(CompoundTag historyEntry, CompoundTag nameMap, String spellId) {
        // Inline display name (8 = string tag type)
        if (historyEntry.m_128425_("SpellName", 8)) {
            // A blank inline name falls through to the later sources rather than being shown.
            String cached = historyEntry.m_128461_("SpellName");
            if (!cached.isBlank()) return cached;
        }
        // Map lookup
        if (nameMap.m_128425_(spellId, 8)) {
            // nameMap is keyed by spell id, and only string values are accepted.
            String mapped = nameMap.m_128461_(spellId);
            if (!mapped.isBlank()) return mapped;
        }
        // Live cache lookup
        for (SpellEntry entry : UnholyScrollSpellCacheManager.getAllSpells()) {
            // A linear scan over every cached spell, run once per displayed entry whenever the
            // first two sources give no name.
            if (entry.spellId().equals(spellId)) {
                return entry.displayName().getString();
            }
        }
        // Last segment of spellId as final fallback
        int lastDot = spellId.lastIndexOf('.');
        // Keeps the text after the last dot: "a.b.fireball" shows as "fireball", and an id with no
        // dot is shown whole.
        return lastDot >= 0 ? spellId.substring(lastDot + 1) : spellId;
    }
}
