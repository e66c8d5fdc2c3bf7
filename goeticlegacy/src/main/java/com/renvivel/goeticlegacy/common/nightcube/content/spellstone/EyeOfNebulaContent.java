/*
 * Adds a spellstone entry to the NightCube system that raises the wearer's magic output and
 * softens incoming magic damage. One shared instance is registered with the content handler.
 * matches recognises the item by its registry id. applyAttributes adds two additive modifiers to
 * the attribute bundle, and onPlayerHurt scales the amount of qualifying damage events.
 * appendTooltip turns the same three config values into text. The per-tick hook does nothing, so
 * the whole effect comes from the bundle and hurt-event callbacks.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 【星云之眼】
 * - 统计：装备时增幅 NightCube 魔法伤害乘区与无敌帧减免
 * - 受击：魔法伤害按配置倍率减免
 * - 支持魔法受击无敌帧（通过 MAGIC_INVUL_REDUCTION 属性）
 */
public class EyeOfNebulaContent implements INightCubeContent {
    /**
     * Shared singleton; the class has only static final fields, so one object serves every player.
     */
    public static final EyeOfNebulaContent INSTANCE = new EyeOfNebulaContent();
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "eye_of_nebula");

    /**
     * Hands the shared instance to NightCubeContentHandler so the handler can call its hooks.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // The null check makes an item with no registry key a plain non-match instead of an
        // exception.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Compares against a freshly built id equal to ITEM_ID; both checks must name the same
        // item.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "eye_of_nebula"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // 属性通过 applyAttributes 处理，无需额外 tick 逻辑
    }

    /**
     * Config is read on every call, so a changed value is used on the next attribute pass. The
     * integer invulnerability reduction is widened to double because modifier amounts are doubles.
     */
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // ADDITION on the multiplier attribute, so a bonus of 0.25 is added as a flat 0.25 and
        // shown as +25%.
        bundle.add(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                Config.EYE_OF_NEBULA.magicDamageBonus.get(),
                AttributeModifier.Operation.ADDITION);
        // 魔法无敌帧减免
        bundle.add(ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                Config.EYE_OF_NEBULA.magicInvulReduction.get().doubleValue(),
                AttributeModifier.Operation.ADDITION);
    }

    /**
     * Changes the event amount in place, so code that reads the event afterwards sees the reduced
     * value. A multiplier of 1 leaves damage unchanged.
     */
    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 魔法伤害按配置倍率减免
        if (event.getSource().m_276093_(DamageTypes.f_268515_) || event.getSource().m_276093_(DamageTypes.f_268530_)) {
            // Scales only magic and indirect magic damage; e.g. multiplier 0.7 turns 10 damage
            // into 7.
            event.setAmount(event.getAmount() * Config.EYE_OF_NEBULA.magicDamageTakenMultiplier.get().floatValue());
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The cast truncates toward zero, e.g. a bonus of 0.257 gives 25.7, shown as +25%.
        int dmgPct = (int) (Config.EYE_OF_NEBULA.magicDamageBonus.get() * 100);
        // Shown as a raw tick count, not a percentage.
        int invulTick = Config.EYE_OF_NEBULA.magicInvulReduction.get();
        // Shown as the reduction, e.g. multiplier 0.7 displays +30%.
        int resistPct = (int) ((1.0 - Config.EYE_OF_NEBULA.magicDamageTakenMultiplier.get()) * 100);
        // Each number is wrapped in a gold literal and passed as the argument of its translation
        // key, so the language file supplies the sentence around it.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.eye_of_nebula.title"),
                Component.m_237110_("nightcube.spellstone.eye_of_nebula.line1",
                        Component.m_237113_("+" + dmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.eye_of_nebula.line2",
                        Component.m_237113_("+" + invulTick).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.eye_of_nebula.line3",
                        Component.m_237113_("+" + resistPct + "%").m_130940_(ChatFormatting.GOLD)));
    }
}
