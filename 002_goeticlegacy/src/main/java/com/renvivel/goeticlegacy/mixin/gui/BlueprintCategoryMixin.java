/*
 * Attaches a lazily created CreativeInventorySidebar to the creative inventory screen and regroups
 * its tab list so the three mod tabs sit together. The sidebar is built only when a tab it owns is
 * selected, and it is dropped again when the screen is removed. While it exists, it takes clicks
 * and wheel input first, draws over the background and tooltips, and can replace the tab title.
 * Every tab switch and content refresh is bracketed by saveScroll before and select or refresh
 * after. Selecting the blueprint tab first asks ClientBlueprintTabSync to rebuild.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.renvivel.goeticlegacy.client.creative.CreativeInventorySidebar;
import com.renvivel.goeticlegacy.client.creative.CreativeTabGrouping;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintTabSync;
import com.renvivel.goeticlegacy.registries.ModTabs;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class BlueprintCategoryMixin {
   /**
    * Null until an owned tab is selected; while null, every hook below leaves vanilla behaviour
    * untouched.
    */
   @Unique
   private CreativeInventorySidebar goetic$sidebar;
   @Unique
   private CreativeInventorySidebar goetic$sidebar() {
      if (this.goetic$sidebar == null) {
         this.goetic$sidebar = new CreativeInventorySidebar((CreativeModeInventoryScreen) (Object) this);
      }
      return this.goetic$sidebar;
   }

   /**
    * require = 1 makes the mixin fail to apply if the sorted-tabs call is absent; the list it
    * returns is replaced by the result of CreativeTabGrouping.adjacent for the main, ruin and
    * blueprint tabs.
    */
   @ModifyExpressionValue(
      method = "init",
      at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/CreativeModeTabRegistry;getSortedCreativeModeTabs()Ljava/util/List;", remap = false),
      require = 1
   )
   private List<CreativeModeTab> goetic$groupTabs(List<CreativeModeTab> original) {
      return CreativeTabGrouping.adjacent(original, ModTabs.MAIN_TAB.get(), ModTabs.RUIN_TAB.get(), ModTabs.BLUEPRINT_TAB.get());
   }

   @ModifyExpressionValue(
      method = "renderLabels",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/CreativeModeTab;getDisplayName()Lnet/minecraft/network/chat/Component;"),
      require = 1
   )
   private Component goetic$categoryTitle(Component original) {
      // Reads the field rather than the getter so drawing labels never creates a sidebar.
      return this.goetic$sidebar == null ? original : this.goetic$sidebar.title(original);
   }

   @Inject(method = "selectTab", at = @At("HEAD"))
   private void goetic$beforeSelect(CreativeModeTab tab, CallbackInfo ci) {
      // Runs at HEAD, before vanilla switches tabs, so the sidebar still sees the outgoing tab's
      // state.
      if (this.goetic$sidebar != null) {
         this.goetic$sidebar.saveScroll();
      }
      // Identity comparison against the registered tab object.
      if (tab == ModTabs.BLUEPRINT_TAB.get()) {
         ClientBlueprintTabSync.rebuildIfNeeded("creative_tab_selected");
      }
   }

   @Inject(method = "selectTab", at = @At("TAIL"))
   private void goetic$afterSelect(CreativeModeTab tab, CallbackInfo ci) {
      // An existing sidebar is also told about unowned tabs, so it can react to the player leaving
      // its tabs.
      if (CreativeInventorySidebar.owns(tab) || this.goetic$sidebar != null) {
         this.goetic$sidebar().select(tab);
      }
   }

   @Inject(method = "refreshCurrentTabContents", at = @At("HEAD"))
   private void goetic$beforeRefresh(Collection<ItemStack> stacks, CallbackInfo ci) {
      if (this.goetic$sidebar != null) {
         this.goetic$sidebar.saveScroll();
      }
   }

   @Inject(method = "refreshCurrentTabContents", at = @At("TAIL"))
   private void goetic$afterRefresh(Collection<ItemStack> stacks, CallbackInfo ci) {
      if (this.goetic$sidebar != null) {
         this.goetic$sidebar.refresh();
      }
   }

   /**
    * The next owned-tab selection builds a fresh sidebar.
    */
   @Inject(method = "removed", at = @At("TAIL"))
   private void goetic$removed(CallbackInfo ci) {
      this.goetic$sidebar = null;
   }

   @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
   private void goetic$click(double x, double y, int button, CallbackInfoReturnable<Boolean> cir) {
      // Returning true cancels vanilla handling; an unhandled click falls through to the screen.
      if (this.goetic$sidebar != null && this.goetic$sidebar.click(x, y, button)) {
         cir.setReturnValue(true);
      }
   }

   @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
   private void goetic$wheel(double x, double y, double delta, CallbackInfoReturnable<Boolean> cir) {
      if (this.goetic$sidebar != null && this.goetic$sidebar.wheel(x, y, delta)) {
         cir.setReturnValue(true);
      }
   }

   /**
    * At TAIL, the sidebar is drawn on top of the vanilla background.
    */
   @Inject(method = "renderBg", at = @At("TAIL"))
   private void goetic$background(GuiGraphics graphics, float partialTick, int x, int y, CallbackInfo ci) {
      if (this.goetic$sidebar != null) {
         this.goetic$sidebar.render(graphics, x, y);
      }
   }

   @Inject(method = "render", at = @At("TAIL"))
   private void goetic$tooltip(GuiGraphics graphics, int x, int y, float partialTick, CallbackInfo ci) {
      if (this.goetic$sidebar != null) {
         this.goetic$sidebar.tooltip(graphics, x, y);
      }
   }
}
