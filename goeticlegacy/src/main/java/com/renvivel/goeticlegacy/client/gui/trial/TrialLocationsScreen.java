/*
 * Sub-page of TrialScreen for choosing one or more spawn locations from a fixed list of Choice
 * entries. The selection lives in an insertion-ordered set seeded from the caller's list, and
 * every click rebuilds all widgets from that set, so the rows always match it. Confirm hands a
 * copy of the set to onApply and returns to the owner, while cancel or escape returns without
 * applying. View replies and ticks are passed to the owner while this page is open.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 位置多选子页（刷怪点）：全选钉在顶；保证至少留 1 个；只回填已选列表。 */
public final class TrialLocationsScreen extends Screen{
    private final TrialScreen owner;private final List<Choice>allChoices;
    private final Set<String>selected;private final Consumer<List<String>>onApply;
    /** id | title | 坐标详情 */
    public record Choice(String id,String title,String coord){}
    private String message="";private int scroll;private int rows;

    TrialLocationsScreen(TrialScreen owner,List<Choice>allChoices,List<String>currentSelected,Consumer<List<String>>onApply){
        super(Component.m_237113_("勾选刷怪点（支持多选）"));
        this.owner=owner;this.allChoices=List.copyOf(allChoices);
        this.selected=new LinkedHashSet<>(currentSelected);
        // Seeds the first choice when nothing was preselected, so the at-least-one rule holds from
        // the start; with no choices the set stays empty.
        if(selected.isEmpty()&&!allChoices.isEmpty())selected.add(allChoices.get(0).id());
        this.onApply=onApply;
    }

    @Override protected void m_7856_(){
        int listTop=44,listBottom=f_96544_-28;
        // Visible rows are the space between the list top and the footer divided by 18 px, at
        // least 1; e.g. a height of 240 gives (212-44)/18 = 9 rows.
        rows=Math.max(1,(listBottom-listTop)/18);rebuild();
    }

    private void rebuild(){
        m_169413_();int pad=8,rowW=f_96543_-pad*2-8;
        // Compares sizes only, so the "all" row also shows as checked when selected holds ids not
        // among the choices. Clicking it only adds ids and never clears them.
        boolean allOn=selected.size()>=allChoices.size();
        m_142416_(new CheckRow(pad,24,rowW,18,"★ 全部刷怪点 ("+allChoices.size()+" 个)","",allOn,()->{
            allChoices.forEach(choice->selected.add(choice.id()));
            message="已全选全部刷怪点";rebuild();}));
        // Clamps scroll to 0..size-rows and also repairs it after a resize changes rows; e.g. 20
        // choices and 9 rows allow 0..11, where 11 shows entries 11..19.
        scroll=Math.max(0,Math.min(scroll,Math.max(0,allChoices.size()-rows)));
        for(int i=scroll;i<Math.min(allChoices.size(),scroll+rows);i++){
            Choice choice=allChoices.get(i);int y=46+(i-scroll)*18;
            boolean on=selected.contains(choice.id());
            // on is captured when the row is built and stays correct because each click ends in
            // rebuild(). Removing the last selected entry is refused with a message instead.
            m_142416_(new CheckRow(pad,y,rowW,17,choice.title(),choice.coord(),on,()->{
                if(on&&selected.size()<=1){message="至少保留 1 个刷怪点";return;}
                if(on)selected.remove(choice.id());else selected.add(choice.id());
                message="";rebuild();
            }));
        }
        m_142416_(new ActionBtn(f_96543_-pad-104,f_96544_-24,50,18,"确认",true,()->{
            // Passes a fresh ArrayList, so the callback gets a list separate from this page's set.
            onApply.accept(new ArrayList<>(selected));f_96541_.m_91152_(owner);}));
        m_142416_(new ActionBtn(f_96543_-pad-50,f_96544_-24,50,18,"取消",false,this::m_7379_));
    }

    /** 子页也处理回执，转交主页面刷新。 */
    public void receive(TrialNetwork.View view){owner.receive(view);}

    /**
     * Forwards ticks so the owner keeps updating while this page covers it.
     */
    @Override public void m_86600_(){owner.m_86600_();}

