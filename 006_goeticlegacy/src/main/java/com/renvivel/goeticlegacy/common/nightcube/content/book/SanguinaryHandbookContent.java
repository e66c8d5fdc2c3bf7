/*
 * Supplies the night cube behaviour for the sanguinary handbook item. In the book slot it raises
 * servants' final damage through an attribute, scales their hits on targets near the owner by how
 * much health they are missing, cuts their armor, and gives them Leeching while their health is
 * low. The singleton is handed to NightCubeContentHandler, which calls these hooks. The armor cut
 * is added each second in tick and stripped in onRemoved. Both tie to ARMOR_PENALTY_UUID, so the
 * two must keep using the same id. Config values are read on every call, so edits apply without
 * re-equipping.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class SanguinaryHandbookContent implements INightCubeContent {
    public static final SanguinaryHandbookContent INSTANCE = new SanguinaryHandbookContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "sanguinary_handbook");
    /**
     * Fixed id for the armor modifier, so tick can replace its own modifier and onRemoved can find
     * it on each servant.
     */
    private static final UUID ARMOR_PENALTY_UUID = UUID.fromString("a0b1c2d3-e4f5-6789-0123-456789abcdef");

    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    /**
     * Compares the stack's item registry key with ITEM_ID. An item with no registry key gives null
     * and never matches.
     */
    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return id != null && id.equals(ITEM_ID);
    }
    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }
    @Override public boolean requireCursed() { return true; }

    /**
     * Adds the configured value as a flat ADDITION to the servant final-damage multiplier
     * attribute. How that attribute reaches servant damage depends on where the attribute is
     * consumed.
     */
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // 仆从最终伤害倍率属性
        bundle.add(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                Config.SANGUINARY_HANDBOOK.servantFinalDamageBonus.get(),
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // The servant is the damage source's responsible entity, and only a living one counts. Any
        // other source, or a missing victim, leaves the damage unchanged.
        LivingEntity servant = (event.getSource().getEntity() instanceof LivingEntity e) ? e : null;
        if (victim == null || servant == null) return;

        // Range is measured from the owner to the victim, not from the servant. With maxDistance
        // 16, a victim 20 blocks from the player takes no berserk bonus.
        double dist = player.position().distanceTo(victim.position());
        if (dist > Config.SANGUINARY_HANDBOOK.maxDistance.get()) return;

        float damageMultiplier = 0f;
        // 狂暴系数
        float missingHealth = (servant.getMaxHealth() - servant.getHealth()) / servant.getMaxHealth();
        damageMultiplier += (float) (double) Config.SANGUINARY_HANDBOOK.berserkMissingHealthFactor.get() * missingHealth;

        event.setAmount(event.getAmount() * (1 + damageMultiplier));
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Servant upkeep runs once per 20 player ticks, that is once a second.
        if (player.tickCount % 20 != 0) return;
        double armorPenalty = Config.SANGUINARY_HANDBOOK.servantDamageReductionPenalty.get();
        // penalty is a negative value; MULTIPLY_TOTAL scales the armor by (1 + amount), so apply directly
        AttributeModifier armorMod = new AttributeModifier(ARMOR_PENALTY_UUID, "Sanguinary armor penalty", armorPenalty, AttributeModifier.Operation.MULTIPLY_TOTAL);
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            AttributeInstance attr = servant.getAttribute(Attributes.ARMOR);
            if (attr != null) {
                // Adding a modifier whose UUID is already present on the attribute throws.
                // Removing first also picks up a changed config value each second.
                attr.removeModifier(ARMOR_PENALTY_UUID);
                attr.addTransientModifier(armorMod);
            }

            float hpRatio = servant.getHealth() / servant.getMaxHealth();

            // Example: with a threshold of 0.3, a servant at 8 of 30 health (about 0.27)
            // qualifies, while one at 10 of 30 does not.
            if (hpRatio < (float) (double) Config.SANGUINARY_HANDBOOK.leechingThreshold.get()) {
                // 低血量时刷新 leeching 效果
                MobEffectInstance existing = servant.getEffect(GoetyEffects.LEECHING.get());
                // A 60-tick effect, renewed once fewer than 30 ticks remain, is checked every 20
                // ticks, so it stays on while the servant is below the threshold. It is applied
                // with particles hidden and the icon shown.
                if (existing == null || existing.getDuration() < 30) {
                    servant.addEffect(new MobEffectInstance(GoetyEffects.LEECHING.get(), 60, Config.SANGUINARY_HANDBOOK.leechingAmplifier.get(), false, false, true));
                }
            }
        }
    }

    /**
     * Clears the armor modifier from whatever servants GoetyServantHelper returns at removal time.
     */
    @Override
    public void onRemoved(Player player, ItemStack stack) {
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            AttributeInstance attr = servant.getAttribute(Attributes.ARMOR);
            if (attr != null) {
                attr.removeModifier(ARMOR_PENALTY_UUID);
            }
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int dmgPct = (int) ((double) Config.SANGUINARY_HANDBOOK.servantFinalDamageBonus.get() * 100);
        // The penalty is stored as a negative fraction, so it is negated for display. For example,
        // -0.3 shows as 30%. The int casts truncate, so a bonus of 0.255 shows as 25.
        int armorPenPct = (int) (-(double) Config.SANGUINARY_HANDBOOK.servantDamageReductionPenalty.get() * 100);
        int maxDist = Config.SANGUINARY_HANDBOOK.maxDistance.get();
        int leechPct = (int) ((double) Config.SANGUINARY_HANDBOOK.leechingThreshold.get() * 100);
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.translatable("nightcube.book.sanguinary_handbook.title"),
                Component.empty(),
                Component.translatable("nightcube.book.sanguinary_handbook.section_gamble"),
                Component.translatable("nightcube.book.sanguinary_handbook.line1", Component.literal("+" + dmgPct + "%").withStyle(ChatFormatting.GOLD)),
                Component.translatable("nightcube.book.sanguinary_handbook.line1_armor", Component.literal(armorPenPct + "%").withStyle(ChatFormatting.RED)),
                Component.empty(),
                Component.translatable("nightcube.book.sanguinary_handbook.section_berserk"),
                Component.translatable("nightcube.book.sanguinary_handbook.line2"),
                Component.translatable("nightcube.book.sanguinary_handbook.line3", Component.literal("" + leechPct).withStyle(ChatFormatting.GOLD)),
                Component.empty(),
                Component.translatable("nightcube.book.sanguinary_handbook.section_range"),
                Component.translatable("nightcube.book.sanguinary_handbook.line4", Component.literal("" + maxDist).withStyle(ChatFormatting.GOLD))
        );
    }
}
