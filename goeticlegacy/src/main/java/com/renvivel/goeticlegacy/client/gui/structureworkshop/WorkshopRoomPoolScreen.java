/*
 * Client editor for one room pool, whose candidates are module connectors, each with a weight, a
 * terminal (closure) flag and an optional unique key. Setup reads the pool's detail tag from
 * WorkshopCatalogClientCache; if the tag is absent it requests it and shows a loading line.
 * Otherwise it builds one of three tabs: the candidate list with weight, unique and remove
 * controls; an add list of connector choices split by remaining outputs; or a problem list that
 * can jump to the entry involved. Every edit goes through send, and a change in the cache
 * generation rebuilds the screen.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernCheckbox;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class WorkshopRoomPoolScreen extends WorkshopObjectEditorScreen {
    /**
     * Declaration order must match the tab keys built during setup, because each tab is paired
     * with View.values() by index.
     */
    private enum View { ENTRIES, ADD, PROBLEMS }
    /**
     * The parent, when set, is where closing returns to, and whether it is an assembly screen
     * changes the back label and the breadcrumb.
     */
    private final UUID poolId; private final @Nullable Screen parent; private View view = View.ENTRIES;
    /**
     * Entries are keyed as "moduleUuid|connectorId". focusedEntry is a one-shot scroll target;
     * selectedEntry is the row shown expanded with its controls.
     */
    private boolean addingClosure; private String focusedEntry; private String selectedEntry; private long generation = -1L; private CompoundTag detail;
    /**
     * ext and closure hold the weight totals of extension and closure entries. Setup caches them,
     * and renderContent reuses them for the share bar; summaryY stays -1 whenever no bar should be
     * drawn.
     */
    private int summaryY = -1; private long ext; private long closure; private int focusY;
    public WorkshopRoomPoolScreen(UUID id) { this(id, null); }
    public WorkshopRoomPoolScreen(UUID id, @Nullable Screen parent) { super(Component.m_237115_("gui.goeticlegacy.structure_workshop.pool.title")); poolId = id; this.parent = parent; }
    /**
     * Marks the candidate both to scroll to and to expand, and returns this so a caller can chain
     * it when opening the screen.
     */
    WorkshopRoomPoolScreen focusCandidate(UUID module, String connector) { focusedEntry = module + "|" + connector; selectedEntry = focusedEntry; view = View.ENTRIES; return this; }
    @Override protected void m_7856_() {
        WorkshopClientEvents.rememberWorkbench(this);
        // Clearing summaryY here stops a bar from the previous build being drawn on the loading,
        // add or problems views.
        beginEditor(); summaryY = -1; detail = WorkshopCatalogClientCache.detail(poolId);
        if (detail == null) { WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.POOL, 0, 18, poolId); finishEditor(paragraph(text("workspace.loading"), 0, Palette.current().textSub)); }
        else {
            String[] tabs = {"pool.candidates","pool.add_candidate","workspace.problems"};
            for (int i=0;i<tabs.length;i++) { View v=View.values()[i]; tab(i,tabs.length,text(tabs[i]),view==v,()->switchView(v)); }
            // Only after building does it scroll to the focused row. Clearing focusedEntry
            // afterwards stops later rebuilds, such as those after a weight change, from jumping
            // back to that row.
            int bottom=switch(view){case ENTRIES->initEntries();case ADD->initChoices();case PROBLEMS->initProblems();}; finishEditor(bottom); if (focusedEntry!=null&&view==View.ENTRIES){viewport.scrollTo(focusY);viewport.applyTranslation();focusedEntry=null;}
        }
        // The generation stored here is what the tick check compares against.
        footer(0,1,text(parent instanceof WorkshopAssemblyScreen?"assembly.return_to_binding":"back"),ModernButton.Variant.NAV,this::m_7379_); generation=WorkshopCatalogClientCache.generation();
    }
    private int initEntries(){
        List<CompoundTag> entries=orderedEntries(detail.m_128469_("Pool").m_128437_("Entries",Tag.TAG_COMPOUND));
        // Weights of zero or less count as 1. For example, extension weights 0 and 5 give an ext
        // of 6.
        ext=weightTotal(entries,false); closure=weightTotal(entries,true); int y=paragraph(text("pool.weight_totals",ext,closure),0,Palette.current().textSub); summaryY=y; y+=16;
        if(entries.isEmpty()) return paragraph(text("pool.no_candidates"),y,Palette.current().textSub);
        // Each row's share is taken against its own group's total: a weight of 3 with ext at 12
        // shows 25%. The controls sit at fixed offsets from actionX: minus at +0, value at +22,
        // plus at +72 and the checkbox at +94 with width actionW. That ends 40 px before the right
        // edge, leaving 4 px before the 36 px remove button.
        for(CompoundTag entry:entries){ if(entryKey(entry).equals(focusedEntry)) focusY=y; boolean closureEntry=entry.m_128471_("Terminal"); long denom=closureEntry?closure:ext; long pct=Math.round(Math.max(1,entry.m_128451_("Weight"))*100.0/Math.max(1L,denom)); String key=entryKey(entry); int row=y; boolean expanded=key.equals(selectedEntry); int actionW=f_96547_.m_92852_(text("pool.unique_short"))+44, actionX=viewport.width()-134-actionW;
            // An expanded row narrows its label to actionX-4 so the controls fit beside it.
            // Clicking a row selects it and rebuilds, which collapses any other row.
            y=choiceRow(Component.m_237113_(WorkshopUiText.connectorIdentity(detail,entry.m_128342_("ModuleProject"),entry.m_128461_("EntryConnector"))+" · ").m_7220_(text("pool.candidate_share",text(closureEntry?"pool.closures":"pool.extensions"),pct)),y,expanded?actionX-4:viewport.width(),expanded,()->{selectedEntry=key;m_232761_();});
            // Weights are kept between 1 and 1,000,000. The minus button is disabled at 1 and the
            // plus button at the cap, and all edit controls are disabled while an edit is pending.
            if(!expanded) continue; contentButton(Component.m_237113_("-"),actionX,row,18,ModernButton.Variant.DEFAULT,()->update(entry,Math.max(1,entry.m_128451_("Weight")-1),unique(entry))).f_93623_=!editWaiting()&&entry.m_128451_("Weight")>1;
            // This disabled button only displays the current weight.
            Button value=contentButton(Component.m_237113_(Integer.toString(entry.m_128451_("Weight"))),actionX+22,row,46,ModernButton.Variant.DEFAULT,()->{}); value.f_93623_=false;
            contentButton(Component.m_237113_("+"),actionX+72,row,18,ModernButton.Variant.DEFAULT,()->update(entry,Math.min(1_000_000,entry.m_128451_("Weight")+1),unique(entry))).f_93623_=!editWaiting()&&entry.m_128451_("Weight")<1_000_000;
            // Toggling keeps the weight and flips uniqueness; update derives or clears the key.
            ModernCheckbox unique=new ModernCheckbox(0,0,text("pool.unique_short"),unique(entry),()->update(entry,entry.m_128451_("Weight"),!unique(entry))); unique.m_93674_(actionW);unique.setHeight(18);unique.f_93623_=!editWaiting();unique.m_257544_(Tooltip.m_257550_(text("pool.once"))); addContentWidget(unique,actionX+94,row);
            contentButton(text("pool.remove_short"),viewport.width()-36,row,36,ModernButton.Variant.DANGER,()->remove(entry)).f_93623_=!editWaiting(); }
        return y;
    }
    /**
     * A choice counts as already added when the pool has an entry with the same module and
     * connector key. Adding sends weight 1 with the tab's closure flag, then selects the new key
     * and switches to the entries view.
     */
    private int initChoices(){ int half=(viewport.width()-4)/2; contentButton(text("pool.extensions"),0,0,half,addingClosure?ModernButton.Variant.NAV:ModernButton.Variant.NAV_SELECTED,()->{addingClosure=false;viewport.scrollTo(0);m_232761_();}); contentButton(text("pool.closures"),half+4,0,viewport.width()-half-4,addingClosure?ModernButton.Variant.NAV_SELECTED:ModernButton.Variant.NAV,()->{addingClosure=true;viewport.scrollTo(0);m_232761_();}); int y=24; List<CompoundTag> choices=choices(detail,addingClosure); if(choices.isEmpty())return paragraph(text("pool.no_matching_candidates"),y,Palette.current().textSub); for(CompoundTag choice:choices){CompoundTag connector=choice.m_128469_("Connector");String key=choice.m_128342_("ModuleId")+"|"+connector.m_128461_("Id");boolean added=detail.m_128469_("Pool").m_128437_("Entries",Tag.TAG_COMPOUND).stream().anyMatch(v->entryKey((CompoundTag)v).equals(key));int row=y;y=labelRow(Component.m_237113_(WorkshopUiText.connectorIdentity(detail,choice.m_128342_("ModuleId"),connector.m_128461_("Id"))+" · ").m_7220_(text(added?"pool.already_added":"pool.remaining_exits",choice.m_128451_("RemainingOutputs"))),y,viewport.width()-60);
            contentButton(text(added?"pool.already_added":"pool.add_short"),viewport.width()-56,row,56,ModernButton.Variant.DEFAULT,()->{send(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY,choice.m_128342_("ModuleId"),connector.m_128461_("Id"),1,addingClosure,"");selectedEntry=key;switchView(View.ENTRIES);}).f_93623_=!added&&!editWaiting();}return y; }
    /**
     * The focus button is inactive when the problem names no entry that still exists in the pool.
     */
    private int initProblems(){ ListTag problems=detail.m_128437_("Problems", Tag.TAG_STRING); if(problems.isEmpty())return paragraph(text("no_problems"),0,Palette.current().primaryBottom); int y=paragraph(text("problem_count",problems.size()),0,Palette.current().dangerText); for(int i=0;i<problems.size();i++){String problem=problems.m_128778_(i);y=paragraph(WorkshopUiText.problem(detail,problem),y,Palette.current().dangerText);String key=problemEntry(problem);Button focus=contentButton(text("problem.focus"),0,y,viewport.width(),ModernButton.Variant.DEFAULT,()->{focusedEntry=key;selectedEntry=key;switchView(View.ENTRIES);});focus.f_93623_=key!=null;y+=21;}return y; }
    /**
     * The split is limited to three parts, so for "code|module|a|b" the key is "module|a|b". The
     * key is returned only if it still matches a current entry.
     */
    private @Nullable String problemEntry(String problem){String[] p=problem.split("\\|",3);if(p.length<3)return null;String key=p[1]+"|"+p[2];for(CompoundTag entry:orderedEntries(detail.m_128469_("Pool").m_128437_("Entries",Tag.TAG_COMPOUND)))if(entryKey(entry).equals(key))return key;return null;}
    /**
     * Turning unique on reuses an existing key, or else derives one from a name-based UUID of the
     * entry key with its dashes removed. The same entry therefore always gets the same key, for
     * example "unique_" followed by 32 hex digits. Turning unique off sends an empty key.
     */
    private void update(CompoundTag entry,int weight,boolean unique){String key=unique?(unique(entry)?entry.m_128461_("UniqueKey"):"unique_"+UUID.nameUUIDFromBytes(entryKey(entry).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")):"";send(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY,entry.m_128342_("ModuleProject"),entry.m_128461_("EntryConnector"),weight,entry.m_128471_("Terminal"),key);}
    private void remove(CompoundTag entry){send(PacketWorkshopObjectAction.Action.REMOVE_POOL_ENTRY,entry.m_128342_("ModuleProject"),entry.m_128461_("EntryConnector"),1,entry.m_128471_("Terminal"),""); }
    /**
     * The predicate finds the matching module and connector entry in a pool snapshot. For an
     * upsert it reports true only when weight, terminal flag and unique key already equal the
     * request; for a removal it reports true only when no such entry remains. The packet carries
     * the detail's revision, or -1 when no detail is loaded.
     */
    private void send(PacketWorkshopObjectAction.Action action,UUID module,String connector,int weight,boolean closure,String unique){long revision=detail==null?-1:detail.m_128454_("Revision");submitEdit(detail,true,operation->{ListTag entries=operation.m_128469_("Pool").m_128437_("Entries",Tag.TAG_COMPOUND);for(int i=0;i<entries.size();i++){CompoundTag entry=entries.m_128728_(i);if(entry.m_128403_("ModuleProject")&&entry.m_128342_("ModuleProject").equals(module)&&entry.m_128461_("EntryConnector").equals(connector))return action!=PacketWorkshopObjectAction.Action.REMOVE_POOL_ENTRY&&entry.m_128451_("Weight")==weight&&entry.m_128471_("Terminal")==closure&&entry.m_128461_("UniqueKey").equals(unique);}return action==PacketWorkshopObjectAction.Action.REMOVE_POOL_ENTRY;},()->ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action,poolId.toString(),"",module.toString(),connector,"",weight,0,0,0,0,closure,unique,revision)));}
    /**
     * The bar is placed at summaryY shifted by the scroll offset, and its background is always
     * drawn. With both totals at zero nothing more is drawn; otherwise the width is split by
     * share, so a 200 px bar with ext 6 and closure 2 divides at 150 px.
     */
    @Override protected void renderContent(GuiGraphics g){super.renderContent(g);if(summaryY<0)return;int y=viewport.y()-viewport.offset()+summaryY;long total=ext+closure;int divider=(int)Math.round((double)(viewport.width()*ext)/Math.max(1L,ext+closure));g.m_280509_(viewport.x(),y,viewport.x()+viewport.width(),y+6,Palette.current().navBg);if(total==0L)return;g.m_280509_(viewport.x(),y,viewport.x()+divider,y+6,0xFF5DD6A8);g.m_280509_(viewport.x()+divider,y,viewport.x()+viewport.width(),y+6,0xFFFFC857);}
    /**
     * Returns to the top of the content, so an offset from the old view is not carried into the
     * new one.
     */
    private void switchView(View next){view=next;viewport.scrollTo(0);m_232761_();}
    @Override protected Component objectName(){return detail==null?f_96539_:Component.m_237113_(detail.m_128461_("Name"));}
    @Override protected UUID objectId(){return poolId;} @Override protected PacketWorkshopCatalogRequest.Kind objectKind(){return PacketWorkshopCatalogRequest.Kind.POOL;} @Override protected Component breadcrumbSource(){return parent instanceof WorkshopAssemblyScreen?text("catalog.kind.assembly"):super.breadcrumbSource();}
    /**
     * Each tick rebuilds when the cache generation has moved, for example after requested detail
     * arrives. Closing returns to the parent, or to a new project catalog screen when there is
     * none.
     */
    @Override public void m_86600_(){super.m_86600_(); if(generation!=WorkshopCatalogClientCache.generation())m_232761_();} @Override public void m_7379_(){f_96541_.m_91152_(parent==null?new WorkshopProjectCatalogScreen():parent);}
    private static Component text(String key,Object...a){return Component.m_237110_("gui.goeticlegacy.structure_workshop."+key,a);}
    /**
     * orderedEntries lists every extension before every closure, each group in source order.
     * choices treats a choice with zero remaining outputs as a closure and any other as an
     * extension.
     */
    private static boolean unique(CompoundTag entry){return !entry.m_128461_("UniqueKey").isBlank();} private static String entryKey(CompoundTag entry){return entry.m_128342_("ModuleProject")+"|"+entry.m_128461_("EntryConnector");} private static long weightTotal(List<CompoundTag> entries,boolean closure){long total=0;for(CompoundTag entry:entries)if(entry.m_128471_("Terminal")==closure)total+=Math.max(1,entry.m_128451_("Weight"));return total;} private static List<CompoundTag> orderedEntries(ListTag source){List<CompoundTag> result=new ArrayList<>();for(boolean closure:new boolean[]{false,true})for(int i=0;i<source.size();i++)if(source.m_128728_(i).m_128471_("Terminal")==closure)result.add(source.m_128728_(i));return result;} private static List<CompoundTag> choices(CompoundTag detail,boolean closure){List<CompoundTag>r=new ArrayList<>();ListTag source=detail.m_128437_("Choices",Tag.TAG_COMPOUND);for(int i=0;i<source.size();i++){CompoundTag choice=source.m_128728_(i);if((choice.m_128451_("RemainingOutputs")==0)==closure)r.add(choice);}return r;}
}
