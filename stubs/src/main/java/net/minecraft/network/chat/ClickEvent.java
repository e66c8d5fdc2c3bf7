// Stand-in for net.minecraft.network.chat.ClickEvent (host/library type; only what the mod uses).
package net.minecraft.network.chat;

import java.util.Locale;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent other && other.action == action && java.util.Objects.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(action, value);
    }

    /**
     * Unlike the library's actions, these carry no allowed-from-server flag, which the library
     * sets false for open_file.
     */
    public enum Action {
        OPEN_URL,
        OPEN_FILE,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        CHANGE_PAGE,
        COPY_TO_CLIPBOARD;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Action getByName(String name) {
            for (Action action : values()) {
                if (action.getName().equals(name)) return action;
            }
            return null;
        }
    }
}
