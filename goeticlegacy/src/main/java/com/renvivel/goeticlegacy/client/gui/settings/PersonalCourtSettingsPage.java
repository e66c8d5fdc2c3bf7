/*
 * Builds the personal court category. It covers sky quality, individual sky feature toggles, the
 * shader-pack sky option, platform access (public flag, guest whitelist, void return) and a
 * pending-guest input. Sky items are bound directly to ClientSkyConfig and saved by onFlush.
 * Access items read ClientPersonalCourtData and write by sending PacketPlatformAccessAction, so
 * their displayed values change only when that cache changes. After each build, an onTick poll
 * compares the cache and the local sky state with a snapshot taken by captureExternal. On any
 * difference it refreshes the snapshot and asks the context to rebuild the page. build must run
 * before rebuilds can happen, since it stores the context.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.personalcourt.ClientPersonalCourtData;
import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.network.personalcourt.PacketPlatformAccessAction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * “庭园”分类：平台内通行权（公开通行 / 白名单 / 虚空归还）、天空画质（3 档）与各天象开关、光影包天空。
 *
 * <p>通行权相关控件从 {@code ClientPersonalCourtData} 缓存读取，写入时立即经
 * {@link PacketPlatformAccessAction} 发往服务端，<em>不</em>放本地草稿；
 * 页面每 tick 轮询缓存与本地状态，发生变化时重建自身。</p>
 *
 * <p>本地项（画质/LOD/光影包天空）直接写入 {@code ClientSkyConfig}，持久化由 onFlush 处理。</p>
 */
@OnlyIn(Dist.CLIENT)
public final class PersonalCourtSettingsPage implements SettingsPage {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court");

    private static final String KEY = "menu.goeticlegacy.personal_court.";

    // 白名单“待添加”输入：作为页面字段保存，使输入内容在页面重建后仍保留
    private String pendingGuestName = "";
    /**
     * Set by build. It stays null until the first build, and addGuest and pollExternal skip
     * rebuilding while it is null.
     */
    private SettingsContext context;
    /**
     * The last* fields are the snapshot pollExternal compares against. They are written only by
     * captureExternal.
     */
    private List<String> lastGuests;
    private boolean lastPublic;
    private boolean lastVoidReturn;
    private ClientSkyConfig.Quality lastQuality;
    private boolean lastOculusSky;
    private boolean lastShaderPackActive;

    /**
     * The snapshot is taken on construction so the first tick after build compares against real
     * values. Without it, lastGuests would be null and the first poll would always trigger a
     * rebuild.
     */
    public PersonalCourtSettingsPage() {
        captureExternal();
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder builder) {
        // The context is kept for later: addGuest and the tick poll run outside build and need it
        // to request a rebuild.
        this.context = builder.context();
        // A REQUEST is sent only when m_91403_ is non-null, the same test the page uses for
        // connected. Every build, including rebuilds, sends another one.
        if (builder.context().minecraft().m_91403_() != null) {
            PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.REQUEST, false, null);
        }
        // Sections are added in this order, which is the order they appear in. The access controls
        // come after the sky controls.
        buildAppearance(builder);
        buildSky(builder);
        buildShaderPack(builder);
        buildAccess(builder);
        buildMisc(builder);

