/*
 * Loads the bundled table of exact key relocations once, at class initialisation, and serves it
 * per target together with the spec each move's new key belongs to. Loading rejects malformed
 * paths, unknown targets, an unexpected schema version and duplicates, and wraps every such
 * failure in an IllegalStateException.
 */
package com.renvivel.goeticlegacy.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.Config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Exact key relocations only. */
public final class ConfigKeyMoves {
    public enum Target { COMMON, SERVER, CLIENT, STARTUP }

    public record Move(String oldKey, String newKey, Target target) {
        public Move {
            if (!validPath(oldKey) || !validPath(newKey) || target == null) {
                throw new IllegalArgumentException("Invalid config key move");
            }
        }

        private static boolean validPath(String path) {
            // Accepts dot-separated identifier segments: a.b_1 and _x.y2 pass, while 1a, a..b, a-b
            // and an empty string fail.
            return path != null && path.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*");
        }
    }

    private static final List<Move> ALL = load();

    public static List<Move> all() {
        return ALL;
    }

    public static List<Move> forTarget(Target target) {
        // Keeps the file order, and the returned list is unmodifiable.
        return ALL.stream().filter(move -> move.target() == target).toList();
    }

    static ForgeConfigSpec spec(Target target) {
        return switch (target) {
            case COMMON -> Config.COMMON_SPEC;
            case SERVER -> ServerConfig.SPEC;
            case CLIENT -> ClientConfig.CLIENT_SPEC;
            case STARTUP -> ConfigFiles.startupSpec();
        };
    }

    static ForgeConfigSpec spec(Move move) {
        // Common moves resolve their spec from the new key through Config.specForKey; every other
        // target maps to a single spec.
        return move.target() == Target.COMMON ? Config.specForKey(move.newKey()) : spec(move.target());
    }

    private static List<Move> load() {
        try (InputStream input = ConfigKeyMoves.class.getResourceAsStream("/goeticlegacy/config-key-moves.json")) {
            if (input == null) throw new IllegalStateException("Missing config key migration resource");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schemaVersion").getAsInt() != 1) throw new IllegalArgumentException("Unknown config migration version");
            var moves = new ArrayList<Move>();
            var old = new HashSet<String>();
            var destinations = new HashSet<String>();
            for (var element : root.getAsJsonArray("moves")) {
                var entry = element.getAsJsonObject();
                // The new key is canonicalised before validation, while the old key is kept
                // exactly as written.
                var move = new Move(entry.get("oldKey").getAsString(), ConfigObjectLayout.canonical(entry.get("newKey").getAsString()), Target.valueOf(entry.get("target").getAsString()));
                // An old key may appear only once across all targets, while a new key must be
                // unique only within its target, so COMMON:a.b and CLIENT:a.b may coexist.
                if (!old.add(move.oldKey()) || !destinations.add(move.target() + ":" + move.newKey()))
                    throw new IllegalArgumentException("Duplicate config key move " + move);
                moves.add(move);
            }
            return List.copyOf(moves);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read bundled config key migrations", exception);
        }
    }

    private ConfigKeyMoves() {
    }
}
