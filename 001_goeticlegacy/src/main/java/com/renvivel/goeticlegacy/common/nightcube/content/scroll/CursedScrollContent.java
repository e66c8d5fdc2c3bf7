/*
 * Identifies the enigmaticlegacy cursed scroll item by registry key and derives debuff strength
 * from how many curse enchantments the player carries. getCurseCount produces that count, either
 * from the helper when that mod is loaded or by scanning both hands, the main inventory list and
 * every Curios slot; curseFactor turns it into a capped square-root multiplier. applyCursedDebuffs
 * scales the configured per-hit and cap reductions by that multiplier and passes them to
 * AttributeReductionUtil under one shared UUID. appendTooltip shows the same scaled numbers as
 * percentages, so both paths agree as long as they share curseFactor.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.AttributeReductionUtil;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * 诅咒卷轴：放在夜魔卷轴槽内生效。
 * - 统计玩家身上的诅咒附魔数。
 * - 减益强度随诅咒数开平方放大（诅咒越多，减益越强）。
 */
public class CursedScrollContent implements INightCubeContent {

    /**
     * Single shared instance; register hands this exact object to NightCubeContentHandler.
     */
    public static final CursedScrollContent INSTANCE = new CursedScrollContent();
    /**
     * Registry key a stack's item must have for matches to accept it.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cursed_scroll");
    /**
     * Every reduction in applyCursedDebuffs is submitted under this one UUID, whatever the
     * attribute.
     */
    private static final UUID CURSED_DEBUFF_ID = UUID.fromString("c2a8f1b0-4444-4e5f-9abc-def012345678");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key yields null, which the next line treats as no match rather
        // than an error.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireCursed() {
        return true;
    }

    /**
     * Returns the number of curse enchantments, not their summed levels; with the helper loaded
     * its answer is returned as-is and the manual scan below is skipped entirely.
     */
    private static int getCurseCount(Player player) {
        if (EnigmaticLegacyHelper.isLoaded()) {
            return EnigmaticLegacyHelper.getCurseAmount(player);
        }

        int count = 0;
        // Hands are counted first, then each stack in the player's f_35975_ inventory list.
        count += countCurseEnchantments(player.m_21205_());
        count += countCurseEnchantments(player.m_21206_());
        for (ItemStack stack : player.m_150109_().f_35975_) {
            count += countCurseEnchantments(stack);
        }

        // If the player has no Curios inventory the optional is empty and only the hand and
        // inventory totals are returned.
        Optional<ICuriosItemHandler> curiosOpt = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOpt.isPresent()) {
            Map<String, ICurioStacksHandler> curios = curiosOpt.get().getCurios();
            for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                // Slots are walked by index up to getSlots, so every slot of each handler is
                // checked, with empty ones contributing zero through countCurseEnchantments.
                for (int i = 0; i < stacks.getSlots(); i++) {
                    count += countCurseEnchantments(stacks.getStackInSlot(i));
                }
            }
        }

        return count;
    }

    /**
     * Empty stacks short-circuit to zero before the enchantment map is read.
     */
    private static int countCurseEnchantments(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }

        int curses = 0;
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            Enchantment ench = entry.getKey();
            // Each qualifying enchantment adds exactly one regardless of level, so a stack with
            // one curse at level 3 counts as 1; null keys and non-positive levels are skipped.
            if (ench != null && ench.m_6589_() && entry.getValue() > 0) {
                curses++;
            }
        }
        return curses;
    }

    /**
     * Counts above maxEffectiveCurses are clamped, and zero or one curse give a neutral factor of
     * 1. Example with a cap of 10 and a multiplier of 0.5: 5 curses stays 5, sqrt(4) = 2, so 1 + 2
     * × 0.5 = 2.0; 20 curses clamps to 10, giving 1 + 3 × 0.5 = 2.5.
     */
    private static float curseFactor(int curseAmount) {
        int maxCurse = Config.CURSED_SCROLL.maxEffectiveCurses.get();
        int effective = Math.min(curseAmount, maxCurse);
        if (effective <= 1) return 1f;
        double mult = Config.CURSED_SCROLL.sqrtMultiplier.get();
        return 1f + (float) Math.sqrt(effective - 1) * (float) mult;
    }

    private void applyCursedDebuffs(LivingEntity target, int curseAmount) {
        // Zero or negative counts return before any modifier is touched, so a player with no
        // curses changes nothing.
        if (curseAmount <= 0) return;
        float factor = curseFactor(curseAmount);
        // Per-hit step and ceiling share the same factor; e.g. basePerHit 0.05 and baseCap 0.5
        // with factor 2.0 become 0.1 and 1.0, and attack speed and frailty below use half of each.
        float perHit = Config.CURSED_SCROLL.basePerHit.get().floatValue() * factor;
        float maxCap = Config.CURSED_SCROLL.baseCap.get().floatValue() * factor;

        // Attack Damage - 100%
        AttributeReductionUtil.apply(target, Attributes.f_22281_, perHit, maxCap, CURSED_DEBUFF_ID);
        // Attack Speed - 50%
        AttributeReductionUtil.apply(target, Attributes.f_22283_, perHit * 0.5f, maxCap * 0.5f, CURSED_DEBUFF_ID);
        // Movement Speed - 100%
        AttributeReductionUtil.apply(target, Attributes.f_22279_, perHit, maxCap, CURSED_DEBUFF_ID);
        // Armor & Toughness - 100%
        AttributeReductionUtil.apply(target, Attributes.f_22284_, perHit, maxCap, CURSED_DEBUFF_ID);
        AttributeReductionUtil.apply(target, Attributes.f_22285_, perHit, maxCap, CURSED_DEBUFF_ID);
        // Frailty - 50%
        AttributeReductionUtil.frailty(target, perHit * 0.5f, maxCap * 0.5f, CURSED_DEBUFF_ID);
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {}

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {}

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // A null player counts as zero curses, so the tooltip shows the unscaled base values with
        // factor 1.
        int curse = (player != null) ? getCurseCount(player) : 0;
        float factor = curseFactor(curse);
        // triggerChance is read as a fraction and shown as a whole percent, e.g. 0.15 becomes
        // "15%".
        double chance = Config.CURSED_SCROLL.triggerChance.get() * 100.0;

        // Fractions become percentages here and are multiplied by the factor only when formatted,
        // e.g. 0.05 × 100 = 5, times factor 2.0, shows "10.0%".
        float basePerHit = Config.CURSED_SCROLL.basePerHit.get().floatValue() * 100f;
        float baseCap = Config.CURSED_SCROLL.baseCap.get().floatValue() * 100f;

        // The empty components act as blank lines separating the summary, the live stats and the
        // effect list.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.cursed.title"),
                Component.m_237115_("nightcube.scrow.cursed.line_summary1"),
                Component.m_237115_("nightcube.scrow.cursed.line_summary2"),
                
                Component.m_237119_(),
                Component.m_237110_("nightcube.scrow.cursed.stat_chance",
                        Component.m_237113_(String.format("%.0f", chance) + "%")
                                .m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scrow.cursed.stat_curse",
                        Component.m_237113_("" + curse).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(String.format("%.1f", factor)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scrow.cursed.stat_per_hit",
                        Component.m_237113_(String.format("%.1f", basePerHit * factor) + "%").m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(String.format("%.1f", baseCap * factor) + "%").m_130940_(ChatFormatting.GOLD)),
                
                Component.m_237119_(),
                Component.m_237115_("nightcube.scrow.cursed.section_effects"),
                Component.m_237115_("nightcube.scrow.cursed.effect_weaken"),
                Component.m_237115_("nightcube.scrow.cursed.effect_cripple"),
                Component.m_237115_("nightcube.scrow.cursed.effect_shred"),
                Component.m_237115_("nightcube.scrow.cursed.effect_frailty")
        );
    }
}
