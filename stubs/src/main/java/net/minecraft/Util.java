// Stand-in for net.minecraft.Util (host/library type; only what the mod uses).
package net.minecraft;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

public class Util {
    /**
     * This is an unbounded pool of daemon threads in this stub, unlike Minecraft, whose main
     * worker executor is a fork-join pool sized from the processor count.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO"));

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static <T> T m_137469_(T value, Consumer<T> initializer) {
        initializer.accept(value);
        return value;
    }

    public static long m_137550_() {
        return m_137569_() / 1000000L;
    }

    public static long m_137569_() {
        return System.nanoTime();
    }

    /** Caches the function's result per argument. */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return argument -> cache.computeIfAbsent(argument, function);
    }

    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    public static Executor m_183992_() {
        return IO;
    }

    /**
     * There is no Solaris check here, so such a system gives UNKNOWN in this stub, unlike
     * Minecraft, which has its own SOLARIS constant for it.
     */
    public static OS m_137581_() {
        String name = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** Showing a file in the desktop's file browser is not done here. */
        public void m_137644_(File file) {
        }
    }
}
