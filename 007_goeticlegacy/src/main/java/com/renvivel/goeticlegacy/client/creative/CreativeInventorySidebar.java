/*
 * Drives a paged category sidebar to the left of the creative inventory for the three owned tabs.
 * select records the shown tab, and apply rebuilds the screen's item list from that tab's stacks
 * through the selected category's filter, then restores a remembered scroll offset. click, wheel,
 * render and tooltip all share one layout: up to four category tabs per page, stacked 29 pixels
 * apart, with previous and next arrows below them. Selection, page and scroll offset are kept per
 * tab in separate View objects.
 */
package com.renvivel.goeticlegacy.client.creative;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.mixin.gui.CreativeModeInventoryScreenAccessor;
import com.renvivel.goeticlegacy.registries.ModTabs;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeInventorySidebar {
	/**
	 * Number of categories per sidebar page. Page p shows indices p*4 to p*4+3, and the last page
	 * index is (size-1)/4, so 9 categories give pages 0 to 2.
	 */
	private static final int PAGE_SIZE=4;
	private static final ResourceLocation ACTIVE=texture("tab-side-active"),INACTIVE=texture("tab-side-inactive"),PREV=texture("nav-prev-enabled"),PREV_DISABLED=texture("nav-prev-disabled"),NEXT=texture("nav-next-enabled"),NEXT_DISABLED=texture("nav-next-disabled");
	private final CreativeModeInventoryScreen screen;
	private final CreativeInventoryCategories.Definitions definitions;
	/**
	 * One state holder per owned tab; view() returns echoes for the blueprint tab.
	 */
	private final View main=new View(),echoes=new View(),ruins=new View();
	/**
	 * Null whenever the shown tab is not owned; every public instance method then does nothing,
	 * returns false or passes its input through unchanged.
	 */
	private CreativeModeTab active;
	private static final class View{
		int selected;
		int page;
		// Scroll offset remembered for this tab's filtered item list.
		float scroll;
	}
	public CreativeInventorySidebar(CreativeModeInventoryScreen screen){
		this.screen=screen;
		definitions=CreativeInventoryCategories.load();
	}
	// The main, blueprint and ruin tabs show the category sidebar; each keeps its own view state.
	public static boolean owns(CreativeModeTab tab){ return tab==ModTabs.MAIN_TAB.get()||tab==ModTabs.BLUEPRINT_TAB.get()||tab==ModTabs.RUIN_TAB.get(); }
	/**
	 * Must run while the outgoing tab is still active, because it writes into that tab's view;
	 * calling it after select would store the offset under the new tab.
	 */
	public void saveScroll(){
		if(active!=null) view().scroll=access().goetic$getScrollOffs();
	}
	/**
	 * A tab that is not owned clears active, which hides the sidebar; an owned tab refilters the
	 * item list straight away.
	 */
	public void select(CreativeModeTab tab){
		active=owns(tab)?tab:null;
		if(active!=null) apply();
	}
	public void refresh(){
		if(active!=null) apply();
	}
	/**
	 * With no owned tab active, the title is returned unchanged; on the blueprint tab the category
	 * part is bold.
	 */
	public Component title(Component original){
		if(active==null) return original;
		var categoryLabel=categories().get(view().selected).label().m_6881_();
		if(active==ModTabs.BLUEPRINT_TAB.get()) categoryLabel.m_130940_(ChatFormatting.BOLD);
		var combined=original.m_6881_().m_130946_(" \u00b7 ").m_7220_(categoryLabel);
		// Append the category to the tab title when it fits; otherwise show only the category.
		return Minecraft.m_91087_().f_91062_.m_92852_(combined)<=164?combined:categoryLabel;
	}
	private CreativeModeInventoryScreenAccessor access(){ return (CreativeModeInventoryScreenAccessor)screen; }
	private View view(){ return active==ModTabs.MAIN_TAB.get()?main:active==ModTabs.RUIN_TAB.get()?ruins:echoes; }
	private List<CreativeInventoryCategories.Category> categories(){ return active==ModTabs.MAIN_TAB.get()?definitions.main():active==ModTabs.RUIN_TAB.get()?definitions.ruins():definitions.echoes(); }
	/**
	 * Clears the menu's item list and refills it with only the active tab's stacks that pass the
	 * selected category's filter. The stored scroll is then pushed to both the screen and the menu
	 * so the two agree.
	 */
	private void apply(){
		var view=view();
		var filter=categories().get(view.selected).filter();
		var menu=(CreativeModeInventoryScreen.ItemPickerMenu)screen.m_6262_();
		menu.f_98639_.clear();
		for(var stack:active.m_260957_()) if(filter.test(stack)) menu.f_98639_.add(stack);
		// A saved offset is kept, limited to 0..1, only when the menu's check passes; otherwise
		// the offset restarts at 0.
		view.scroll=menu.m_98654_()?Mth.m_14036_(view.scroll,0,1):0;
		access().goetic$setScrollOffs(view.scroll);
		menu.m_98642_(view.scroll);
	}
	/**
	 * Half-open rectangle test: the left and top edges count as inside, the right and bottom edges
	 * do not.
	 */
	private boolean hit(double mx,double my,int x,int y,int w,int h){ return mx>=x&&mx<x+w&&my>=y&&my<y+h; }
	public boolean click(double mouseX,double mouseY,int button){
		if(active==null||button!=0) return false;
		// Layout shared with render and tooltip: the sidebar starts 28 px left of the GUI and 4 px
		// below its top.
		var x=screen.getGuiLeft()-28;
		var y=screen.getGuiTop()+4;
		var view=view();
		for(var i=0;i<PAGE_SIZE;i++){
			var index=view.page*PAGE_SIZE+i;
			if(index>=categories().size()) break;
			// Each tab is 28x26 on a 29 px pitch, so the 3 px gaps between tabs register no click.
			// Clicking the already selected tab is consumed without refiltering, while a new tab
			// resets scroll to 0.
			if(hit(mouseX,mouseY,x,y+i*29,28,26)){
				if(view.selected!=index){
					view.selected=index;
					view.scroll=0;
					apply();
				}
				return true;
			}
		}
		// The arrows sit 117 px below the sidebar top. Paging past either end is held in range by
		// page, but the click is still consumed.
		if(hit(mouseX,mouseY,x+4,y+117,11,11)){
			page(-1);
			return true;
		}
		if(hit(mouseX,mouseY,x+16,y+117,11,11)){
			page(1);
			return true;
		}
		return false;
	}
	public boolean wheel(double mouseX,double mouseY,double delta){
		// The wheel only pages while the pointer is over the 28x128 sidebar strip; a positive
		// delta (scrolling up) goes to the previous page.
		if(active==null||delta==0||!hit(mouseX,mouseY,screen.getGuiLeft()-28,screen.getGuiTop()+4,28,128)) return false;
		page(delta>0?-1:1);
		return true;
	}
	private void page(int delta){
		var view=view();
		// Held within 0..(size-1)/4; with 4 or fewer categories that range is only 0, so paging
		// has no effect.
		view.page=Mth.m_14045_(view.page+delta,0,(categories().size()-1)/PAGE_SIZE);
	}
	public void render(GuiGraphics g){
		if(active==null) return;
		var view=view();
		var x=screen.getGuiLeft()-28;
		var y=screen.getGuiTop()+4;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		try{
			// Backgrounds are drawn in a first pass and icons in a second, so every icon lands
			// over the tab art. The selected tab is drawn 32 px wide instead of 28.
			for(var i=0;i<PAGE_SIZE;i++){
				var index=view.page*PAGE_SIZE+i;
				if(index>=categories().size()) break;
				var selected=index==view.selected;
				g.m_280163_(selected?ACTIVE:INACTIVE,x,y+i*29,0,0,selected?32:28,26,32,26);
			}
			for(var i=0;i<PAGE_SIZE;i++){
				var index=view.page*PAGE_SIZE+i;
				if(index<categories().size()) g.m_280203_(categories().get(index).icon(),x+8,y+i*29+5);
			}
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			// The arrows switch to their disabled textures at the first and last page, using the
			// same bounds as page.
			g.m_280163_(view.page>0?PREV:PREV_DISABLED,x+4,y+117,0,0,11,11,11,11);
			g.m_280163_(view.page<(categories().size()-1)/PAGE_SIZE?NEXT:NEXT_DISABLED,x+16,y+117,0,0,11,11,11,11);
			g.m_280262_();
		}finally{RenderSystem.disableBlend();}
	}
	/**
	 * The first tab under the pointer shows its category label. Over either arrow, the tooltip
	 * shows the page number out of (size+3)/4 pages, for example page 2 of 3 for 9 categories.
	 */
	public void tooltip(GuiGraphics g,int mouseX,int mouseY){
		if(active==null) return;
		var x=screen.getGuiLeft()-28;
		var y=screen.getGuiTop()+4;
		for(var i=0;i<PAGE_SIZE;i++){
			var index=view().page*PAGE_SIZE+i;
			if(index>=categories().size()) break;
			if(hit(mouseX,mouseY,x,y+i*29,28,26)){
				g.m_280557_(Minecraft.m_91087_().f_91062_,categories().get(index).label(),mouseX,mouseY);
				return;
			}
		}
		if(hit(mouseX,mouseY,x+4,y+117,11,11)||hit(mouseX,mouseY,x+16,y+117,11,11)) g.m_280557_(Minecraft.m_91087_().f_91062_,Component.m_237110_("creative_category.goeticlegacy.page",view().page+1,(categories().size()+PAGE_SIZE-1)/PAGE_SIZE),mouseX,mouseY);
	}
	private static ResourceLocation texture(String name){ return new ResourceLocation("goeticlegacy","textures/gui/creative_inventory/"+name+".png"); }
}
