/*
 * Lists up to 1024 .nbt files from the blueprint export directory in a scrollable four-row list
 * and lets the player pick one to import. reload rereads the directory and clears the selection, a
 * row click sets the selected path, and updateButton keeps the import button enabled only while a
 * path is selected. Importing passes the path to BlueprintImportSender.begin and then returns to
 * the parent screen.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** File picker for blueprint files in the export directory. */
public final class BlueprintImportScreen extends Screen {
    /**
     * The panel is 300 by 196; rows are 24 high with a 21-pixel box, and four are shown at a time
     * from top+32.
     */
    private static final int WIDTH = 300, HEIGHT = 196, ROW_HEIGHT = 24, ROWS = 4;
    private final Screen parent;
    private List<Path> files = List.of();
    /**
     * Null when no file is chosen; render compares it to each row's path by equality to pick the
     * highlight.
     */
    private Path selected;
    private int scroll;
    private Button importButton;

    public BlueprintImportScreen(Screen parent) {
        super(Component.m_237115_("gui.goeticlegacy.blueprint_archive.import_title"));
        this.parent = parent;
    }

    /**
     * reload runs before the buttons are built, so on first open it finds importButton null, and
     * the final updateButton call sets the button's state.
     */
    @Override
    protected void m_7856_() {
        reload();
        int left = (f_96543_ - WIDTH) / 2, top = (f_96544_ - HEIGHT) / 2;
        importButton = m_142416_(Button.m_253074_(Component.m_237115_(
                "gui.goeticlegacy.blueprint_archive.import"), button -> {
                    // The click does nothing unless a file is chosen; otherwise the import starts
                    // and the screen closes to the parent.
                    if (selected != null) {
                        com.renvivel.goeticlegacy.client.prefab.BlueprintImportSender.begin(selected);
                        m_7379_();
                    }
                }).m_252987_(left + 10, top + HEIGHT - 28, 130, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_(
                "gui.goeticlegacy.blueprint_archive.refresh"), button -> reload())
                .m_252987_(left + WIDTH - 140, top + HEIGHT - 28, 130, 20).m_253136_());
        // Passes the export directory as a File to the platform call.
        m_142416_(Button.m_253074_(Component.m_237115_(
                "gui.goeticlegacy.blueprint_archive.open_folder"), button -> net.minecraft.Util.m_137581_()
                .m_137644_(com.renvivel.goeticlegacy.client.prefab.BlueprintImportSender.exportDirectory().toFile()))
                .m_252987_(left + 10, top + HEIGHT - 52, WIDTH - 20, 20).m_253136_());
        updateButton();
    }

    /**
     * Creates the export directory if needed, then keeps regular files whose names end in .nbt
     * (case-sensitive), sorted by name ignoring case and capped at 1024. Any exception, such as a
     * failed create or listing, leaves an empty list.
     */
    private void reload() {
        try {
            Path root = com.renvivel.goeticlegacy.client.prefab.BlueprintImportSender.exportDirectory();
            Files.createDirectories(root);
            // Try-with-resources closes the directory stream that Files.list opens.
            try (var stream = Files.list(root)) {
                files = stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(".nbt"))
                        .sorted(java.util.Comparator.comparing(path -> path.getFileName().toString(),
                                String.CASE_INSENSITIVE_ORDER))
                        .limit(1024L).toList();
            }
        } catch (Exception ignored) { files = List.of(); }
        // Clears the selection and scroll because the old path may be gone, which also disables
        // the import button.
        selected = null; scroll = 0; updateButton();
    }

    private void updateButton() {
        if (importButton != null) importButton.f_93623_ = selected != null;
    }

    /**
     * Rows are drawn before the widgets, so the buttons paint over the list. Scroll is clamped to
     * 0..size-4; for example, 6 files give 0..2.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - WIDTH) / 2, top = (f_96544_ - HEIGHT) / 2;
        graphics.m_280509_(left, top, left + WIDTH, top + HEIGHT, 0xEE161821);
        graphics.m_280509_(left, top, left + WIDTH, top + 1, 0xFF81739F);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 9, 0xFFF1EAF9);
        int maximum = Math.max(0, files.size() - ROWS);
        scroll = Mth.m_14045_(scroll, 0, maximum);
        for (int row = 0; row < ROWS; row++) {
            int index = scroll + row;
            if (index >= files.size()) break;
            Path file = files.get(index);
            int y = top + 32 + row * ROW_HEIGHT;
            boolean hovered = mouseX >= left + 10 && mouseX < left + WIDTH - 10
                    && mouseY >= y && mouseY < y + ROW_HEIGHT - 3;
            graphics.m_280509_(left + 10, y, left + WIDTH - 10, y + ROW_HEIGHT - 3,
                    Objects.equals(selected, file) ? 0xCC55496B : hovered ? 0xAA34303D : 0x88302B35);
            // Names are cut to 266 pixels (WIDTH-34) and start 6 pixels inside the row box.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(file.getFileName().toString(), WIDTH - 34),
                    left + 16, y + 7, 0xFFF1EAF9, false);
        }
        if (files.isEmpty()) graphics.m_280653_(f_96547_, Component.m_237115_(
                "gui.goeticlegacy.blueprint_archive.no_files"), f_96543_ / 2, top + 84, 0xFF8D8792);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The row index is scroll plus (mouseY-top)/24 over the 96-pixel list area; clicks past the
     * last file fall through to the buttons.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int left = (f_96543_ - WIDTH) / 2, top = (f_96544_ - HEIGHT) / 2 + 32;
        if (mouseX >= left + 10 && mouseX < left + WIDTH - 10
                && mouseY >= top && mouseY < top + ROWS * ROW_HEIGHT) {
            int index = scroll + ((int) mouseY - top) / ROW_HEIGHT;
            if (index < files.size()) { selected = files.get(index); updateButton(); return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per wheel event with a positive delta scrolling up, clamped the same way
        // as in render.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, Math.max(0, files.size() - ROWS));
        return true;
    }

    /**
     * Reached both by closing and after an import starts; either way the parent screen is shown.
     */
    @Override public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(parent); }
}
