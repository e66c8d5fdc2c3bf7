/*
 * Keeps a client-side copy of the illager training list the server sends for the local player, and
 * uses it to build the illager scroll tooltip body in one of three modes picked by modifier keys:
 * a paged history of trained entity types, the current reward percentages, or the base text.
 * receive stores the snapshot along with the player and level it belongs to. The tooltip and tick
 * handlers trust it only while that same live player object is in that same level, and clear it
 * otherwise, on login and on logout. The tick handler turns history pages with Z and X, but only
 * shortly after the history view was drawn on the current screen.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.common.item.curios.scroll.IllagerScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.illager.IllagerTrainingMath;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipLayout;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.network.scroll.PacketIllagerTraining;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class IllagerTrainingTooltip {
    /**
     * Prefix for the history view's translation keys; a suffix such as "unknown", "page" or
     * "entry" is appended where it is used.
     */
    private static final String KEY = "tooltip.goeticlegacy.illager_training.";
    private static final int PAGE_SIZE = 8;
    /**
     * Milliseconds after the last history render during which page keys still act.
     */
    private static final long HOVER_GRACE_MS = 250L;

    /**
     * Latest training data for the local player; null until a packet arrives and again after
     * clear.
     */
    private static Snapshot snapshot;
    /**
     * Compared by identity with the current player and level, so a new player object or level
     * makes the snapshot stale.
     */
    private static Player owner;
    private static Level level;
    /**
     * Zero-based history page; history and tick both keep it within the page count.
     */
    private static int page;
    /**
     * Key states from the previous tick, so holding a key turns only one page.
     */
    private static boolean nextHeld;
    private static boolean previousHeld;
    /**
     * Long.MIN_VALUE marks that the history view has not been drawn since the last clear.
     */
    private static long lastHover = Long.MIN_VALUE;
    private static Screen hoveredScreen;

    private record Snapshot(
            UUID player,
            boolean corrected,
            List<ResourceLocation> trained) {
    }

    private IllagerTrainingTooltip() {
    }

    /**
     * Ignores the packet when there is no local player or it names another player. Null ids and
     * duplicates are dropped in first-seen order, so [a, b, a, null] becomes [a, b]. The page
     * resets only when the player or the list changes, so a resend of the same list leaves the
     * reader on their page.
     */
    public static void receive(PacketIllagerTraining packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !player.m_20148_().equals(packet.player())) {
            return;
        }
        LinkedHashSet<ResourceLocation> unique = new LinkedHashSet<>(packet.trained());
        unique.remove(null);
        List<ResourceLocation> trained = List.copyOf(unique);
        if (snapshot == null || !snapshot.player().equals(packet.player())
                || !snapshot.trained().equals(trained)) {
            page = 0;
        }
        snapshot = new Snapshot(packet.player(), packet.corrected(), trained);
        owner = player;
        level = player.m_9236_();
    }

    private static void clear() {
        snapshot = null;
        owner = null;
        level = null;
        page = 0;
        previousHeld = false;
        nextHeld = false;
        lastHover = Long.MIN_VALUE;
        hoveredScreen = null;
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Acts only on illager scroll stacks. known requires the same live player object, the same
     * level and a matching UUID before any snapshot data is shown.
     */
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (!(event.getItemStack().m_41720_() instanceof IllagerScrollItem)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ArrayList<Component> body = new ArrayList<>();
        boolean known = minecraft.f_91074_ != null && minecraft.f_91074_ == owner
                && minecraft.f_91074_.m_9236_() == level
                && minecraft.f_91074_.m_6084_() && snapshot != null
                && minecraft.f_91074_.m_20148_().equals(snapshot.player());
        // Records when and on which screen the history was drawn; tick uses these to decide
        // whether page keys apply.
        if (Screen.m_96639_()) {
            lastHover = Util.m_137550_();
            hoveredScreen = minecraft.f_91080_;
            if (known) {
                history(body, snapshot.trained());
            } else {
                body.add(Component.m_237115_(KEY + "unknown")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            }
        } else if (Screen.m_96638_()) {
            String prefix = "tooltip.goeticlegacy.illager_scrow.current_";
            body.add(Component.m_237115_(prefix + "title"));
            // Rewards use the trained count only when the snapshot is marked corrected, and zero
            // otherwise. rewards stays null when unknown and is only read on the known branches
            // below.
            IllagerTrainingMath.Rewards rewards = known
                    ? IllagerTrainingMath.rewards(snapshot.corrected() ? snapshot.trained().size() : 0)
                    : null;
            Component unknown = Component.m_237115_("tooltip.goeticlegacy.tooltip_state.unknown")
                    .m_130940_(ChatFormatting.GOLD);
            body.add(Component.m_237110_(prefix + "damage", known
                    ? percent(rewards.playerDamage()) : unknown));
            body.add(Component.m_237110_(prefix + "health", known
                    ? percent(rewards.playerHealth()) : unknown));
            body.add(Component.m_237110_(prefix + "spell", known
                    ? percent(rewards.spellDamage()) : unknown));
            body.add(Component.m_237110_(prefix + "servant", known
                    ? percent(rewards.servantDamage()) : unknown));
        } else {
            BookScrollTooltipText.appendBase("illager_scrow", body);
            // With protection off, the base line keyed default_2 is swapped in place for the
            // protection_off line, keeping its position in the body.
            if (!IllagerScrollItem.protectionEnabled(event.getItemStack())) {
                for (int i = 0; i < body.size(); i++) {
                    if (body.get(i).m_214077_() instanceof TranslatableContents text
                            && text.m_237508_().equals("tooltip.goeticlegacy.illager_scrow.default_2")) {
                        body.set(i, Component.m_237115_(
                                "tooltip.goeticlegacy.illager_scrow.protection_off"));
                    }
                }
            }
            if (known && snapshot.corrected()) {
                BookScrollTooltipText.appendCorrection("illager_scrow", body);
            }
        }
        BookScrollTooltipLayout.insertBody(event.getToolTip(), body);
    }

    /**
     * Converts a fraction to a percent rounded to four decimals with trailing zeros stripped: 0.5
     * gives "50%", 0.123456 gives "12.3456%". Positive values below 0.0001 would round to "0", so
     * they use three significant digits instead: 0.0000003 becomes 0.00003, shown as "3.00e-05%".
     */
    private static Component percent(double amount) {
        double value = amount * 100.0;
        if (value > 0.0 && value < 0.0001) {
            return Component.m_237113_(String.format(Locale.ROOT, "%.3g%%", value)).m_130940_(ChatFormatting.GOLD);
        }
        return Component.m_237113_(BigDecimal.valueOf(value)
                .setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString() + "%").m_130940_(ChatFormatting.GOLD);
    }

    /**
     * Re-clamps page before drawing because the list may have shrunk since the page was set. With
     * 17 entries there are 3 pages, and page index 2 shows only index 16, numbered 17.
     */
    private static void history(List<Component> lines, List<ResourceLocation> trained) {
        lines.add(Component.m_237115_(KEY + "history_note")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        if (trained.isEmpty()) {
            lines.add(Component.m_237115_(KEY + "empty")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            return;
        }
        int pages = pages(trained.size());
        page = Math.max(0, Math.min(page, pages - 1));
        lines.add(Component.m_237110_(KEY + "page",
                        Component.m_237113_(Integer.toString(page + 1)).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(Integer.toString(pages)).m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.DARK_PURPLE));
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, trained.size());
        for (int index = start; index < end; index++) {
            lines.add(Component.m_237110_(KEY + "entry", index + 1,
                            entityName(trained.get(index)))
                    .m_130940_(ChatFormatting.GOLD));
        }
        lines.add(Component.m_237115_(KEY + "navigation")
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Uses the translated entity name when the type is registered and its description key has a
     * translation; otherwise it shows the raw id.
     */
    private static Component entityName(ResourceLocation id) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type != null && I18n.m_118936_(type.m_20675_())) {
            return Component.m_237115_(type.m_20675_());
        }
        return Component.m_237113_(id.toString());
    }

    /**
     * Ceiling division with a minimum of one page: 0 or 8 entries give 1 page, 9 give 2.
     */
    private static int pages(int size) {
        return Math.max(1, (size - 1) / PAGE_SIZE + 1);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player, any leftover snapshot is dropped.
        if (minecraft.f_91074_ == null) {
            if (snapshot != null) {
                clear();
            }
            return;
        }
        // Uses the same checks as known in tooltip, so data tied to an old player, level or UUID
        // is discarded within one tick.
        if (snapshot != null && (minecraft.f_91074_ != owner || minecraft.f_91074_.m_9236_() != level
                || !minecraft.f_91074_.m_6084_()
                || !minecraft.f_91074_.m_20148_().equals(snapshot.player()))) {
            clear();
        }
        long window = minecraft.m_91268_().m_85439_();
        // Keys are read straight from the window every tick rather than through key events.
        boolean next = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_Z) == GLFW.GLFW_PRESS;
        boolean previous = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS;
        // Page turning only applies while the history tooltip was shown on this screen very recently.
        if (snapshot != null && Screen.m_96639_()
                && minecraft.f_91080_ != null && minecraft.f_91080_ == hoveredScreen
                && lastHover != Long.MIN_VALUE
                && Util.m_137550_() - lastHover <= HOVER_GRACE_MS) {
            int total = pages(snapshot.trained().size());
            // Pages turn only on the press edge, and not while both keys are down; the moves stop
            // at the first and last pages.
            if (next && !nextHeld && !previous) {
                page = Math.min(page + 1, total - 1);
            }
            if (previous && !previousHeld && !next) {
                page = Math.max(page - 1, 0);
            }
        }
        // Held states update every tick, even outside the hover window, so a key already down when
        // hovering starts does not turn a page.
        nextHeld = next;
        previousHeld = previous;
    }
}
