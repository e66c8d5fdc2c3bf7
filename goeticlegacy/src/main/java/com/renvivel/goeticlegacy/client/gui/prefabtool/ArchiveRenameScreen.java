/*
 * Lets the user rename a blueprint archive entry, using a text box prefilled with its displayName
 * plus Done and Cancel buttons. Done calls submit, which strips the text and ignores it if empty.
 * Otherwise it sends a RENAME PacketMutateBlueprintArchive carrying the entry's design, its
 * recordId parsed as a UUID, its revision and the new name, then returns to the parent screen.
 * Cancel and m_7379_ go back to the parent without sending anything.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveAction;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveEntry;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketMutateBlueprintArchive;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ArchiveRenameScreen extends Screen {

    private final Screen parent;
    private final BlueprintArchiveEntry entry;
    private EditBox name;

    ArchiveRenameScreen(Screen parent, BlueprintArchiveEntry entry) {
        super(Component.m_237115_("gui.goeticlegacy.blueprint_archive.rename"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        // Positions come from the screen centre: the 200-wide box is centred, and the buttons sit
        // 20 pixels below the centre.
        this.name = new EditBox(this.f_96547_, cx - 100, cy - 10, 200, 20, this.f_96539_);
        this.name.m_94199_(256);
        this.name.m_94144_(entry.displayName());
        this.m_142416_(this.name);
        this.m_264313_(this.name);
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> submit())
                .m_252794_(cx - 105, cy + 20).m_253046_(100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> this.m_7379_())
                .m_252794_(cx + 5, cy + 20).m_253046_(100, 20).m_253136_());
    }

    private void submit() {
        // Because the text is stripped first, a name made only of whitespace counts as empty, and
        // Done then leaves the screen open with nothing sent.
        String value = this.name.m_94155_().strip();
        if (value.isEmpty()) {
            return;
        }
        // UUID.fromString throws IllegalArgumentException if recordId is not in UUID form.
        ModNetwork.INSTANCE.sendToServer(new PacketMutateBlueprintArchive(
                BlueprintArchiveAction.RENAME,
                entry.design(),
                UUID.fromString(entry.recordId()),
                entry.revision(),
                value
        ));
        // The switch back to the parent happens only after the packet has been sent.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The title is drawn 38 pixels above the centre, clear of the box that starts 10 pixels
        // above it.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 38, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Shared by the Cancel button, so closing the screen returns to the parent without sending
        // a rename.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
