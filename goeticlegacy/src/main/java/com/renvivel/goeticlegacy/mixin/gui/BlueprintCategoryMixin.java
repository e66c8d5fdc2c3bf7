/*
 * Hooks the creative inventory screen so the BlueprintCategoryBar overlay tracks whether the
 * blueprint tab is current, gets first refusal on clicks and scrolls, and draws after each render.
 * When the screen opens on, or switches to, the blueprint tab, it checks that the tab's display
 * items reflect BlueprintTemplateCache. If they do not, it forces one guarded rebuild through
 * ClientBlueprintTabSync and reloads the picker's item list from the tab. Only then does it hand
 * that list to the bar. The bar is called statically, so init and selectTab both set its active
 * flag before input or rendering reach it.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.client.diagnostics.ClientDiagnostics;
import com.renvivel.goeticlegacy.client.prefab.creative.BlueprintCategoryBar;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintTabSync;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.registries.ModTabs;

import java.util.Collection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class BlueprintCategoryMixin {
    private static final Logger LOGGER = LoggerFactory.getLogger("BlueprintCategoryMixin");

    /**
     * The screen's static tab field, compared against BLUEPRINT_TAB to tell whether the blueprint
     * tab is current.
     */
    @Shadow
    private static CreativeModeTab f_98507_;

    @Unique
    private boolean goetic$isBlueprintTab() {
        return f_98507_ == ModTabs.BLUEPRINT_TAB.get();
    }

    /**
     * Rebuilds the blueprint tab once when the template cache has prefab or starter data
     * but the tab only holds its placeholder.
     *
     * @return whether a rebuild happened
     */
    @Unique
    private static boolean goetic$ensureBlueprintTabBuilt() {
        CreativeModeTab tab = ModTabs.BLUEPRINT_TAB.get();
        Collection<ItemStack> displays = tab.m_260957_();
        boolean cacheHasData = !BlueprintTemplateCache.getAvailablePrefabs().isEmpty()
            || !BlueprintTemplateCache.getAvailableStarters().isEmpty();
        // A size of 1 or less counts as placeholder-only, so one stack while the cache lists 3
        // prefabs forces the rebuild; a null collection is treated the same way.
        if (cacheHasData && (displays == null || displays.size() <= 1)) {
            LOGGER.warn("[PrefabBlueprintSync] Blueprint tab contains only its empty placeholder while cache has {} prefabs + {} starters. Forcing one guarded rebuild.",
                BlueprintTemplateCache.getAvailablePrefabs().size(),
                BlueprintTemplateCache.getAvailableStarters().size());
            // Returns true only when ClientBlueprintTabSync reports that it rebuilt; a declined
            // rebuild falls through to false and the picker is left as it is.
            if (ClientBlueprintTabSync.rebuildIfNeeded("creative_tab_selected")) {
                if (ClientDiagnostics.blueprint()) {
                    LOGGER.info("Rebuilt blueprint tab: displayItems.size={}",
                        tab.m_260957_().size());
                }
                return true;
            }
        }
        return false;
    }

    @Unique
    private static void goetic$refreshPickerAfterRebuild(CreativeModeInventoryScreen.ItemPickerMenu picker, boolean rebuilt) {
        // Without an actual rebuild the picker keeps its existing list; after one, the list is
        // replaced with the tab's current display items.
        if (!rebuilt || picker == null) return;
        picker.f_98639_.clear();
        picker.f_98639_.addAll(ModTabs.BLUEPRINT_TAB.get().m_260957_());
        picker.m_98642_(0.0f);
    }

    /**
     * Runs after construction so the bar is bound to this screen before any input; opening
     * straight onto the blueprint tab takes the same rebuild-and-capture path as selectTab.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void goetic$onInit(CallbackInfo ci) {
        CreativeModeInventoryScreen self = (CreativeModeInventoryScreen)(Object)this;

        BlueprintCategoryBar.init(self);
        BlueprintCategoryBar.setTabActive(goetic$isBlueprintTab());

        if (BlueprintCategoryBar.isTabActive()) {
            CreativeModeInventoryScreen.ItemPickerMenu picker =
                (CreativeModeInventoryScreen.ItemPickerMenu)(Object)self.m_6262_();
            goetic$refreshPickerAfterRebuild(picker, goetic$ensureBlueprintTabBuilt());
            // Capturing must follow the refresh so the bar receives the rebuilt list instead of
            // the placeholder.
            BlueprintCategoryBar.captureItems(picker.f_98639_);
            BlueprintCategoryBar.onBlueprintTabSelected();
        }
    }

    /**
     * At TAIL the shadowed field already holds the newly selected tab; leaving the blueprint tab
     * only clears the bar's active flag.
     */
    @Inject(method = "selectTab", at = @At("TAIL"))
    private void goetic$onSelectTab(CreativeModeTab tab, CallbackInfo ci) {
        boolean isBlueprint = goetic$isBlueprintTab();
        BlueprintCategoryBar.setTabActive(isBlueprint);
        if (isBlueprint) {
            CreativeModeInventoryScreen self = (CreativeModeInventoryScreen)(Object)this;
            CreativeModeInventoryScreen.ItemPickerMenu picker =
                (CreativeModeInventoryScreen.ItemPickerMenu)(Object)self.m_6262_();
            goetic$refreshPickerAfterRebuild(picker, goetic$ensureBlueprintTabBuilt());
            BlueprintCategoryBar.captureItems(picker.f_98639_);
            BlueprintCategoryBar.onBlueprintTabSelected();
        }
    }

    // ===== Click handling =====

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void goetic$onMouseClicked(double mouseX, double mouseY, int button,
                                        CallbackInfoReturnable<Boolean> cir) {
        // A click the bar consumes returns true and skips the screen's own click handling.
        if (BlueprintCategoryBar.mouseClicked(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
        }
    }

    // ===== Scroll handling =====

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void goetic$onMouseScrolled(double mouseX, double mouseY, double delta,
                                         CallbackInfoReturnable<Boolean> cir) {
        // Scrolls work the same way: when the bar consumes one, the creative list does not scroll.
        if (BlueprintCategoryBar.mouseScrolled(mouseX, mouseY, delta)) {
            cir.setReturnValue(true);
        }
    }

    // ===== Rendering =====

    @Inject(method = "render", at = @At("TAIL"))
    private void goetic$onRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                  CallbackInfo ci) {
        // Drawing after the screen places the bar on top, positioned from the screen's left and
        // top offsets.
        CreativeModeInventoryScreen self = (CreativeModeInventoryScreen)(Object)this;
        BlueprintCategoryBar.render(graphics, mouseX, mouseY, self.getGuiLeft(), self.getGuiTop());
    }
}
