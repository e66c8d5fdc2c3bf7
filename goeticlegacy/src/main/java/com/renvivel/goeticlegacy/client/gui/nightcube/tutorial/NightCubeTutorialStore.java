/*
 * Persists one tutorial state as a small JSON file, keyed by a SHA-256 hash of the world or server
 * identity plus the UUID from mc.f_91074_.m_20148_(). current builds the store, load reads and
 * validates the file into a state through its clamping constructor, and save writes it back. A
 * null path makes load return a fresh state and save do nothing. Any load failure, or any save
 * failure, sets warned, which logs once and stops all later saves to this path, so an unreadable
 * file is not replaced.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Owns one private tutorial preference per local singleplayer world or server membership. */
public final class NightCubeTutorialStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(NightCubeTutorialStore.class);
    private final Path path;
    /**
     * Set after the first failure; it limits logging to one warning and disables save from then
     * on.
     */
    private boolean warned;

    public NightCubeTutorialStore(Path path) {
        this.path = path;
    }

    public static NightCubeTutorialStore current(Minecraft mc) {
        if (mc.f_91074_ == null) return new NightCubeTutorialStore(null);
        String world;
        // The local: and server: prefixes keep a local save path and a server address from hashing
        // alike; the address is lowercased with Locale.ROOT so differently cased entries map to
        // the same file.
        if (mc.m_91092_() != null) world = "local:" + mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        else if (mc.m_91089_() != null) world = "server:" + mc.m_91089_().f_105363_.toLowerCase(Locale.ROOT);
        else return new NightCubeTutorialStore(null);
        try {
            // Hashing gives a fixed 64-character hex file name whatever characters the path or
            // address contains.
            String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((world + "\n" + mc.f_91074_.m_20148_()).getBytes(StandardCharsets.UTF_8)));
            return new NightCubeTutorialStore(mc.f_91069_.toPath().resolve("config/goeticlegacy/nightcube-tutorial/" + key + ".json"));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    public NightCubeTutorialState load() {
        if (path == null || !Files.isRegularFile(path)) return new NightCubeTutorialState();
        try {
            // Files over 1 MiB are rejected before being read into memory.
            if (Files.size(path) > 1_048_576L) throw new IllegalArgumentException("Oversized tutorial preference");
            JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // A missing field makes json.get return null and the getter throw; that exception,
            // like parse errors, lands in the catch below.
            if (json.get("version").getAsInt() != NightCubeTutorialState.VERSION) throw new IllegalArgumentException("Unknown tutorial preference version");
            ArrayList<String> seen = new ArrayList<>();
            for (JsonElement id : json.getAsJsonArray("seen")) seen.add(id.getAsString());
            return new NightCubeTutorialState(json.get("node").getAsInt(), json.get("seconds").getAsDouble(),
                    json.get("done").getAsBoolean(), json.get("skipped").getAsBoolean(), seen);
        } catch (Exception failure) {
            warn(failure);
            warned = true;
            return new NightCubeTutorialState();
        }
    }

    public void save(NightCubeTutorialState state) {
        // After a load or save failure nothing is written, leaving the existing file in place.
        if (path == null || warned) return;
        Path temporary = null;
        try {
            Files.createDirectories(path.getParent());
            JsonObject json = new JsonObject();
            json.addProperty("version", NightCubeTutorialState.VERSION);
            json.addProperty("node", state.node());
            json.addProperty("seconds", state.seconds());
            json.addProperty("done", state.done());
            json.addProperty("skipped", state.skipped());
            JsonArray seen = new JsonArray();
            state.seen().forEach(seen::add);
            json.add("seen", seen);
            // The temporary file sits in the target directory so the move stays on one file system
            // and can be atomic.
            temporary = Files.createTempFile(path.getParent(), "tutorial-", ".tmp");
            Files.writeString(temporary, json.toString());
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException fallback) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception failure) {
            warn(failure);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            if (temporary != null) try {
                Files.deleteIfExists(temporary);
            } catch (IOException failure) {
                warn(failure);
            }
        }
    }

    private void warn(Exception failure) {
        // SLF4J fills the placeholder with the path and logs the trailing exception with its stack
        // trace.
        if (!warned) LOGGER.warn("NightCube tutorial preference unavailable: {}", path, failure);
        warned = true;
    }
}