    @Override public boolean m_6050_(double x,double y,double delta){
        // Each wheel step moves two rows, toward the top for a positive delta; the result is
        // clamped the same way as in rebuild.
        scroll=Math.max(0,Math.min(Math.max(0,allChoices.size()-rows),scroll-(int)Math.signum(delta)*2));
        rebuild();return true;}

    @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){
        int pad=8;g.m_280509_(0,0,f_96543_,f_96544_,0x88000000);
        g.m_280509_(pad,4,f_96543_-pad,20,0xC806070B);g.m_280509_(pad,4,pad+2,20,0xFFFACC15);
        g.m_280614_(f_96547_,f_96539_,pad+7,8,0xFFF2ECFF,false);
        g.m_280509_(pad,46,f_96543_-pad,46+rows*18,0xBE06070B);
        g.m_280509_(pad,f_96544_-24,f_96543_-pad-108,f_96544_-6,0xC206070B);
        // Shows the last message until the next toggle clears it; otherwise it shows the
        // selected/total count, e.g. "3 / 20".
        String status=message.isEmpty()?"已选 "+selected.size()+" / "+allChoices.size()+" 个刷怪点":message;
        g.m_280056_(f_96547_,status,pad+6,f_96544_-19,message.isEmpty()?0xFFC4C7DA:0xFFFCA5A5,false);
        super.m_88315_(g,mx,my,partial);
    }

    /**
     * Escape returns to the owner without calling onApply, so the selection made here is
     * discarded.
     */
    @Override public void m_7379_(){f_96541_.m_91152_(owner);}
    @Override public boolean m_7043_(){return false;}

    private final class CheckRow extends Button{
        private final String sub;private final boolean checked;
        CheckRow(int x,int y,int w,int h,String label,String sub,boolean checked,Runnable action){
            super(x,y,w,h,Component.m_237113_(label),button->action.run(),f_252438_);
            this.sub=sub;this.checked=checked;
        }
        /**
         * Draws the label on the left, the sub text right-aligned 26 px from the edge, and a 10 px
         * checkbox at the right edge whose inner square is filled only when checked.
         */
        @Override protected void m_87963_(GuiGraphics g,int mx,int my,float partial){
            g.m_280509_(m_252754_(),m_252907_(),m_252754_()+f_93618_,m_252907_()+f_93619_,
                    f_93622_?0x26FFFFFF:0xB806070B);
            int ty=m_252907_()+(f_93619_-8)/2;
            g.m_280614_(f_96547_,m_6035_(),m_252754_()+6,ty,0xFFFFFFFF,false);
            if(!sub.isEmpty())g.m_280056_(f_96547_,sub,m_252754_()+f_93618_-26-f_96547_.m_92895_(sub),ty,0xFF989BB0,false);
            int bx=m_252754_()+f_93618_-16,by=m_252907_()+(f_93619_-10)/2;
            g.m_280509_(bx,by,bx+10,by+10,0xDDEAEAF4);g.m_280509_(bx+1,by+1,bx+9,by+9,0xFF0A0B12);
            if(checked)g.m_280509_(bx+2,by+2,bx+8,by+8,0xFFC87CFF);
        }
    }

    private final class ActionBtn extends Button{
        private final boolean primary;
        ActionBtn(int x,int y,int w,int h,String label,boolean primary,Runnable action){
            super(x,y,w,h,Component.m_237113_(label),button->action.run(),f_252438_);this.primary=primary;
        }
        @Override protected void m_87963_(GuiGraphics g,int mx,int my,float partial){
            // Primary buttons use a different background pair; f_93622_ picks between the two
            // colors of each pair.
            int bg=primary?(f_93622_?0xE69A50E6:0xCC7B3EC2):(f_93622_?0x2EFFFFFF:0xC206070B);
            g.m_280509_(m_252754_(),m_252907_(),m_252754_()+f_93618_,m_252907_()+f_93619_,bg);
            g.m_280653_(f_96547_,m_6035_(),m_252754_()+f_93618_/2,m_252907_()+(f_93619_-8)/2,0xFFFFFFFF);
        }
    }
}
