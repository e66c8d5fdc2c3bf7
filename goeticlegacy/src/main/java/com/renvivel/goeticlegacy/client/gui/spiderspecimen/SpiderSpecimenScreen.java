/*
 * Shows a book-style screen listing spider kinds recorded in an item stack, with a scrollable left
 * page and a rotating 3D model plus kill details on the right page. The constructor builds
 * spiderEntries once from SpiderKillTracker. Each frame m_88315_ lays everything out from the
 * centred book origin, and the mouse handlers repeat the same row arithmetic with scrollOffset to
 * pick, hover and scroll rows. selectedIndex, scrollOffset and the entity cache are the state that
 * drawing and input share.
 */
package com.renvivel.goeticlegacy.client.gui.spiderspecimen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.utils.spiderspecimen.SpiderKillTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * 蜘蛛标本书的自定义屏幕
 * 支持左侧滚动列表和右侧 3D 渲染
 */
@OnlyIn(Dist.CLIENT)
public class SpiderSpecimenScreen extends Screen {

    private static final ResourceLocation BOOK_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/spider_specimen_book_gui.png");

    // GUI 尺寸
    private static final int GUI_WIDTH = 272;
    /**
     * These give the drawn book size and its centring; every offset below is counted from the
     * book's top-left corner.
     */
    private static final int GUI_HEIGHT = 180;
    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 256;

    // 书本左侧裁切偏移（去掉空白的左侧边空间）
    private static final int BOOK_LEFT_OFFSET = 20;
    private static final int BOOK_TOP_OFFSET = 14;

    // 左侧列表参数
    private static final int LIST_LEFT = 18;  // 左侧页面起点
    private static final int LIST_TOP = 35;   // 列表上边距（标题下方）
    private static final int LIST_ITEM_WIDTH = 105;
    private static final int LIST_ITEM_HEIGHT = 22;
    /**
     * Rows sit 24 pixels apart (22 plus 2), so VISIBLE_ITEMS 5 makes the list area 120 tall, from
     * bookTop+35 to bookTop+155. Drawing, clicks, tooltips and scrolling each repeat this
     * arithmetic, so a change has to be made in all of them.
     */
    private static final int LIST_SPACING = 2;
    private static final int VISIBLE_ITEMS = 5;

    // 右侧模型区参数
    private static final int MODEL_LEFT = 150;  // 右侧页面起点
    private static final int MODEL_TOP = 45;    // 模型框上边距
    private static final int MODEL_WIDTH = 110;
    /**
     * The model box spans bookLeft+150 to +260 and bookTop+45 to +165.
     */
    private static final int MODEL_HEIGHT = 120;

    // 右侧信息区参数（模型下方）
    private static final int INFO_LEFT = 150;
    /**
     * Used with 50 subtracted, so the info text starts at bookTop+123.
     */
    private static final int INFO_TOP = 173;  // 页面下边距附近

    private final ItemStack bookStack;
    private final List<SpiderEntry> spiderEntries = new ArrayList<>();
    /**
     * Index into spiderEntries of the entry shown on the right page; -1 means none, and the right
     * page is then not drawn.
     */
    private int selectedIndex = -1;
    /**
     * Pixels by which the list is scrolled up; the wheel handler keeps it between 0 and the
     * overflow beyond the 120-pixel view.
     */
    private int scrollOffset = 0;

    // 缓存的 entity 用于 3D 渲染
    private final Map<String, Entity> cachedEntities = new WeakHashMap<>();

    public SpiderSpecimenScreen(ItemStack stack) {
        super(Component.m_237115_("item.goeticlegacy.spider_specimen_book"));
        this.bookStack = stack;
        buildEntryList();
    }

