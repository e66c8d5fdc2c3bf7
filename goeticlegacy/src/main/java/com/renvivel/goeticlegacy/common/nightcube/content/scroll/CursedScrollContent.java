/*
 * Registers one shared instance with NightCubeContentHandler. Its two hit hooks count the player's
 * curses, roll against triggerChance and then pass the count to applyCursedDebuffs. The count
 * comes from EnigmaticLegacyHelper when that mod is loaded, or else from a scan of hand, armor and
 * curio stacks. curseFactor caps the count at the configured maximum and turns it into a
 * square-root multiplier that scales both the per-hit reduction and its cap. Every reduction goes
 * through AttributeReductionUtil with one shared modifier UUID, and the tooltip rebuilds the same
 * factor from the live count.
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
 * Cursed Scroll content for the Night Cube.
 *
 * <p>On the player's (or a servant's) hit, with {@code triggerChance} probability, applies
 * curse-scaled reductions to the target's attack damage, attack speed, movement speed,
 * armor, armor toughness and a frailty debuff.
 *
 * <p>The curse count comes from EnigmaticLegacy if loaded; otherwise curse enchantments on
 * hands, armor and curios are counted. The strength scales with a sqrt curve of the count.
 */
public class CursedScrollContent implements INightCubeContent {

    public static final CursedScrollContent INSTANCE = new CursedScrollContent();

