/*
 * Adds a blueprint category bar to the creative inventory screen and keeps it in step with the
 * blueprint tab. When the screen is built and after each selectTab, the bar learns whether the
 * blueprint tab is selected. If it is, a thin tab is rebuilt once, the picker list is reloaded,
 * and that list is handed to the bar. Clicks and scrolls reach the bar first, and the bar is drawn
 * last.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.client.prefab.creative.BlueprintCategoryBar;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintTabSync;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.config.ClientConfig;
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
     * Static, so the check reads the same value for any screen instance.
     */
    @Shadow private static CreativeModeTab f_98507_;

    @Unique
    private boolean goetic$isBlueprintTab() {
        return f_98507_ == ModTabs.BLUEPRINT_TAB.get();
    }

    /**
     * Returns true only when a rebuild was attempted and rebuildIfNeeded reported success; callers
     * pass this result to the picker refresh.
     */
    @Unique
    private static boolean goetic$ensureBlueprintTabBuilt() {
        CreativeModeTab tab = ModTabs.BLUEPRINT_TAB.get();
        Collection<ItemStack> displays = tab.m_260957_();
        boolean cacheHasData = !BlueprintTemplateCache.getAvailablePrefabs().isEmpty()
                || !BlueprintTemplateCache.getAvailableStarters().isEmpty();

        // A size of 1 or less counts as the placeholder alone. With 3 prefabs and 0 starters
        // cached and 1 display item, a rebuild is forced; with an empty cache nothing happens.
        if (cacheHasData && (displays == null || displays.size() <= 1)) {
            LOGGER.warn("[PrefabBlueprintSync] Blueprint tab contains only its empty placeholder while cache has {} prefabs + {} starters. Forcing one guarded rebuild.",
                    BlueprintTemplateCache.getAvailablePrefabs().size(), BlueprintTemplateCache.getAvailableStarters().size());
            if (ClientBlueprintTabSync.rebuildIfNeeded("creative_tab_selected")) {
                if (ClientConfig.BLUEPRINT_CATEGORY_DIAGNOSTICS.get()) {
                    LOGGER.info("Rebuilt blueprint tab: displayItems.size={}", tab.m_260957_().size());
                }
                return true;
            }
        }
        return false;
    }

    @Unique
    private static void goetic$refreshPickerAfterRebuild(
            CreativeModeInventoryScreen.ItemPickerMenu picker,
            boolean rebuilt
    ) {
        // Leaves the picker untouched unless a rebuild happened, so its list is replaced only with
        // freshly built contents.
        if (!rebuilt || picker == null) return;
        picker.f_98639_.clear();
        picker.f_98639_.addAll(ModTabs.BLUEPRINT_TAB.get().m_260957_());
        picker.m_98642_(0.0f);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void goetic$onInit(CallbackInfo ci) {
        CreativeModeInventoryScreen self = (CreativeModeInventoryScreen)(Object)this;
        BlueprintCategoryBar.init(self);
        BlueprintCategoryBar.setTabActive(goetic$isBlueprintTab());
        if (BlueprintCategoryBar.isTabActive()) {
            CreativeModeInventoryScreen.ItemPickerMenu picker = self.m_6262_();
            // The refresh must come before captureItems so the bar receives the rebuilt list
            // rather than the stale one.
            goetic$refreshPickerAfterRebuild(picker, goetic$ensureBlueprintTabBuilt());
            BlueprintCategoryBar.captureItems(picker.f_98639_);
            BlueprintCategoryBar.onBlueprintTabSelected();
        }
    }

    @Inject(method = "selectTab", at = @At("TAIL"))
    private void goetic$onSelectTab(CreativeModeTab tab, CallbackInfo ci) {
        // At TAIL the field is read after the selectTab body has run; moving to any other tab sets
        // the bar inactive.
        boolean isBlueprint = goetic$isBlueprintTab();
        BlueprintCategoryBar.setTabActive(isBlueprint);
        if (isBlueprint) {
            CreativeModeInventoryScreen self = (CreativeModeInventoryScreen)(Object)this;
            CreativeModeInventoryScreen.ItemPickerMenu picker = self.m_6262_();
            goetic$refreshPickerAfterRebuild(picker, goetic$ensureBlueprintTabBuilt());
            BlueprintCategoryBar.captureItems(picker.f_98639_);
            BlueprintCategoryBar.onBlueprintTabSelected();
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void goetic$onMouseClicked(double mouseX, double mouseY, int button,
                                        CallbackInfoReturnable<Boolean> cir) {
        // When the bar handles the click, the return value is forced to true, which cancels the
        // rest of mouseClicked.
        if (BlueprintCategoryBar.mouseClicked(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void goetic$onMouseScrolled(double mouseX, double mouseY, double delta,
                                         CallbackInfoReturnable<Boolean> cir) {
        // Same rule as clicks: a scroll the bar consumes never reaches the screen's own scrolling.
        if (BlueprintCategoryBar.mouseScrolled(mouseX, mouseY, delta)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void goetic$onRender(GuiGraphics graphics, int mouseX, int mouseY,
                                  float partialTick, CallbackInfo ci) {
        CreativeModeInventoryScreen self = (CreativeModeInventoryScreen)(Object)this;
        // Drawn at TAIL so the bar sits over the screen, placed relative to the screen's left and
        // top origin.
        BlueprintCategoryBar.render(graphics, mouseX, mouseY, self.getGuiLeft(), self.getGuiTop());
    }
}
