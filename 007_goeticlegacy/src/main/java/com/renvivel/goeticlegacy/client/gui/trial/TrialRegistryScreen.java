/*
 * A searchable picker over the entity-type or item registry that is opened from a TrialScreen and
 * always returns to it. The constructor builds an id and display-name list sorted by name, leaving
 * out minecraft:air for items. The init step, every search edit and every scroll rebuild the
 * widgets to show one page of matching buttons. Choosing an entity id first checks that it creates
 * a Mob, then passes the id to the select callback and reopens the owner. Ticks and network views
 * are forwarded to the owner so it stays current while hidden.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.renvivel.goeticlegacy.client.gui.widgets.MenuBackdrop;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
import com.renvivel.goeticlegacy.client.gui.widgets.TopLayerRenderQueue;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class TrialRegistryScreen extends Screen {
    private final TrialScreen owner;
    private final boolean entity;
    private String message = "";

    private record Entry(String id, String name) {}
    private final Consumer<String> select;
    private final List<Entry> entries;
    private List<Entry> filtered = List.of();
    private EditBox search;
    private String query = "";
    private int first, rows;

    TrialRegistryScreen(TrialScreen owner, boolean entity, Consumer<String> select) {
        super(Component.m_237113_(entity ? "选择怪物类型" : "选择物品"));
        this.owner = owner;
        this.entity = entity;
        this.select = select;
        // Entries sort by display name, then by id, so two types that share a name still have a
        // fixed order.
        this.entries = (entity ? ForgeRegistries.ENTITY_TYPES.getKeys() : ForgeRegistries.ITEMS.getKeys()).stream()
                .filter(id -> entity || !id.toString().equals("minecraft:air"))
                .map(id -> new Entry(id.toString(), name(entity, id.toString()))).sorted(Comparator.comparing(Entry::name).thenComparing(Entry::id)).toList();
    }

    // Display name of a registry id, falling back to the raw id when it is not registered.
    static String name(boolean entity, String raw) {
        // An id that does not parse, or that is missing from the chosen registry, is returned
        // unchanged as its own name.
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null) return raw;
        return entity
                ? !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? raw : Optional.<EntityType<?>>ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(id)).map(type -> type.m_20676_().getString()).orElse(raw)
                : !ForgeRegistries.ITEMS.containsKey(id) ? raw : Optional.<Item>ofNullable(ForgeRegistries.ITEMS.getValue(id)).map(item -> item.m_41466_().getString()).orElse(raw);
    }

    @Override
    protected void m_7856_() {
        // 112 pixels are kept for the header and footer, and each row takes 24; a height of 400
        // gives (400-112)/24 = 12 rows, and never fewer than 1.
        rows = Math.max(1, (f_96544_ - 112) / 24);
        search = new EditBox(f_96547_, 24, 48, f_96543_ - 48, 18, Component.m_237113_("搜索名称或注册名"));
        search.m_94199_(256);
        search.m_257771_(Component.m_237113_("搜索中文名称或注册名"));
        search.m_94144_(query);
        // Each edit stores the query and jumps back to the first page before the list is rebuilt.
        search.m_94151_(s -> {query=s; first=0; rebuildResults();});
        rebuildResults();
        m_264313_(search);
    }

    private void rebuildResults() {
        String text = query.strip().toLowerCase(Locale.ROOT);
        // Case-insensitive substring match on id or name; an empty or blank query matches every
        // entry.
        filtered = entries.stream().filter(e -> e.id.toLowerCase(Locale.ROOT).contains(text) || e.name.toLowerCase(Locale.ROOT).contains(text)).toList();
        // first is clamped to the range 0 to size minus rows; with 30 matches and 12 rows, the
        // largest start is 18.
        first = Math.max(0, Math.min(first, Math.max(0, filtered.size() - rows)));
        // All widgets are cleared, then the search box is added back so it survives each rebuild.
        m_169413_(); m_142416_(search);
        for (int i=first; i < Math.min(filtered.size(), first+rows); i++) {
            Entry e = filtered.get(i)
;            int y = 76+(i-first)*24; String label=f_96547_.m_92834_(e.name+" · "+e.id,f_96543_-70);
            ModernButton b=ModernButton.create(Component.m_237113_(label),button->choose(e.id)).bounds(24,y,f_96543_-48,20).build();
            b.m_257544_(Tooltip.m_257550_(Component.m_237113_(e.name+"\n"+e.id)));
            m_142416_(b);
        }
        m_142416_(ModernButton.create(Component.m_237113_("取消"),b->m_7379_()).bounds(f_96543_-84,f_96544_-32,60,18).build());
        // Focus returns to the search box so typing continues after a rebuild.
        m_7522_(search);
    }

    // Entity choices must produce a Mob; a throwaway instance is created to check that.
    private void choose(String id) {
        if (entity) {
            try {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(id));
                // A throwaway instance is created in the client level only to test whether it is a
                // Mob, and it is discarded right away; any RuntimeException shows a message and
                // keeps the picker open.
                Entity created = type == null ? null : type.m_20615_(f_96541_.f_91073_);
                boolean mob = created instanceof Mob; if (created != null) created.m_146870_();
                if (!mob) { message = "请选择生物实体；该选项无法作为试炼怪物。"; return; }
            } catch (RuntimeException failure) { message = "无法创建该生物，请选择其他类型。"; return; }
        }
        // The callback runs before the owner is shown again, so the owner already holds the chosen
        // id when it reappears.
        select.accept(id); f_96541_.m_91152_(owner);
    }

    public void receive(TrialNetwork.View view) { owner.receive(view); }
    /**
     * The owner keeps ticking while hidden, and the search box gets its own tick.
     */
    @Override public void m_86600_() { owner.m_86600_(); search.m_94120_(); }
    /**
     * Each scroll notch moves 3 rows, and a positive delta moves up: first=6 with delta 1 becomes
     * 3, clamped to the same range as in rebuildResults.
     */
    @Override public boolean m_6050_(double x,double y,double delta){first=Math.max(0,Math.min(Math.max(0,filtered.size()-rows),first-(int)Math.signum(delta)*3));rebuildResults();return true;}
    @Override
    public void m_88315_(GuiGraphics g,int mouseX,int mouseY,float partial){
        m_280273_(g);Palette p=Palette.current();
        RoundedPanelRenderer.fill(g,12,12,f_96543_-24,f_96544_-24,6,p.panelTop,p.panelBottom);
        MenuBackdrop.drawStarfield(g,p,12,12,f_96543_-24,30,110,partial);
        g.m_280614_(f_96547_,f_96539_,24,24,p.text,false);
        // The footer shows a 1-based range; first=0, rows=12 and 30 matches display 1–12 / 30.
        g.m_280056_(f_96547_,(filtered.isEmpty()?"没有匹配的选项":(first+1)+"–"+Math.min(filtered.size(),first+rows)+" / "+filtered.size()+" · 滚轮翻页"),24,f_96544_-28,p.textSub,false);
        if(!message.isEmpty())g.m_280056_(f_96547_,f_96547_.m_92834_(message,f_96543_-48),24,f_96544_-46,p.textSub,false);
        super.m_88315_(g,mouseX,mouseY,partial);TopLayerRenderQueue.flush();
    }
    /**
     * Closing returns to the owning TrialScreen instead of leaving all screens.
     */
    @Override public void m_7379_(){f_96541_.m_91152_(owner);}
    @Override public boolean m_7043_(){return false;}
}
