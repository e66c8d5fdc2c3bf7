/*
 * Edits a trial configuration as a JSON draft and sends it to the server. The first layout pass
 * sends "open", and receive installs the returned object as the draft. Each page flattens part of
 * the draft into Leaf scalars and shows a widget for each visible one. Typed text waits in
 * pending, keyed by leaf path, until collect() writes it back into the draft; every structural
 * action runs collect() first and stops if it fails. At most one "open" or "apply" request is in
 * flight, tracked by submittedAction, and the screen closes itself once the held tool or its
 * binding no longer matches.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renvivel.goeticlegacy.client.gui.widgets.MenuBackdrop;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernSelect;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
import com.renvivel.goeticlegacy.client.gui.widgets.TopLayerRenderQueue;
import com.renvivel.goeticlegacy.common.trial.TrialDefinition;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

public final class TrialScreen extends Screen {
    /**
     * Used for the JSON page text, the apply payload, clipboard copy and the edit stamp; HTML
     * escaping is off so characters such as < and > stay literal.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The index in this array is the value held in page; the switch in the layout method uses the
     * same indices, with 5 as the raw JSON editor.
     */
    private static final String[] PAGES = {"基本设置", "波次", "怪物模板", "刷怪位置", "奖励", "JSON"};
    /**
     * Display labels for draft keys; keys not listed here fall back to label()'s own switch and
     * then to the raw key.
     */
    private static final Map<String,String> LABELS = Map.ofEntries(Map.entry("name","名称"),Map.entry("description","说明"),
            Map.entry("type","类型"),Map.entry("min_players","开启人数"),Map.entry("item","物品"),Map.entry("count","总数量"),
            Map.entry("consume","消耗祭品"),Map.entry("nbt","怪物／物品设置"),Map.entry("max_alive","存活上限"),Map.entry("max_alive_total","整场存活上限"),
            Map.entry("batch_size","每批数量"),Map.entry("interval_seconds","批次间隔（秒）"),Map.entry("initial_delay_seconds","首次延迟（秒）"),
            Map.entry("start_delay_seconds","开波延迟（秒）"),Map.entry("rest_seconds","波后休息（秒）"),Map.entry("duration_seconds","持续时间（秒）"),Map.entry("template","怪物模板"),Map.entry("locations","使用的刷怪点"),Map.entry("entity","怪物类型"),Map.entry("offset","相对位置"),
            Map.entry("min","区域起点"),Map.entry("max","区域终点"),Map.entry("yaw","水平朝向"),Map.entry("pitch","俯仰角"),Map.entry("enabled","启用"),
            Map.entry("allocation","奖励份数"),Map.entry("table","战利品表"),Map.entry("rolls","抽取次数"),Map.entry("cooldown_seconds","冷却（秒）"),
            Map.entry("repeat_mode","重复方式"),Map.entry("retry_after_failure","失败后可重试"),Map.entry("failure_retry_delay_seconds","重试等待（秒）"),
            Map.entry("empty_grace_seconds","离场宽限（秒）"),Map.entry("gamemodes","允许的游戏模式"),Map.entry("allow_join_in_progress","允许中途加入"),
            Map.entry("drop_items","怪物掉落物品"),Map.entry("drop_experience","怪物掉落经验"),
            Map.entry("required_for_completion","清场必须击败"),Map.entry("placement","生成位置检查"),
            Map.entry("default_placement","默认位置检查"));
    /**
     * slot, tool, binding and target are captured once when the screen opens, then compared
     * against the held item on every periodic call and every incoming view.
     */
    private final InteractionHand hand; private final int slot; private final UUID tool,binding; private final BlockPos target;
    /**
     * revision stays -1 until an accepted server reply sets it and is sent with every action; poll
     * counts periodic calls, and 0 means the initial "open" has not been sent.
     */
    private JsonObject draft; private String saved=""; private String message="正在读取；尚未绑定时，请用径向菜单选择绑定模式后右键刷怪笼。"; private int revision=-1,page,wave,scroll,poll; private MultiLineEditBox jsonBox;
    /**
     * pending holds unsaved widget text keyed by leaf path, plus the special key "$json" for the
     * JSON page; leaves lists every scalar on the current page, while visibleFields holds only the
     * rows that currently have widgets.
     */
    private final List<Field> visibleFields=new ArrayList<>(); private final Map<String,String> pending=new LinkedHashMap<>(); private final List<Leaf> leaves=new ArrayList<>(); private int contentX,contentY,contentW,rows; private String serverStatus="";
    /**
     * Empty while no "open" or "apply" is awaiting a reply; send() refuses a second such request
     * until receive clears it.
     */
    private String submittedAction="";
    /**
     * Holds the draftStamp() taken at submission, so receive can tell whether the user kept
     * editing while waiting.
     */
    private String submittedDraft="";
    /**
     * Keeps the reward entries removed when rewards are switched off, so switching back on can
     * restore them.
     */
    private JsonArray disabledRewards; private int footerY,statusY;

    // One editable scalar of the draft, addressed by its parent container and key (or array index).
    private record Leaf(String path, JsonElement parent, String key, JsonElement original, String group){
        /**
         * parent is the live container inside draft, so this edits the draft directly; for an
         * array parent the key is parsed as the index.
         */
        void set(JsonElement value){if(parent instanceof JsonObject o)o.add(key,value);else parent.getAsJsonArray().set(Integer.parseInt(key),value);}
    }
    /**
     * y is the row's screen position, used again when the label is drawn beside the widget.
     */
    private record Field(Leaf leaf, AbstractWidget input, int y){}

    /**
     * The slot is the selected hotbar index for the main hand and 40 for the offhand; the tool id,
     * bound position and binding are read from the held stack.
     */
    public TrialScreen(InteractionHand hand){super(Component.m_237113_("试炼刷怪笼"));this.hand=hand;var p=Minecraft.m_91087_().f_91074_;
        slot=hand==InteractionHand.MAIN_HAND?p.m_150109_().f_35977_:40;tool=TrialTool.id(p.m_21120_(hand));target=TrialTool.boundPos(p.m_21120_(hand));binding=TrialTool.binding(p.m_21120_(hand));}

    /**
     * Rebuilds every widget; text still in the JSON box is saved to pending under "$json" first,
     * so a re-layout keeps it.
     */
    @Override protected void m_7856_(){if(jsonBox!=null){pending.put("$json",jsonBox.m_239249_());jsonBox=null;}
        // Row count example: height 300 gives footerY 240 and statusY 222, so rows =
        // (222-18-74)/22 = 5.
        contentX=110;contentY=74;contentW=f_96543_-contentX-24;footerY=f_96544_-60;statusY=footerY-18;rows=Math.max(1,(statusY-18-contentY)/22);
        // Nav spacing is clamped to 18..22; with footerY 240 the raw value (240-54)/6 = 31 becomes
        // 22.
        visibleFields.clear();leaves.clear();int navStep=Math.min(22,Math.max(18,(footerY-54)/PAGES.length));
        // Page buttons stay inactive until a draft has arrived from the server.
        for(int i=0;i<PAGES.length;i++){int index=i;ModernButton nav=ModernButton.create(Component.m_237113_(PAGES[i]),button->changePage(index))
                    .variant(page==i?ModernButton.Variant.NAV_SELECTED:ModernButton.Variant.NAV)
                    .bounds(20,48+i*navStep,82,18).build();nav.f_93623_=draft!=null;m_142416_(nav);}
        // Page 0 flattens the top-level sections, and the offering button works only for interact
        // or altar triggers. Page 1 clamps wave to the last index and enables remove only when
        // more than one wave exists, and up or down only when a neighbour exists. Page 5 shows
        // pending "$json" text if present, otherwise the pretty-printed draft.
        if(draft!=null){switch(page){case 0->{var trigger=draft.getAsJsonObject("trigger");addButton(trigger.has("offering")?"移除祭品":"添加祭品",contentX,48,84,this::toggleOffering).f_93623_=Set.of("interact","altar").contains(trigger.get("type").getAsString());for(var k:List.of("name","description","trigger","arena","participation","lifecycle","spawn_policy"))flatten(draft,k,k);}case 1->{var a=draft.getAsJsonArray("waves");wave=Math.min(wave,a.size()-1);addButton("‹",contentX,48,20,()->changeWave(-1));addButton("›",contentX+22,48,20,()->changeWave(1));addButton("＋波",contentX+46,48,40,this::addWave);addButton("−波",contentX+88,48,40,this::removeWave).f_93623_=a.size()>1;addButton("↑",contentX+132,48,20,()->moveWave(-1)).f_93623_=wave>0;addButton("↓",contentX+154,48,20,()->moveWave(1)).f_93623_=wave<a.size()-1;flatten(a,Integer.toString(wave),"waves."+wave);}case 2->flatten(draft,"mob_templates","mob_templates");case 3->flatten(draft,"spawn_locations","spawn_locations");case 4->flatten(draft,"rewards","rewards");case 5->{jsonBox=new MultiLineEditBox(f_96547_,contentX,contentY,contentW,Math.max(24,statusY-20-contentY),Component.m_237113_("粘贴完整试炼配置"),Component.m_237113_("试炼JSON"));jsonBox.m_239313_(262144);jsonBox.m_240159_(pending.getOrDefault("$json",PRETTY.toJson(draft)));m_142416_(jsonBox);}}
            // Scroll is clamped so the last screen stays full; with 12 leaves and 5 rows the
            // largest value is 7.
            scroll=Math.max(0,Math.min(scroll,Math.max(0,leaves.size()-rows)));
            // Only the leaves from scroll up to scroll+rows get widgets; the label column is 45%
            // of the content width, capped at 154.
            for(int i=scroll;i<Math.min(leaves.size(),scroll+rows);i++){var leaf=leaves.get(i);int y=contentY+(i-scroll)*22;int labelW=Math.min(154,contentW*9/20);int x=contentX+labelW, w=contentW-labelW-10;List<String> choices=choices(leaf);AbstractWidget widget;
                // The widget is chosen in order: entity or item keys open a registry picker; keys
                // with a fixed choice list get a select, inactive when only one choice exists;
                // locations get a toggle list whose first entry, "$selected", is a summary;
                // anything else gets a text box that writes into pending. The picker runs
                // collect() before it opens so earlier typing is not lost, and it is blocked while
                // a request is pending.
                if((leaf.key.equals("entity")||leaf.key.equals("item"))){boolean entity=leaf.key.equals("entity");String name=TrialRegistryScreen.name(entity,value(leaf));widget=ModernButton.create(Component.m_237113_(f_96547_.m_92834_(name,w-18)+" ▾"),button->{if(!submittedAction.isEmpty()){message="正在等待保存结果，请稍后选择";return;}if(collect())f_96541_.m_91152_(new TrialRegistryScreen(this,entity,id->leaf.set(new JsonPrimitive(id))));}).bounds(x,y,w,18).build();}
                else if(!choices.isEmpty()){var select=new ModernSelect<>(w,Component.m_237113_(label(leaf)),choices,value->Component.m_237113_(choiceLabel(leaf,value)),()->value(leaf),next->choose(leaf,next));select.m_252865_(x);select.m_253211_(y);select.setHeight(18);select.f_93623_=choices.size()>1;widget=select;}
                else if(leaf.key.equals("locations")){List<String> points=new ArrayList<>();points.add("$selected");points.addAll(draft.getAsJsonObject("spawn_locations").keySet());var select=new ModernSelect<>(w,Component.m_237113_(label(leaf)),points,id->Component.m_237113_(locationChoiceLabel(leaf,id)),()->"$selected",id->toggleLocation(leaf,id));select.m_252865_(x);select.m_253211_(y);select.setHeight(18);widget=select;}
                else{var input=new EditBox(f_96547_,x,y,w,18,Component.m_237113_(label(leaf)));input.m_94199_(65536);input.m_94144_(value(leaf));input.m_94151_(s->pending.put(leaf.path,s));widget=input;}
                // The tooltip repeats the label and adds the key's hint.
                widget.m_257544_(Tooltip.m_257550_(Component.m_237113_(label(leaf)+"\n"+hint(leaf))));m_142416_(widget);visibleFields.add(new Field(leaf,widget,y));}}
        // Button widths share 64 weight units; with width 400, available is 340, so the first
        // button is 340*17/64 = 90. The last button takes whatever width is left.
        String[] actions={"应用并保存","重新读取","测试","停止","重置","关闭"};Runnable[] callbacks={this::apply,this::reload,()->test(),()->send("stop",""),()->confirmReset(),this::m_7379_};int[] weights={17,15,8,8,8,8};int x=20,available=f_96543_-60;
        // Every footer button except the last, close, needs a loaded draft.
        for(int i=0;i<actions.length;i++){int w=i==actions.length-1?f_96543_-20-x:available*weights[i]/64;var button=addButton(actions[i],x,footerY,w,callbacks[i]);if(i<5)button.f_93623_=draft!=null;x+=w+4;}
        // The third export button takes the remainder of the row, so integer rounding leaves no
        // gap.
        int w=(f_96543_-48)/3;addButton("复制JSON",20,footerY+22,w,()->exchange(false)).f_93623_=draft!=null;addButton("粘贴导入",24+w,footerY+22,w,()->exchange(true)).f_93623_=draft!=null;addButton("存本地",28+w*2,footerY+22,f_96543_-48-w*2,this::exportFile).f_93623_=draft!=null;
        // Only the first layout sends "open"; after that poll is non-zero and keeps counting in
        // the periodic method.
        if(poll==0){poll=1;send("open","");}}

    /**
     * Builds an 18-pixel-high button, registers it with the screen and returns it so callers can
     * change its active flag.
     */
    private ModernButton addButton(String text,int x,int y,int w,Runnable action){var button=ModernButton.create(Component.m_237113_(text),b->action.run()).bounds(x,y,w,18).build();m_142416_(button);return button;}
    private void flatten(JsonElement parent,String key,String path){flatten(parent,key,path,"");}
    /**
     * Objects recurse into each key and arrays into each index; locations and gamemodes arrays are
     * kept whole as one leaf, and every other value becomes a leaf.
     */
    private void flatten(JsonElement parent,String key,String path,String group){JsonElement value=parent instanceof JsonObject o?o.get(key):parent.getAsJsonArray().get(Integer.parseInt(key));
        // A wave's primitive id is left out, so it cannot be edited.
        if(key.equals("id")&&path.startsWith("waves.")&&value.isJsonPrimitive())return;
        // Children of an entry directly under mob_templates or spawn_locations get a group name
        // built from that entry's position, which then carries down to deeper leaves.
        if(value instanceof JsonObject object){for(String k:object.keySet())flatten(object,k,path+"."+k,parent==draft&&(key.equals("mob_templates")||key.equals("spawn_locations"))?objectName(key,k):group);
            // A template without a placement key gets a leaf whose original is JSON null, so its
            // select can add the key later.
            if(parent==draft.getAsJsonObject("mob_templates")&&!object.has("placement"))leaves.add(new Leaf(path+".placement",object,"placement",JsonNull.INSTANCE,group));}
        else if(value instanceof JsonArray array&&!key.equals("locations")&&!key.equals("gamemodes"))for(int i=0;i<array.size();i++)flatten(array,Integer.toString(i),path+"."+i,group);
        else leaves.add(new Leaf(path,parent,key,value,group));}
    /**
     * Pending text wins over the original value; strings are shown raw and other values as JSON
     * text. Any two-entry gamemodes array is reported as the survival-then-adventure form, so it
     * matches that select choice whatever the stored order.
     */
    private String value(Leaf leaf){String value=pending.getOrDefault(leaf.path,leaf.original.isJsonPrimitive()&&leaf.original.getAsJsonPrimitive().isString()?leaf.original.getAsString():leaf.original.toString());if(leaf.path.equals("participation.gamemodes")){JsonArray modes=JsonParser.parseString(value).getAsJsonArray();if(modes.size()==2)return"[\"survival\",\"adventure\"]";}return value;}
    /**
     * An empty list means free text. Checks run in order, so any boolean leaf gets true/false
     * before the key-based checks; template choices are the current template ids in insertion
     * order.
     */
    private List<String> choices(Leaf leaf){String p=leaf.path,k=leaf.key;if(p.equals("spawn_policy.force_persistent"))return List.of("true");if(leaf.original.isJsonPrimitive()&&leaf.original.getAsJsonPrimitive().isBoolean())return List.of("true","false");if(p.equals("trigger.type"))return List.of("interact","player_enter","redstone","altar");if(p.equals("lifecycle.repeat_mode"))return List.of("once","cooldown","manual");if(p.equals("participation.gamemodes"))return List.of("[\"survival\",\"adventure\"]","[\"survival\"]","[\"adventure\"]");if(k.equals("default_placement"))return List.of("grounded","collision_only","natural");if(k.equals("placement"))return List.of("null","grounded","collision_only","natural");if(k.equals("escape_action"))return List.of("return_to_spawn");if(k.equals("peaceful_action"))return List.of("pause");if(k.equals("end_cleanup"))return List.of("remove_remaining");if(k.equals("delivery"))return List.of("drop_at_point");if(k.equals("allocation"))return List.of("shared_once","per_participant");if(k.equals("template"))return new ArrayList<>(draft.getAsJsonObject("mob_templates").keySet());if(k.equals("type")&&p.startsWith("spawn_locations."))return List.of("point","box");if(p.endsWith("completion.type"))return List.of("clear","survive","clear_and_time");if(k.equals("type")&&p.startsWith("rewards.entries."))return List.of("item","loot_table");return List.of();}
    /**
     * A template value shows its ordinal name and the entity name; gamemode arrays are labelled by
     * which modes the text contains.
     */
    private String choiceLabel(Leaf leaf,String value){if(leaf.key.equals("template"))return objectName("mob_templates",value)+"："+TrialRegistryScreen.name(true,draft.getAsJsonObject("mob_templates").getAsJsonObject(value).get("entity").getAsString());return switch(value){case"true"->"开启";case"false"->"关闭";case"null"->"跟随默认设置";case"interact"->"右键刷怪笼";case"player_enter"->"进入触发区域";case"redstone"->"红石信号";case"altar"->"右键远程祭坛";case"once"->"仅完成一次";case"cooldown"->"冷却后重开";case"manual"->"手动重置后重开";case"grounded"->"需要落脚点";case"collision_only"->"仅检查碰撞";case"natural"->"自然生成条件";case"return_to_spawn"->"拉回刷怪笼";case"pause"->"暂停试炼";case"remove_remaining"->"移除剩余怪物";case"drop_at_point"->"在奖励点掉落";case"shared_once"->"全队共享一份";case"per_participant"->"每位参与者一份";case"point"->"固定点位";case"box"->"区域内随机";case"clear"->"击败全部目标";case"survive"->"坚持指定时间";case"clear_and_time"->"击败目标并达到时间";case"item"->"指定物品";case"loot_table"->"战利品表";default->leaf.key.equals("gamemodes")?(value.contains("survival")?(value.contains("adventure")?"生存与冒险":"仅生存"):"仅冒险"):value;};}
    /**
     * The ordinal is the 1-based insertion position among the map's keys; an id not present gives
     * 0.
     */
    private String objectName(String map,String id){var keys=new ArrayList<>(draft.getAsJsonObject(map).keySet());int n=keys.indexOf(id)+1;return(map.equals("mob_templates")?"怪物模板 ":"刷怪点 ")+n;}
    /**
     * The prefix comes from the group, else from the spawn index (path part 3) or reward index
     * (path part 2), 1-based. Coordinate keys 0..2 are labelled by their parent key plus an axis,
     * for example arena.area.min.0 becomes the battle-area prefix, the min label and X.
     */
    private String label(Leaf leaf){String p=leaf.path,k=leaf.key;String[]parts=p.split("\\.");String prefix="";if(!leaf.group.isEmpty())prefix=leaf.group+" · ";else if(p.contains(".spawns."))prefix="刷怪组 "+(Integer.parseInt(parts[3])+1)+" · ";else if(p.startsWith("rewards.entries."))prefix="奖励 "+(Integer.parseInt(parts[2])+1)+" · ";else if(p.startsWith("trigger.offering."))prefix="祭品 · ";if(k.matches("[0-2]")){if(p.startsWith("arena.area."))prefix="战斗区 · ";if(p.startsWith("trigger.area."))prefix="触发区 · ";if(p.startsWith("trigger.point."))prefix="祭坛 · ";if(p.startsWith("rewards.point."))prefix="奖励点 · ";return prefix+LABELS.getOrDefault(parts[parts.length-2],parts[parts.length-2])+" "+List.of("X","Y","Z").get(Integer.parseInt(k));}if(p.equals("trigger.type"))return"开启方式";if(p.endsWith("completion.type"))return"过关条件";if(p.equals("rewards.point.offset"))return"奖励点 · 相对位置";var name=LABELS.getOrDefault(k,switch(k){case"escape_action"->"越界处理";case"peaceful_action"->"和平难度处理";case"end_cleanup"->"波次结束处理";case"delivery"->"发放方式";case"force_persistent"->"防止自然消失";case"blocked_timeout_seconds"->"刷怪受阻超时（秒）";default->k;});if(p.startsWith("arena.area."))prefix="战斗区 · ";if(p.startsWith("trigger.area."))prefix="触发区 · ";if(p.startsWith("trigger.point."))prefix="祭坛 · ";if(p.startsWith("rewards.point."))prefix="奖励点 · ";return prefix+name;}
    private String hint(Leaf leaf){if(leaf.key.equals("locations"))return"点击各刷怪点以勾选或取消，至少保留一个。";if(leaf.path.equals("spawn_policy.force_persistent"))return"首版固定开启，防止试炼怪物自然消失。";if(leaf.key.equals("entity"))return"点击搜索怪物名称；也可用调试棒直接采集怪物。";if(leaf.key.equals("item"))return"点击搜索物品名称。";if(leaf.key.equals("nbt"))return"高级怪物／物品设置（SNBT），也可通过调试棒采集。";if(leaf.key.matches("[0-2]"))return"相对刷怪笼的方块坐标；X 东西，Y 高度，Z 南北。";return"修改后点击“应用并保存”才会影响世界。";}
    /**
     * The "$selected" entry shows the count; each spawn point shows a check or plus mark and its
     * offset, or its min for a box.
     */
    private String locationChoiceLabel(Leaf leaf,String id){var selected=JsonParser.parseString(value(leaf)).getAsJsonArray();if(id.equals("$selected"))return "已选 "+selected.size()+" 个刷怪点";boolean checked=false;for(var e:selected)if(e.getAsString().equals(id))checked=true;var location=draft.getAsJsonObject("spawn_locations").getAsJsonObject(id);return(checked?"✓ ":"＋ ")+objectName("spawn_locations",id)+" · "+(location.has("offset")?location.get("offset"):location.get("min"));}
    /**
     * Toggles the id in the draft's array itself and refuses to remove the last remaining point.
     */
    private void toggleLocation(Leaf leaf,String id){if(!collect())return;var selected=leaf.parent.getAsJsonObject().getAsJsonArray(leaf.key);for(int i=0;i<selected.size();i++)if(selected.get(i).getAsString().equals(id)){if(selected.size()==1){message="至少选择一个刷怪点";return;}selected.remove(i);rebuild();return;}selected.add(id);rebuild();}
    /**
     * "null" becomes JSON null, a null original takes a string, array or boolean originals are
     * parsed, and anything else stays a string. Dependent fields are then adjusted: cooldown mode
     * adds cooldown_seconds 60, non-clear completion ensures duration_seconds 30, a point/box
     * switch moves the position between offset and min/max, a reward type change resets that
     * entry's fields to defaults, and turning rewards off stashes the entries in disabledRewards,
     * which are restored or replaced by a default entry when rewards are turned on again.
     */
    private void choose(Leaf leaf,String next){if(!collect())return;JsonElement value=next.equals("null")?JsonNull.INSTANCE:leaf.original.isJsonNull()?new JsonPrimitive(next):leaf.original.isJsonArray()||leaf.original.getAsJsonPrimitive().isBoolean()?JsonParser.parseString(next):new JsonPrimitive(next);leaf.set(value);var parent=leaf.parent.getAsJsonObject();String p=leaf.path;
        if(p.equals("trigger.type")){configureTrigger(next);}
        else if(p.equals("lifecycle.repeat_mode")){if(next.equals("cooldown"))parent.addProperty("cooldown_seconds",60);else parent.remove("cooldown_seconds");}
        else if(p.endsWith("completion.type")){if(next.equals("clear"))parent.remove("duration_seconds");else if(!parent.has("duration_seconds"))parent.addProperty("duration_seconds",30);}
        else if(leaf.key.equals("type")&&p.startsWith("spawn_locations.")){if(next.equals("point")){var pos=parent.has("min")?parent.get("min").deepCopy():draft.getAsJsonObject("arena").getAsJsonObject("area").get("min").deepCopy();parent.remove("min");parent.remove("max");parent.add("offset",pos);parent.addProperty("yaw",0);parent.addProperty("pitch",0);}else{var pos=parent.get("offset").deepCopy();parent.remove("offset");parent.remove("yaw");parent.remove("pitch");parent.add("min",pos.deepCopy());parent.add("max",pos);}}
        else if(leaf.key.equals("type")&&p.startsWith("rewards.entries.")){for(var k:List.of("item","count","nbt","table","rolls"))parent.remove(k);if(next.equals("item")){parent.addProperty("item","minecraft:emerald");parent.addProperty("count",1);parent.addProperty("nbt","{}");}else{parent.addProperty("table","minecraft:chests/simple_dungeon");parent.addProperty("rolls",1);}}
        else if(p.equals("rewards.enabled")){if(next.equals("false")){disabledRewards=parent.getAsJsonArray("entries").deepCopy();parent.add("entries",new JsonArray());}else parent.add("entries",disabledRewards!=null&&!disabledRewards.isEmpty()?disabledRewards.deepCopy():JsonParser.parseString("[{\"type\":\"item\",\"item\":\"minecraft:emerald\",\"count\":1,\"nbt\":\"{}\"}]"));}rebuild();}
    /**
     * Clears point and area, then copies the arena area for player_enter or its min corner as the
     * altar offset; an offering survives only for interact and altar.
     */
    private void configureTrigger(String type){var t=draft.getAsJsonObject("trigger");t.remove("point");t.remove("area");if(type.equals("player_enter"))t.add("area",draft.getAsJsonObject("arena").get("area").deepCopy());if(type.equals("altar")){var p=new JsonObject();p.add("offset",draft.getAsJsonObject("arena").getAsJsonObject("area").get("min").deepCopy());t.add("point",p);}if(!type.equals("interact")&&!type.equals("altar"))t.remove("offering");}

    /**
     * Counts as changed when the draft differs from the last server copy, when any field edit
     * other than "$json" is pending, or when the JSON box text differs from the pretty-printed
     * draft.
     */
    private boolean changed(){return draft!=null&&(!draft.toString().equals(saved)||pending.entrySet().stream().anyMatch(e->!e.getKey().equals("$json"))||jsonBox!=null&&!jsonBox.m_239249_().equals(PRETTY.toJson(draft)));}
    /**
     * The confirmation callback returns to this screen first; the draft is replaced only when the
     * server replies to "open".
     */
    private void reload(){if(changed())f_96541_.m_91152_(new Confirmation(this,discard->{f_96541_.m_91152_(this);if(discard)send("open","");},Component.m_237113_("重新读取并放弃草稿？"),Component.m_237113_("未应用的修改将被服务器配置替换。")));else send("open","");}
    private void confirmReset(){f_96541_.m_91152_(new Confirmation(this,reset->{f_96541_.m_91152_(this);if(reset)send("reset","");},Component.m_237113_("重置试炼进度？"),Component.m_237113_("当前试炼将停止，完成记录和冷却将清除；设计配置保留。")));}
    /**
     * Testing runs the saved server configuration, so it is refused while edits are unapplied.
     */
    private void test(){if(changed()){message="请先应用并保存草稿，再测试这份配置";return;}send("test","");}

    /**
     * On the JSON page the text must be a JSON object and passes through TrialDefinition.parse,
     * whose normalized json replaces the draft. Otherwise each leaf with pending text is written:
     * string leaves take the raw text, other leaves are parsed and must keep their kind, so typing
     * abc into a number field throws. pending is cleared only on success; on failure the message
     * is set and false makes callers stop.
     */
    private boolean collect(){if(draft==null)return false;try{if(page==5&&(jsonBox!=null||pending.containsKey("$json"))){String text=jsonBox==null?pending.get("$json"):jsonBox.m_239249_();var value=JsonParser.parseString(text);if(!value.isJsonObject())throw new IllegalArgumentException("JSON需要对象");var replacement=TrialDefinition.parse(value.toString()).json();if(!replacement.equals(draft))disabledRewards=null;draft=replacement;}else for(var leaf:leaves)if(pending.containsKey(leaf.path)){String raw=pending.get(leaf.path);JsonElement next;if(leaf.original.isJsonPrimitive()&&leaf.original.getAsJsonPrimitive().isString())next=new JsonPrimitive(raw);else{next=JsonParser.parseString(raw);if(leaf.original.isJsonArray()&&!next.isJsonArray()||leaf.original.isJsonPrimitive()&&(!next.isJsonPrimitive()||leaf.original.getAsJsonPrimitive().isNumber()&&!next.getAsJsonPrimitive().isNumber()))throw new IllegalArgumentException(leaf.path+"：类型不匹配");}leaf.set(next);}pending.clear();return true;}catch(RuntimeException e){message="草稿格式错误："+e.getMessage();return false;}}
    /**
     * jsonBox is cleared first so the layout pass does not copy stale JSON text back into pending
     * after collect() has used it.
     */
    private void rebuild(){jsonBox=null;m_169413_();m_7856_();}
    private void changePage(int next){if(collect()){page=next;scroll=0;rebuild();}}
    /**
     * Wraps around at either end: with 3 waves, going back from wave 0 lands on wave 2.
     */
    private void changeWave(int delta){if(collect()){wave=Math.floorMod(wave+delta,draft.getAsJsonArray("waves").size());scroll=0;rebuild();}}
    /**
     * Copies the current wave with the lowest unused wave_n id; with wave_1 and wave_2 present the
     * copy gets wave_3. At most 64 waves are allowed.
     */
    private void addWave(){if(!collect())return;var a=draft.getAsJsonArray("waves");if(a.size()>=64){message="最多64波";return;}var copy=a.get(wave).getAsJsonObject().deepCopy();Set<String>ids=new HashSet<>();a.forEach(e->ids.add(e.getAsJsonObject().get("id").getAsString()));int n=1;while(ids.contains("wave_"+n))n++;copy.addProperty("id","wave_"+n);copy.addProperty("name","新波次");a.add(copy);wave=a.size()-1;scroll=0;rebuild();}
    /**
     * The last remaining wave is never removed; the index is clamped afterwards.
     */
    private void removeWave(){if(collect()){var a=draft.getAsJsonArray("waves");if(a.size()>1)a.remove(wave);wave=Math.min(wave,a.size()-1);scroll=0;rebuild();}}
    /**
     * Swaps the current wave with its neighbour and keeps the selection on the moved wave.
     */
    private void moveWave(int delta){if(collect()){var a=draft.getAsJsonArray("waves");int next=wave+delta;if(next>=0&&next<a.size()){var t=a.get(wave);a.set(wave,a.get(next));a.set(next,t);wave=next;}rebuild();}}
    /**
     * Adding an offering uses a default of one gold ingot that is consumed.
     */
    private void toggleOffering(){if(!collect())return;var t=draft.getAsJsonObject("trigger");if(!Set.of("interact","altar").contains(t.get("type").getAsString())){message="祭品用于本体交互或祭坛开启";return;}if(t.has("offering"))t.remove("offering");else{var o=new JsonObject();o.addProperty("item","minecraft:gold_ingot");o.addProperty("count",1);o.addProperty("consume",true);t.add("offering",o);}rebuild();}
    /**
     * Validates locally first, so a draft that cannot be parsed shows its error and is never sent.
     */
    private void apply(){if(collect()){try{TrialDefinition.parse(draft.toString());send("apply",PRETTY.toJson(draft));}catch(RuntimeException e){message=e.getMessage();}}}
    /**
     * Importing replaces the draft with the clipboard text and drops pending edits and stashed
     * rewards; copying runs collect() first so the clipboard gets the current edits.
     */
    private void exchange(boolean importing){try{if(importing){var definition=TrialDefinition.parse(f_96541_.f_91068_.m_90876_());draft=definition.json();disabledRewards=null;pending.clear();scroll=0;wave=0;rebuild();message="已导入草稿；点击应用后生效";}else if(collect()){f_96541_.f_91068_.m_90911_(PRETTY.toJson(draft));message="完整JSON已复制";}}catch(RuntimeException e){message=e.getMessage();}}
    /**
     * Writes to goeticlegacy/trials under the game directory with a millisecond timestamp name;
     * CREATE_NEW makes an existing file a failure instead of an overwrite.
     */
    private void exportFile(){if(!collect())return;try{var definition=TrialDefinition.parse(draft.toString());Path directory=f_96541_.f_91069_.toPath().resolve("goeticlegacy/trials");Files.createDirectories(directory);Path file=directory.resolve("trial-"+System.currentTimeMillis()+".json");Files.writeString(file,definition.text(),StandardCharsets.UTF_8,StandardOpenOption.CREATE_NEW);message="已保存："+file.toAbsolutePath();}catch(Exception e){message="保存失败："+e.getMessage();}}
    /**
     * Only "open" and "apply" are limited to one in flight; the stamp records the state at the
     * moment of submission.
     */
    private void send(String action,String payload){if(tool.equals(TrialNetwork.NO_TOOL)){message="调试棒正在同步，请关闭后重试";return;}if(action.equals("apply")||action.equals("open")){if(!submittedAction.isEmpty()){message="正在等待上一次读取或应用结果；草稿可以继续编辑";return;}submittedDraft=draftStamp();submittedAction=action;}TrialNetwork.CHANNEL.sendToServer(new TrialNetwork.Action(hand,slot,tool,binding,target,revision,action,payload));}
    // Snapshot of all editable state, used to detect edits made while a request was pending.
    private String draftStamp(){return(draft==null?"":draft.toString())+"\0"+PRETTY.toJson(pending)+"\0"+(jsonBox==null?"":jsonBox.m_239249_());}
    /**
     * Views for another hand, slot, tool or target are ignored, and "read" views only refresh the
     * status line. An "open" or "apply" reply counts only if it matches the submitted action. If
     * the user kept editing meanwhile, only revision and saved are updated, so the draft survives
     * and changed() reports it against the new server copy.
     */
    public void receive(TrialNetwork.View view){if(view.hand()!=hand||view.slot()!=slot||!tool.equals(view.tool())||!Objects.equals(target,view.target()))return;if(view.action().equals("read")){serverStatus=view.message();return;}message=view.message();if(view.action().equals("open")||view.action().equals("apply")){if(!view.action().equals(submittedAction))return;submittedAction="";if(!view.accepted())return;if(!draftStamp().equals(submittedDraft)){revision=view.revision();saved=JsonParser.parseString(view.json()).toString();message+="；已保留提交后继续编辑的草稿";return;}try{draft=JsonParser.parseString(view.json()).getAsJsonObject();saved=draft.toString();revision=view.revision();disabledRewards=null;pending.clear();rebuild();}catch(RuntimeException e){message="无法读取配置："+e.getMessage();}}}

    /**
     * Closes as soon as any check on the player or the held stack fails; otherwise every 40th call
     * sends "read" while a draft exists and the text boxes are updated.
     */
    @Override public void m_86600_(){if(f_96541_.f_91074_==null||f_96541_.f_91073_==null||!f_96541_.f_91074_.m_6084_()||!TrialTool.allowed(f_96541_.f_91074_)||slot!=(hand==InteractionHand.MAIN_HAND?f_96541_.f_91074_.m_150109_().f_35977_:40)||!tool.equals(TrialTool.id(f_96541_.f_91074_.m_21120_(hand)))||!binding.equals(TrialTool.binding(f_96541_.f_91074_.m_21120_(hand)))||!Objects.equals(target,TrialTool.boundPos(f_96541_.f_91074_.m_21120_(hand))))f_96541_.m_91152_(null);else{if(++poll%40==0&&draft!=null)send("read","");visibleFields.forEach(f->{if(f.input instanceof EditBox input)input.m_94120_();});}}
    /**
     * An open select popup gets the click before any widget underneath it.
     */
    @Override public boolean m_6375_(double x,double y,int button){if(m_7222_() instanceof ModernSelect<?>select&&select.popupClicked(x,y,button))return true;return super.m_6375_(x,y,button);}
    @Override public boolean m_7933_(int key,int scan,int mods){if(m_7222_() instanceof ModernSelect<?>select&&select.isOpen()&&select.m_7933_(key,scan,mods))return true;return super.m_7933_(key,scan,mods);}
    /**
     * The wheel moves by 3 leaves inside the content area, but only outside the JSON page and
     * after a successful collect(), because the rebuild discards the widgets.
     */
    @Override public boolean m_6050_(double x,double y,double delta){if(m_7222_() instanceof ModernSelect<?>select&&select.popupScrolled(x,y,delta))return true;if(jsonBox==null&&draft!=null&&x>=contentX&&y>=contentY&&y<statusY-16&&collect()){scroll=Math.max(0,Math.min(Math.max(0,leaves.size()-rows),scroll-(int)Math.signum(delta)*3));rebuild();return true;}return super.m_6050_(x,y,delta);}
    @Override public void m_88315_(GuiGraphics g,int mouseX,int mouseY,float partialTick){m_280273_(g);var p=Palette.current();
        MenuBackdrop.drawPanelGlow(g,p,12,12,f_96543_-24,f_96544_-24,255);RoundedPanelRenderer.fill(g,12,12,f_96543_-24,f_96544_-24,6,p.panelTop,p.panelBottom);MenuBackdrop.drawStarfield(g,p,12,12,f_96543_-24,30,110,partialTick);g.m_280614_(f_96547_,f_96539_,22,24,p.text,false);
        if(page==1&&draft!=null)g.m_280056_(f_96547_,"第 "+(wave+1)+" 波",f_96543_-90,25,p.textSub,false);for(var field:visibleFields)g.m_280056_(f_96547_,f_96547_.m_92834_(label(field.leaf),field.input.m_252754_()-contentX-4),contentX,field.y+5,p.textSub,false);
        // Thumb example: rows 5 and 12 leaves give a track of 110, a thumb of max(8, 110*5/12) =
        // 45, and a top of contentY + 65*scroll/7.
        if(page!=5&&!leaves.isEmpty()){String count=(scroll+1)+"–"+Math.min(leaves.size(),scroll+rows)+" / "+leaves.size()+" · 滚轮翻页";g.m_280056_(f_96547_,f_96547_.m_92834_(count,contentW/2),contentX,statusY-14,p.textSub,false);if(leaves.size()>rows){int track=rows*22;int thumb=Math.max(8,track*rows/leaves.size());int top=contentY+(track-thumb)*scroll/Math.max(1,leaves.size()-rows);g.m_280509_(f_96543_-28,top,f_96543_-26,top+thumb,p.textSub);}}
        // On the JSON page there is no range counter, so the server status moves to the left edge;
        // hovering the status area shows the full message.
        int serverStatusX=page==5?contentX:contentX+contentW/2+4;if(!serverStatus.isEmpty())g.m_280056_(f_96547_,f_96547_.m_92834_(serverStatus,contentW/2-4),serverStatusX,statusY-14,p.textSub,false);g.m_280056_(f_96547_,f_96547_.m_92834_(message,contentW),contentX,statusY,p.textSub,false);super.m_88315_(g,mouseX,mouseY,partialTick);if(mouseX>=contentX&&mouseY>=statusY-14&&mouseY<statusY+10)g.m_280245_(f_96547_,f_96547_.m_92923_(Component.m_237113_(message+(serverStatus.isEmpty()?"":"\n"+serverStatus)),Math.max(160,contentW)),mouseX,mouseY);TopLayerRenderQueue.flush();}
    /**
     * With unapplied edits, closing asks first; declining returns to this screen with its state
     * intact.
     */
    @Override public void m_7379_(){boolean changed=changed();if(changed)f_96541_.m_91152_(new Confirmation(this,discard->f_96541_.m_91152_(discard?null:this),Component.m_237113_("放弃未应用的草稿？"),Component.m_237113_("已应用的配置已保存在世界中。")));else f_96541_.m_91152_(null);}
    @Override public boolean m_7043_(){return false;}

    /**
     * Forwards network views and periodic calls to the owner so the owner keeps receiving replies
     * and running its close checks while the dialog is shown.
     */
    public static final class Confirmation extends ConfirmScreen{private final TrialScreen owner;private Confirmation(TrialScreen owner,Consumer<Boolean> callback,Component title,Component message){super(answer->callback.accept(answer),title,message);this.owner=owner;}public void receive(TrialNetwork.View view){owner.receive(view);}@Override public void m_86600_(){super.m_86600_();owner.m_86600_();}@Override public boolean m_7043_(){return false;}}
}
