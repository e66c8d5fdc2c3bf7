/*
 * Adds the Sanguinary Handbook, an item from another mod, as Night Cube book content whose
 * requireCursed returns true. legacyAttributes adds a flat bonus to servant final damage.
 * legacyServantHurt scales hit damage by how wounded the attacker is, but only while the victim is
 * near the owner. legacyTick re-applies an armor modifier to each servant and tops up Leeching on
 * servants with low health. onRemoved uses the same fixed UUID to take the armor modifier back,
 * and appendTooltip turns the config values into the numbers shown.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeServantModifiers;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Content implementation for Sanguinary Handbook.
 */
public class SanguinaryHandbookContent implements INightCubeContent {

    public static final SanguinaryHandbookContent INSTANCE = new SanguinaryHandbookContent();

    /**
     * The namespace is enigmaticaddons. matches compares the stack's registry key with this value,
     * and a null key gives false.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "sanguinary_handbook");
    /**
     * Fixed identity for the armor modifier, shared by legacyTick and onRemoved so that both act
     * on the same modifier on each servant.
     */
    private static final UUID ARMOR_PENALTY_UUID =
            UUID.fromString("a0b1c2d3-e4f5-6789-0123-456789abcdef");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override public boolean requireCursed() { return true; }

    // ==================== Attribute contributions ====================

    /**
     * Adds the configured servant final damage bonus as an ADDITION modifier.
     */
    public void legacyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // ADDITION adds the config value as it is. For example, a bonus of 0.25 adds 0.25 to the
        // attribute, and the tooltip shows it as +25%.
        bundle.add(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                Config.SANGUINARY_HANDBOOK.servantFinalDamageBonus.get(),
                AttributeModifier.Operation.ADDITION);
    }

    // ==================== Behaviour overrides ====================

    /**
     * Berserk damage bonus: the more wounded the attacking servant, the more damage it deals.
     *
     * <p>Formula: {@code 1 + berserkMissingHealthFactor × (1 − hp/maxHp)}
     *
     * <p>Only applies while the victim is within {@code maxDistance} of the owner.
     */
    public void legacyServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        var victim = event.getEntity();

        // Servant must be the attacker
        var attacker = event.getSource().m_7639_() instanceof LivingEntity e ? e : null;
        if (victim == null || attacker == null) return;

        // Distance gate: owner-target distance ≤ maxDistance
        double dist = player.m_20182_().m_82554_(victim.m_20182_());
        if (dist > Config.SANGUINARY_HANDBOOK.maxDistance.get()) return;

        // Missing-health berserk
        float multiplier = 1.0f;
        // For example, an m_21233_ of 20 and an m_21223_ of 5 give a missingRatio of 0.75. With a
        // factor of 2, the multiplier becomes 1 + 1.5 = 2.5, while an unhurt attacker keeps 1.0.
        float missingRatio = (attacker.m_21233_() - attacker.m_21223_()) / attacker.m_21233_();
        multiplier += (float) (double) Config.SANGUINARY_HANDBOOK.berserkMissingHealthFactor.get() * missingRatio;

        event.setAmount(event.getAmount() * multiplier);
    }

    /**
     * Once per second: applies the armor penalty to every servant and gives Leeching
     * to servants below the health threshold.
     */
    public void legacyTick(Player player, ItemStack stack) {
        // Runs only when f_19797_ is a multiple of 20. For example, a value of 40 continues but 41
        // returns.
        if (player.f_19797_ % 20 != 0) return;

        // Paired with MULTIPLY_TOTAL, under which a value of -0.3 means a factor of 0.7 on the
        // armor total. One modifier object is built per run and shared by all servants.
        double armorPenalty = Config.SANGUINARY_HANDBOOK.servantDamageReductionPenalty.get();
        var armorMod = new net.minecraft.world.entity.ai.attributes.AttributeModifier(
            ARMOR_PENALTY_UUID, "Sanguinary armor penalty",
            armorPenalty, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL);

        for (var servant : GoetyServantHelper.getServants(player)) {
            var armorInstance = servant.m_21051_(Attributes.f_22284_);
            if (armorInstance != null) {
                // m_22120_ is called with ARMOR_PENALTY_UUID before every apply and again in
                // onRemoved, so both places must keep using this same UUID.
                armorInstance.m_22120_(ARMOR_PENALTY_UUID);
                NightCubeServantModifiers.apply(player, this, servant, armorInstance, armorMod);
            }

            // Leeching under red-health threshold
            float hpRatio = servant.m_21223_() / servant.m_21233_();
            if (hpRatio < Config.SANGUINARY_HANDBOOK.leechingThreshold.get().floatValue()) {
                var leechEffect = servant.m_21124_(GoetyEffects.LEECHING.get());
                // A new instance is added only when m_21124_ returns null or its m_19557_ is under
                // 30, so an effect that is still long-running is not re-added on every run.
                if (leechEffect == null || leechEffect.m_19557_() < 30) {
                    servant.m_7292_(new MobEffectInstance(GoetyEffects.LEECHING.get(), 60,
                            Config.SANGUINARY_HANDBOOK.leechingAmplifier.get(), false, false, true));
                }
            }
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        for (var servant : GoetyServantHelper.getServants(player)) {
            var armorInstance = servant.m_21051_(Attributes.f_22284_);
            if (armorInstance != null) armorInstance.m_22120_(ARMOR_PENALTY_UUID);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The cast to int truncates, so a bonus of 0.255 shows as 25, not 26.
        int dmgPct = (int)((double) Config.SANGUINARY_HANDBOOK.servantFinalDamageBonus.get() * 100);
        // The penalty is negated before scaling, so a config value of -0.3 appears as 30 in the
        // red text.
        int armorPenPct = (int)(-(double) Config.SANGUINARY_HANDBOOK.servantDamageReductionPenalty.get() * 100);
        int maxDist = Config.SANGUINARY_HANDBOOK.maxDistance.get();
        int leechPct = (int)((double) Config.SANGUINARY_HANDBOOK.leechingThreshold.get() * 100);

        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.sanguinary_handbook.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.book.sanguinary_handbook.section_gamble"),
                Component.m_237110_("nightcube.book.sanguinary_handbook.line1",
                        Component.m_237113_("+" + dmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.sanguinary_handbook.line1_armor",
                        Component.m_237113_(armorPenPct + "%").m_130940_(ChatFormatting.RED)),
                Component.m_237119_(),
                Component.m_237115_("nightcube.book.sanguinary_handbook.section_berserk"),
                Component.m_237115_("nightcube.book.sanguinary_handbook.line2"),
                Component.m_237110_("nightcube.book.sanguinary_handbook.line3",
                        Component.m_237113_(leechPct + "").m_130940_(ChatFormatting.GOLD)),
                Component.m_237119_(),
                Component.m_237115_("nightcube.book.sanguinary_handbook.section_range"),
                Component.m_237110_("nightcube.book.sanguinary_handbook.line4",
                        Component.m_237113_(maxDist + "").m_130940_(ChatFormatting.GOLD)));
    }
}