    private void buildEntryList() {
        spiderEntries.clear();

        // 获取所有击杀记录
        Map<String, Integer> kills = SpiderKillTracker.getAllKills(bookStack);

        // 添加有击杀记录的蜘蛛（按击杀数降序），同时记录已添加的类型
        Set<String> added = new HashSet<>();
        // Recorded kinds that pass isValidSpiderEntity come first, highest count first: counts of
        // 3, 9 and 1 are listed as 9, 3, 1.
        kills.entrySet().stream()
            .filter(entry -> isValidSpiderEntity(entry.getKey()))
            .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
            .forEach(entry -> {
                spiderEntries.add(new SpiderEntry(entry.getKey(), entry.getValue()));
                added.add(entry.getKey());
            });

        // 补充常见蜘蛛类型（即使未击杀也显示，击杀次数为0）
        for (String id : SpiderKillTracker.getValidKnownSpiderIds()) {
            // Known kinds without a record are appended after all recorded ones with count 0;
            // added keeps a kind from appearing twice.
            if (!added.contains(id)) {
                spiderEntries.add(new SpiderEntry(id, 0));
                added.add(id);
            }
        }

        if (!spiderEntries.isEmpty()) {
            // The first entry is selected even if its count is 0, and the right page then shows it
            // as unknown; with no entries selectedIndex stays -1.
            selectedIndex = 0;
        }
    }

    /**
     * Accepts keys listed by getKnownSpiderIds and, failing that, any key containing spider, so a
     * key such as example:giant_spider also passes.
     */
    private boolean isValidSpiderEntity(String entityKey) {
        // 检查是否为已知的蜘蛛类型，或包含 "spider" 关键字
        if (SpiderKillTracker.getKnownSpiderIds().contains(entityKey)) {
            return true;
        }
        // 后备方案：包含 "spider" 关键字
        return entityKey.contains("spider");
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        m_280273_(gui);

        // The input handlers use the same centring: with f_96543_ 480, bookLeft is (480 - 272) / 2
        // = 104.
        int bookLeft = (f_96543_ - GUI_WIDTH) / 2;
        int bookTop = (f_96544_ - GUI_HEIGHT) / 2;

        // 绘制书本背景（裁切去掉空白）
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.m_280163_(BOOK_TEXTURE,
            bookLeft, bookTop,
            0, 0,
            GUI_WIDTH, GUI_HEIGHT,
            TEXTURE_WIDTH, TEXTURE_HEIGHT);

        // 绘制左侧列表背景（可选的阴影框）
        int listBgLeft = bookLeft + LIST_LEFT - 2;
        int listBgTop = bookTop + LIST_TOP - 2;
        int listBgRight = bookLeft + LIST_LEFT + LIST_ITEM_WIDTH + 2;
        // The shadow box is the list area grown by 2 on each side, running from bookTop+33 to
        // bookTop+157.
        int listBgBottom = bookTop + LIST_TOP + VISIBLE_ITEMS * (LIST_ITEM_HEIGHT + LIST_SPACING) + 2;
        gui.m_280509_(listBgLeft, listBgTop, listBgRight, listBgBottom, 0x30F5E6C8); // 半透明阴影

        // 绘制标题在左侧
        Component title = Component.m_237115_("item.goeticlegacy.spider_specimen_book").m_130938_(s -> s.m_131136_(true));
        gui.m_280614_(this.f_96547_, title, bookLeft + 22, bookTop + 10, 0x3F2E1E, false);

        // 绘制统计信息
        int total = SpiderKillTracker.getTotalKills(bookStack);
        Component totalText = Component.m_237110_("gui.spider_specimen.total_kills", total);
        gui.m_280614_(this.f_96547_, totalText, bookLeft + 22, bookTop + 22, 0x6B4C3B, false);

        // 绘制左页列表
        renderLeftList(gui, bookLeft, bookTop, mouseX, mouseY);

        // 绘制右页模型和信息
        if (selectedIndex >= 0 && selectedIndex < spiderEntries.size()) {
            // The bounds check covers selectedIndex -1 when the list is empty.
            SpiderEntry entry = spiderEntries.get(selectedIndex);
            renderRightModel(gui, bookLeft, bookTop, entry);
            renderRightInfo(gui, bookLeft, bookTop, entry, mouseX, mouseY);
        }

        // 绘制悬停提示
        renderTooltips(gui, bookLeft, bookTop, mouseX, mouseY);

        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }

    private void renderLeftList(GuiGraphics gui, int bookLeft, int bookTop, int mouseX, int mouseY) {
        int listX = bookLeft + LIST_LEFT;
        int listY = bookTop + LIST_TOP;

        // 启用剪裁区域
        int clipLeft = listX;
        int clipTop = listY;
        int clipRight = listX + LIST_ITEM_WIDTH;
        int clipBottom = listY + VISIBLE_ITEMS * (LIST_ITEM_HEIGHT + LIST_SPACING);
        // Everything drawn before the end call after the loop is cut to the 105 by 120 list area,
        // so rows scrolled partly out of view show only their visible part.
        gui.m_280588_(clipLeft, clipTop, clipRight, clipBottom);

        int totalListHeight = spiderEntries.size() * (LIST_ITEM_HEIGHT + LIST_SPACING);

        for (int i = 0; i < spiderEntries.size(); i++) {
            SpiderEntry entry = spiderEntries.get(i);
            // The row top moves up by scrollOffset: with an offset of 30, row 1 starts at listY-6
            // and still passes the check below, because its bottom at listY+16 lies inside the
            // area.
            int y = listY + i * (LIST_ITEM_HEIGHT + LIST_SPACING) - scrollOffset;

            // 仅渲染可见部分
            if (y + LIST_ITEM_HEIGHT < clipTop || y > clipBottom) continue;

            boolean isHovered = mouseX >= listX && mouseX <= listX + LIST_ITEM_WIDTH &&
                               mouseY >= y && mouseY <= y + LIST_ITEM_HEIGHT;
            boolean isSelected = i == selectedIndex;

            // 绘制列表项背景
            int bgColor = isSelected ? 0x806B4C9A : (isHovered ? 0x40404040 : (!entry.hasBeenKilled() ? 0x20202020 : 0x00000000));
            // Colour priority is selected, then hovered, then unkilled; a killed row that is
            // neither selected nor hovered gets 0, and no fill is drawn.
            if (bgColor != 0) {
                gui.m_280509_(listX, y, listX + LIST_ITEM_WIDTH, y + LIST_ITEM_HEIGHT, bgColor);
            }

            // 绘制 entity 名称
            int textColor = entry.hasBeenKilled() ? 0x1A0F0A : 0x6B4C3B;
            String displayName = SpiderKillTracker.getEntityDisplayName(entry.entityKey);
            // Only killed rows show their count: a count of 4 appends " (4)".
            String countStr = entry.hasBeenKilled() ? " (" + entry.killCount + ")" : "";
            Component text = Component.m_237113_("• " + displayName + countStr);
            gui.m_280614_(this.f_96547_, text, listX + 4, y + 5, textColor, false);
        }

        gui.m_280618_(); // 结束剪裁

        // 绘制滚动条（如果需要）
        if (totalListHeight > clipBottom - clipTop) {
            // The bar appears only when the rows need more than 120 pixels, that is with six or
            // more entries, and it sits 2 pixels right of the list.
            renderScrollBar(gui, listX + LIST_ITEM_WIDTH + 2, clipTop, clipBottom - clipTop, totalListHeight);
        }
    }

