/*
 * Runs this spellstone's effects on the server on a tick schedule: every 10 ticks it tops up the
 * player and each IServant servant whose health ratio is under 0.25, and every 40 ticks it gives
 * wild servants Photosynthesis. Black Beast servants among them also get Strength, Resistance and
 * Regeneration once the level's time passes day 50 and they are out of sunlight. All amounts come
 * from Config.REVIVAL_LEAF, which the tooltip reads as well. register() must be called so the
 * handler routes tick and tooltip calls to INSTANCE.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.BlackBeast;
import com.Polarice3.Goety.utils.MathHelper;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.ServantAffinity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Revival Leaf — spellstone NightCube content.
 * <ul>
 *   <li>Photosynthesis on the player's wild servants (every 40 ticks).</li>
 *   <li>On the player and servants, heal by a configured percentage of max HP when HP is below 25% (every 10 ticks).</li>
 *   <li>Black Beast buffs: Strength, Resistance and Regeneration once the world is past day 50 and the beast
 *       is not in sunlight, maxing out after day 100.</li>
 * </ul>
 */
public class RevivalLeafContent implements INightCubeContent {

    /**
     * Single shared instance; it holds no state, so one object serves every player.
     */
    public static final RevivalLeafContent INSTANCE = new RevivalLeafContent();
    /**
     * Returned by getItemId; matches builds an equal id on each call, so the two stay in step only
     * while both literals agree.
     */
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons",
            "revival_leaf");

    /**
     * Until this runs, NightCubeContentHandler does not know this content and none of its hooks
     * fire.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "revival_leaf"));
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
        if (player.m_9236_().m_5776_()) {
            return;
        }
        // Low-HP heal (player) + low-HP heal (servants)
        if (player.f_19797_ % 10 == 0) {
            // The ratio is compared with 0.25: for example, 4 of 20 gives 0.2 and heals, while 5
            // of 20 gives exactly 0.25 and does not.
            if (player.m_21223_() / player.m_21233_() < 0.25f) {
                // The heal scales with the maximum, not the missing health: a maximum of 20 and a
                // configured 0.1 heals 2.
                float playerHeal = player.m_21233_() * Config.REVIVAL_LEAF.lowHpPlayerHealPercent.get().floatValue();
                player.m_5634_(playerHeal);
            }
            // Servants get their own configured percentage. Entities that are not IServant are
            // skipped even if the helper returns them.
            for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
                if (!(servant instanceof IServant)) {
                    continue;
                }
                if (servant.m_21223_() / servant.m_21233_() < 0.25f) {
                    float servantHeal = servant.m_21233_() * Config.REVIVAL_LEAF.lowHpServantHealPercent.get().floatValue();
                    servant.m_5634_(servantHeal);
                }
            }
        }
        // Wild summon photosynthesis
        final int BUFF_DURATION = 200;
        // Runs on the same counter as the heal. On ticks that are multiples of 40, both blocks
        // run.
        if (player.f_19797_ % 40 == 0) {
            // Only servants that ServantAffinity.WILD accepts get Photosynthesis and the Black
            // Beast buffs.
            for (LivingEntity entity : GoetyServantHelper.getServants(player, ServantAffinity.WILD::matches)) {
                if (!(entity instanceof IServant)) {
                    continue;
                }
                // The 200-tick duration is longer than the 40-tick reapply interval, so the effect
                // never lapses while the leaf stays equipped. The last two flags make it ambient
                // and hide its particles.
                entity.m_7292_(new MobEffectInstance(GoetyEffects.PHOTOSYNTHESIS.get(), BUFF_DURATION, Config.REVIVAL_LEAF.photosynthesisAmplifier.get(), true, false));
                // Black Beast-only buffs.
                if (entity instanceof BlackBeast darkBeast) {
                    int boostAmp = 0;
                    int resistAmp = 0;
                    int regenAmp = 0;
                    // Only past day 50 and out of sunlight; full strength past day 100
                    if (darkBeast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(50) && !MobUtil.isInSunlightNoRain(darkBeast)) {
                        int maxStrength = Config.REVIVAL_LEAF.maxStrengthLevel.get();
                        int extraStrength = Config.REVIVAL_LEAF.extraStrengthLevel.get();
                        int maxResistance = Config.REVIVAL_LEAF.maxResistanceLevel.get();
                        int extraResistance = Config.REVIVAL_LEAF.extraResistanceLevel.get();
                        int maxRegen = Config.REVIVAL_LEAF.maxRegenLevel.get();
                        int extraRegen = Config.REVIVAL_LEAF.extraRegenLevel.get();

                        // Before day 100 each amplifier is the maximum minus the extra, floored at
                        // 0: max 2 and extra 1 gives 1, and max 1 and extra 3 gives 0.
                        boostAmp = Math.max(0, maxStrength - extraStrength);
                        resistAmp = Math.max(0, maxResistance - extraResistance);
                        regenAmp = Math.max(0, maxRegen - extraRegen);
                        // From day 100 the full maximum replaces the reduced value, so the extra
                        // is the step gained at that point.
                        if (darkBeast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(100)) {
                            boostAmp = maxStrength;
                            resistAmp = maxResistance;
                            regenAmp = maxRegen;
                        }
                        // Each lasts 40 ticks, equal to the reapply interval, so the buffs stay up
                        // only while the next pass still meets the conditions.
                        darkBeast.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, boostAmp, true, false));
                        darkBeast.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, resistAmp, true, false));
                        darkBeast.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, regenAmp, true, false));
                    }
                }
            }
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Plus one turns the zero-based amplifier into the shown level, so amplifier 0 reads as 1.
        int photo = Config.REVIVAL_LEAF.photosynthesisAmplifier.get() + 1;
        // The fraction becomes a whole percent by truncation: 0.155 shows 15.
        int playerHealPct = (int) (Config.REVIVAL_LEAF.lowHpPlayerHealPercent.get() * 100);
        int servantHealPct = (int) (Config.REVIVAL_LEAF.lowHpServantHealPercent.get() * 100);
        // Only the extra Resistance step is shown; Strength and Regeneration values do not appear
        // in the tooltip.
        int extraRes = Config.REVIVAL_LEAF.extraResistanceLevel.get();

        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.revival_leaf.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.revival_leaf.line_heal1"),
                Component.m_237110_("nightcube.spellstone.revival_leaf.line_heal2",
                        Component.m_237113_(playerHealPct + "%").m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(servantHealPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237119_(),
                Component.m_237110_("nightcube.spellstone.revival_leaf.line_photo",
                        Component.m_237113_("" + photo).m_130940_(ChatFormatting.GOLD)),
                Component.m_237119_(),
                Component.m_237110_("nightcube.spellstone.revival_leaf.line_darkbeast",
                        Component.m_237113_("+" + extraRes).m_130940_(ChatFormatting.GOLD)));
    }
}