        // 本地项无草稿：持久化钩子 + 显式重置默认值
        builder.onFlush(ClientSkyConfig::save);
        builder.onResetDefaults(this::resetDefaults);
        // The tick hook is what lets server replies show up. Access toggles never change local
        // state themselves, so without polling the page would keep showing stale values.
        builder.onTick(this::pollExternal);
    }

    private void buildAppearance(SettingsPageBuilder builder) {
        // 天空画质档位；持久化由 ClientSkyConfig.save() 处理
        builder.section(tr("sky"));
        builder.cycle("pc.quality", SettingBinding.of(
                        ClientSkyConfig::quality, ClientSkyConfig::applyQuality, ClientSkyConfig.Quality.HIGH),
                tr("quality"),
                List.of(ClientSkyConfig.Quality.HIGH, ClientSkyConfig.Quality.MEDIUM, ClientSkyConfig.Quality.LOW),
                PersonalCourtSettingsPage::qualityName);
    }

    private void buildSky(SettingsPageBuilder builder) {
        // 各天象分项开关
        builder.section(tr("subtitle.skybox"));
        builder.toggle("pc.star", SettingBinding.of(
                ClientSkyConfig::starSphere, ClientSkyConfig::setStarSphere, true), tr("toggle.star"));
        builder.toggle("pc.atmosphere", SettingBinding.of(
                ClientSkyConfig::atmosphere, ClientSkyConfig::setAtmosphere, true), tr("toggle.atmosphere"));
        builder.toggle("pc.aurora", SettingBinding.of(
                ClientSkyConfig::aurora, ClientSkyConfig::setAurora, true), tr("toggle.aurora"));
        builder.toggle("pc.clouds", SettingBinding.of(
                ClientSkyConfig::clouds, ClientSkyConfig::setClouds, true), tr("toggle.clouds"));
        builder.toggle("pc.fog", SettingBinding.of(
                ClientSkyConfig::fog, ClientSkyConfig::setFog, true), tr("toggle.fog"));
        // LOD 代理开关
        builder.toggle("pc.lod", SettingBinding.of(
                ClientSkyConfig::lodProxy, ClientSkyConfig::setLodProxy, false), tr("toggle.lod"));
    }

    private void buildShaderPack(SettingsPageBuilder builder) {
        // 光影包天空开关；已开启但未检测到活动光影包时显示“未生效”徽章
        builder.section(tr("subtitle.shaderpack"));
        // Worked out once per build. If the detector's answer changes, the poll sees
        // lastShaderPackActive differ and rebuilds the page, which recomputes this badge.
        boolean inactive = ClientSkyConfig.oculusSky() && !isShaderPackActive();
        builder.row()
                .flexToggle(SettingBinding.of(
                ClientSkyConfig::oculusSky, ClientSkyConfig::setOculusSky, false), tr("toggle.shaderpack"), true)
                .badge(inactive ? tr("status.inactive") : null, tr("status.inactive.desc"))
                .end();
        builder.wrappedText(tr("shaderpack.desc1"));
        builder.wrappedText(tr("shaderpack.desc2"));
    }

    private void buildAccess(SettingsPageBuilder builder) {
        // 平台内通行权：未连接服务器时控件灰化并显示原因
        boolean connected = builder.context().minecraft().m_91403_() != null;
        // The reason is set before the access section. The false/!connected arguments of the
        // following controls then make them appear greyed out with this explanation.
        builder.disabledReason(Component.m_237115_("menu.goeticlegacy.settings.disabled.need_world"));
        builder.section(tr("access"));
        builder.wrappedText(tr("access_live"));

        // The setter only sends SET_PUBLIC; the toggle shows the new value only after the server
        // updates ClientPersonalCourtData and the poll rebuilds the page.
        builder.toggle("pc.public", SettingBinding.of(
                ClientPersonalCourtData::isPublicAccess,
                v -> PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.SET_PUBLIC, v, null),
                false), tr("public"), connected, !connected);

        // 白名单列表；为空时显示空态提示
        List<String> guests = ClientPersonalCourtData.guestNames();
        // Puts the guest count into the label text; the count is 0 when the list is empty.
        builder.label(Component.m_237110_("menu.goeticlegacy.personal_court.guests", guests.size()));
        if (guests.isEmpty()) {
            builder.emptyHint(tr("empty"));
        } else {
            // Rows are keyed by the guest name itself. Each remove button sends REVOKE for that
            // row's name and is disabled while disconnected.
            builder.keyedList("pc.guests", guests, name -> name, (name, row) -> row
                    .flexLabel(Component.m_237113_(name))
                    .button(tr("remove"), () -> PacketPlatformAccessAction.send(
                            PacketPlatformAccessAction.Action.REVOKE, false, name), ModernButton.Variant.DANGER, connected)
                    .end());
            builder.gap(4);
        }

        // 待添加：输入框 + 添加按钮
        SettingBinding<String> guestNameDraft = SettingBinding.of(() -> pendingGuestName, value -> pendingGuestName = value, "");
        // The add button calls addGuest; both the text field and the button are disabled while
        // disconnected.
        builder.row().textField(
                guestNameDraft,
                tr("guest_hint"), 1, connected)
                .button(tr("add"), this::addGuest, ModernButton.Variant.PRIMARY, connected)
                .end();
    }

    private void buildMisc(SettingsPageBuilder builder) {
        builder.section(tr("misc.title"));
        // Works like the public toggle: it sends SET_VOID_RETURN and shows the new value only
        // after the cache updates.
        builder.toggle("pc.void_return", SettingBinding.of(
                ClientPersonalCourtData::isVoidReturnCenter,
                enabled -> PacketPlatformAccessAction.send(
                        PacketPlatformAccessAction.Action.SET_VOID_RETURN, enabled, null),
                false), tr("toggle.void_return_center"), connected(builder), !connected(builder));
        builder.wrappedText(tr("void.desc"));
    }

    private static boolean connected(SettingsPageBuilder builder) {
        return builder.context().minecraft().m_91403_() != null;
    }

    /**
     * Surrounding whitespace is trimmed, so "  guest  " sends "guest". Null, empty or all-blank
     * input sends nothing and leaves the field as it is.
     */
    private void addGuest() {
        String name = pendingGuestName == null ? "" : pendingGuestName.trim();
        if (name.isEmpty()) {
            return;
        }
        PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.GRANT, false, name);
        // The field is cleared before the rebuild, so the rebuilt text field starts empty.
        pendingGuestName = "";
        // 重建页面以清空输入并刷新列表
        if (context != null) {
            context.rebuild();
        }
    }

    /**
     * Only quality, LOD proxy and shader-pack sky are reset. The star, atmosphere, aurora, cloud
     * and fog toggles and all server-side access settings keep their current values.
     */
    private void resetDefaults() {
        ClientSkyConfig.applyQuality(ClientSkyConfig.Quality.HIGH);
        ClientSkyConfig.setLodProxy(false);
        ClientSkyConfig.setOculusSky(false);
    }

    private void captureExternal() {
        // The list is copied, so the snapshot is not affected by later changes to the cache's list
        // and a change there still shows as a difference.
        lastGuests = new ArrayList<>(ClientPersonalCourtData.guestNames());
        lastPublic = ClientPersonalCourtData.isPublicAccess();
        lastVoidReturn = ClientPersonalCourtData.isVoidReturnCenter();
        lastQuality = ClientSkyConfig.quality();
        lastOculusSky = ClientSkyConfig.oculusSky();
        lastShaderPackActive = isShaderPackActive();
    }

    private void pollExternal() {
        // List.equals compares order too. A reordered whitelist such as [a, b] becoming [b, a]
        // counts as a change and triggers a rebuild.
        boolean guestsChanged = !ClientPersonalCourtData.guestNames().equals(lastGuests);
        boolean accessChanged = ClientPersonalCourtData.isPublicAccess() != lastPublic
                || ClientPersonalCourtData.isVoidReturnCenter() != lastVoidReturn;
        boolean localChanged = ClientSkyConfig.quality() != lastQuality
                || ClientSkyConfig.oculusSky() != lastOculusSky
                || isShaderPackActive() != lastShaderPackActive;
        if (!guestsChanged && !accessChanged && !localChanged) {
            return;
        }
        // The snapshot is refreshed before rebuilding so the next tick compares against the new
        // values and does not rebuild again.
        captureExternal();
        if (context != null) {
            context.rebuild();
        }
    }

    private static boolean isShaderPackActive() {
        // A null answer from the detector counts as inactive, just like false.
        return Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
    }

    private static Component tr(String suffix) {
        return Component.m_237115_("menu.goeticlegacy.personal_court." + suffix);
    }

    private static Component qualityName(ClientSkyConfig.Quality quality) {
        // There is one case per Quality constant. A new constant would need its own label here.
        return switch (quality) {
            case HIGH -> tr("quality.high");
            case MEDIUM -> tr("quality.medium");
            case LOW -> tr("quality.low");
        };
    }
}
