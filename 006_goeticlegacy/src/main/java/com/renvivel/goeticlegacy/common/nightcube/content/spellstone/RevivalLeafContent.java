/*
 * Applies the revival leaf's effects on the server while it is in the night cube. Both the player
 * and every servant get healed at low health, Wild-affinity servants get Goety's photosynthesis
 * effect, and a Black Beast among them gets extra buffs once the world is old enough. tick does
 * all the work on two cadences keyed to the player's tick counter: every 10 ticks for healing and
 * every 40 for effects, so on ticks divisible by 40 both run. The heal fractions, the
 * photosynthesis amplifier and the tooltip numbers come from Config.REVIVAL_LEAF.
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

public class RevivalLeafContent implements INightCubeContent {

    public static final RevivalLeafContent INSTANCE = new RevivalLeafContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "revival_leaf");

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
        // Returning on the client side means the healing and effects below are applied only by the
        // server.
        if (player.m_9236_().m_5776_()) return;

        // Every 10 ticks: heal if under 25% HP
        if (player.f_19797_ % 10 == 0) {
            // Player heal
            if (player.m_21223_() / player.m_21233_() < 0.25F) {
                // The heal is a fraction of max health, not of missing health. With 20 max health,
                // 4 current (20%) and a fraction of 0.1, 2 is healed, giving 6 (30%), so the next
                // pass heals nothing.
                float playerHeal = player.m_21233_() * Config.REVIVAL_LEAF.lowHpPlayerHealPercent.get().floatValue();
                player.m_5634_(playerHeal);
            }

            // Servant heal
            for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
                if (!(servant instanceof IServant)) continue;
                if (servant.m_21223_() / servant.m_21233_() < 0.25F) {
                    float servantHeal = servant.m_21233_() * Config.REVIVAL_LEAF.lowHpServantHealPercent.get().floatValue();
                    servant.m_5634_(servantHeal);
                }
            }
        }

        // Every 40 ticks: apply effects
        if (player.f_19797_ % 40 == 0) {
            for (LivingEntity entity : GoetyServantHelper.getServants(player, ServantAffinity.WILD::matches)) {
                if (!(entity instanceof IServant)) continue;

                // Photosynthesis lasts 200 ticks but is reapplied every 40, so it stays on for as
                // long as the stone remains.
                entity.m_7292_(new MobEffectInstance(
                        GoetyEffects.PHOTOSYNTHESIS.get(),
                        200,
                        Config.REVIVAL_LEAF.photosynthesisAmplifier.get(),
                        true, false));

                // Black Beast out of sunlight from day 50: Strength 2, Resistance 1, Regen 1 (amplifiers)
                // from day 100: Strength 3, Resistance 3, Regen 2
                if (entity instanceof BlackBeast beast) {
                    int boostAmp = 0;
                    int resistAmp = 0;
                    int regenAmp = 0;

                    // The world's day time is compared with the tick counts for days 50 and 100.
                    // The buffs need both the day threshold and MobUtil.isInSunlightNoRain to be
                    // false for the beast; otherwise nothing is applied.
                    if (beast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(50) && !MobUtil.isInSunlightNoRain(beast)) {
                        boostAmp = 2;
                        resistAmp = 1;
                        regenAmp = 1;

                        if (beast.m_9236_().m_8044_() >= MathHelper.minecraftDayToTicks(100)) {
                            boostAmp = 3;
                            resistAmp = 3;
                            regenAmp = 2;
                        }

                        // Each buff lasts 40 ticks, the same as the refresh period, so it is
                        // renewed only while the conditions still hold and wears off soon after
                        // they stop.
                        beast.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, boostAmp, true, false));
                        beast.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, resistAmp, true, false));
                        beast.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, regenAmp, true, false));
                    }
                }
            }
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // One is added because amplifier 0 is effect level I.
        int photo = Config.REVIVAL_LEAF.photosynthesisAmplifier.get() + 1;
        // The cast truncates, so a config value of 0.29 gives 28.999999999999996 after multiplying
        // and is shown as 28%.
        int playerHealPct = (int) (Config.REVIVAL_LEAF.lowHpPlayerHealPercent.get() * 100);
        int servantHealPct = (int) (Config.REVIVAL_LEAF.lowHpServantHealPercent.get() * 100);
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
                        Component.m_237113_("+" + extraRes).m_130940_(ChatFormatting.GOLD))
        );
    }
}
