/*
 * Filters ritual events down to the myriad_awakening recipe and handles them at two points. At
 * start, the ritual is halted with an action-bar message unless the activation item is a
 * non-empty, not-yet-awakened MyriadTesseractItem. At finish, the ritual result is replaced with
 * an awakened copy of the activation item, and the advancement is granted if the player has not
 * completed it. The two handlers share only the recipe id constant and run their item checks
 * independently.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class MyriadAwakeningRitualHandler {

    /**
     * Both handlers compare the event's recipe id against this with equals, so any other ritual
     * returns at once.
     */
    private static final ResourceLocation AWAKENING_RECIPE =
        ResourceLocation.parse("goeticlegacy:ritual/myriad_awakening");

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private MyriadAwakeningRitualHandler() {
    }

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        // 只处理 myriad_awakening 配方。
        if (!AWAKENING_RECIPE.equals(event.getRecipeId())) {
            return;
        }
        // 检测激活物品是否是有效的千棱。
        ItemStack activation = event.getActivationItem();
        // Any one of the three conditions halts the ritual: an empty stack, a different item, or a
        // tesseract that is already awakened.
        boolean activationInvalid =
            activation.isEmpty()
                || !(activation.getItem() instanceof MyriadTesseractItem)
                || MyriadAwakening.isAwakened(activation);

        if (activationInvalid) {
            haltRitual(event, "message.goeticlegacy.myriad_awakening.already_awakened");
            return;
        }
    }

    // 停止仪式并发送消息。
    private static void haltRitual(RitualStartedEvent event, String langKey) {
        if (event.getPlayer() instanceof ServerPlayer sp) {
            // The true flag shows the translated key above the hotbar instead of in chat.
            sp.displayClientMessage(Component.translatable(langKey), true);
        }
        // The ritual is stopped even when the player is not a ServerPlayer and no message was
        // sent.
        event.getAltar().stopRitual(false);
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!AWAKENING_RECIPE.equals(event.getRecipeId())) {
            return;
        }
        // 激活物品必须是千棱。
        ItemStack activation = event.getActivationItem();
        // The finish handler repeats the item checks instead of relying on the start handler, and
        // it leaves the result unchanged when they fail.
        boolean faithfulInput =
            !activation.isEmpty()
                && activation.getItem() instanceof MyriadTesseractItem;
        if (!faithfulInput) return;

        // 替换仪式结算物为已绽放版本。
        if (MyriadAwakening.isAwakened(activation)) return;
        // Marking a copy leaves the activation stack itself untouched; if markAwakened reports
        // failure, the ritual keeps its normal result.
        ItemStack awakened = activation.copy();
        if (!MyriadAwakening.markAwakened(awakened)) return;
        event.setResult(awakened);

        // 进度
        if (event.getPlayer() instanceof ServerPlayer sp) {
            Advancement adv = sp.getServer().getAdvancements()
                .getAdvancement(ResourceLocation.parse("goeticlegacy:myriad_awakening"));
            // A null result means the advancement is not loaded, so nothing is awarded; the isDone
            // check awards the "awaken" criterion only once.
            if (adv != null && !sp.getAdvancements().getOrStartProgress(adv).isDone()) {
                sp.getAdvancements().award(adv, "awaken");
            }
        }
    }
}