    /**
     * Registry key compared in matches; only stacks whose item resolves to this key are handled.
     */
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cursed_scroll");
    /** Modifier id shared by all cursed debuffs. */
    private static final UUID CURSED_DEBUFF_ID =
            UUID.fromString("c2a8f1b0-4444-4e5f-9abc-def012345678");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return rl != null && rl.equals(ID);
    }
    @Override public ResourceLocation getItemId() { return ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }
    @Override public boolean requireCursed() { return true; }

    // ------------------------------------------------------------------
    //   Curse count detection
    // ------------------------------------------------------------------

    /**
     * Counts curses on the player's equipment (hands, armour, curios).
     * Uses EnigmaticLegacy if loaded; otherwise scans for any curse-enchantment.
     */
    private static int getCurseCount(Player player) {
        // When the helper is loaded, its count is returned as-is and none of the scan below runs.
        if (EnigmaticLegacyHelper.isLoaded()) {
            return EnigmaticLegacyHelper.getCurseAmount(player);
        }
        // Fallback: scan equipped items for any curse enchantment
        int count = 0;
        // mainhand / offhand
        count += countCurseEnchantments(player.m_21205_());
        count += countCurseEnchantments(player.m_21206_());
        // armor
        for (ItemStack armorStack : player.m_150109_().f_35975_) {
            count += countCurseEnchantments(armorStack);
        }
        // curios
        Optional<ICuriosItemHandler> curiosOpt =
                CuriosApi.getCuriosInventory(player).resolve();
        // Without a curios inventory this part adds nothing. Otherwise every slot of every curio
        // type is read, and empty slots add 0.
        if (curiosOpt.isPresent()) {
            Map<String, ICurioStacksHandler> curios = curiosOpt.get().getCurios();
            for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    count += countCurseEnchantments(stacks.getStackInSlot(i));
                }
            }
        }
        return count;
    }

    private static int countCurseEnchantments(ItemStack stack) {
        // An empty stack returns zero before its enchantments are read.
        if (stack.m_41619_()) return 0;
        int curses = 0;
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            Enchantment ench = entry.getKey();
            // Each qualifying enchantment counts once; entries with a null key or a level of 0 or
            // less are skipped.
            if (ench != null && ench.m_6589_() && entry.getValue() > 0) curses++;
        }
        return curses;
    }

    // ------------------------------------------------------------------
    //   Curse factor — sqrt curve
    // ------------------------------------------------------------------

    private static float curseFactor(int curseAmount) {
        int maxCurse = Config.CURSED_SCROLL.maxEffectiveCurses.get();
        // Example with a maximum of 10 and multiplier 0.5: 5 curses give 1 + sqrt(4) * 0.5 = 2.0,
        // while 20 curses are clamped to 10 and give 1 + 3 * 0.5 = 2.5.
        int effective = Math.min(curseAmount, maxCurse);
        // Zero or one curse leaves the factor at 1.0, which also keeps the square root from
        // getting a negative argument.
        if (effective <= 1) return 1.0f;
        double mult = Config.CURSED_SCROLL.sqrtMultiplier.get();
        return 1.0f + (float) Math.sqrt(effective - 1) * (float) mult;
    }

    // ------------------------------------------------------------------
    //   Debuff application
    // ------------------------------------------------------------------

    private void applyCursedDebuffs(LivingEntity target, int curseAmount) {
        // Returns before curseFactor runs, so a zero or negative count applies nothing.
        if (curseAmount <= 0) return;
        float factor  = curseFactor(curseAmount);
        // Example: basePerHit 0.02 and baseCap 0.2 with factor 2.0 give 0.04 per hit, capped at
        // 0.4. The attack-speed line and frailty get half of both, 0.02 and 0.2.
        float perHit  = (float) Config.CURSED_SCROLL.basePerHit.get().doubleValue() * factor;
        float maxCap  = (float) Config.CURSED_SCROLL.baseCap.get().doubleValue() * factor;
        // Every call below passes the same UUID, including frailty.
        AttributeReductionUtil.apply(target, Attributes.f_22281_,       perHit, maxCap, CURSED_DEBUFF_ID);
        AttributeReductionUtil.apply(target, Attributes.f_22283_,       perHit * 0.5f, maxCap * 0.5f, CURSED_DEBUFF_ID);
        AttributeReductionUtil.apply(target, Attributes.f_22279_,       perHit, maxCap, CURSED_DEBUFF_ID);
        AttributeReductionUtil.apply(target, Attributes.f_22284_,       perHit, maxCap, CURSED_DEBUFF_ID);
        AttributeReductionUtil.apply(target, Attributes.f_22285_,       perHit, maxCap, CURSED_DEBUFF_ID);
        AttributeReductionUtil.frailty(target, perHit * 0.5f, maxCap * 0.5f, CURSED_DEBUFF_ID);
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Only react to damage caused by the player
        if (event.getSource().m_7639_() != player) return;
        LivingEntity target = event.getEntity();
        // The count is taken on every qualifying hit, before the roll, so the equipment scan runs
        // even when the roll then fails.
        int curseAmount = getCurseCount(player);
        if (curseAmount <= 0) return;

        // Per-hit probability gate
        double chance = Config.CURSED_SCROLL.triggerChance.get();
        // A chance of 1.0 or more skips the roll. Otherwise a roll from the target at or above the
        // chance stops here, e.g. with chance 0.25 a roll of 0.1 passes and 0.3 fails.
        if (chance < 1.0 && target.m_217043_().m_188501_() >= chance) return;

        applyCursedDebuffs(target, curseAmount);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Same flow as onTargetHurt but with no damage-source check; the owning player's curses
        // set the strength of the servant's hit.
        LivingEntity target = event.getEntity();
        int curseAmount = getCurseCount(player);
        if (curseAmount <= 0) return;
        double chance = Config.CURSED_SCROLL.triggerChance.get();
        if (chance < 1.0 && target.m_217043_().m_188501_() >= chance) return;
        applyCursedDebuffs(target, curseAmount);
    }

    // ------------------------------------------------------------------
    //   Tooltip
    // ------------------------------------------------------------------

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tt) {
        // Without a player the count is 0, so the factor shows as 1.0 and the numbers are the base
        // values.
        int curse = (player != null) ? getCurseCount(player) : 0;
        float factor = curseFactor(curse);
        // Config fractions become percentages, e.g. a chance of 0.25 shows as 25%.
        double chance = Config.CURSED_SCROLL.triggerChance.get() * 100.0;
        // Shown multiplied by the factor below, e.g. 0.02 becomes 2 and, with factor 2.0, prints
        // as 4.0%.
        float basePerHit = (float) Config.CURSED_SCROLL.basePerHit.get().doubleValue() * 100f;
        float baseCap    = (float) Config.CURSED_SCROLL.baseCap.get().doubleValue() * 100f;

        // The calls with no arguments sit between the summary, the stat lines and the effect list.
        tt.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.cursed.title"),
                Component.m_237115_("nightcube.scroll.cursed.line_summary1"),
                Component.m_237115_("nightcube.scroll.cursed.line_summary2"),
                Component.m_237119_(),
                Component.m_237110_("nightcube.scroll.cursed.stat_chance",
                        Component.m_237113_(String.format("%.0f", chance) + "%")
                                .m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.cursed.stat_curse",
                        Component.m_237113_(curse + "").m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(String.format("%.1f", factor))
                                .m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.cursed.stat_per_hit",
                        Component.m_237113_(String.format("%.1f", basePerHit * factor) + "%")
                                .m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(String.format("%.1f", baseCap * factor) + "%")
                                .m_130940_(ChatFormatting.GOLD)),
                Component.m_237119_(),
                Component.m_237115_("nightcube.scroll.cursed.section_effects"),
                Component.m_237115_("nightcube.scroll.cursed.effect_weaken"),
                Component.m_237115_("nightcube.scroll.cursed.effect_cripple"),
                Component.m_237115_("nightcube.scroll.cursed.effect_shred"),
                Component.m_237115_("nightcube.scroll.cursed.effect_frailty"));
    }
}
