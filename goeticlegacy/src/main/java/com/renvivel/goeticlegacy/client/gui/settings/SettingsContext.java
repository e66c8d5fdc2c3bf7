/*
 * Holds the state shared by a settings page and the screen that hosts it: the Minecraft instance,
 * a copy of the staff item stack and the current page id. It passes navigate, rebuild and close
 * requests to the Host callbacks. Pages keep this object so that later callbacks, such as ticks
 * and button presses, can ask the host for a rebuild.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 设置页面共享的上下文：Minecraft 实例、法杖物品快照与宿主动作（导航、重建、关闭）。
 */
@OnlyIn(Dist.CLIENT)
public final class SettingsContext {

    /** 宿主实现的动作回调。 */
    public interface Host {
        void navigate(ResourceLocation pageId);
        void rebuildPage();
        void close();
    }

    private final Minecraft minecraft;
    private final Host host;
    private final ItemStack staffSnapshot;
    /**
     * This is the only mutable field. It can only be changed through the package-private setter,
     * so pages outside this package cannot change it.
     */
    private ResourceLocation currentPageId;

    public SettingsContext(Host host, ResourceLocation currentPageId, ItemStack staffSnapshot) {
        // The client instance is fetched once, when the object is constructed, and every page
        // using this context shares it.
        this.minecraft = Minecraft.m_91087_();
        this.host = host;
        this.currentPageId = currentPageId;
        this.staffSnapshot = staffSnapshot == null ? ItemStack.f_41583_ : staffSnapshot.m_41777_();
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Font font() {
        return minecraft.f_91062_;
    }

    /** 构造时传入物品栈的防御性副本；传入 null 时为空栈。 */
    public ItemStack staffSnapshot() {
        return staffSnapshot;
    }

    /** 快照是否非空。 */
    public boolean hasStaff() {
        return !staffSnapshot.m_41619_();
    }

    public ResourceLocation currentPageId() {
        return currentPageId;
    }

    /**
     * Updates only the stored id; it does not ask the host to navigate.
     */
    void setCurrentPageId(ResourceLocation id) {
        this.currentPageId = id;
    }

    /** 请求宿主切换到指定页面。 */
    public void navigate(ResourceLocation pageId) {
        host.navigate(pageId);
    }

    /** 请求宿主重建当前页。 */
    public void rebuild() {
        host.rebuildPage();
    }

    /** 请求宿主关闭菜单。 */
    public void close() {
        host.close();
    }

    /** 在动作栏显示提示消息（无玩家时忽略）。 */
    public void toast(Component message) {
        // When m_5661_ is called, true is passed as its second argument.
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(message, true);
        }
    }
}
