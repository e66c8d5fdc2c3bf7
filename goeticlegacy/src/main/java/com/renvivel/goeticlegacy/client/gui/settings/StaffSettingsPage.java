/*
 * Builds the staff-tools settings page and keeps it in step with state that can change outside it.
 * build lays out the sections through a SettingsPageBuilder: client config toggles, the lantern
 * capture filter, and the void-staff and wild-biome preferences, which are enabled only while
 * connected. Preference widgets read ClientStaffPreferences by numeric field number and write
 * through setPref, which starts an update and sends a packet. captureExternal snapshots the prefab
 * session, observation, capture filter and all eleven preference slots, and pollExternal runs each
 * tick, compares against that snapshot and asks the context to rebuild when anything differs. The
 * context is stored during build, so closing and rebuilding only take effect after build has run.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.input.NihilSwordInputClient;
import com.renvivel.goeticlegacy.client.prefab.ClientStaffPreferences;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureFilter;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.prefab.PacketSetStaffPreferences;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Settings page for the staff tools: client config toggles plus the
 * per-stack staff preferences cached in {@link ClientStaffPreferences}.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffSettingsPage implements SettingsPage {

    /**
     * Identifier returned by id() so the settings screen can tell this page apart from others.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "staff_tools");

    /**
     * Prefixes that page, tool and biome join to short keys to form translation keys;
     * page("section.lantern") yields this prefix followed by "section.lantern".
     */
    private static final String PAGE_KEY = "menu.goeticlegacy.settings.staff.";
    private static final String TOOL_KEY = "gui.goeticlegacy.prefab_tool.";
    private static final String BIOME_KEY = "gui.goeticlegacy.wild_biome.";
    private static final String DISABLED_NEED_WORLD =
            "menu.goeticlegacy.settings.disabled.need_world";

    /**
     * Set in build and used by toggleObservation and pollExternal to close or rebuild the screen;
     * it stays null until build runs, which both callers check.
     */
    private SettingsContext context;
    private boolean lastSessionActive;
    private boolean lastObserving;
    private boolean lastCaptureFilter;
    /**
     * Last seen values of preference slots 0 to 10, indexed by the same field numbers passed to
     * pref and setPref; every slot is zero when no player exists.
     */
    private final int[] lastPrefs = new int[11];

    public StaffSettingsPage() {
        // Taking the first snapshot here means the first tick's pollExternal does not rebuild over
        // values that were already present.
        captureExternal();
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void build(SettingsPageBuilder builder) {
        context = builder.context();
        // A null from m_91403_ counts as not connected; the void and biome sections are then
        // disabled with the need-world reason, and the capture filter toggle receives the same
        // flag.
        boolean connected = Minecraft.m_91087_().m_91403_() != null;

        builder.disabledScope(!connected,
                Component.m_237115_(DISABLED_NEED_WORLD), () -> {
                    buildVoidSection(builder);
                    buildBiomeSection(builder);
                });

        builder.section(page("section.lantern"));
        builder.toggle("staff.lantern.native_light",
                SettingBinding.of(ClientConfig.LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED::get,
                        ClientConfig.LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED::set, true),
                page("lantern.native_light"));
        // The capture filter is only editable while connected to a world;
        // changes are sent to the server.
        builder.toggle("staff.lantern.capture_filter",
                SettingBinding.of(() -> Minecraft.m_91087_().f_91074_ != null
                                && LanternSoulCaptureFilter.blocksOrdinary(Minecraft.m_91087_().f_91074_),
                        StaffSettingsPage::setCaptureFilter, false),
                page("lantern.capture_filter"), connected, !connected);

        builder.section(page("section.void_sword"));
        builder.toggle("staff.void_sword.left_click_wave",
                SettingBinding.of(ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE::get,
                        StaffSettingsPage::setVoidSwordLeftClick, false),
                page("void_sword.left_click_wave"));
        builder.wrappedText(page("void_sword.left_click_wave.desc"));
        builder.toggle("staff.void_sword.blade_trail",
                SettingBinding.of(ClientConfig.NIHIL_SWORD_BLADE_TRAIL::get,
                        ClientConfig.NIHIL_SWORD_BLADE_TRAIL::set, true),
                page("void_sword.blade_trail"));
        builder.wrappedText(page("void_sword.blade_trail.desc"));

        builder.section(page("section.gales_wake"));
        builder.toggle("staff.gales_wake.remote_blade_glint",
                SettingBinding.of(ClientConfig.GALES_WAKE_REMOTE_BLADE_GLINT::get,
                        ClientConfig.GALES_WAKE_REMOTE_BLADE_GLINT::set, true),
                page("gales_wake.remote_blade_glint"));
        builder.wrappedText(page("gales_wake.remote_blade_glint.desc"));

        // Toggles write to ClientConfig on each change and the flush hook saves it; the tick hook
        // drives the external-change polling and the reset hook restores the defaults below.
        builder.onFlush(ClientConfig::save);
        builder.onTick(this::pollExternal);
        builder.onResetDefaults(this::resetDefaults);
    }

    /** Stores the option and resyncs the void sword input mode. */
    private static void setVoidSwordLeftClick(boolean enabled) {
        ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.set(enabled);
        // The input mode is resynced only after the new value is stored, so it reads the updated
        // setting.
        NihilSwordInputClient.syncMode();
    }

    /** Updates the client-side snapshot right away and sends the choice
     *  to the server; does nothing without a player and connection. */
    private static void setCaptureFilter(boolean blockOrdinary) {
        net.minecraft.world.entity.player.Player player = Minecraft.m_91087_().f_91074_;
        if (player == null || Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        // Setting the local snapshot before sending lets the toggle's getter, which reads
        // blocksOrdinary, show the new state without waiting for the server.
        LanternSoulCaptureFilter.setClientSnapshot(player, blockOrdinary);
        com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                new com.renvivel.goeticlegacy.network.lantern.PacketLanternCaptureFilter(
                        blockOrdinary));
    }

    private void resetDefaults() {
        ClientConfig.LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED.set(true);
        ClientConfig.GALES_WAKE_REMOTE_BLADE_GLINT.set(true);
        setCaptureFilter(false);
        setVoidSwordLeftClick(false);
        ClientConfig.NIHIL_SWORD_BLADE_TRAIL.set(true);
        // Preferences reset through the same update path as edits, so the server is told too.
        for (int field : new int[] {0, 1, 9, 10, 2, 3, 8, 4, 6, 5}) {
            setPref(field, StaffPreferences.defaultValue(field));
        }
    }

    // ---- Void staff ----

    private void buildVoidSection(SettingsPageBuilder builder) {
        builder.section(page("section.void"));

        // Interaction is field 0 with fallback 0; interactionName labels 1 as classic and any
        // other value as modern.
        builder.cycle("staff.void.interaction", binding(0, 0),
                tool("interaction_subtitle"), List.of((byte) 0, (byte) 1),
                StaffSettingsPage::interactionName);
        builder.cycle("staff.void.placement", binding(9, 0),
                tool("placement_subtitle"), List.of((byte) 0, (byte) 1, (byte) 2),
                value -> tool(switch (value) {
                    case 1 -> "placement_overwrite";
                    case 2 -> "placement_empty";
                    default -> "placement_clear";
                }));
        builder.label(tool("placement_clear_warning"));
        builder.cycle("staff.void.include_contents", binding(10, 0),
                tool("include_contents_subtitle"), List.of((byte) 0, (byte) 1),
                value -> tool(value == 1 ? "include_contents_on" : "include_contents_off"));
        // Speed is field 2 with fallback 1, which speedName labels 1x; 0 is 0.5x and 2 to 5 step
        // up to 10x.
        builder.cycle("staff.void.speed", binding(2, 1),
                tool("speed_subtitle"), List.of((byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5),
                StaffSettingsPage::speedName);
        builder.cycle("staff.void.effects", binding(3, 1),
                tool("effects_subtitle"), List.of((byte) 1, (byte) 0),
                value -> tool(value == 1 ? "effects_on" : "effects_off"));
        // Entity capture is only selectable in creative mode.
        net.minecraft.world.entity.player.Player player =
                Minecraft.m_91087_().f_91074_;
        // Capture entities is field 8, with 0 labelled decorative and 1 all; the scope is also
        // disabled when there is no player.
        builder.disabledScope(player == null || !player.m_7500_(),
                tool("capture_entities_creative_only"), () ->
                builder.cycle("staff.void.capture_entities",
                        binding(8, 0),
                        tool("capture_entities_subtitle"), List.of((byte) 0, (byte) 1),
                        value -> tool(value == 1
                                ? "capture_entities_all"
                                : "capture_entities_decorative")));
        // Observe controls appear only while a prefab session is active; the button text follows
        // the current observing flag, and a change to either flag makes pollExternal rebuild the
        // page so the text stays current.
        if (PrefabInteractionClient.active()) {
            builder.label(page("observe_hint"));
            builder.action("staff.observe",
                    tool(PrefabInteractionClient.observing() ? "exit_observe" : "observe"),
                    this::toggleObservation, ModernButton.Variant.PRIMARY);
        }
        // Sends a request packet with no payload and leaves the settings screen open.
        builder.action("staff.archive",
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.open"),
                this::openArchive);
    }

    private void toggleObservation() {
        java.util.UUID session = PrefabInteractionClient.sessionId();
        // Sends the opposite of the current observing flag for the active session; with no session
        // nothing is sent, but the screen still closes below.
        if (session != null) {
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                    new com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation(
                            session, !PrefabInteractionClient.observing()));
        }
        // Toggling observation closes the settings screen.
        if (context != null) {
            context.close();
        }
    }

    private void openArchive() {
        com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                new com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive());
    }

    // ---- Wild biome staff ----

    private void buildBiomeSection(SettingsPageBuilder builder) {
        builder.section(page("section.biome"));

        // Biome mode is field 4 and area is field 6, each 0 to 2, labelled from
        // WildBiomeStaffState keys; each area radio slot also shows its size from biomeAreaSlot.
        builder.cycle("staff.biome.mode", binding(4, 0),
                page("biome_mode"), List.of((byte) 0, (byte) 1, (byte) 2),
                StaffSettingsPage::biomeModeName);
        builder.radioGroup("staff.biome.area", page("biome_area"),
                binding(6, 0),
                List.of((byte) 0, (byte) 1, (byte) 2),
                StaffSettingsPage::biomeAreaName,
                this::biomeAreaSlot);

        // The area is read at build time, so the slider appears or disappears only on a rebuild;
        // area edits cause one because setPref does not record field 6.
        if (area() == 0) {
            // Radius is field 5, ranging 4 to 16 with fallback 8; the label doubles it, so 8 shows
            // 16×16 after the leading symbol.
            builder.slider("staff.biome.radius",
                    intBinding(5, 8),
                    biome("range_label"), 4,
                    16,
                    value -> Component.m_237113_("\u26F6 " + value * 2 + "\u00D7" + value * 2));
        }
    }

    /** Side-by-side size label shown for each area option. */
    private Component biomeAreaSlot(byte area) {
        // Areas 1 and 2 have fixed sides of 16 and 48; area 0 follows the radius, so radius 6
        // gives 12×12.
        int side = switch (area) {
            case 1 -> 16;
            case 2 -> 48;
            default -> pref(5) * 2;
        };
        return Component.m_237113_(side + "\u00D7" + side);
    }

    private SettingBinding<Byte> binding(int field, int fallback) {
        // The cast to byte is lossless for the values these cycles offer, which lie between 0 and
        // 5.
        return SettingBinding.of(() -> (byte) pref(field),
                value -> setPref(field, value), (byte) fallback);
    }

    private int pref(int field) {
        return ClientStaffPreferences.value(field);
    }

    /** Current wild-biome area mode; the radius slider is shown only for mode 0. */
    private byte area() {
        return (byte) pref(6);
    }

    private SettingBinding<Integer> intBinding(int field, int fallback) {
        // Integer variant used by the radius slider, which needs values above the cycle range.
        return SettingBinding.of(() -> pref(field), value -> setPref(field, value), fallback);
    }

    private void setPref(int field, int value) {
        // Without a player there is no held stack to update.
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        // A zero id sends no packet; any other id goes out with the field and value.
        long requestId = ClientStaffPreferences.beginUpdate(field, value);
        if (requestId != 0) {
            PacketSetStaffPreferences.send(field, value, requestId);
        }
        // The area mode is not recorded here, so pollExternal picks up its change and rebuilds.
        if (field != 6) {
            // Recording the fresh value stops pollExternal from treating this page's own edit as
            // an outside change and rebuilding.
            lastPrefs[field] = pref(field);
        }
    }

    // ---- Observation-aware redraw ----

    private void captureExternal() {
        lastSessionActive = PrefabInteractionClient.active();
        lastObserving = PrefabInteractionClient.observing();
        net.minecraft.world.entity.player.Player player = Minecraft.m_91087_().f_91074_;
        // Without a player the filter is taken as off, matching what pollExternal skips comparing.
        lastCaptureFilter = player != null && LanternSoulCaptureFilter.blocksOrdinary(player);
        for (int i = 0; i < lastPrefs.length; i++) {
            // All slots are zeroed without a player, so once a player appears any non-zero cached
            // value differs and triggers one rebuild.
            lastPrefs[i] = player == null ? 0 : ClientStaffPreferences.value(i);
        }
    }

    /** Rebuilds the page when the prefab session, the capture filter or
     *  the cached preferences change outside of it. */
    private void pollExternal() {
        // Entering or leaving a session, or toggling observation, changes which observe controls
        // build shows.
        boolean sessionChanged = PrefabInteractionClient.active() != lastSessionActive
                || PrefabInteractionClient.observing() != lastObserving;
        net.minecraft.world.entity.player.Player currentPlayer = Minecraft.m_91087_().f_91074_;
        // The filter is compared only when a player exists, so losing the player alone never
        // counts as a filter change.
        boolean captureFilterChanged = currentPlayer != null
                && LanternSoulCaptureFilter.blocksOrdinary(currentPlayer) != lastCaptureFilter;
        boolean prefChanged = false;
        net.minecraft.world.entity.player.Player player = currentPlayer;
        if (player != null) {
            // The scan stops at the first differing slot, since one difference is enough to
            // rebuild.
            for (int i = 0; i < lastPrefs.length; i++) {
                int now = ClientStaffPreferences.value(i);
                if (now != lastPrefs[i]) {
                    prefChanged = true;
                    break;
                }
            }
        }
        if (!sessionChanged && !prefChanged && !captureFilterChanged) {
            return;
        }
        // Re-snapshotting before the rebuild keeps the same difference from triggering again on
        // the next tick.
        captureExternal();
        if (context != null) {
            context.rebuild();
        }
    }

    // ---- Localization ----

    private static Component page(String key) {
        return Component.m_237115_(PAGE_KEY + key);
    }

    private static Component tool(String key) {
        return Component.m_237115_(TOOL_KEY + key);
    }

    private static Component biome(String key) {
        return Component.m_237115_(BIOME_KEY + key);
    }

    private static Component interactionName(byte mode) {
        return tool(mode == 1 ? "interaction_classic" : "interaction_modern");
    }

    /**
     * Maps 1 to enabled, 2 to clear, 3 to clear interior, and 0 or any other value to none.
     */
    private static Component blockCheckName(byte value) {
        return switch (value) {
            case 1 -> tool("block_check_enabled");
            case 2 -> tool("block_check_clear");
            case 3 -> tool("block_check_clear_interior");
            default -> tool("block_check_none");
        };
    }

    private static Component speedName(byte speed) {
        return switch (speed) {
            case 0 -> tool("speed_0_5x");
            case 2 -> tool("speed_1_5x");
            case 3 -> tool("speed_3x");
            case 4 -> tool("speed_6x");
            case 5 -> tool("speed_10x");
            default -> tool("speed_1x");
        };
    }

    /**
     * Mode and area names come from keys chosen by WildBiomeStaffState, so labels stay in line
     * with that class's numbering.
     */
    private static Component biomeModeName(byte mode) {
        return Component.m_237115_(WildBiomeStaffState.getModeTranslationKey(mode));
    }

    private static Component biomeAreaName(byte area) {
        return Component.m_237115_(WildBiomeStaffState.getAreaTranslationKey(area));
    }
}
