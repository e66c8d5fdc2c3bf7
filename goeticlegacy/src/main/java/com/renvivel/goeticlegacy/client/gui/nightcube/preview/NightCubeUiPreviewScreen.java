/*
 * Renders an orbiting-satellite screen in which each visual slot (orbit * 3 + type) sits on one of
 * up to six elliptical orbits, a choice belt unrolls beneath a selected satellite, and a catalogue
 * panel with search and expandable reading cards can slide in over the scene. With a menu view,
 * projectMenu runs on each call of the overridden tick method and rebuilds samples, loadout and
 * per-type choices from the view, and confirmed choices are sent back through equip calls on it.
 * Without one, the screen runs a standalone preview whose loadout edits stay local. Each render
 * call advances timers, eases orbits and the belt in updateOrbits, then draws background, back
 * satellites, foreground, front satellites, belt, flight, catalogue and tooltip in that order.
 * samples, sampleTypes and sampleEntryIds are parallel lists indexed by sample number; choices and
 * loadout hold those numbers. tutorialDemo builds a scene that tutorialFrame poses and that
 * swallows all input.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeMenuView;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeOrbitLayout;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeCatalogue;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class NightCubeUiPreviewScreen extends Screen {
    /**
     * Belt choice 0 stands for clearing the slot; real entries occupy choices 1..n, so choice k
     * maps to element k - 1 of the origin type's list in entryForChoice.
     */
    private static final int EMPTY_CHOICE = 0;
    /**
     * Screen position, drawn radius and orbit angle of one satellite, rebuilt for every slot on
     * each updateOrbits call; a non-negative sine of the angle puts the satellite in the front
     * drawing pass.
     */
    private record SlotPoint(float x, float y, float radius, float angle) {}
    /**
     * A belt choice's position and radius after the grow-in animation; visible is false when the
     * choice lies past the fade limit or too close to the screen edges, except for the empty
     * choice.
     */
    private record BeltPoint(float x, float y, float radius, int choice, boolean visible) {}
    /**
     * Type of each sample (0, 1 or 2), parallel to samples; a slot only offers samples whose type
     * equals slot % 3.
     */
    private final List<Integer> sampleTypes = new ArrayList<>();
    /**
     * One list of sample numbers per type, in belt order; with a menu view projectMenu replaces
     * each list whenever the set of available samples changes.
     */
    private final List<List<Integer>> choices = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /**
     * Sample number shown in each visual slot, or -1 for an empty slot.
     */
    private final int[] loadout = new int[18];
    /**
     * Eased orbit radius per orbit; visibleRadii is the same value scaled by the opening arrival
     * ease.
     */
    private final float[] radii = new float[6];
    private final float[] visibleRadii = new float[6];
    /**
     * Rotation of each orbit in radians, staggered so the orbits start out of step; advanced every
     * frame in updateOrbits.
     */
    private final float[] phases = {0f, 1.7f, 3.4f, 5.1f, 6.8f, 8.5f};
    /**
     * Rotation multiplier per orbit, eased toward 0 while that orbit holds the pointer or the
     * selection.
     */
    private final float[] orbitSpeeds = {1f, 1f, 1f, 1f, 1f, 1f};
    /**
     * How strongly each orbit counts as the current page, eased toward 1 for page and 0 otherwise;
     * the initial 1 at index 2 matches the initial page value of 2.
     */
    private final float[] focuses = {0f, 0f, 1f, 0f, 0f, 0f};
    /**
     * Per-orbit tilt, only nonzero on unfocused orbits.
     */
    private final float[] tilts = new float[6];
    private final SlotPoint[] slotPoints = new SlotPoint[18];
    /**
     * nanoTime at which a slot's reveal effect starts, or 0 for none; changeCapacity can set
     * values in the future to stagger reveals.
     */
    private final long[] revealStarts = new long[18];
    /**
     * Eased focus and pointer-hover amounts per slot, fed to the satellite renderer.
     */
    private final float[] slotFocus = new float[18];
    private final float[] slotHover = new float[18];
    private final NightCubeMenuView menuView;
    private final Runnable closeMenu;
    /**
     * Last seen unlock state per physical slot, so projectMenu can spot slots that became unlocked
     * since the previous projection and start their reveal.
     */
    private final boolean[] knownUnlocks = new boolean[60];
    /**
     * Stays false until the first full projection, so slots already unlocked when the screen opens
     * do not play a reveal.
     */
    private boolean projectionReady;
    /**
     * Inputs of the last full projection; the -1 starting values force the first projectMenu call
     * to rebuild everything.
     */
    private int projectedRevision = -1;
    private int projectedInventoryVersion = -1;
    private int projectedGeneration = -1;
    private int projectedCatalogueGeneration = -1;
    /**
     * Physical slot whose selection waits until a requested page change has taken effect and the
     * view is no longer busy.
     */
    private int requestedSlot = -1;
    /**
     * Zero until the first render call stamps it; visualSeconds and all opening eases are measured
     * from here.
     */
    private long openedAt;
    /**
     * Eased hover amount per belt choice; sized to the sample count plus one for the empty choice,
     * and grown in renderBelt if a belt needs more.
     */
    private float beltHover[];
    private int page = 2;
    private int capacity = 9;
    private int selectedSlot = -1;
    private int hoveredSlot = -1;
    /**
     * beltTarget is the wrapped choice index; beltTargetPhase is the same target without wrapping,
     * and beltFocus eases toward it so the belt turns the short way across the wrap.
     */
    private int beltTarget;
    private float beltFocus;
    private float beltTargetPhase;
    /**
     * Slot the belt grows out of; it outlives selectedSlot and is only cleared once the belt has
     * faded out, so the belt can animate away.
     */
    private int beltOrigin = -1;
    private float beltAmount;
    /**
     * Preview only: another slot that already holds the chosen sample, set on the first
     * confirmation so that a second confirmation moves it.
     */
    private int pendingSource = -1;
    /**
     * Slot the confirmation flight lands in and the background pulse focuses on.
     */
    private int confirmingSlot = -1;
    private long lastFrameAt = System.nanoTime();
    private long flightStarted;
    private float flightX;
    private float flightY;
    private ItemStack flightStack = ItemStack.f_41583_;
    /**
     * Item copy held while the menu view is busy with an equip, handed to flightStack once the
     * view reports the slot as completed.
     */
    private ItemStack pendingFlightStack = ItemStack.f_41583_;
    private String announcement = "";
    /**
     * Whether the catalogue is opening or open; together with catalogueFrom and catalogueChangedAt
     * it drives the eased amount in catalogueAmount.
     */
    private boolean catalogueTarget;
    private float catalogueFrom;
    private long catalogueChangedAt;
    /**
     * Catalogue tab filter: -1 shows every type, otherwise only samples of that type.
     */
    private int catalogueType = -1;
    private String catalogueQuery = "";
    /**
     * Sample numbers passing the current type and text filter, in sample order; this is the
     * catalogue row order.
     */
    private final List<Integer> filteredSamples = new ArrayList<>();
    /**
     * Catalogue entry highlighted by keyboard navigation or the last click.
     */
    private int selected;
    private boolean details;
    private EditBox searchBox;
    /**
     * Whether the catalogue shows the introduction text instead of the entry list.
     */
    private boolean introduction;
    /**
     * Slot focused by keyboard, or -1; while set it overrides the pointer as the hovered slot.
     */
    private int keyboardSlot = -1;
    /**
     * expanded is the entry whose card is open; readingEntry is the entry whose card is drawn, and
     * it stays set while a card is collapsing.
     */
    private int expanded = -1;
    /**
     * Drawn scroll offset of the catalogue, eased each frame toward scrollTarget.
     */
    private float catalogueScroll;
    private float scrollTarget;
    /**
     * Time the confirmation flight lands (450 ms after it starts); the background pulse runs for
     * 700 ms after this moment.
     */
    private long confirmedAt;
    /**
     * Latches the confirm keys so a held key acts once; the key release override clears it.
     */
    private boolean confirmationHeld;
    private final NightCubeTooltipPanel tooltipPanel = new NightCubeTooltipPanel();
    private int readingEntry = -1;
    private float readingHeight;
    private float readingFromHeight;
    private long readingChangedAt;
    /**
     * Seconds since openedAt, refreshed each render call; tutorialFrame makes this large by
     * backdating openedAt.
     */
    private float visualSeconds;
    private boolean tutorialDemo;
    /**
     * Offset and scale of the central cube in tutorial poses, passed straight to the scene
     * renderer.
     */
    private float tutorialCubeX;
    private float tutorialCubeY;
    private float tutorialCubeScale = 1f;
    private float tutorialOpacity = 1f;

    /**
     * Builds the standalone preview, with no menu view and no close callback.
     */
    public NightCubeUiPreviewScreen() {
        this(null, null);
    }
    /**
     * Builds the read-only tutorial scene: the preview samples are discarded and only one registry
     * item is added, so every belt and catalogue shows at most that one entry.
     */
    public static NightCubeUiPreviewScreen tutorialDemo() {
        NightCubeUiPreviewScreen scene = new NightCubeUiPreviewScreen();
        scene.tutorialDemo = true;
        scene.samples.clear(); scene.sampleEntryIds.clear(); scene.sampleTypes.clear();
        scene.choices.forEach(List::clear);
        Item book = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gale_tome"));
        if (book != null) scene.addSample(new ItemStack(book), 0, null);
        // Resized after the sample reset: one slot per sample plus the empty choice.
        scene.beltHover = new float[scene.samples.size() + 1];
        scene.capacity = 3; scene.page = 0; java.util.Arrays.fill(scene.loadout, -1);
        scene.filterCatalogue(); return scene;
    }
    /**
     * Exposes the visual clock, so tutorial steps can be timed against the scene's own animation.
     */
    public float sceneAge() { return this.visualSeconds; }
    public void tutorialOpacity(float opacity) { if (this.tutorialDemo) this.tutorialOpacity = opacity; }
    public record TutorialAnchor(float x, float y, float radius) {}
    /**
     * Falls back to the screen centre with radius 10 when no point has been computed for the slot.
     */
    public TutorialAnchor tutorialAnchor(int slot) { SlotPoint point = this.slotPoints[slot]; return point == null ? new TutorialAnchor(this.f_96543_ * .5f, this.f_96544_ * .5f, 10f) : new TutorialAnchor(point.x(), point.y(), point.radius()); }
    // Poses the read-only scene at the given point of a tutorial step.
    public void tutorialFrame(int step, double seconds) {
        // Posing rewrites selection, loadout and timers directly, which is only allowed on the
        // tutorial scene.
        if (!this.tutorialDemo) throw new IllegalStateException("Tutorial choreography requires a read-only scene");
        // Only step 1 zooms: the raw value ramps from 0 at 0.6 s to 1 at 2.6 s, then is smoothed
        // as z * z * (3 - 2z); at 1.6 s the raw 0.5 stays 0.5, so the cube is shifted left by 6%
        // of the width, down by 2.5% of the height, and scaled to 0.84.
        long now = System.nanoTime(); float zoom = step == 1 ? Math.max(0f, Math.min(1f, (float)(seconds - .6d) / 2f)) : 0f; zoom *= zoom * (3f - 2f * zoom);
        this.tutorialCubeX = -this.f_96543_ * .12f * zoom; this.tutorialCubeY = this.f_96544_ * .05f * zoom; this.tutorialCubeScale = 1f - .32f * zoom;
        // Backdating openedAt by 4 s gives 8 opening seconds, enough for every orbit and satellite
        // arrival ease to reach 1 at once; slots exist only from step 2 onward.
        if (this.openedAt == 0L) this.openedAt = now - 4_000_000_000L; this.capacity = step < 2 ? 0 : 3; this.page = 0; java.util.Arrays.fill(this.loadout, -1);
        // In step 5 slot 0 is selected from 0.6 s until the confirmation at 3.5 s.
        this.selectedSlot = step == 5 && seconds >= .6d && seconds < 3.5d ? 0 : -1;
        // The belt grows from slot 0 in step 5 and moves to choice 1 (the only sample) at 1.6 s;
        // the phase is set to the target so beltFocus eases there.
        this.beltOrigin = step == 5 ? 0 : -1; this.beltTarget = step == 5 && seconds >= 1.6d && !this.samples.isEmpty() ? 1 : EMPTY_CHOICE; this.beltTargetPhase = this.beltTarget;
        // From the 3.5 s confirmation in step 5, and in all later steps, slot 0 holds sample 0.
        if ((step == 5 && seconds >= 3.5d || step >= 6) && !this.samples.isEmpty()) this.loadout[0] = 0;
        this.flightStack = ItemStack.f_41583_;
        // The 0.45 s window matches the 450 ms flight in renderFlight; backdating flightStarted by
        // the time spent in the window makes the flight position follow seconds rather than wall
        // time.
        if (step == 5 && seconds >= 3.5d && seconds < 3.95d && !this.samples.isEmpty()) {
            this.flightStack = this.samples.get(0); this.confirmingSlot = 0; BeltPoint source = beltPoint(1);
            this.flightX = source.x(); this.flightY = source.y(); this.flightStarted = now - (long)((seconds - 3.5d) * 1e9d); this.confirmedAt = this.flightStarted + 450_000_000L;
        }
        // A step 2 reveal starts at the start of the step, so illumination and particles follow
        // the step's own time.
        this.revealStarts[0] = step == 2 ? now - (long)(seconds * 1e9d) : 0L;
        // In step 6 the catalogue opens at 0.7 s; catalogueChangedAt is backdated by the time
        // since then (or by 2 s in other steps) so catalogueAmount reports a settled state.
        boolean opened = step == 6 && seconds >= .7d; this.catalogueTarget = opened; this.catalogueFrom = 0f;
        this.catalogueChangedAt = now - (long)((step == 6 ? Math.max(0d, seconds - .7d) : 2d) * 1e9d); this.introduction = false;
        // From 2 s into step 6 the first entry is both expanded and reading; the height animation
        // is backdated so updateReading computes it from the step time.
        this.expanded = this.readingEntry = opened && seconds >= 2d && !this.samples.isEmpty() ? 0 : -1; this.selected = 0;
        this.readingFromHeight = 0f; this.readingChangedAt = now - (long)(Math.max(0d, seconds - 2d) * 1e9d);
        if (this.readingEntry < 0) this.readingHeight = 0f; else updateReading();
        // From 3 s the catalogue scrolls down 30 px per second up to the maximum; setting both
        // values skips the scroll easing.
        this.scrollTarget = Math.min(maxCatalogueScroll(), Math.max(0f, (float)seconds - 3f) * 30f); this.catalogueScroll = this.scrollTarget;
    }

    /**
     * A null menu view selects preview mode, which loads its own registry samples and fills the
     * loadout locally.
     */
    public NightCubeUiPreviewScreen(NightCubeMenuView menuView, Runnable closeMenu) {
        super(Component.m_237113_(menuView == null
                ? "\u6697\u591c\u7acb\u65b9 \u00b7 \u5b9e\u673a\u89c6\u89c9\u6837\u677f" : "\u6697\u591c\u7acb\u65b9"));
        this.menuView = menuView; this.closeMenu = closeMenu;
        // Preview only: four registry items, the last of them typed 1 and the rest typed 0; ids
        // with no registered item are skipped.
        for (String id : menuView == null ? List.of("wind_book", "bygone_book", "vizier_book", "unholy_scrow") : List.<String>of()) {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("goeticlegacy", id));
            if (item != null) addSample(new ItemStack(item), id.equals("unholy_scrow") ? 1 : 0, null);
        }
        // With a menu view this loop adds nothing; in preview it adds every registered content
        // except spellstones.
        for (INightCubeContent content : NightCubeContentHandler.getAllContents()) {
            if (menuView != null || menuView == null && content.getSlotType() == NightCubeTooltip.SlotType.SPELLSTONE) continue;
            ItemStack stack = content.getDisplayStack();
            // A content with an empty display stack falls back to its representative stack, and is
            // skipped if that is empty too.
            if (stack.m_41619_()) stack = NightCubeContentHandler.getRepresentativeStack(content);
            // Books become type 0, scrolls type 1 and every other slot type becomes 2.
            if (!stack.m_41619_()) addSample(stack, content.getSlotType() == NightCubeTooltip.SlotType.BOOK ? 0
                    : content.getSlotType() == NightCubeTooltip.SlotType.SCROLL ? 1 : 2,
                    content.getContentId() == null ? null : content.getContentId().toString());
        }
        // These items are appended directly instead of through addSample, so the repeated id
        // yields two separate samples.
        for (String id : menuView == null
                ? List.of("cursed_metal_lantern", "dark_alloy_lantern", "cursed_metal_lantern") : List.<String>of()) {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("goeticlegacy", id));
            // Sample number is taken before the append, so it is the index the new item receives.
            if (item != null) { choices.get(2).add(samples.size()); sampleTypes.add(2); samples.add(new ItemStack(item));
                sampleEntryIds.add(null); }
        }
        // Preview loadout: slot i takes the (i / 3)-th sample of type i % 3 when one exists; with
        // capacity 9, slot 4 gets the second type-1 sample.
        java.util.Arrays.fill(loadout, -1);
        for (int i = 0; menuView == null && i < capacity; i++) {
            List<Integer> library = choices.get(i % 3);
            if (i / 3 < library.size()) loadout[i] = library.get(i / 3);
        }
        // updateOrbits with a zero delta snaps radii to their targets and fills every slotPoints
        // entry before the first frame.
        beltHover = new float[samples.size() + 1];
        updateOrbits(0f, -1); filterCatalogue();
    }

    /**
     * Declared after the constructor, but field initializers run before any constructor body, so
     * these lists already exist when the constructor adds samples.
     */
    private final List<ItemStack> samples = new ArrayList<>();
    private final List<String> sampleEntryIds = new ArrayList<>();

    /**
     * In preview there is nothing to mirror; otherwise the view is ticked and its timing is
     * recorded before the menu is read.
     */
    private void projectMenu() {
        if (menuView == null) return; long start = NightCubePerformanceTelemetry.begin("projection");
        menuView.tick(); NightCubePerformanceTelemetry.end("projection", start);
        NightCubeMenu menu = menuView.menu();
        int revision = menu.getPageRevision();
        // Inventory version is -1 when no client player object is present, so gaining or losing
        // one also counts as a change.
        int inventoryVersion = f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_150109_().m_36072_() : -1;
        int generation = menuView.projectionGeneration();
        boolean hydrationChanged = projectedRevision != revision || projectedInventoryVersion != inventoryVersion
                || projectedGeneration != generation;
        // When revision, inventory version and generation all match the last projection, only
        // pending action results are handled; the telemetry switch forces a full rebuild each
        // tick.
        if (!hydrationChanged && !NightCubePerformanceTelemetry.disableCaches()) { projectActionResult(); return; }
        // Sample under the belt, captured before choices are rebuilt so the belt can be re-aimed
        // at the same sample afterwards.
        int activeEntry = entryForChoice(beltTarget);
        // A page change on the menu side drops the belt, pending reveals and keyboard focus.
        if (page != menu.getCurrentPage()) { closeBelt(); java.util.Arrays.fill(revealStarts, 0L); keyboardSlot = -1; }
        projectedRevision = revision; projectedInventoryVersion = inventoryVersion;
        projectedGeneration = generation; page = menu.getCurrentPage();
        // Three slots per unlocked page, capped at six orbits, so capacity is at most 18 (the
        // loadout length).
        capacity = Math.min(6, menu.getUnlockedPages()) * 3;
        int previousCount = samples.size();
        // addSample merges entries with a known id, so repeated projections refresh icons and
        // types in place instead of appending duplicates.
        for (PacketNightCubeCatalogue.Entry entry : menuView.catalogueEntries())
            addSample(entry.icon(), entry.type(), entry.id());
        for (String id : menuView.availableEntryIds()) {
            ItemStack icon = menuView.entryIcon(id); int type = menuView.entryType(id);
            if (!icon.m_41619_() && type >= 0 && type < 3) addSample(icon, type, id);
        }
        // New samples or a new catalogue generation resize beltHover and refresh the catalogue
        // filter.
        if (samples.size() != previousCount || projectedCatalogueGeneration != menuView.catalogueGeneration()) {
            projectedCatalogueGeneration = menuView.catalogueGeneration();
            beltHover = new float[samples.size() + 1]; filterCatalogue();
        }
        // Each slot is matched first by the entry id the view reports; only if that fails is the
        // slot's stack compared against samples without an id.
        for (int i = 0; i < loadout.length; i++) { ItemStack current = menuView.stack(i); loadout[i] = -1;
            String equipped = menuView.entryId(i);
            if (equipped != null) for (int sample = 0; sample < sampleEntryIds.size(); sample++)
                if (equipped.equals(sampleEntryIds.get(sample))) { loadout[i] = sample; break; }
            for (int sample = 0; !current.m_41619_() && sample < samples.size(); sample++) {
                if (loadout[i] < 0 && sampleEntryIds.get(sample) == null && sameEntry(current, samples.get(sample))) {
                    loadout[i] = sample; break;
                }
            }
        }
        // Candidates per type: samples with an id count when the view has that entry available,
        // and samples without one when the view owns the stack.
        long derive = NightCubePerformanceTelemetry.begin("candidates");
        boolean selectedPageChanged = false; boolean catalogueChanged = false;
        for (int type = 0; type < 3; type++) { List<Integer> next = new ArrayList<>();
            for (int sample = 0; sample < samples.size(); sample++)
                if (sampleTypes.get(sample) == type && (sampleEntryIds.get(sample) != null
                        ? menuView.hasAvailableEntry(sampleEntryIds.get(sample)) : menuView.owns(samples.get(sample))))
                    next.add(sample);
            // Lists are replaced only when they differ, so an unchanged tick does not reset the
            // belt or the catalogue.
            if (!choices.get(type).equals(next)) {
                catalogueChanged = true; choices.get(type).clear(); choices.get(type).addAll(next);
                if (selectedSlot >= 0 && selectedSlot % 3 == type) selectedPageChanged = true;
            }
        }
        if (catalogueChanged) filterCatalogue(); NightCubePerformanceTelemetry.end("candidates", derive);
        // The belt closes if the selected slot is past capacity, off the current page or locked.
        if (selectedSlot >= 0) { if (selectedSlot >= capacity || selectedSlot / 3 != page || !slotAvailable(selectedSlot)) closeBelt();
            else if (selectedPageChanged) {
                // If the selected slot's list changed, the belt is re-aimed at the same sample's
                // new position; a sample no longer offered gives indexOf -1, plus one is 0, the
                // empty choice.
                beltTarget = activeEntry < 0 ? EMPTY_CHOICE
                        : choices.get(selectedSlot % 3).indexOf(activeEntry) + 1; beltFocus = beltTargetPhase = beltTarget;
                java.util.Arrays.fill(beltHover, 0f); pendingSource = -1; }
        }
        // A physical slot unlocked since the last projection starts the reveal on every visual
        // slot that maps to it, but only after the first projection and while the catalogue is
        // closed.
        for (int physical = 0; physical < menu.getFunctionalSlotCount(); physical++) {
            boolean unlocked = menu.isSlotUnlocked(physical);
            if (unlocked && !knownUnlocks[physical] && projectionReady && !catalogueTarget)
                for (int slot = 0; slot < loadout.length; slot++)
                    if (menuView.physicalSlot(slot) == physical) revealStarts[slot] = System.nanoTime();
            knownUnlocks[physical] = unlocked;
        }
        // Action results are handled after the rebuild so they see the fresh loadout and choices.
        projectionReady = true; projectActionResult();
    }

    /**
     * Recovery mode drops any pending page request, pending flight and the belt.
     */
    private void projectActionResult() {
        if (menuView.recovery()) { requestedSlot = -1; pendingFlightStack = ItemStack.f_41583_;
            closeBelt(); return; }
        // A slot requested on another page is selected once the view is idle, and only if the menu
        // has reached that page and the slot is unlocked.
        if (requestedSlot >= 0 && !menuView.busy()) { int physical = requestedSlot; requestedSlot = -1;
            int slot = NightCubeOrbitLayout.visualSlot(physical);
            if (physical / 3 == menuView.menu().getCurrentPage() && menuView.unlocked(slot)) selectSlot(slot); }
        // A completed equip starts the flight with the stack saved in commitChoice and closes the
        // belt.
        int completed = menuView.takeCompletedSlot();
        if (completed >= 0) { confirmingSlot = completed; flightStack = pendingFlightStack; pendingFlightStack = ItemStack.f_41583_;
            // The landing time equals the 450 ms flight duration, so the background pulse starts
            // as the icon arrives.
            flightStarted = System.nanoTime(); confirmedAt = flightStarted + 450_000_000L;
            closeBelt(); }
    }

    /**
     * Clears every transient interaction state, such as the belt, tooltip, flights, latched keys,
     * keyboard focus, search focus and reveals.
     */
    public void suspend() {
        closeBelt(); tooltipPanel.clear(); flightStack = ItemStack.f_41583_; pendingFlightStack = ItemStack.f_41583_;
        confirmationHeld = false; requestedSlot = -1; keyboardSlot = -1; hoveredSlot = -1;
        if (searchBox != null) searchBox.m_93692_(false); m_7522_(null);
        java.util.Arrays.fill(revealStarts, 0L);
        // Unlock states are resynced so slots unlocked while suspended do not play a reveal on
        // resume.
        if (menuView != null) for (int i = 0; i < menuView.menu().getFunctionalSlotCount(); i++)
            knownUnlocks[i] = menuView.menu().isSlotUnlocked(i);
    }
    /**
     * Busy only when a menu view exists and reports an action in progress.
     */
    public boolean isBusy() { return menuView != null && menuView.busy(); }
    /**
     * Typing means the catalogue is open and its search box holds focus.
     */
    public boolean isTyping() { return catalogueTarget && searchBox != null && searchBox.m_93696_(); }
    /**
     * Opens without toggling an already open catalogue closed.
     */
    public void openCatalogue() { if (!catalogueTarget) toggleCatalogue(); }

    /**
     * The menu is projected before the superclass method runs on each call.
     */
    @Override public void m_86600_() { projectMenu(); super.m_86600_(); }

    /**
     * Every slot counts as available in preview mode.
     */
    private boolean slotAvailable(int slot) { return menuView == null || menuView.unlocked(slot); }

    private void addSample(ItemStack stack, int type) { addSample(stack, type, null); }
    /**
     * With a menu view an existing sample is replaced in place by a copy: by matching id (which
     * also updates its type) or, for id-less stacks, by sameEntry.
     */
    private void addSample(ItemStack stack, int type, String id) { if (menuView != null) for (int i = 0; i < samples.size(); i++) {
        if (id != null && id.equals(sampleEntryIds.get(i))) { samples.set(i, stack.m_41777_()); sampleTypes.set(i, type); return; }
        if (id == null && sampleEntryIds.get(i) == null && sameEntry(samples.get(i), stack)) { samples.set(i, stack.m_41777_()); return; }
    }
    // An id-less stack equal to an existing sample is dropped.
    if (id == null && samples.stream().anyMatch(sample -> ItemStack.m_150942_(sample, stack))) return;
    // The new sample number is recorded in its type's choices before the three parallel lists grow
    // together.
    choices.get(type).add(samples.size());
    sampleTypes.add(type); samples.add(stack.m_41777_()); sampleEntryIds.add(id); }

    /**
     * Preview compares stacks with one library equality check; with a view two stacks match when a
     * different item comparison passes and both resolve to the same registered content.
     */
    private boolean sameEntry(ItemStack left, ItemStack right) {
        if (menuView == null) return ItemStack.m_150942_(left, right);
        return ItemStack.m_41656_(left, right) && NightCubeContentHandler.getContent(left) == NightCubeContentHandler.getContent(right);
    }

    /**
     * Recomputes orbit radii for the current size and recreates the search box inside the
     * catalogue header, restoring the typed query.
     */
    @Override
    protected void m_7856_() {
        tooltipPanel.clear(); java.util.Arrays.fill(slotHover, 0f); java.util.Arrays.fill(beltHover, 0f);
        for (int i = 0; i < radii.length; i++)
            radii[i] = NightCubeSceneRenderer.orbitWidth(f_96543_, f_96544_)
                    * NightCubeOrbitLayout.radiusFraction(i, page, pageCount());
        searchBox = new EditBox(f_96547_, catalogueLeft() + 8, catalogueTop() + 37, catalogueWidth() - 16, 14,
                Component.m_237113_("\u641c\u7d22\u5185\u5bb9\u4e0e\u6548\u679c"));
        // Query length is capped at 80 characters, and the previous query is put back after a
        // resize.
        searchBox.m_94199_(80); searchBox.m_94144_(catalogueQuery);
        // Each edit stores the query and refilters, which also collapses cards and resets the
        // scroll.
        searchBox.m_94151_(value -> { catalogueQuery = value; filterCatalogue(); });
        // Starts hidden; render shows it only once the catalogue is almost fully open.
        searchBox.m_94194_(false); m_142416_(searchBox);
        // The smaller window can lower the maximum scroll, so both offsets are clamped.
        scrollTarget = Math.min(scrollTarget, maxCatalogueScroll());
        catalogueScroll = Math.min(catalogueScroll, maxCatalogueScroll());
    }

    /**
     * The whole frame is bracketed by telemetry, with endFrame in a finally so an exception still
     * closes the frame.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        NightCubePerformanceTelemetry.beginFrame(); try { long now = System.nanoTime();
        // The first frame starts the opening animation and gives a zero first delta.
        if (openedAt == 0L) { openedAt = now; lastFrameAt = now; }
        visualSeconds = (now - openedAt) / 1.0e9f;
        // delta is capped at 0.1 s so a stall does not jump the eased animations.
        float delta = Math.min(.1f, (now - lastFrameAt) / 1.0e9f); lastFrameAt = now;
        updateReading();
        scrollTarget = Math.min(scrollTarget, maxCatalogueScroll());
        // Scroll eases by delta * 14 of the remaining gap; at about 60 fps that is roughly 23% per
        // frame.
        catalogueScroll += (scrollTarget - catalogueScroll) * Math.min(1f, delta * 14f);
        // The search box is shown only while the catalogue is open and more than 98% unrolled.
        float amount = catalogueAmount(); searchBox.m_94194_(catalogueTarget && amount > .98f);
        // Satellites are hit-tested only with the catalogue fully closed and not opening.
        int pointerSlot = amount < .05f && !catalogueTarget ? sampleAt(mouseX, mouseY) : -1;
        updateOrbits(delta, pointerSlot);
        // A keyboard-focused slot overrides the pointer slot as the hovered one.
        hoveredSlot = amount < .05f ? keyboardSlot >= 0 ? keyboardSlot : pointerSlot : -1;
        long drawStart = NightCubePerformanceTelemetry.begin("scene_background");
        NightCubePerformanceTelemetry.beginGpu("scene_background");
        // Layer 0 is drawn before the back satellites and layer 1 before the front ones, so
        // satellites behind the cube are covered by it.
        renderCelestialBackground(graphics, amount, 0);
        NightCubePerformanceTelemetry.endGpu("scene_background");
        NightCubePerformanceTelemetry.end("scene_background", drawStart);
        if (amount < .98f) { drawStart = NightCubePerformanceTelemetry.begin("satellites_back");
            NightCubePerformanceTelemetry.beginGpu("satellites_back");
            renderSlots(graphics, false, amount, delta, pointerSlot);
            NightCubePerformanceTelemetry.endGpu("satellites_back");
            NightCubePerformanceTelemetry.end("satellites_back", drawStart); }
        drawStart = NightCubePerformanceTelemetry.begin("scene_foreground");
        NightCubePerformanceTelemetry.beginGpu("scene_foreground");
        renderCelestialBackground(graphics, amount, 1);
        NightCubePerformanceTelemetry.endGpu("scene_foreground");
        NightCubePerformanceTelemetry.end("scene_foreground", drawStart);
        if (amount < .98f) { drawStart = NightCubePerformanceTelemetry.begin("satellites_front");
            NightCubePerformanceTelemetry.beginGpu("satellites_front");
            renderSlots(graphics, true, amount, delta, pointerSlot);
            NightCubePerformanceTelemetry.endGpu("satellites_front");
            NightCubePerformanceTelemetry.end("satellites_front", drawStart); }
        NightCubeTooltipPanel.Request tooltipRequest = null;
        // Belt and flight are drawn only while the catalogue is closed and not opening.
        if (amount < .05f && !catalogueTarget) {
            drawStart = NightCubePerformanceTelemetry.begin("belt");
            NightCubePerformanceTelemetry.beginGpu("belt");
            renderBelt(graphics, mouseX, mouseY, delta);
            NightCubePerformanceTelemetry.endGpu("belt");
            NightCubePerformanceTelemetry.end("belt", drawStart); renderFlight(graphics); }
        graphics.m_280430_(f_96547_, catalogueTarget
                ? Component.m_237113_("\u6697\u591c\u7acb\u65b9 \u00b7 \u5185\u5bb9\u8be6\u60c5") : Component.m_237113_("\u6697\u591c\u7acb\u65b9"),
                8, 8, 15585696);
        // The page line is left out of the tutorial scene.
        if (!tutorialDemo) graphics.m_280430_(f_96547_, Component.m_237113_(menuView == null
                ? "\u8f68\u9053 " + (page + 1) + " / " + pageCount() + " \u00b7 \u89c6\u89c9\u6837\u677f"
                : "\u8f68\u9053 " + (menuView.menu().getCurrentPage() + 1) + " / " + menuView.menu().getUnlockedPages()),
                8, 20, 11184830);
        // In the tutorial the catalogue is drawn with the shader alpha multiplied by
        // tutorialOpacity; the nested finally blocks restore the saved colour even if drawing
        // throws.
        if (amount > .02f) {
            if (!tutorialDemo) renderCatalogue(graphics, mouseX, mouseY, amount);
            else {
                graphics.m_280262_(); float[] color = RenderSystem.getShaderColor().clone();
                try { graphics.m_280246_(color[0], color[1], color[2], color[3] * tutorialOpacity); renderCatalogue(graphics, mouseX, mouseY, amount); }
                finally { try { graphics.m_280262_(); } finally { graphics.m_280246_(color[0], color[1], color[2], color[3]); } }
            }
        }
        // Preview shows the local announcement and view mode shows the view's message; an empty
        // status draws nothing.
        if (amount < .05f) { Component status = menuView == null ? Component.m_237113_(announcement) : menuView.message();
            if (!status.getString().isEmpty()) graphics.m_280430_(f_96547_, status, 8, f_96544_ - 28, 14537661); }
        if (!tutorialDemo) graphics.m_280430_(f_96547_, Component.m_237113_(catalogueTarget
                ? "\u5355\u51fb\u5c55\u5f00 \u00b7 \u6eda\u8f6e\u9605\u8bfb \u00b7 \u70b9\u51fb\u5217\u8868\u4e24\u4fa7\u8fd4\u56de"
                : selectedSlot >= 0 ? "\u518d\u6b21\u70b9\u51fb\u539f\u56fe\u6807\u6536\u56de \u00b7 \u5355\u51fb\u5f27\u5e26\u9009\u9879\u5e94\u7528 \u00b7 \u6eda\u8f6e\u5faa\u73af"
                : "\u6eda\u8f6e\u5faa\u73af\u5207\u9875 \u00b7 \u5de6\u952e\u9009\u62e9 \u00b7 \u70b9\u51fb\u7acb\u65b9 / \u6309E \u6253\u5f00\u5185\u5bb9\u8be6\u60c5"),
                8, f_96544_ - 14, 11314621);
        // The superclass pass is wrapped in the same opacity handling in the tutorial.
        if (!tutorialDemo) super.m_88315_(graphics, mouseX, mouseY, partialTick);
        else { graphics.m_280262_(); float[] color = RenderSystem.getShaderColor().clone();
            try { graphics.m_280246_(color[0], color[1], color[2], color[3] * tutorialOpacity); super.m_88315_(graphics, mouseX, mouseY, partialTick); }
            finally { try { graphics.m_280262_(); } finally { graphics.m_280246_(color[0], color[1], color[2], color[3]); } }
        }
        // A hovered belt choice wins the tooltip over a hovered satellite, which only gets one
        // when it holds a sample.
        if (amount < .05f && !catalogueTarget) {
            int hoveredChoice = beltAt(mouseX, mouseY);
            if (hoveredChoice >= 0 && selectedSlot >= 0) {
                int entry = entryForChoice(hoveredChoice); BeltPoint point = beltPoint(hoveredChoice);
                tooltipRequest = tooltipRequest(entry, selectedSlot, true, point.x(), point.y(), point.radius());
            } else if (pointerSlot >= 0 && loadout[pointerSlot] >= 0) {
                SlotPoint point = slotPoints[pointerSlot];
                tooltipRequest = tooltipRequest(loadout[pointerSlot], pointerSlot, false, point.x(), point.y(), point.radius());
            }
        }
        // The panel is given a null request when nothing is hovered; the tutorial draws no
        // tooltip.
        if (!tutorialDemo) tooltipPanel.render(graphics, f_96547_, tooltipRequest, f_96543_, f_96544_, delta);
        } finally { NightCubePerformanceTelemetry.endFrame(); }
    }

    /**
     * The pulse runs from 0 to 1 over 700 ms after confirmedAt and is 1 when there is no
     * confirmation; at 350 ms it is 0.5.
     */
    private void renderCelestialBackground(GuiGraphics graphics, float amount, int layer) {
        float seconds = sceneSeconds();
        float confirmation = confirmedAt != 0L && System.nanoTime() >= confirmedAt
                ? Math.max(0f, Math.min(1f, (System.nanoTime() - confirmedAt) / 700_000_000f)) : 1f;
        // Emphasis goes to the selected slot, else the hovered one, and to the confirming slot
        // while its pulse runs; -100 puts it off-screen when there is none.
        SlotPoint emphasis = selectedSlot >= 0 ? slotPoints[selectedSlot]
                : hoveredSlot >= 0 ? slotPoints[hoveredSlot] : null;
        if (confirmingSlot >= 0 && confirmation < 1f) emphasis = slotPoints[confirmingSlot];
        NightCubeSceneRenderer.render(graphics, f_96543_, f_96544_, seconds, openingProgress(), amount,
                emphasis == null ? -100 : (int) emphasis.x(), emphasis == null ? -100 : (int) emphasis.y(),
                confirmation, layer, visibleRadii, phases, tilts, focuses, tutorialCubeX, tutorialCubeY, tutorialCubeScale);
    }

    /**
     * Pages round up to whole orbits with a minimum of 1: capacity 7 gives 3 and capacity 0 gives
     * 1.
     */
    private int pageCount() { return Math.max(1, (capacity + 2) / 3); }

    /**
     * Eases every orbit and rebuilds all eighteen slot points, including slots beyond capacity, so
     * tutorial anchors and hit tests always find a point.
     */
    private void updateOrbits(float delta, int pointerSlot) {
        float available = NightCubeSceneRenderer.orbitWidth(f_96543_, f_96544_);
        // 1 - exp(-rate * delta) makes the easing independent of frame rate, and a zero delta
        // leaves values unchanged.
        float smoothing = 1f - (float) Math.exp(-delta * 3.5f);
        for (int i = 0; i < radii.length; i++) {
            float target = capacity > 0 ? available * NightCubeOrbitLayout.radiusFraction(i, page, pageCount()) : 0f;
            // A radius still at 0 with a zero delta snaps straight to its target, so the first
            // layout does not grow in from the centre.
            if (radii[i] == 0f && delta == 0f) radii[i] = target;
            else radii[i] += (target - radii[i]) * smoothing;
            // Orbits appear one after another as orbitArrival rises.
            visibleRadii[i] = radii[i] * orbitArrival(i);
            focuses[i] += ((i == page ? 1f : 0f) - focuses[i]) * smoothing;
            // An orbit stops turning while the pointer or the selection is on one of its
            // satellites.
            float targetSpeed = pointerSlot >= 0 && pointerSlot / 3 == i || selectedSlot >= 0 && selectedSlot / 3 == i ? 0f : 1f;
            orbitSpeeds[i] += (targetSpeed - orbitSpeeds[i]) * (1f - (float) Math.exp(-delta * 10f));
            if (selectedSlot >= 0 && selectedSlot / 3 == i) {
                // Turn the orbit so the selected satellite settles at the front.
                double target2 = Math.PI - selectedSlot % 3 * Math.PI * 2d / 3d;
                // atan2 of sine and cosine wraps the gap into (-π, π], so the orbit turns the
                // short way.
                float difference = (float) Math.atan2(Math.sin(target2 - phases[i]), Math.cos(target2 - phases[i]));
                phases[i] += difference * (1f - (float) Math.exp(-delta * 3f));
            } else phases[i] += delta * .17f / (1f + i * .40f) * (.45f + .55f * focuses[i]) * orbitSpeeds[i];
            // Only unfocused orbits wobble, as focus drives the tilt amplitude to zero.
            tilts[i] = (1f - focuses[i]) * .07f * (float) Math.sin(sceneSeconds() * .30f + i * 2f);
            for (int type = 0; type < 3; type++) {
                // 2.0943952 and 1.5707964 are 2π/3 and π/2: the three types are spaced a third of
                // a turn apart, starting a quarter turn back.
                int slot = i * 3 + type; float angle = phases[i] + type * 2.0943952f - 1.5707964f;
                float arrival = satelliteArrival(i);
                // The vertical axis is squashed to 0.36 of the radius, and arrival also pulls
                // satellites out from the centre.
                float x = (float) Math.cos(angle) * visibleRadii[i] * arrival, y = (float) Math.sin(angle) * visibleRadii[i] * .36f * arrival;
                float tiltCosine = (float) Math.cos(tilts[i]), tiltSine = (float) Math.sin(tilts[i]);
                // Size has a floor of 7.5 px, grows toward the front through the sine term,
                // shrinks on unfocused orbits, and is 1.5 times larger when selected.
                float size = Math.max(7.5f, available * .045f) * (1f + .14f * (float) Math.sin(angle))
                        * (.55f + .45f * focuses[i]) * (selectedSlot == slot ? 1.5f : 1f) * arrival;
                // Each point is rotated by the orbit's tilt about the screen centre.
                slotPoints[slot] = new SlotPoint(f_96543_ * .5f + x * tiltCosine - y * tiltSine,
                        f_96544_ * .5f + x * tiltSine + y * tiltCosine, size, angle);
            }
        }
        // The belt grows while a slot is selected with the catalogue closed and shrinks otherwise.
        beltAmount += (((selectedSlot >= 0 && !catalogueTarget) ? 1f : 0f) - beltAmount) * (1f - (float) Math.exp(-delta * 6f));
        beltFocus += (beltTargetPhase - beltFocus) * (1f - (float) Math.exp(-delta * 10f));
        // The origin is dropped only after the belt has shrunk away, so it keeps a source point
        // while fading.
        if (selectedSlot < 0 && beltAmount < .02f) beltOrigin = -1;
    }

    private float sceneSeconds() { return visualSeconds; }
    /**
     * Opening time runs at twice the visual clock, so openingProgress reaches 1 after 1.1 visual
     * seconds and input is accepted from then on.
     */
    private float openingSeconds() { return visualSeconds * 2f; }
    private float openingProgress() { return Math.max(0f, Math.min(1f, openingSeconds() / 2.2f)); }
    /**
     * Orbit i begins arriving at 1.9 + 0.35i opening seconds and takes 1.25 of them; its
     * satellites start one second later and take about 0.77.
     */
    private float orbitArrival(int orbit) { return arrivalEase((openingSeconds() - 1.90f - orbit * .35f) * .8f); }
    private float satelliteArrival(int orbit) { return arrivalEase((openingSeconds() - 2.90f - orbit * .35f) * 1.3f); }
    /**
     * Cubic ease-out: an input of 0.5 gives 1 - 0.125 = 0.875.
     */
    private float arrivalEase(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        float inverse = 1f - t; return 1f - inverse * inverse * inverse;
    }
    /**
     * Without a reveal the slot is fully lit; otherwise it stays dark for 0.9 s while particles
     * fly, then brightens over 0.83 s, so 1.73 s in total, the same point at which renderReveal
     * clears the start time.
     */
    private float illumination(int slot) { if (revealStarts[slot] == 0L) return 1f;
        return Math.max(0f, Math.min(1f, (System.nanoTime() - revealStarts[slot] - 900_000_000L) / 830_000_000f)); }

    /**
     * Runs once per pass; each satellite belongs to exactly one pass by the sign of its angle's
     * sine, so its eased values advance once per frame.
     */
    private void renderSlots(GuiGraphics graphics, boolean front, float amount, float delta, int pointerSlot) {
        for (int i = 0; i < capacity; i++) {
            if (!slotAvailable(i)) continue;
            SlotPoint point = slotPoints[i]; if ((Math.sin(point.angle()) >= 0) != front) continue;
            float targetFocus = i == selectedSlot || i == hoveredSlot ? 1f : 0f;
            // Focus follows selection or hover, while slotHover follows the pointer alone.
            slotFocus[i] += (targetFocus - slotFocus[i]) * (1f - (float) Math.exp(-delta * 14f));
            slotHover[i] += ((i == pointerSlot ? 1f : 0f) - slotHover[i]) * (1f - (float) Math.exp(-delta * 14f));
            // A smoothstep of the catalogue amount slides satellites toward the right edge and
            // shrinks them; below 1 px they are skipped.
            float eased = amount * amount * (3f - 2f * amount);
            float x = point.x() + eased * (f_96543_ + 20 - point.x());
            float size = point.radius() * (1f - eased); if (size < 1f) continue;
            int entry = loadout[i], type = i % 3; float reveal = illumination(i);
            NightCubeSatelliteRenderer.surface(graphics, x, point.y(), size, type, entry >= 0,
                    slotFocus[i], slotHover[i], reveal, sceneSeconds());
            // Type 2 satellites with a sample also get a phantom drawn above and to the left,
            // keyed by entry id or, in preview, by the sample's position in the type 2 list.
            if (type == 2 && entry >= 0) { float holoSize = size * .72f; float holoX = x + size * -.46f; float holoY = point.y() + size * -.42f;
                String entryId = entry < sampleEntryIds.size() ? sampleEntryIds.get(entry) : null;
                if (entryId != null) NightCubeSatelliteRenderer.phantom(graphics, holoX, holoY, holoSize, entryId, i,
                        sceneSeconds(), reveal);
                else if (menuView == null) NightCubeSatelliteRenderer.phantom(graphics, holoX, holoY, holoSize,
                        Math.max(0, choices.get(2).indexOf(entry)), reveal); }
            // Empty slots draw a silhouette; preview type 2 draws a lantern; all others draw the
            // item icon, taken from the view's slot stack when a view exists.
            if (entry < 0) NightCubeSatelliteRenderer.silhouette(graphics, x, point.y(), size * 1.3f, type, reveal);
            else if (menuView == null && type == 2) NightCubeSatelliteRenderer.lantern(graphics, x, point.y(), size * 1.3f, reveal);
            else renderIcon(graphics, menuView == null ? samples.get(entry) : menuView.stack(i), x, point.y(), size * 1.28f, reveal);
            renderReveal(graphics, i, point);
        }
    }

    /**
     * Items are drawn at 16 px and scaled to the requested size (size 32 gives 2×), offset by -8
     * so the icon is centred on x, y.
     */
    private void renderIcon(GuiGraphics graphics, ItemStack stack, float x, float y, float size, float reveal) {
        graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(size / 16f, size / 16f, 1f); long icon = NightCubePerformanceTelemetry.begin("item_draw");
        graphics.m_280480_(stack, -8, -8); NightCubePerformanceTelemetry.end("item_draw", icon);
        graphics.m_280168_().m_85849_();
        // While revealing, a veil covers the icon with alpha up to 190, fading out along a
        // smoothstep of reveal.
        if (reveal < 1f) { int alpha = (int)(190f * (1f - reveal * reveal * (3f - 2f * reveal)));
            graphics.m_280509_((int)(x - size / 2f), (int)(y - size / 2f), (int)(x + size / 2f + 1f), (int)(y + size / 2f + 1f), (alpha << 24) | 0x0080b12); }
        graphics.m_280262_();
    }

    /**
     * Belt choices are largest at the focus (1.3 times the base) and shrink linearly to 0.5 times
     * once four or more choices away.
     */
    private float effectRadius(float phase) { return Math.max(6.5f, NightCubeSceneRenderer.orbitWidth(f_96543_, f_96544_) * .034f)
            * (1.3f - Math.min(1f, Math.abs(phase) / 4f) * .8f); }
    // Arc length along the belt up to the given phase, integrating the varying satellite sizes.
    private float effectDistance(float phase) {
        // Midpoint integration with twelve samples per unit of phase; each choice occupies its
        // diameter plus 8 px of ring plus a 5 px gap.
        int samples = Math.max(1, (int) Math.ceil(Math.abs(phase) * 12f)); float length = 0f;
        for (int i = 0; i < samples; i++) {
            float separation = (i + .5f) * Math.abs(phase) / samples;
            length += (2f * (effectRadius(separation) + 4f) + 5f) * Math.abs(phase) / samples;
        } return Math.copySign(length, phase);
    }
    /**
     * Belt length is the slot type's entry count plus the empty choice; with no slot there is only
     * the empty choice.
     */
    private int beltChoiceCount(int slot) { return slot < 0 ? 1 : choices.get(slot % 3).size() + 1; }
    /**
     * Signed offset from the focus, wrapped to the nearest copy around the circular belt: with 5
     * options, choice 0 and focus 4 give -4, round(-0.8) = -1, so the offset is 1.
     */
    private float beltDistance(int choice) {
        if (beltOrigin < 0) return 0f;
        int options = choices.get(beltOrigin % 3).size() + 1;
        float signed = choice - beltFocus; return signed - Math.round(signed / options) * options;
    }

    /**
     * Without an origin the point is invisible and zero-sized.
     */
    private BeltPoint beltPoint(int choice) {
        if (beltOrigin < 0) return new BeltPoint(0f, 0f, 0f, choice, false);
        float phase = beltDistance(choice);
        // Choices fade out beyond half the belt length, capped at 3.5, and visibility ramps over
        // 0.45 of phase.
        float fade = Math.min(3.5f, (choices.get(beltOrigin % 3).size() + 1) * .5f);
        float visibility = Math.max(0f, Math.min(1f, (fade - Math.abs(phase)) / .45f));
        float distance = effectDistance(phase);
        float ringRadius = radii[beltOrigin / 3];
        // Belt clearance below the orbit: the origin satellite's radius, a full centre choice
        // radius and 8 px.
        float gap = slotPoints[beltOrigin].radius() + effectRadius(0f) + 8f;
        float angle = (float) Math.PI / 2f, travelled = 0f;
        // The walk starts below the front-most point of the orbit ellipse, at angle π/2, pushed
        // down by the gap.
        float x = f_96543_ / 2f, y = f_96544_ / 2f + ringRadius * .36f + gap;
        float lastX = x, lastY = y;
        // Walk along the orbit ellipse, pushed outward by the gap, until the travelled arc reaches the distance.
        for (int step = 1; step <= 160 && travelled < Math.abs(distance); step++) {
            // The angle sweeps up to 1.05 rad from the front in 160 steps, in the direction given
            // by the distance's sign.
            angle = (float) Math.PI / 2f + Math.copySign(step / 160f * 1.05f, distance);
            // (cos, sin / 0.36) is the outward normal of the squashed ellipse, so the gap is
            // applied perpendicular to the orbit.
            float slopeX = (float) Math.cos(angle), slopeY = (float) Math.sin(angle) / .36f;
            float slopeLength = (float) Math.hypot(slopeX, slopeY);
            x = f_96543_ / 2f + (float) Math.cos(angle) * ringRadius + slopeX / slopeLength * gap;
            y = f_96544_ / 2f + (float) Math.sin(angle) * ringRadius * .36f + slopeY / slopeLength * gap;
            float segment = (float) Math.hypot(x - lastX, y - lastY);
            // The segment that crosses the target length is cut back by interpolation, so the
            // point lands exactly at the arc distance.
            if (travelled + segment >= Math.abs(distance)) { float t = (Math.abs(distance) - travelled) / Math.max(.001f, segment); x = lastX + (x - lastX) * t; y = lastY + (y - lastY) * t; }
            travelled += segment; lastX = x; lastY = y;
        }
        float radius = effectRadius(phase) * visibility;
        // A choice is shown only if the walk reached its distance within the sweep, it is inside
        // the fade, clear of both side edges by its radius plus 8, and above the bottom 18 px.
        boolean visible = travelled + .1f >= Math.abs(distance) && visibility > 0f && x > radius + 8f
                && x < f_96543_ - radius - 8f && y + radius < f_96544_ - 18;
        // The empty choice is always kept visible.
        if (choice == EMPTY_CHOICE) visible = true;
        // Choices grow out of the source satellite, farther ones later: a choice two steps away
        // starts growing only once beltAmount exceeds 0.28 / 1.8, then eases out cubically.
        float growth = Math.max(0f, Math.min(1f, beltAmount * 1.8f - Math.abs(phase) * .14f));
        growth = 1f - (float) Math.pow(1f - growth, 3);
        SlotPoint source = slotPoints[beltOrigin];
        return new BeltPoint(source.x() + (x - source.x()) * growth, source.y() + (y - source.y()) * growth, radius * growth, choice, visible);
    }

    /**
     * Maps a belt choice to a sample number; the empty choice, a missing origin or an index past
     * the list give -1.
     */
    private int entryForChoice(int choice) { if (beltOrigin < 0 || choice <= EMPTY_CHOICE) return -1;
        List<Integer> choiceList = choices.get(beltOrigin % 3);
        return choice <= choiceList.size() ? choiceList.get(choice - 1) : -1; }

    /**
     * beltHover is grown if the belt has more choices than the array holds.
     */
    private void renderBelt(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        if (beltOrigin < 0 || beltAmount < .02f) return;
        List<Integer> choiceList = choices.get(beltOrigin % 3);
        int choiceCount = beltChoiceCount(beltOrigin); if (beltHover.length < choiceCount) beltHover = Arrays.copyOf(beltHover, choiceCount);
        int pointed = beltAt(mouseX, mouseY);
        for (int choice = 0; choice < choiceCount; choice++) { beltHover[choice] += ((choice == pointed ? 1f : 0f) - beltHover[choice]) * (1f - (float) Math.exp(-delta * 14f));
            BeltPoint point = beltPoint(choice); if (!point.visible() || point.radius() < (choice == EMPTY_CHOICE ? .1f : 1f)) continue;
            int entry = entryForChoice(choice); float emphasis = Math.max(0f, 1f - Math.abs(beltDistance(choice)));
            // A choice is marked filled only when its sample is the one already in the origin
            // slot.
            NightCubeSatelliteRenderer.surface(graphics, point.x(), point.y(), point.radius(), beltOrigin % 3,
                    entry >= 0 && loadout[beltOrigin] == entry, emphasis, beltHover[choice], 1f, sceneSeconds());
            // Phantoms are drawn in a space scaled by the choice's grown radius over its full
            // radius, so they shrink and grow with the choice.
            if (beltOrigin % 3 == 2 && entry >= 0) { float local = effectRadius(beltDistance(choice)); float scale = point.radius() / local;
                graphics.m_280168_().m_85836_(); try { graphics.m_280168_().m_252880_(point.x(), point.y(), 0f);
                graphics.m_280168_().m_85841_(scale, scale, 1f); String entryId = entry < sampleEntryIds.size() ? sampleEntryIds.get(entry) : null;
                if (entryId != null) NightCubeSatelliteRenderer.phantom(graphics, local * -.46f, local * -.42f, local * .72f, entryId, choice, sceneSeconds(), 1f);
                else if (menuView == null) NightCubeSatelliteRenderer.phantom(graphics, local * -.46f, local * -.42f, local * .72f, choice - 1, 1f);
                } finally { graphics.m_280168_().m_85849_(); } }
            // Preview lanterns draw the lantern shape; any other sample draws its icon, and the
            // empty choice draws a silhouette.
            if (entry >= 0) { if (menuView == null && beltOrigin % 3 == 2) NightCubeSatelliteRenderer.lantern(graphics, point.x(), point.y(), point.radius() * 1.3f); else
        renderIcon(graphics, samples.get(entry), point.x(), point.y(), point.radius() * 1.28f, 1f); }
            else NightCubeSatelliteRenderer.silhouette(graphics, point.x(), point.y(), point.radius() * 1.3f, beltOrigin % 3, 1f);
        }
    }

    /**
     * Hit radii: the empty choice takes at least 10 px, or its drawn radius plus 7; entries take
     * drawn radius plus 4. The first hit in choice order wins.
     */
    private int beltAt(double mouseX, double mouseY) { if (selectedSlot < 0 || beltAmount < .02f) return -1;
        for (int choice = 0; choice < beltChoiceCount(selectedSlot); choice++) { BeltPoint point = beltPoint(choice);
            if (!point.visible() || point.radius() < (choice == EMPTY_CHOICE ? .1f : 1f)) continue;
            // Drawn radius is 1.3 times the belt radius, matching the silhouette and lantern
            // scale.
            float rendered = point.radius() * 1.3f; float pick = Math.max(choice == EMPTY_CHOICE ? 10f : 0f, rendered + (choice == EMPTY_CHOICE ? 7f : 4f));
            if (Math.hypot(mouseX - point.x(), mouseY - point.y()) <= pick) return choice; }
        return -1; }

    /**
     * Ignored for locked slots, satellites less than 90% arrived, or while the view is busy or
     * carrying an item.
     */
    private void selectSlot(int slot) { if (!slotAvailable(slot) || satelliteArrival(slot / 3) < .90f
            || menuView != null && (menuView.busy() || menuView.hasCarried())) return;
        // A slot on another orbit page makes the view request that page; the physical slot is kept
        // and selected later in projectActionResult.
        if (menuView != null && menuView.orbitPage(slot / 3) != menuView.menu().getCurrentPage()) { int physical = menuView.physicalSlot(slot);
            if (menuView.requestPage(physical / 3)) requestedSlot = physical; return; }
        // Selecting clears reveals and belt hover and points the belt at the slot's current
        // sample, or at the empty choice when the slot holds nothing.
        java.util.Arrays.fill(revealStarts, 0L); java.util.Arrays.fill(beltHover, 0f); selectedSlot = slot; beltOrigin = slot;
        page = slot / 3;
        beltTarget = loadout[slot] < 0 ? EMPTY_CHOICE : choices.get(slot % 3).indexOf(loadout[slot]) + 1;
        beltFocus = beltTarget; beltTargetPhase = beltTarget; pendingSource = -1;
        // The announcement is chosen by slot type.
        announcement = new String[] { "\u5178\u7c4d", "\u79d8\u5377", "\u63d0\u706f" }[slot % 3] + " \u00b7 \u9009\u62e9\u6548\u679c"; }

    /**
     * Jumps to a choice by the shortest wrapped distance: with 5 choices, target 1 and choice 4,
     * the distance 3 becomes 3 - round(0.6) * 5 = -2, so the belt turns back two steps.
     */
    private void focusBelt(int choice) { int choices = beltChoiceCount(selectedSlot);
        int sanitized = Math.floorMod(choice, choices); int distance = sanitized - beltTarget;
        distance -= Math.round((float) distance / choices) * choices; beltTargetPhase += distance; beltTarget = sanitized; pendingSource = -1; }
    /**
     * The phase moves by the raw direction, so the belt keeps turning the same way across the wrap
     * point.
     */
    private void cycleBelt(int direction) { beltTarget = Math.floorMod(beltTarget + direction, beltChoiceCount(selectedSlot));
        beltTargetPhase += direction; pendingSource = -1; }
    /**
     * beltOrigin is kept so the belt can fade out from its slot.
     */
    private void closeBelt() { selectedSlot = -1; pendingSource = -1; announcement = ""; }

    /**
     * Keyboard confirmation, which must wait for the belt to dock on the target.
     */
    private void commitChoice() { commitChoice(beltTarget, true); }
    /**
     * A docked commit of a real entry needs a 98% grown belt resting within 0.05 of its target;
     * clicks and the empty choice need only 2% growth and a visible choice.
     */
    private void commitChoice(int choice, boolean requireDocked) { float readyAmount = requireDocked && choice != EMPTY_CHOICE ? .98f : .02f;
        if (selectedSlot < 0 || beltAmount < readyAmount) return;
        if (requireDocked && choice != EMPTY_CHOICE && Math.abs(beltFocus - beltTargetPhase) > .05f || !beltPoint(choice).visible()) return;
        int entry = entryForChoice(choice);
        // In view mode, confirming the empty choice on an empty slot just closes the belt;
        // otherwise the slot is cleared, equipped by entry id, or equipped with the stack.
        if (menuView != null) { if (entry < 0 && menuView.stack(selectedSlot).m_41619_()) { closeBelt(); announcement = "\u5df2\u786e\u8ba4\u7a7a\u69fd"; return; }
            if (entry < 0) menuView.equip(selectedSlot, ItemStack.f_41583_); else if (entry < sampleEntryIds.size() && sampleEntryIds.get(entry) != null) menuView.equipEntry(selectedSlot, sampleEntryIds.get(entry));
            else menuView.equip(selectedSlot, samples.get(entry));
            // If the view is now busy, the flight start point and a stack copy are kept until the
            // view reports the slot done.
            if (menuView.busy()) { BeltPoint point = beltPoint(choice); flightX = point.x(); flightY = point.y();
                pendingFlightStack = entry < 0 ? ItemStack.f_41583_ : samples.get(entry).m_41777_(); }
            return; }
        // Preview: the last other slot already holding the sample becomes the move source.
        int source = -1; if (entry >= 0) for (int i = 0; i < loadout.length; i++)
            if (i != selectedSlot && loadout[i] == entry) source = i;
        // The first confirmation only warns, including the source's orbit number (source / 3 + 1);
        // a second confirmation for the same source moves it.
        if (source >= 0 && pendingSource != source) { pendingSource = source;
            announcement = "\u5df2\u5728\u7b2c " + (source / 3 + 1) + " \u9875\uff1b\u518d\u6b21\u786e\u8ba4\u79fb\u88c5 / Esc \u53d6\u6d88"; return; }
        if (source >= 0) loadout[source] = -1;
        // The local loadout changes at once, the flight starts from the confirmed belt choice, and
        // clearing selectedSlot lets the belt fade.
        loadout[selectedSlot] = entry; BeltPoint origin = beltPoint(choice); flightX = origin.x(); flightY = origin.y();
        flightStack = entry < 0 ? ItemStack.f_41583_ : samples.get(entry); flightStarted = System.nanoTime();
        confirmingSlot = selectedSlot; confirmedAt = flightStarted + 450_000_000L; selectedSlot = -1; pendingSource = -1;
        announcement = entry < 0 ? "\u5df2\u6e05\u7a7a\u6837\u677f\u69fd\u4f4d" : "\u6837\u677f\u9009\u62e9\u5df2\u786e\u8ba4"; }

    /**
     * Runs only while a stack is in flight toward a confirming slot; the stack is cleared when the
     * 450 ms flight finishes.
     */
    private void renderFlight(GuiGraphics graphics) {
        if (flightStack.m_41619_() || confirmingSlot < 0) return;
        // Elapsed flight fraction, clamped to 0..1.
        float t = Math.max(0f, Math.min(1f, (System.nanoTime() - flightStarted) / 450_000_000f));
        if (t >= 1f) { flightStack = ItemStack.f_41583_; return; }
        SlotPoint target = slotPoints[confirmingSlot];
        // Linear path from the belt choice to the slot with a 20 px upward arc: at t = 0.5 the
        // icon is 20 px above the midpoint.
        renderIcon(graphics, flightStack, flightX + (target.x() - flightX) * t,
                flightY + (target.y() - flightY) * t - 20f * (float) Math.sin(t * Math.PI),
                target.radius() * 1.28f, 1f);
    }

    /**
     * A fourteen-particle trail flies from the screen centre to the slot during the first 0.9 s of
     * a reveal; the start time is cleared after 1.73 s, ending illumination too.
     */
    private void renderReveal(GuiGraphics graphics, int slot, SlotPoint point) {
        if (revealStarts[slot] == 0L) return; float age = (System.nanoTime() - revealStarts[slot]) / 1.0e9f;
        // Future start times (negative age) draw nothing yet.
        if (age > 1.73f) { revealStarts[slot] = 0L; return; } if (age < 0f || age > .9f) return;
        // Each later particle lags 0.028 of the flight behind the one before it.
        for (int j = 0; j < 14; j++) { float progress = Math.max(0f, age / .9f - j * .028f);
            float x = f_96543_ / 2f + (point.x() - f_96543_ / 2f) * progress;
            float y = f_96544_ / 2f + (point.y() - f_96544_ / 2f) * progress - 20f * (float) Math.sin(progress * Math.PI);
            // Particles 0-4 are 3 px, 5-9 are 2 px and 10-13 are 1 px; alpha falls from 220 to 90.
            int size = Math.max(1, 3 - j / 5); graphics.m_280509_((int) x, (int) y, (int) x + size, (int) y + size, ((220 - j * 10) << 24) | 0x00f8dfb0); }
    }

    /**
     * Preview-only capacity change, clamped to 0..9; it drops selection, belt, keyboard focus and
     * reveals, and keeps page within range.
     */
    private void changeCapacity(int value, boolean reveal) {
        int old = capacity; capacity = Math.max(0, Math.min(9, value)); selectedSlot = -1; beltOrigin = -1;
        beltAmount = 0f; pendingSource = -1; keyboardSlot = -1; java.util.Arrays.fill(revealStarts, 0L);
        page = Math.min(page, pageCount() - 1);
        // When growing, the page jumps to the last orbit, new slots reveal 180 ms apart, and the
        // first slot of each orbit waits 700 ms more: going from 3 to 6, slots 3, 4 and 5 start at
        // +700, +180 and +360 ms.
        if (reveal && capacity > old && !catalogueTarget) { page = (capacity - 1) / 3; for (int i = old; i < capacity; i++)
                revealStarts[i] = System.nanoTime() + (i % 3 == 0 ? 700_000_000L : 0L) + (i - old) * 180_000_000L; }
    }

    /**
     * The transition takes 1.15 s per unit of change, so reversing halfway takes about 0.58 s from
     * the current amount; the result is smoothstepped.
     */
    private float catalogueAmount() { float target = catalogueTarget ? 1f : 0f;
        // The 0.01 s floor avoids dividing by zero when from equals target.
        float duration = Math.max(.01f, Math.abs(target - catalogueFrom) * 1.15f);
        float t = Math.min(1f, (System.nanoTime() - catalogueChangedAt) / (duration * 1e9f)); t = t * t * (3f - 2f * t);
        return catalogueFrom + (target - catalogueFrom) * t; }
    /**
     * Starts from the current amount so a toggle mid-transition reverses smoothly; closing also
     * drops search focus, while opening clears the tooltip panel.
     */
    private void toggleCatalogue() { catalogueFrom = catalogueAmount(); catalogueTarget = !catalogueTarget;
        catalogueChangedAt = System.nanoTime(); details = false; confirmedAt = 0L; flightStack = ItemStack.f_41583_;
        pendingSource = -1; java.util.Arrays.fill(revealStarts, 0L); if (!catalogueTarget) { searchBox.m_93692_(false); m_7522_(null); }
        else tooltipPanel.clear(); }
    /**
     * Query is lowercased with the root locale and stripped, then matched against the item name
     * and, for types 0 and 1, the content tooltip lines.
     */
    private void filterCatalogue() { filteredSamples.clear(); String query = catalogueQuery.toLowerCase(Locale.ROOT).strip();
        for (int i = 0; i < samples.size(); i++) {
            // In view mode only entries the view lists in its catalogue appear.
            if (menuView != null && !menuView.hasCatalogueEntry(sampleEntryIds.get(i))) continue;
            if (catalogueType >= 0 && sampleTypes.get(i) != catalogueType) continue;
            String text = samples.get(i).m_41786_().getString();
            // Tooltip text is only searched when the query is non-empty and the client objects it
            // needs are present.
            if (!query.isEmpty() && f_96541_ != null && f_96541_.f_91074_ != null && sampleTypes.get(i) != 2) {
                NightCubeScreen.ContentTooltip content = NightCubeScreen.contentTooltip(f_96541_.f_91074_, samples.get(i));
                if (content != null) for (Component line : content.lines()) text += " " + line.getString();
            }
            if (query.isEmpty() || text.toLowerCase(Locale.ROOT).contains(query)) filteredSamples.add(i);
        }
        // Any change to the filter collapses cards and scrolls to the top, because row positions
        // change.
        expanded = -1; readingEntry = -1; readingHeight = 0f; catalogueScroll = scrollTarget = 0f; }
    private int catalogueLeft() { return (f_96543_ - catalogueWidth()) / 2; }
    /**
     * The tutorial uses a wider, lower panel than the regular 65% width.
     */
    private int catalogueWidth() { return tutorialDemo ? Math.min(390, f_96543_ - 36) : Math.min(390, (int)(f_96543_ * .65f)); }
    private int catalogueTop() { return tutorialDemo ? Math.max(44, (int)(f_96544_ * .19f) + 60) : Math.max(44, (int)(f_96544_ * .17f)); }
    private int catalogueBottom() { return f_96544_ - 36; }
    private int expandedHeight() { return (int) Math.ceil(readingHeight); }
    /**
     * The first two tooltip lines are skipped, since the row already shows them as name and
     * category; each remaining line is wrapped to the card width, with blank lines kept.
     */
    private List<FormattedCharSequence> expandedLines() {
        if (readingEntry < 0 || f_96541_.f_91074_ == null) return List.of(); NightCubeScreen.ContentTooltip content = sampleContent(readingEntry);
        if (content == null) return List.of(Component.m_237113_("\u865a\u5f71\u6784\u56fe\u793a\u610f\uff0c\u9b42\u9b44\u6548\u679c\u6620\u5c04\u5c1a\u672a\u786e\u5b9a").m_7532_());
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Math.min keeps the sublist start valid when a tooltip has fewer than two lines.
        for (Component line : content.lines().subList(Math.min(2, content.lines().size()), content.lines().size())) {
            List<FormattedCharSequence> wrapped = f_96547_.m_92923_(line, Math.max(32, catalogueWidth() - 56));
            if (wrapped.isEmpty()) lines.add(FormattedCharSequence.f_13691_); else lines.addAll(wrapped); }
        return lines; }
    /**
     * Target height is 10 px per line plus 20 padding (4 lines give 60), reached over 220 ms on a
     * smoothstep; once a collapse completes the card stops being drawn.
     */
    private void updateReading() { if (readingEntry < 0) return; float target = expanded < 0 ? 0f : expandedLines().size() * 10 + 20;
        float progress = Math.min(1f, (System.nanoTime() - readingChangedAt) / 220_000_000f); progress = progress * progress * (3f - 2f * progress);
        readingHeight = readingFromHeight + (target - readingFromHeight) * progress;
        if (expanded < 0 && progress >= 1f) readingEntry = -1; }
    /**
     * Viewport is the list area below the 57 px header; 10 rows of 36 px in a 200 px viewport give
     * a maximum scroll of 160.
     */
    private float maxCatalogueScroll() { int viewport = catalogueBottom() - catalogueTop() - 57;
        if (introduction) return Math.max(0, introductionLines().size() * 12 + 16 - viewport);
        return Math.max(0, filteredSamples.size() * 36 + expandedHeight() - viewport); }
    /**
     * Rows below the reading card are pushed down by its current height.
     */
    private int rowTop(int entry) {
        return catalogueTop() + 57 + filteredSamples.indexOf(entry) * 36 - (int) catalogueScroll
                + (readingEntry >= 0 && filteredSamples.indexOf(entry) > filteredSamples.indexOf(readingEntry) ? expandedHeight() : 0); }
    /**
     * Only the list area below the header is hit-tested, and nothing is hit while the introduction
     * is shown.
     */
    private int catalogueSampleAt(double mouseX, double mouseY) { if (introduction) return -1;
        if (mouseX < catalogueLeft() || mouseX >= catalogueLeft() + catalogueWidth()
                || mouseY < catalogueTop() + 57 || mouseY >= catalogueBottom()) return -1;
        for (int entry : filteredSamples) { int top = rowTop(entry);
            if (mouseY >= top && mouseY < top + 36) return entry; }
        return -1; }
    /**
     * Toggles the entry's card and moves the scroll by the row's shift, so the clicked row stays
     * in place when a card above it collapses.
     */
    private void expandCatalogue(int entry) { int before = rowTop(entry);
        selected = entry; expanded = expanded == entry ? -1 : entry; readingFromHeight = readingEntry == entry ? readingHeight : 0f;
        readingEntry = entry; readingHeight = readingFromHeight; int shift = rowTop(entry) - before;
        // The target is clamped at 0 while the drawn scroll moves by the full shift.
        catalogueScroll += shift; scrollTarget = Math.max(0f, scrollTarget + shift);
        readingChangedAt = System.nanoTime(); confirmedAt = System.nanoTime(); }

    /**
     * shellBottom grows with amount, so the area bounded by it unrolls downward as the catalogue
     * opens.
     */
    private void renderCatalogue(GuiGraphics graphics, int mouseX, int mouseY, float amount) {
        int left = catalogueLeft(), right = left + catalogueWidth(), top = catalogueTop(), bottom = catalogueBottom();
        // Header and tabs are drawn inside the region bounded by shellBottom.
        int shellBottom = top + (int)((bottom - top) * amount); graphics.m_280588_(left - 8, top, right + 8, shellBottom);
        graphics.m_280509_(left - 8, top, right + 8, bottom, -922089709);
        graphics.m_280509_(left, top + 18, right, top + 19, -10330745); graphics.m_280430_(f_96547_, Component.m_237113_("\u6697\u591c\u7acb\u65b9 \u00b7 \u5185\u5bb9\u8be6\u60c5"), left + 9, top + 5, 14340591);
        Component help = Component.m_237115_(introduction ? "nightcube.tutorial.catalogue" : "nightcube.tutorial.intro_link");
        graphics.m_280430_(f_96547_, help, right - f_96547_.m_92852_(help) - 9, top + 5, 11115965);
        String[] labels = { "\u5168\u90e8", "\u5178\u7c4d", "\u79d8\u5377", "\u63d0\u706f" };
        // Tab i is centred at (2i + 1) / 8 of the width; tab 0 highlights when catalogueType is
        // -1.
        for (int i = 0; i < labels.length; i++) { int labelX = left + (2 * i + 1) * catalogueWidth() / 8 - f_96547_.m_92895_(labels[i]) / 2;
            graphics.m_280430_(f_96547_, Component.m_237113_(labels[i]), labelX, top + 23, catalogueType == i - 1 ? 15982522 : 11049663); }
        // The list is skipped until the shell has unrolled past the 57 px header.
        graphics.m_280618_(); if (shellBottom <= top + 57) return;
        graphics.m_280588_(left - 8, top + 57, right + 8, shellBottom);
        if (introduction) { try { List<FormattedCharSequence> body = introductionLines();
                for (int i = 0; i < body.size(); i++) graphics.m_280649_(f_96547_, body.get(i), left + 12,
                        top + 65 + i * 12 - (int) catalogueScroll, 15196654, false); } finally { graphics.m_280618_(); }
            return; }
        int hovered = catalogueSampleAt(mouseX, mouseY);
        // Rows entirely outside the list area are skipped.
        for (int entry : filteredSamples) { int y = rowTop(entry), expandedSpace = expandedHeight();
            int rowBottom = y + 36 + (entry == readingEntry ? expandedSpace : 0);
            if (rowBottom < top + 57 || y > bottom) continue; int type = sampleTypes.get(entry);
            // Accent colour and background depend on type and on whether the row is selected or
            // hovered.
            int accent = type == 1 ? 14260976 : type == 2 ? 9489360 : 7978475; graphics.m_280509_(left, y + 2, right, y + 34, entry == selected || entry == hovered ? -233171669 : -536016103);
            if (entry == selected || entry == hovered) graphics.m_280509_(left, y + 7, left + 2, y + 28, 0xff000000 | accent);
            graphics.m_280480_(samples.get(entry), left + 12, y + 9); NightCubeScreen.ContentTooltip content = sampleContent(entry);
            Component name = content == null ? samples.get(entry).m_41786_() : content.lines().get(0);
            Component category = content == null ? Component.m_237113_(new String[] { "\u5178\u7c4d", "\u79d8\u5377", "\u63d0\u706f" }[sampleTypes.get(entry)]) : content.lines().get(1);
            graphics.m_280430_(f_96547_, name, left + 38, y + 7, 15328243);
            graphics.m_280430_(f_96547_, category, right - f_96547_.m_92852_(category) - 8, y + 8, accent);
            graphics.m_280430_(f_96547_, Component.m_237113_(entry == expanded ? "\u518d\u6b21\u5355\u51fb\u6536\u8d77" : "\u5355\u51fb\u9605\u8bfb\u6697\u591c\u7acb\u65b9\u6548\u679c"), left + 38, y + 21, 10984888);
            // The card is drawn only once it is taller than 1 px.
            if (entry != readingEntry || readingHeight <= 1f) continue; int cardTop = y + 35, cardBottom = cardTop + expandedSpace;
            graphics.m_280588_(left, cardTop, right, cardBottom);
            graphics.m_280509_(left, cardTop, right, cardBottom, -233960423); graphics.m_280509_(left + 38, cardTop, right - 12, cardTop + 1, 0x66000000 | accent);
            // Card text starts 4 px lower and slides up as the card reaches its full height.
            int visibleY = cardTop + 10 + (int)(4f * Math.max(0f, 1f - readingHeight / Math.max(1, expandedLines().size() * 10 + 20)));
            List<FormattedCharSequence> body = expandedLines();
            for (int line = 0; line < body.size(); line++)
                graphics.m_280649_(f_96547_, body.get(line), left + 38, visibleY + line * 10, 15196654, false);
            graphics.m_280618_(); }
        graphics.m_280618_();
        // The thumb is proportional to the visible share: a 200 px track with 200 px of scroll
        // gives a 100 px thumb, with a 14 px minimum.
        if (maxCatalogueScroll() > 0f) { int scrollTop = top + 59, scrollHeight = bottom - scrollTop - 2;
            int thumb = Math.max(14, (int)(scrollHeight * scrollHeight / (scrollHeight + maxCatalogueScroll())));
            int thumbY = scrollTop + (int)((scrollHeight - thumb) * catalogueScroll / maxCatalogueScroll());
            graphics.m_280509_(right + 5, scrollTop, right + 6, bottom, -13621185); graphics.m_280509_(right + 5, thumbY, right + 6, thumbY + thumb, -5531954); }
    }

    /**
     * A negative sample gives the empty-choice text, used by the belt's empty choice.
     */
    private NightCubeScreen.ContentTooltip sampleContent(int sample) {
        if (sample < 0) return new NightCubeScreen.ContentTooltip(
                List.of(Component.m_237115_("nightcube.preview.empty_clear")), TooltipEffectRegistry.Effect.NONE, false);
        // Without the client field checked here, only the name and a grey note are shown.
        if (f_96541_.f_91074_ == null) return new NightCubeScreen.ContentTooltip(List.of(samples.get(sample).m_41786_(),
                        Component.m_237113_("\u8fdb\u5165\u4e16\u754c\u540e\u663e\u793a\u5185\u5bb9\u7269\u6548\u679c").m_130940_(ChatFormatting.GRAY)),
                TooltipEffectRegistry.Effect.NONE, false);
        // Preview type 2 samples get a placeholder tooltip whose third line is picked by the
        // sample's position in the type 2 list, cycling every three.
        if (menuView == null && sampleTypes.get(sample) == 2) return new NightCubeScreen.ContentTooltip(List.of(samples.get(sample).m_41786_(),
                Component.m_237113_("\u62d8\u9b42\u63d0\u706f \u00b7 \u865a\u5f71\u793a\u610f"),
                Component.m_237113_(new String[]{"\u50f5\u5c38\u4ec6\u4ece","\u9ab7\u9ac5\u4ec6\u4ece","\u6028\u7075"}[Math.max(0,choices.get(2).indexOf(sample)) % 3]),
                Component.m_237113_("\u5b9e\u4f53\u6784\u56fe\u6837\u677f\uff1b\u9b42\u9b44\u6548\u679c\u6620\u5c04\u5c1a\u672a\u786e\u5b9a").m_130940_(ChatFormatting.GRAY)), TooltipEffectRegistry.Effect.NONE, false);
        NightCubeScreen.ContentTooltip content = NightCubeScreen.contentTooltip(f_96541_.f_91074_, samples.get(sample));
        if (content != null) return content;
        // Items without registered content get a category line by type; type 2 is only called a
        // lantern for the two lantern items.
        Component category = Component.m_237115_(switch (sampleTypes.get(sample)) {
            case 0 -> "nightcube.copy.category.book"; case 1 -> "nightcube.copy.category.scroll";
            default -> samples.get(sample).m_150930_(ModItems.DARK_ALLOY_LANTERN.get())
                    || samples.get(sample).m_150930_(ModItems.CURSED_METAL_LANTERN.get())
                    ? "nightcube.copy.category.lantern" : "nightcube.copy.category.other"; });
        return new NightCubeScreen.ContentTooltip(List.of(
                samples.get(sample).m_41786_(), category,
                Component.m_237113_("\u5f53\u524d\u7269\u54c1\u6ca1\u6709\u6ce8\u518c\u6697\u591c\u7acb\u65b9\u6548\u679c").m_130940_(ChatFormatting.GRAY)),
                TooltipEffectRegistry.Effect.NONE, false); }

    /**
     * Five localised paragraphs, wrapped to the panel width and each followed by a blank line.
     */
    private List<FormattedCharSequence> introductionLines() { List<FormattedCharSequence> lines = new ArrayList<>();
        for (int paragraph = 0; paragraph < 5; paragraph++) { lines.addAll(f_96547_.m_92923_(
                Component.m_237115_("nightcube.tutorial.intro." + paragraph), Math.max(32, catalogueWidth() - 24)));
            lines.add(FormattedCharSequence.f_13691_); } return lines; }

    /**
     * Belt and preview tooltips describe the sample; satellite tooltips in view mode describe the
     * stack actually in the view's slot.
     */
    private NightCubeTooltipPanel.Request tooltipRequest(int entry, int slot, boolean belt, float x, float y, float radius) {
        if (menuView == null || belt) { NightCubeScreen.ContentTooltip content = sampleContent(entry);
            return content == null ? null : new NightCubeTooltipPanel.Request(entry, slot, belt,
                    entry < 0 ? ItemStack.f_41583_ : samples.get(entry), content, x, y, radius); }
        ItemStack stack = menuView.stack(slot); NightCubeScreen.ContentTooltip content = NightCubeScreen.contentTooltip(f_96541_.f_91074_, stack);
        return content == null ? null : new NightCubeTooltipPanel.Request(entry, slot, false, stack, content, x, y, radius); }

    /**
     * Picks the nearest slot within 1.3 times its radius plus 7 px, ignoring unavailable,
     * unarrived or tiny satellites.
     */
    private int sampleAt(double x, double y) {
        int target = -1;
        double targetDistance = Double.MAX_VALUE;
        for (int slot = 0; slot < capacity; slot++) {
            if (!slotAvailable(slot) || satelliteArrival(slot / 3) < .90f) continue;
            SlotPoint point = slotPoints[slot];
            if (point == null || point.radius() < 2f) continue;
            double distance = Math.hypot(x - point.x(), y - point.y());
            // The check against the best distance so far keeps the nearest candidate.
            if (distance > point.radius() * 1.30f + 7f || distance >= targetDistance) continue;
            boolean empty = loadout[slot] < 0;
            // A filled satellite behind the cube is skipped where the cube covers the point, while
            // empty ones stay clickable there.
            if (!empty && Math.sin(point.angle()) < 0 && NightCubeSceneRenderer.occludes(f_96543_, f_96544_, sceneSeconds(), x, y)) continue;
            target = slot; targetDistance = distance;
        }
        return target;
    }

    /**
     * The tutorial swallows clicks, as does the screen during opening or while the view is busy.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (tutorialDemo) return true;
        NightCubePerformanceTelemetry.input();
        if (openingProgress() < 1f) return true;
        if (menuView != null && menuView.busy()) return true;
        keyboardSlot = -1;
        if (catalogueTarget) {
            // A left click beside the panel closes the catalogue.
            if (button == 0 && (x < catalogueLeft() - 8 || x >= catalogueLeft() + catalogueWidth() + 8)) { toggleCatalogue(); return true; }
            if (button == 0 && catalogueAmount() > .98f) {
                // The right half of the header toggles the introduction and resets the scroll.
                if (y >= catalogueTop() && y < catalogueTop() + 19 && x >= catalogueLeft() + catalogueWidth() / 2
                        && x < catalogueLeft() + catalogueWidth()) { introduction = !introduction; scrollTarget = 0f;
                    catalogueScroll = 0f; searchBox.m_93692_(false); return true; }
                if (!searchBox.m_5953_(x, y)) { searchBox.m_93692_(false); m_7522_(null); }
                if (y >= catalogueTop() + 20 && y < catalogueTop() + 34
                        && x >= catalogueLeft() && x < catalogueLeft() + catalogueWidth()) {
                    // The tab comes from the click's quarter of the width minus one: a click at
                    // 60% gives 2, which filters to type 1.
                    catalogueType = Math.max(0, Math.min(3, (int) ((x - catalogueLeft()) * 4 / catalogueWidth()))) - 1;
                    introduction = false; filterCatalogue(); return true; }
                int entry = catalogueSampleAt(x, y);
                if (entry < 0) return super.m_6375_(x, y, button);
                expandCatalogue(entry); } return true; }
        // Clicks are swallowed while the catalogue is closing.
        if (catalogueAmount() > .05f) return true;
        // Clicking the selected satellite again closes the belt.
        if (button == 0 && selectedSlot >= 0 && sampleAt(x, y) == selectedSlot) { closeBelt(); return true; }
        // Belt clicks commit at once, without waiting for the belt to dock.
        int choice = beltAt(x, y); if (button == 0 && choice >= 0) { commitChoice(choice, false); return true; }
        int slot = sampleAt(x, y);
        // A button 1 click on a slot is passed to the view's toggle.
        if (menuView != null && button == 1 && slot >= 0) { menuView.toggle(slot); return true; }
        // A left click on the cube where no satellite is hit toggles the catalogue.
        if (button == 0 && slot < 0 && NightCubeSceneRenderer.occludes(f_96543_, f_96544_, sceneSeconds(), x, y))
        {
            toggleCatalogue();
            return true;
        }
        if (button == 0 && slot >= 0) { if (slot == selectedSlot) closeBelt(); else selectSlot(slot); return true; }
        return super.m_6375_(x, y, button); }

    @Override
    public boolean m_6050_(double x, double y, double scrolled) {
        if (tutorialDemo) return true;
        NightCubePerformanceTelemetry.input();
        if (openingProgress() < 1f) return true;
        if (menuView != null && menuView.busy()) return true;
        // A zero scroll is left unhandled.
        if (scrolled == 0d) return false;
        if (catalogueTarget) { scrollTarget = Math.max(0f, Math.min(maxCatalogueScroll(), scrollTarget - (float) scrolled * 24f)); return true; }
        if (catalogueAmount() > .05f) return true;
        if (selectedSlot >= 0) cycleBelt(scrolled > 0d ? -1 : 1);
        else {
            // In view mode the page change is requested from the view, and the local page follows
            // on a later projection.
            if (menuView != null) { menuView.requestPage(Math.floorMod(menuView.menu().getCurrentPage()
                        + (scrolled > 0d ? -1 : 1), menuView.menu().getUnlockedPages()));
                java.util.Arrays.fill(revealStarts, 0L); return true; }
            // Preview pages change locally and cancel keyboard focus, flight, pulse and reveals.
            page = Math.floorMod(page + (scrolled > 0d ? -1 : 1), pageCount()); keyboardSlot = -1; flightStack = ItemStack.f_41583_;
            confirmedAt = 0L; java.util.Arrays.fill(revealStarts, 0L); }
        return true; }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (tutorialDemo) return true;
        NightCubePerformanceTelemetry.input();
        if (openingProgress() < 1f && keyCode != 256) return true;
        if (menuView != null && menuView.busy() && keyCode != 256) return true;
        // Confirm keys act only once per press until the release override clears the latch.
        if (keyCode == 257 || keyCode == 335) { if (confirmationHeld) return true; confirmationHeld = true; }
        // Preview-only capacity keys: 295 removes a slot, 296 adds one with a reveal, and 297
        // fills all nine.
        if (menuView == null && (keyCode == 295 || keyCode == 296 || keyCode == 297)) {
            changeCapacity(keyCode == 295 ? capacity - 1 : (keyCode == 296 ? capacity + 1 : 9), keyCode == 296); return true; }
        // While the search box has focus, every key but 256 goes to the superclass.
        if (catalogueTarget && searchBox.m_93696_() && keyCode != 256) return super.m_7933_(keyCode, scanCode, modifiers);
        if (keyCode == 69) { toggleCatalogue(); return true; }
        // Key 256 leaves the introduction, then collapses an open card, and only then closes the
        // catalogue.
        if (keyCode == 256 && catalogueTarget) { if (introduction) { introduction = false; scrollTarget = 0f;
                catalogueScroll = 0f; return true; } if (expanded >= 0) expandCatalogue(expanded); else toggleCatalogue(); return true; }
        // Catalogue navigation cycles the selection with wraparound, backwards for 265 or with
        // shift held, and scrolls the new row to the top.
        if (catalogueTarget) { if (keyCode == 258 || keyCode == 264 || keyCode == 265) { if (filteredSamples.isEmpty()) return true;
                int index = filteredSamples.indexOf(selected);
                selected = filteredSamples.get(Math.floorMod(index + (keyCode == 265 || m_96638_() ? -1 : 1), filteredSamples.size()));
                expanded = -1; readingFromHeight = readingHeight; readingChangedAt = System.nanoTime();
                // Row index * 36 is that row's offset, clamped to the maximum scroll.
                scrollTarget = Math.min(filteredSamples.indexOf(selected) * 36, maxCatalogueScroll()); return true; }
            if (keyCode == 257 || keyCode == 335) { if (filteredSamples.contains(selected)) expandCatalogue(selected); return true; } return true; }
        if (catalogueAmount() > .05f) return true;
        if (keyCode == 256 && pendingSource >= 0) { pendingSource = -1; announcement = "\u5df2\u53d6\u6d88\u79fb\u88c5\uff0c\u539f\u914d\u7f6e\u4fdd\u7559"; return true; }
        if (keyCode == 256 && selectedSlot >= 0) { closeBelt(); return true; }
        if (selectedSlot >= 0) {
            if (keyCode == 257 || keyCode == 335) commitChoice();
            else if (keyCode == 263 || keyCode == 262 || keyCode == 265 || keyCode == 264 || keyCode == 258)
                cycleBelt(keyCode == 263 || keyCode == 265 || m_96638_() ? -1 : 1);
            else if (keyCode == 268 || keyCode == 269) focusBelt(keyCode == 268 ? 0 : choices.get(selectedSlot % 3).size());
            // With a belt open every other key is consumed; 268 jumps to the empty choice and 269
            // to the last entry.
            return true; }
        // Page keys reuse the scroll handler at the screen centre, with 265 and 266 acting as a
        // positive scroll.
        if (keyCode == 265 || keyCode == 264 || keyCode == 266 || keyCode == 267)
            return m_6050_(f_96543_ / 2d, f_96544_ / 2d, keyCode == 265 || keyCode == 266 ? 1d : -1d);
        // Cycles keyboard focus through the slots on the current page; with capacity 4 on page 1
        // there is one slot, and starting from none goes to the first.
        if (keyCode == 258) { if (capacity == 0) return true; keyboardSlot = page * 3 + Math.floorMod(
                (keyboardSlot < 0 ? -1 : keyboardSlot - page * 3) + (m_96638_() ? -1 : 1), Math.min(3, Math.max(1, capacity - page * 3))); return true; }
        // Confirm selects the keyboard slot if it is on the page, else the page's first slot.
        if (keyCode == 257 || keyCode == 335) { if (capacity > 0) selectSlot(keyboardSlot >= page * 3 && keyboardSlot < capacity ? keyboardSlot : page * 3); return true; }
        if (keyCode == 263 || keyCode == 262) { if (capacity == 0) return true;
            // Starting from no focus counts from index 0, so 263 lands on the page's last slot and
            // 262 on its second.
            keyboardSlot = page * 3 + Math.floorMod((keyboardSlot < 0 ? 0 : keyboardSlot - page * 3) + (keyCode == 263 ? -1 : 1),
                    Math.min(3, Math.max(1, capacity - page * 3))); return true; }
        // Remaining keys go to the superclass.
        if (keyCode == 256 && details) { details = false; return true; } return super.m_7933_(keyCode, scanCode, modifiers); }

    @Override public boolean m_7043_() { return false; }
    /**
     * Clears tooltip, belt origin, key latch, flights and reveals, and clears the view when one
     * exists.
     */
    @Override public void m_7861_() { tooltipPanel.clear(); beltOrigin = -1; confirmationHeld = false; flightStack = ItemStack.f_41583_;
        pendingFlightStack = ItemStack.f_41583_; java.util.Arrays.fill(revealStarts, 0L);
        if (menuView != null) menuView.clear(); }
    /**
     * With a close callback the callback runs instead of the superclass method.
     */
    @Override public void m_7379_() { if (closeMenu != null) closeMenu.run(); else super.m_7379_(); }
    /**
     * Any pointer movement hands hover back to the mouse.
     */
    @Override public void m_94757_(double x, double y) { keyboardSlot = -1; super.m_94757_(x, y); }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) { if (keyCode == 257 || keyCode == 335) confirmationHeld = false;
        return super.m_7920_(keyCode, scanCode, modifiers); }
}