    private void renderScrollBar(GuiGraphics gui, int x, int y, int visibleHeight, int totalHeight) {
        // Thumb height follows the visible share but never drops below 20: 8 entries give a total
        // of 192, so 120*120/192 = 75 and the thumb can travel 45.
        int barHeight = Math.max(20, visibleHeight * visibleHeight / totalHeight);
        int maxBarY = visibleHeight - barHeight;
        float progress = totalHeight > visibleHeight ? (float) scrollOffset / (totalHeight - visibleHeight) : 0;
        // At the largest offset, 72 for those 8 entries, progress is 1 and the thumb sits 45 below
        // the top of the track.
        int barY = y + (int) (progress * maxBarY);

        gui.m_280509_(x, y, x + 4, y + visibleHeight, 0x308B7355);
        gui.m_280509_(x + 1, barY, x + 3, barY + barHeight, 0x808B7355);
    }

    private void renderRightModel(GuiGraphics gui, int bookLeft, int bookTop, SpiderEntry entry) {
        // 模型框在右页中央
        int renderX = bookLeft + MODEL_LEFT + 55;
        // The model's anchor is 55 in from the box's left edge, its horizontal middle, and a third
        // of its height down, at bookTop+85.
        int renderY = bookTop + MODEL_TOP + MODEL_HEIGHT / 3;

        // 绘制模型框背景
        int boxLeft = bookLeft + MODEL_LEFT;
        int boxTop = bookTop + MODEL_TOP;
        int boxRight = boxLeft + MODEL_WIDTH;
        int boxBottom = boxTop + MODEL_HEIGHT;
        gui.m_280509_(boxLeft, boxTop, boxRight, boxBottom, 0x20A09080);
        gui.m_280509_(boxLeft + 1, boxTop + 1, boxRight - 1, boxBottom - 1, 0x10F5E6C8);

        // 如果未击杀，显示 "???"
        if (!entry.hasBeenKilled()) {
            // Unkilled kinds get a ??? centred on the anchor, 10 pixels above it, instead of a
            // model.
            Component unknown = Component.m_237113_("???");
            gui.m_280614_(this.f_96547_, unknown,
                renderX - this.f_96547_.m_92852_(unknown) / 2, renderY - 10, 0x9F8E7E, false);
        } else {
            // 渲染真实 3D entity
            EntityType<?> entityType = SpiderKillTracker.getEntityType(entry.entityKey);
            if (entityType != null) {
                Entity entity = cachedEntities.get(entry.entityKey);
                // A cached entity is rebuilt when its m_6095_ differs from the looked-up type; if
                // creation returns null nothing is cached, so creation is tried again on the next
                // frame.
                if (entity == null || entity.m_6095_() != entityType) {
                    entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
                    if (entity != null) {
                        entity.f_19797_ = 20;
                        // 固定身体与头部朝向
                        if (entity instanceof LivingEntity) {
                            LivingEntity le = (LivingEntity) entity;
                            le.f_20883_ = 0.0F;
                            le.f_20885_ = 0.0F;
                            le.m_146922_(0.0F);
                            le.m_146926_(0.0F);
                        }
                        cachedEntities.put(entry.entityKey, entity);
                    }
                }

                if (entity != null) {
                    // 使用 InventoryScreen 风格的 GUI 渲染
                    renderEntityInGUI(entity, renderX, renderY, 45.0F, gui);
                }
            }
        }
    }

