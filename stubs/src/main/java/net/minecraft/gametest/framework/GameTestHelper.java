// Stand-in for net.minecraft.gametest.framework.GameTestHelper (host/library type; only what the mod uses).
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel m_177100_() {
        return level;
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Only sets a flag; the game's version finishes the running test.
     */
    public void m_177412_() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }
}
