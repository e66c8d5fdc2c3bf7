/*
 * Turns a ServantPreview into styled text lines and draws them as panels that fade with an
 * animation progress value. panel and rosterDetails share panelLines, which drops the owner line
 * when no owner resolves and the slots line for single-slot servants. tooltip lists the type too,
 * and always includes owner and slots lines. The panel alpha follows the radial screen's text
 * rule: 0 at zero progress, otherwise clamped to 4..255. status compares the preview's recovery
 * tick with the client level's game time, and uses time 0 when no level is loaded.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ServantInfoRenderer
{
    private ServantInfoRenderer()
    {
    }

    /**
     * Returns an empty list for a null preview. Otherwise every field gets a line, with the owner
     * falling back to a placeholder name.
     */
    public static List<Component> tooltip(ServantPreview preview, int row, int column)
    {
        List<Component> lines = new ArrayList<>();
        if (preview == null)
        {
            return lines;
        }
        lines.add(preview.name().m_6881_().m_130938_(style -> style.m_131136_(true).m_178520_(0x00E8C96A)));
        lines.add(Component.m_237113_(preview.type().toString()).m_130938_(style -> style.m_178520_(0x777777)));
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.health", one(preview.health()), one(preview.maxHealth())));
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.attack", one(preview.attack())));
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.armor", one(preview.armor())));
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.owner", preview.ownerName()));
        // Converts zero-based coordinates for display, so row 0, column 3 reads as 1, 4.
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.position", row + 1, column + 1));
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.slots", preview.width()));
        lines.add(status(preview));
        return lines;
    }

    public static void panel(GuiGraphics guiGraphics, ServantPreview preview, int x, int y, int width, int row, int column)
    {
        panel(guiGraphics, preview, x, y, width, row, column, 1.0F);
    }

    public static void panel(GuiGraphics guiGraphics, ServantPreview preview, int x, int y, int width, int row, int column, float progress)
    {
        List<Component> lines = panelLines(preview, row, column);
        // For example, progress 0.5 gives alpha 128, while 0.01 rounds to 3 and is raised to 4.
        int alpha = progress <= 0f ? 0 : Math.max(4, Math.min(255, Math.round(255F * progress)));
        // The background peaks at alpha 181 and is truncated rather than rounded, so progress 0.5
        // gives 90.
        int surface = Math.max(0, Math.min(255, (int) (181F * progress)));
        // Height is 14 px of padding plus 11 px per line, so six lines give 80.
        int height = 14 + lines.size() * 11;
        guiGraphics.m_280509_(x, y, x + width, y + height, (surface << 24) | 0x181224);
        guiGraphics.m_280637_(x, y, width, height, (alpha << 24) | 0x80649d);
        // The background and border are drawn first. Only the text is skipped at zero alpha.
        if (alpha == 0)
        {
            return;
        }
        int lineY = y + 7;
        for (Component line : lines)
        {
            guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, line, x + 7, lineY, (alpha << 24) | 0xE6DDF0, false);
            lineY += 11;
        }
    }

    public static void rosterDetails(GuiGraphics guiGraphics, ServantPreview preview, int x, int y, int width, int row, int column)
    {
        // Same lines as the panel but without the name. Text is drawn opaque with no background,
        // each line cut to the given width.
        List<Component> lines = panelLines(preview, row, column, false);
        int lineY = y;
        for (Component line : lines)
        {
            // Works on the plain string, so per-line styling such as the combat colour is lost
            // once clipped.
            String clipped = Minecraft.m_91087_().f_91062_.m_92834_(line.getString(), width);
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, clipped, x, lineY, 0xFFE6DDF0, false);
            lineY += 11;
        }
    }

    private static List<Component> panelLines(ServantPreview preview, int row, int column)
    {
        return panelLines(preview, row, column, true);
    }

    private static List<Component> panelLines(ServantPreview preview, int row, int column, boolean includeName)
    {
        List<Component> lines = new ArrayList<>();
        if (preview == null)
        {
            return lines;
        }
        if (includeName)
        {
            lines.add(preview.name().m_6881_().m_130938_(style -> style.m_131136_(true).m_178520_(0x00E8C96A)));
        }
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.health", one(preview.health()), one(preview.maxHealth())));
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.combat", one(preview.attack()), one(preview.armor())).m_130938_(style -> style.m_178520_(0x00CFC4D8)));
        // Unlike tooltip, an unresolved owner simply omits the line.
        Component owner = preview.resolvedOwnerName();
        if (owner != null)
        {
            lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.owner", owner));
        }
        lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.position", row + 1, column + 1).m_130938_(style -> style.m_178520_(0x00AAA0B4)));
        // The slot count only appears for servants that take more than one column.
        if (preview.width() > 1)
        {
            lines.add(Component.m_237110_("gui.goeticlegacy.myriad.info.slots", preview.width()));
        }
        lines.add(status(preview));
        return lines;
    }

    public static Component summary(ServantPreview preview)
    {
        if (preview == null)
        {
            return Component.m_237119_();
        }
        // Name followed by two spaces and "health/max", for example "Zombie  12.0/20.0".
        return preview.name().m_6881_().m_7220_(Component.m_237113_("  " + one(preview.health()) + "/" + one(preview.maxHealth())));
    }

    public static Component summaryHealth(ServantPreview preview)
    {
        return preview == null ? Component.m_237119_() : Component.m_237113_(one(preview.health()) + " / " + one(preview.maxHealth()));
    }

    /**
     * Fixed 55-pixel plate with three centred rows at y + 7, 22 and 37. It draws nothing at all
     * for a null preview.
     */
    public static void hoverPanel(GuiGraphics guiGraphics, ServantPreview preview, int x, int y, int width, float progress)
    {
        if (preview == null)
        {
            return;
        }

        int alpha = progress <= 0F ? 0 : Math.max(4, Math.min(255, Math.round(255F * progress)));
        // Plate alpha tops out at 150, lighter than the main panel's 181, and is rounded.
        int plateAlpha = Math.max(0, Math.min(255, Math.round(150F * progress)));
        int height = 55;
        guiGraphics.m_280509_(x, y, x + width, y + height, (plateAlpha << 24) | 0x181224);
        guiGraphics.m_280637_(x, y, width, height, (alpha << 24) | 0x80649D);
        if (alpha == 0)
        {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;

        // Trims the name to width − 14 so it stays inside the border; width 108 leaves 94 pixels.
        String name = font.m_92834_(preview.name().getString(), width - 14);
        guiGraphics.m_280137_(font, name, x + width / 2, y + 7, (alpha << 24) | 0xFFE7A0);

        Component health = Component.m_237110_("gui.goeticlegacy.myriad.info.health", one(preview.health()), one(preview.maxHealth()));
        guiGraphics.m_280653_(font, health, x + width / 2, y + 22, (alpha << 24) | 0xE6DDF0);

        Component state = status(preview);
        guiGraphics.m_280653_(font, state, x + width / 2, y + 37, (alpha << 24) | 0xC8BBD2);
    }

    private static Component status(ServantPreview preview)
    {
        long now = Minecraft.m_91087_().f_91073_ == null ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        // The wounded label only wins while recovery is still pending. A wounded flag with an
        // expired recovery tick shows as ready.
        if (preview.wounded() && preview.recoveryUntil() > now)
        {
            return Component.m_237110_("gui.goeticlegacy.myriad.info.wounded", seconds(preview.recoveryUntil() - now));
        }
        if (preview.recoveryUntil() > now)
        {
            return Component.m_237110_("gui.goeticlegacy.myriad.info.recovering", seconds(preview.recoveryUntil() - now));
        }
        return Component.m_237115_("gui.goeticlegacy.myriad.info.ready");
    }

    private static long seconds(long ticks)
    {
        // Ticks to whole seconds, rounded up at 20 ticks per second. 21 ticks gives 2, 20 gives 1,
        // and 0 gives 0. Negative input clamps to 0.
        return Math.max(0L, (ticks + 19L) / 20L);
    }

    private static String one(double value)
    {
        // Locale.ROOT keeps "." as the decimal mark. NaN, which attack and armor return for a
        // missing attribute, and infinities print as a dash.
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.1f", value) : "—";
    }
}
