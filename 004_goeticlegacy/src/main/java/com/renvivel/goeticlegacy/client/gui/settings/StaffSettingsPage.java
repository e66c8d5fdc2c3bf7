package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.prefab.ClientStaffPreferences;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation;
import com.renvivel.goeticlegacy.network.prefab.PacketSetStaffPreferences;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Prefab Staff client preferences, live edits over {@link ClientStaffPreferences}. Also hosts the
 * client-only lantern light toggle (ClientConfig). Preference changes are forwarded to the server.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffSettingsPage implements SettingsPage {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "staff_tools");

    private static final String P = "menu.goeticlegacy.settings.staff.";
    /** Prefab tool strings (speed/interaction/effects/etc.). */
    private static final String TOOL = "gui.goeticlegacy.prefab_tool.";
    private static final String BIOME = "gui.goeticlegacy.wild_biome.";
    private static final String NEED_WORLD = "menu.goeticlegacy.settings.disabled.need_world";

    private SettingsContext context;
    private boolean lastSessionActive;
    private boolean lastObserving;
    /**
     * One slot per preference field 0 to 8. The poll compares all nine, so field 7 is watched here
     * even though no row edits it.
     */
    private final int[] lastPrefs = new int[9];

    /**
     * Take the snapshot up front so the first tick does not see every value as changed and rebuild
     * for no reason.
     */
    public StaffSettingsPage() { captureExternal(); }

    @Override
    public ResourceLocation id() { return ID; }

    /**
     * The Void and Biome sections are disabled while not connected to a world; the lantern toggle
     * stays available.
     */
    @Override
    public void build(SettingsPageBuilder b) {
        this.context = b.context();
        boolean inWorld = Minecraft.m_91087_().m_91403_() != null;
        b.disabledScope(!inWorld, Component.m_237115_(NEED_WORLD), () -> {
            buildVoidSection(b);
            buildBiomeSection(b);
        });

        b.section(p("section.lantern"));
        b.toggle("staff.lantern.native_light",
                SettingBinding.of(ClientConfig.LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED::get,
                        ClientConfig.LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED::set, true),
                p("lantern.native_light"));

        // Only ClientConfig (the lantern toggle) is saved on flush. Staff preferences reach the
        // server through setPref instead.
        b.onFlush(ClientConfig::save);
        b.onTick(this::pollExternal);
        b.onResetDefaults(this::resetDefaults);
    }

    /**
     * Resets the lantern toggle and every staff preference (Void + Biome) to its default; each
     * preference goes through setPref.
     */
    private void resetDefaults() {
        ClientConfig.LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED.set(true);
        // Covers fields 0 to 6 and 8, and leaves field 7 untouched.
        for (int f : new int[]{0, 1, 2, 3, 8, 4, 6, 5}) {
            setPref(f, StaffPreferences.defaultValue(f));
        }
    }

    private void buildVoidSection(SettingsPageBuilder b) {
        b.section(p("section.void"));
        b.cycle("staff.void.interaction", binding(0, 0),
                tool("interaction_subtitle"), List.of((byte) 0, (byte) 1), StaffSettingsPage::interactionName);
        // Only values 0 and 1 can be picked here. blockCheckName still labels 2 and 3 if such a
        // value is set elsewhere.
        b.cycle("staff.void.block_check", binding(1, 0),
                tool("block_check_subtitle"), List.of((byte) 0, (byte) 1), StaffSettingsPage::blockCheckName);
        // Six speed steps. The default of 1 shows as the 1x label, which is also the fallback in
        // speedName.
        b.cycle("staff.void.speed", binding(2, 1),
                tool("speed_subtitle"), List.of((byte) 0, (byte) 1, (byte) 2,
                        (byte) 3, (byte) 4, (byte) 5), StaffSettingsPage::speedName);
        // Listing 1 before 0 puts "on" first in the cycle, and the default is 1.
        b.cycle("staff.void.effects", binding(3, 1),
                tool("effects_subtitle"), List.of((byte) 1, (byte) 0),
                v -> tool(v == 1 ? "effects_on" : "effects_off"));

        // Capturing entities is only offered to a creative-mode player.
        Player me = Minecraft.m_91087_().f_91074_;
        // A null player also disables the row, so a missing player never reaches the creative
        // check.
        b.disabledScope(me == null || !me.m_7500_(), tool("capture_entities_creative_only"),
                () -> b.cycle("staff.void.capture_entities",
                        binding(8, 0), tool("capture_entities_subtitle"),
                        List.of((byte) 0, (byte) 1),
                        v -> tool(v == 1 ? "capture_entities_all" : "capture_entities_decorative")));
        // The observe controls exist only while a session is active. The poll rebuilds the page
        // when active or observing flips, so the button label stays current.
        if (PrefabInteractionClient.active()) {
            b.label(p("observe_hint"));
            b.action("staff.observe",
                    tool(PrefabInteractionClient.observing() ? "exit_observe" : "observe"),
                    this::toggleObservation, ModernButton.Variant.PRIMARY);
        }
        b.action("staff.archive", Component.m_237115_("gui.goeticlegacy.blueprint_archive.open"),
                this::openArchive);
    }

    /**
     * Toggle the live observation session: send the inverted observing state for the current
     * session, then close the settings screen.
     */
    private void toggleObservation() {
        UUID session = PrefabInteractionClient.sessionId();
        if (session != null) {
            ModNetwork.INSTANCE.sendToServer(
                    new PacketSetPrefabObservation(session, !PrefabInteractionClient.observing()));
        }
        // The screen closes even when there is no session and nothing was sent.
        if (context != null) context.close();
    }

    /** Request the blueprint archive from the server. */
    private void openArchive() {
        ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive());
    }

    private void buildBiomeSection(SettingsPageBuilder b) {
        b.section(p("section.biome"));
        b.cycle("staff.biome.mode", binding(4, 0), p("biome_mode"),
                List.of((byte) 0, (byte) 1, (byte) 2),
                StaffSettingsPage::biomeModeName);
        // Area is a mutually-exclusive option group, each row showing its size readout.
        b.radioGroup("staff.biome.area", p("biome_area"), binding(6, 0),
                List.of((byte) 0, (byte) 1, (byte) 2),
                StaffSettingsPage::biomeAreaName, this::biomeAreaSlot);
        // Radius slider only applies to the radius-driven area, so hide it otherwise.
        if (area() == 0) {
            // Radius runs from 4 to 16 and the readout shows its diameter. For example, 8 reads "⛶
            // 16×16" and 16 reads "⛶ 32×32".
            b.slider("staff.biome.radius", intBinding(5, 8), biome("range_label"),
                    4, 16, v -> Component.m_237113_("⛶ " + (v * 2) + "×" + (v * 2)));
        }
    }

    /** Size readout per area; the default area's side follows the radius preference. */
    private Component biomeAreaSlot(byte area) {
        int side;
        switch (area) {
            case 1:
                side = 16;
                break;
            case 2:
                side = 48;
                break;
            default:
                // With the radius at its default of 8, this reads "16×16".
                side = pref(5) * 2;
                break;
        }
        return Component.m_237113_(side + "×" + side);
    }

    // ── bindings ────────────────────────────────────────────────────────────────

    private SettingBinding<Byte> binding(int field, int defaultValue) {
        // The stored int is narrowed to a byte for the cycle controls. The values offered here are
        // all between 0 and 5.
        return SettingBinding.of(() -> (byte) pref(field), v -> setPref(field, v), (byte) defaultValue);
    }

    private int pref(int field) { return ClientStaffPreferences.value(field); }

    private byte area() { return (byte) pref(6); }

    private SettingBinding<Integer> intBinding(int field, int defaultValue) {
        return SettingBinding.of(() -> pref(field), v -> setPref(field, v), defaultValue);
    }

    /**
     * Applies a preference through ClientStaffPreferences.beginUpdate and sends it to the server when
     * a request id is returned. The area field is left out of the snapshot so the next poll rebuilds
     * the page. No-op outside a world.
     */
    private void setPref(int field, int value) {
        if (Minecraft.m_91087_().f_91074_ == null) return;
        long id = ClientStaffPreferences.beginUpdate(field, value);
        // A returned id of 0 means nothing is sent to the server.
        if (id != 0L) PacketSetStaffPreferences.send(field, value, id);
        // The radius slider is only built when area is 0. Keeping the stale area in the snapshot
        // makes the next poll see a difference and rebuild, which shows or hides the slider.
        if (field != 6) lastPrefs[field] = pref(field);
    }

    // ── external-change polling (observe hint + preferences changed elsewhere) ─

    private void captureExternal() {
        lastSessionActive = PrefabInteractionClient.active();
        lastObserving = PrefabInteractionClient.observing();
        Player player = Minecraft.m_91087_().f_91074_;
        for (int i = 0; i < lastPrefs.length; i++) {
            // Snapshot 0 offline, so a value arriving later still registers as a change and rebuilds.
            lastPrefs[i] = player == null ? 0 : ClientStaffPreferences.value(i);
        }
    }

    private void pollExternal() {
        boolean changed = PrefabInteractionClient.active() != lastSessionActive
                || PrefabInteractionClient.observing() != lastObserving;
        // Preferences can change in ClientStaffPreferences without going through setPref; rebuild
        // once so every row resyncs to the current state.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            for (int i = 0; i < lastPrefs.length; i++) {
                // One difference is enough to trigger a rebuild, so stop scanning.
                if (ClientStaffPreferences.value(i) != lastPrefs[i]) { changed = true; break; }
            }
        }
        if (!changed) return;
        // Re-snapshot before rebuilding, or the same difference would trigger a rebuild on every
        // tick.
        captureExternal();
        if (context != null) context.rebuild();
    }

    // ── strings ─────────────────────────────────────────────────────────────────

    private static Component p(String key) { return Component.m_237115_(P + key); }

    private static Component tool(String key) { return Component.m_237115_(TOOL + key); }

    private static Component biome(String key) { return Component.m_237115_(BIOME + key); }

    private static Component interactionName(byte v) {
        return tool(v == 1 ? "interaction_classic" : "interaction_modern");
    }

    private static Component blockCheckName(byte v) {
        switch (v) {
            case 1: return tool("block_check_enabled");
            case 2: return tool("block_check_clear");
            case 3: return tool("block_check_clear_interior");
            default: return tool("block_check_none");
        }
    }

    private static Component speedName(byte v) {
        switch (v) {
            case 0: return tool("speed_0_5x");
            case 2: return tool("speed_1_5x");
            case 3: return tool("speed_3x");
            case 4: return tool("speed_6x");
            case 5: return tool("speed_10x");
            default: return tool("speed_1x");
        }
    }

    private static Component biomeModeName(byte v) {
        return Component.m_237115_(WildBiomeStaffState.getModeTranslationKey(v));
    }

    private static Component biomeAreaName(byte v) {
        return Component.m_237115_(WildBiomeStaffState.getAreaTranslationKey(v));
    }
}