    /**
     * 使用 InventoryScreen 的方式在 GUI 中渲染 entity（不跟鼠标，随世界时间缓慢旋转）
     */
    private void renderEntityInGUI(Entity entity, int x, int y, float baseScale, GuiGraphics gui) {
        // 根据 entity 大小调整缩放
        float scale = baseScale;
        // Only living entities are scaled by size: with base 45 and a largest side of 1.4, scale
        // is 45/1.4*1.2, about 38.6. Sides under 1 count as 1, which gives 54; other entities keep
        // 45.
        if (entity instanceof LivingEntity le) {
            float width = le.m_20205_();
            float height = le.m_20206_();
            float maxDimension = Math.max(width, height);
            // 缩小比例，这样模型不会被裁剪
            scale = baseScale / Math.max(maxDimension, 1.0F);
            // 额外放大一点
            scale *= 1.2F;
        }

        PoseStack poseStack = gui.m_280168_();
        // m_85836_ here and m_85849_ at the end must stay paired, so that the translate, scale and
        // rotation below don't carry over into later drawing.
        poseStack.m_85836_();

        // 移动到渲染中心
        poseStack.m_85837_(x, y, 50.0D);

        // 应用缩放
        poseStack.m_85841_(scale, scale, scale);

        // 应用旋转：X 轴倾斜 + Z 轴翻转 + 随世界时间的 Y 轴旋转
        Quaternionf rotationX = Axis.f_252529_.m_252977_(-25.0F);
        rotationX.mul(Axis.f_252403_.m_252977_(180.0F));

        // Turns one degree per unit of m_46467_ and wraps at 360, so 1000 gives 280 degrees; with
        // no level the angle stays at 0.
        float yRotation = Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46467_() % 360 : 0;
        rotationX.mul(Axis.f_252436_.m_252977_(yRotation));

        poseStack.m_252781_(rotationX);

        Lighting.m_166384_();

        EntityRenderDispatcher rendererDispatcher = Minecraft.m_91087_().m_91290_();
        // m_114468_ is set false only for this draw and set back to true below, and the two
        // Lighting calls pair the same way, so an early exit between them would leave both
        // changed.
        rendererDispatcher.m_114468_(false);

        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();

        // 渲染 entity
        rendererDispatcher.m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, poseStack, buffers, 0xF000F0);

        buffers.m_109911_();

        rendererDispatcher.m_114468_(true);

