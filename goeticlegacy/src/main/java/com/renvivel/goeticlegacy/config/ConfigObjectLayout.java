package com.renvivel.goeticlegacy.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;

/** Applies versioned moves of config keys from an old path to one or more new paths. */
final class ConfigObjectLayout {
	/**
	 * oldKey is one source path; newKeys lists every destination it fans out to and is never
	 * empty.
	 */
	record Move(String oldKey, List<String> newKeys) {
	}

	/**
	 * The table is read once, at class initialization; if loading fails, every use of this class
	 * fails.
	 */
	private static final List<Move> MOVES = load();

	static List<Move> all() {
		return MOVES;
	}

	/** Returns the single new key for a moved key, or the key itself if it was not moved. */
	static String canonical(String key) {
		// Sources are unique, so the first match is the only one.
		for (Move move : MOVES) {
			if (!move.oldKey().equals(key)) continue;
			// A key that fans out to several destinations has no single canonical name, so callers
			// must handle each destination themselves.
			if (move.newKeys().size() != 1) {
				throw new IllegalArgumentException("Shared config key needs explicit fan-out: " + key);
			}
			return move.newKeys().get(0);
		}
		return key;
	}

	/** Rejects an old value that fails the spec of any destination it would be moved to. */
	static void validateSource(UnmodifiableConfig raw, ForgeConfigSpec spec) {
		for (Move move : MOVES) {
			for (String target : move.newKeys()) {
				// Only destinations that resolve to a leaf value spec are checked. An old value
				// must pass the range of every such destination, not just one.
				Object definition = ConfigMigration.checkedPath(spec.getSpec(), target);
				if (definition instanceof ForgeConfigSpec.ValueSpec leaf) {
					Object value = ConfigMigration.checkedPath(raw, move.oldKey());
					// An absent old value is not an error and is left alone.
					if (value != null && !leaf.test(value)) {
						throw new IllegalArgumentException("Invalid old config " + move.oldKey());
					}
				}
			}
		}
	}

	/** Copies each old value to every destination defined in the spec that is still unset. */
	static void apply(CommentedConfig into, ForgeConfigSpec spec) {
		for (Move move : MOVES) {
			for (String target : move.newKeys()) {
				if (!(ConfigMigration.checkedPath(spec.getSpec(), target)
						instanceof ForgeConfigSpec.ValueSpec)) {
					continue;
				}
				Object value = ConfigMigration.checkedPath(into, move.oldKey());
				if (value == null) {
					continue;
				}
				Object current = ConfigMigration.checkedPath(into, target);
				// An explicit value already at the destination wins. A differing old value is only
				// logged, and the old key is not removed here.
				if (current == null) {
					into.set(target, value);
				} else if (!Objects.equals(current, value)) {
					LogUtils.getLogger().warn(
						"Goetic config layout conflict: explicit {}={} wins over {}={}; complete original retained",
						target, current, move.oldKey(), value);
				}
			}
		}
	}

	/** Loads and strictly validates the versioned JSON move table. */
	private static List<Move> load() {
		try (InputStream input = ConfigObjectLayout.class
			.getResourceAsStream("/goeticlegacy/config-object-layout.json")) {
			if (input == null) throw new IllegalStateException("Missing object config layout");
			JsonObject data = JsonParser.parseReader(new InputStreamReader(
				input, StandardCharsets.UTF_8)).getAsJsonObject();
			// A missing field or a wrong JSON shape throws here and is wrapped by the catch below,
			// like every other load error.
			if (data.get("schemaVersion").getAsInt() != 1) {
				throw new IllegalArgumentException("Unknown object layout version");
			}
			ArrayList<Move> result = new ArrayList<>();
			HashSet<String> old = new HashSet<>();
			HashSet<String> destinations = new HashSet<>();
			for (JsonElement element : data.getAsJsonArray("moves")) {
				JsonObject row = element.getAsJsonObject();
				String source = row.get("oldKey").getAsString();
				ArrayList<String> targets = new ArrayList<>();
				for (JsonElement item : row.getAsJsonArray("newKeys")) {
					String target = item.getAsString();
					// A destination may appear only once in the whole table, so no two moves ever
					// write the same key. A row that moves a key onto itself is rejected.
					if (!valid(target) || target.equals(source) || !destinations.add(target)) {
						throw new IllegalArgumentException("Invalid or duplicate object target " + target);
					}
					targets.add(target);
				}
				// A row with no newKeys is rejected. Targets are checked first, so a bad row may
				// be reported by its target.
				if (!valid(source) || !old.add(source) || targets.isEmpty()) {
					throw new IllegalArgumentException("Invalid object source " + source);
				}
				result.add(new Move(source, List.copyOf(targets)));
			}
			// No key may be both a source and a destination. For example, a->b together with b->c
			// is rejected, so one pass in any order gives the same result.
			if (!Collections.disjoint(old, destinations)) {
				throw new IllegalArgumentException("Chained object moves are unsupported");
			}
			return List.copyOf(result);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load object config layout", e);
		}
	}

	/** Returns whether a config path is a dot-separated list of Java-identifier-like parts. */
	private static boolean valid(String key) {
		// "spells.geomancy.crystallization" matches; "a..b", "1a" and the empty string do not.
		return key.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*");
	}

	private ConfigObjectLayout() {
	}
}
