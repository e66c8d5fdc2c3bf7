// Stand-in for net.minecraft.client.gui.screens.inventory.BookViewScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/** A book reader: the pages of its book access and the current page. */
public class BookViewScreen extends Screen {
    private BookAccess bookAccess;
    private int currentPage;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.m_237119_());
        this.bookAccess = bookAccess;
    }

    public void m_98288_(BookAccess bookAccess) {
        this.bookAccess = bookAccess;
        this.currentPage = Math.max(0, Math.min(currentPage, bookAccess.m_5732_() - 1));
    }

    public boolean m_98275_(int page) {
        int clamped = Math.max(0, Math.min(page, bookAccess.m_5732_() - 1));
        if (clamped != currentPage) {
            currentPage = clamped;
            return true;
        }
        return false;
    }

    /** Page Up turns a page back and Page Down one forward, as the book's page buttons do; other keys as any screen's. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 266) {
            m_7811_();
            return true;
        }
        if (keyCode == 267) {
            m_7815_();
            return true;
        }
        return false;
    }

    protected void m_7811_() {
        if (currentPage > 0) {
            currentPage--;
        }
    }

    protected void m_7815_() {
        if (currentPage < bookAccess.m_5732_() - 1) {
            currentPage++;
        }
    }

    public interface BookAccess {
        int m_5732_();

        FormattedText m_7303_(int page);
    }
}