        Lighting.m_84931_();
        poseStack.m_85849_();
    }

    private void renderRightInfo(GuiGraphics gui, int bookLeft, int bookTop, SpiderEntry entry, int mouseX, int mouseY) {
        int infoX = bookLeft + INFO_LEFT;
        // 50 above INFO_TOP, at bookTop+123; the lines below follow in 10-pixel steps.
        int infoY = bookTop + INFO_TOP - 50;  // 上移到更合适的位置

        // 显示击杀信息
        if (!entry.hasBeenKilled()) {
            Component notUnlocked = Component.m_237115_("gui.spider_specimen.not_unlocked")
                .m_130938_(s -> s.m_131155_(true));
            gui.m_280614_(this.f_96547_, notUnlocked, infoX, infoY, 0x9F8E7E, false);
            // Unkilled kinds show only the not-unlocked line and skip the name, count and key.
            return;
        }

        // 显示 entity 名称
        String displayName = SpiderKillTracker.getEntityDisplayName(entry.entityKey);
        Component name = Component.m_237113_(displayName).m_130938_(s -> s.m_131136_(true));
        gui.m_280614_(this.f_96547_, name, infoX, infoY, 0x3F2E1E, false);

        // 显示击杀数
        Component kills = Component.m_237110_("gui.spider_specimen.kill_count", entry.killCount);
        gui.m_280614_(this.f_96547_, kills, infoX, infoY + 10, 0x6B4C3B, false);

        // 显示 entity ID（可选）
        Component idLabel = Component.m_237113_(entry.entityKey);
        gui.m_280614_(this.f_96547_, idLabel, infoX, infoY + 20, 0x9F8E7E, false);
    }

    private void renderTooltips(GuiGraphics gui, int bookLeft, int bookTop, int mouseX, int mouseY) {
        int listX = bookLeft + LIST_LEFT;
        int listY = bookTop + LIST_TOP;
        int listBottom = listY + VISIBLE_ITEMS * (LIST_ITEM_HEIGHT + LIST_SPACING);

        for (int i = 0; i < spiderEntries.size(); i++) {
            int y = listY + i * (LIST_ITEM_HEIGHT + LIST_SPACING) - scrollOffset;
            // Uses the same row geometry and visibility test as renderLeftList, so the tooltip
            // matches the row drawn under the mouse.
            if (y + LIST_ITEM_HEIGHT < listY || y > listBottom) continue;

            if (mouseX >= listX && mouseX <= listX + LIST_ITEM_WIDTH &&
                mouseY >= y && mouseY <= y + LIST_ITEM_HEIGHT) {
                SpiderEntry entry = spiderEntries.get(i);
                if (!entry.hasBeenKilled()) {
                    Component tooltip = Component.m_237115_("gui.spider_specimen.tooltip_unknown");
                    gui.m_280557_(this.f_96547_, tooltip, mouseX, mouseY);
                } else {
                    Component tooltip = Component.m_237110_("gui.spider_specimen.tooltip_killed",
                        SpiderKillTracker.getEntityDisplayName(entry.entityKey),
                        entry.killCount);
                    gui.m_280557_(this.f_96547_, tooltip, mouseX, mouseY);
                }
                // Stops at the first hovered row, so at most one tooltip is drawn per frame.
                break;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int bookLeft = (f_96543_ - GUI_WIDTH) / 2;
        int bookTop = (f_96544_ - GUI_HEIGHT) / 2;

        // Only button 0 is handled here; other buttons, and clicks outside every row, go to super.
        if (button == 0) { // 左键点击
            int listX = bookLeft + LIST_LEFT;
            int listY = bookTop + LIST_TOP;
            int listBottom = listY + VISIBLE_ITEMS * (LIST_ITEM_HEIGHT + LIST_SPACING);

            // 检查点击了哪个条目
            for (int i = 0; i < spiderEntries.size(); i++) {
                int y = listY + i * (LIST_ITEM_HEIGHT + LIST_SPACING) - scrollOffset;
                if (y + LIST_ITEM_HEIGHT < listY || y > listBottom) continue;

                if (mouseX >= listX && mouseX <= listX + LIST_ITEM_WIDTH &&
                    mouseY >= y && mouseY <= y + LIST_ITEM_HEIGHT) {
                    SpiderEntry entry = spiderEntries.get(i);
                    if (entry.hasBeenKilled()) {
                        selectedIndex = i;
                        return true;
                    }
                    // Unkilled rows can't be selected but still return true, so super never sees
                    // the click.
                    return true; // 未击杀的条目不可选中，但仍消耗点击
                }
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int bookLeft = (f_96543_ - GUI_WIDTH) / 2;
        int bookTop = (f_96544_ - GUI_HEIGHT) / 2;
        int listX = bookLeft + LIST_LEFT;

        // The wheel is taken only while the pointer is over the 105 by 120 list area; elsewhere it
        // goes to super.
        if (mouseX >= listX && mouseX <= listX + LIST_ITEM_WIDTH &&
            mouseY >= bookTop + LIST_TOP && mouseY <= bookTop + LIST_TOP + VISIBLE_ITEMS * (LIST_ITEM_HEIGHT + LIST_SPACING)) {

            int totalHeight = spiderEntries.size() * (LIST_ITEM_HEIGHT + LIST_SPACING);
            int visibleHeight = VISIBLE_ITEMS * (LIST_ITEM_HEIGHT + LIST_SPACING);
            int maxScroll = Math.max(0, totalHeight - visibleHeight);

            // One wheel step moves one 24-pixel row, and a positive delta lowers the offset toward
            // 0. With 8 entries maxScroll is 72, so from 60 a delta of -1 gives 84, which is
            // clamped to 72. With five or fewer entries maxScroll is 0, yet the wheel is still
            // consumed.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(delta * (LIST_ITEM_HEIGHT + LIST_SPACING))));
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false; // 不暂停游戏
    }

    private static class SpiderEntry {
        final String entityKey;
        final int killCount;

        SpiderEntry(String entityKey, int killCount) {
            this.entityKey = entityKey;
            this.killCount = killCount;
        }

        /**
         * A count of 0 or below means not killed, which hides the model, count and tooltip details
         * and blocks selection by click.
         */
        boolean hasBeenKilled() {
            return killCount > 0;
        }
    }
}
