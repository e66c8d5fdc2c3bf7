// Stand-in for net.minecraft.client.gui.components.EditBox (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field: value, cursor and selection, length limit, responder and edit state. */
public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 14737632;
    private int textColorUneditable = 7368816;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /**
     * Empty in this stub, whereas the game's EditBox advances its cursor-blink counter on each
     * tick.
     */
    public void m_94120_() {
    }

    /**
     * The text is not checked against a filter here, while the game's EditBox keeps the old value
     * when its filter rejects the new text.
     */
    public void m_94144_(String text) {
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94196_(value.length());
        m_94208_(cursorPos);
        onValueChange(value);
    }

    public String m_94155_() {
        return value;
    }

    /**
     * Inserted text is not stripped of disallowed characters in this stub, unlike the game, which
     * filters it before inserting.
     */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        this.value = new StringBuilder(value).replace(start, end, insert).toString();
        m_94196_(start + insert.length());
        m_94208_(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start != end) {
            this.value = new StringBuilder(value).delete(start, end).toString();
            m_94196_(start);
            m_94208_(cursorPos);
            onValueChange(value);
        }
    }

    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            this.value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public int m_94207_() {
        return cursorPos;
    }

    public void m_94196_(int pos) {
        this.cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void m_94208_(int pos) {
        this.highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94205_(int color) {
        this.textColorUneditable = color;
    }

    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public int m_94210_() {
        return bordered ? f_93618_ - 8 : f_93618_;
    }

    public boolean m_94204_() {
        return isVisible() && m_93696_() && isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            if (isEditable) {
                m_94164_(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        // Modifiers are ignored here, whereas in the game Shift extends the selection, Ctrl moves
        // or deletes by word, and Ctrl+A/C/V/X select all, copy, paste and cut.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 263 -> {
                m_94196_(cursorPos - 1);
                m_94208_(cursorPos);
            }
            case 262 -> {
                m_94196_(cursorPos + 1);
                m_94208_(cursorPos);
            }
            case 268 -> {
                m_94196_(0);
                m_94208_(cursorPos);
            }
            case 269 -> {
                m_94196_(value.length());
                m_94208_(cursorPos);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_5953_(mouseX, mouseY);
        if (canLoseFocus || inside) {
            m_93692_(inside);
        }
        return inside && button == 0;
    }
}
