/*
 * Migrates retired core settings from older config data into the current canonical layout, driven
 * by a bundled JSON table read once when the class initialises. The validate methods check old
 * values, under their key and aliases, for type and range. apply and applyGatedNumbers compute new
 * values into the target config, and a value already present there always takes precedence over a
 * computed one. The report methods only log which old options no longer take effect. The table
 * sections used are rules, aliases, withdrawn, gatedNumbers and retired.
 */
package com.renvivel.goeticlegacy.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;

final class ConfigCoreChanges {
    /**
     * Loaded in the static initialiser, so a missing resource or a wrong schema version surfaces
     * as ExceptionInInitializerError on first use of the class, and the class stays unusable
     * afterwards.
     */
    private static final JsonObject DATA = load();

    private static JsonObject load() {
        try (InputStream input = ConfigCoreChanges.class.getResourceAsStream("/goeticlegacy/config-core-changes.json")) {
            if (input == null) throw new IllegalStateException("Missing core config changes");
            var data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only schema version 1 is understood; any other number aborts loading.
            if (data.get("schemaVersion").getAsInt() != 1) throw new IllegalArgumentException("Unknown core config changes");
            return data;
        } catch (IOException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Fails on the first bad old value with IllegalArgumentException. Rules whose canonical key is
     * not a ValueSpec in this spec, such as a section or a key belonging to another file, are
     * skipped, the same test apply uses.
     */
    static void validateSource(UnmodifiableConfig source, ForgeConfigSpec spec) {
        for (var element : DATA.getAsJsonArray("rules")) {
            var rule = element.getAsJsonObject();
            var definition = ConfigMigration.checkedPath(spec.getSpec(), ConfigObjectLayout.canonical(rule.get("newKey").getAsString()));
            if (!(definition instanceof ForgeConfigSpec.ValueSpec value)) continue;
            // Rename rules copy the old value unchanged, so their factors must pass the
            // destination spec's own test; factors of other rules are range-checked against min
            // and max in the factor entry.
            var exact = rule.get("kind").getAsString().equals("rename");
            for (var factor : rule.getAsJsonArray("factors"))
                validateFactor(source, factor.getAsJsonObject(), exact ? value : null, false);
            if (rule.has("gates")) {
                var gates = rule.getAsJsonObject("gates");
                for (var key : gates.getAsJsonArray("keys")) {
                    // Gate keys carry no range, so a factor holding just the key is built and
                    // checked only for being Boolean.
                    var factor = new JsonObject();
                    factor.addProperty("key", key.getAsString());
                    validateFactor(source, factor, null, true);
                }
                // The gate's numeric factor is range-checked like any other factor.
                validateFactor(source, gates.getAsJsonObject("factor"), null, false);
            }
        }
    }

    /**
     * Checks the withdrawn options of one target under their key and every alias, skipping absent
     * paths. A boolean row needs a Boolean value; any other type needs a number inside the row's
     * min and max.
     */
    static void validateWithdrawn(UnmodifiableConfig source, String target) {
        for (var element : DATA.getAsJsonArray("withdrawn")) {
            var row = element.getAsJsonObject();
            if (!row.get("target").getAsString().equals(target)) continue;
            var paths = new ArrayList<String>();
            paths.add(row.get("key").getAsString());
            row.getAsJsonArray("aliases").forEach(alias -> paths.add(alias.getAsString()));
            for (var path : paths) {
                var value = ConfigMigration.checkedPath(source, path);
                if (value == null) continue;
                var type = row.get("type").getAsString();
                if (type.equals("boolean")) {
                    if (!(value instanceof Boolean))
                        throw new IllegalArgumentException("Invalid retired boolean " + path);
                    continue;
                }
                var number = checkedNumber(value, row, path);
                // An int row also needs an integral value: 3.0 passes while 2.5 throws.
                if (type.equals("int") && number != Math.rint(number))
                    throw new IllegalArgumentException("Invalid retired integer " + path);
            }
        }
    }


    /**
     * Looks the key up directly, then through the aliases of every withdrawn row whose key
     * matches. The first non-null value wins, and null means the option is absent everywhere.
     */
    private static Object oldValue(UnmodifiableConfig source, String oldKey) {
        var value = ConfigMigration.checkedPath(source, oldKey);
        if (value != null) return value;
        for (var element : DATA.getAsJsonArray("withdrawn")) {
            var row = element.getAsJsonObject();
            if (!row.get("key").getAsString().equals(oldKey)) continue;
            for (var alias : row.getAsJsonArray("aliases")) {
                value = ConfigMigration.checkedPath(source, alias.getAsString());
                if (value != null) return value;
            }
        }
        return null;
    }

    /** Imports each historical enable/value pair atomically into the selected canonical scalar. */
    static void applyGatedNumbers(List<ConfigMigration.InputSource> sources, CommentedConfig into, ForgeConfigSpec spec,
            CommentedConfig evidence) {
        // Sources are visited in list order, and the first one holding either half of a pair is
        // converted. Later sources are only compared and logged, and so is every source when into
        // already held the canonical value.
        for (var element : DATA.getAsJsonArray("gatedNumbers")) {
            var row = element.getAsJsonObject();
            var historyKey = row.get("newKey").getAsString();
            var canonicalKey = ConfigObjectLayout.canonical(historyKey);
            var definition = ConfigMigration.checkedPath(spec.getSpec(), canonicalKey);
            if (!(definition instanceof ForgeConfigSpec.ValueSpec scalar)) continue;
            var explicit = ConfigMigration.checkedPath(into, canonicalKey);
            var alreadyConverted = explicit != null;
            Path selectedSource = null;
            // When into already holds the canonical value, the first source that itself contains
            // the canonical key is remembered only to name it in the conflict warning; it stays
            // null if no source has it.
            if (alreadyConverted) for (var source : sources)
                if (ConfigMigration.checkedPath(source.data(), canonicalKey) != null) {
                    selectedSource = source.path();
                    break;
                }
            for (var source : sources) {
                var enabled = oldValue(source.data(), row.get("enabled").getAsString());
                var value = oldValue(source.data(), row.get("value").getAsString());
                // Neither half of the pair exists in this source.
                if (enabled == null && value == null) continue;
                // enabled=false forces 0 regardless of value; otherwise a missing value takes the
                // row default and a present value is used as is. For example, enabled=true with no
                // value and default 4 gives 4.0, and enabled=false with value 7 gives 0.
                var damage = Boolean.FALSE.equals(enabled) ? 0D : value == null ? row.get("default").getAsDouble()
                        : ((Number) value).doubleValue();
                // Integer-typed scalars receive the value cast to int, which truncates toward zero
                // (2.9 becomes 2); other scalars receive the double.
                Object converted = scalar.getDefault() instanceof Integer ? (Object) (int) damage : damage;
                // Validated before the precedence check, so an out-of-range pair in a losing
                // source still aborts the import.
                if (!scalar.test(converted))
                    throw new IllegalArgumentException("Invalid converted value " + canonicalKey);
                if (alreadyConverted) {
                    var current = ConfigMigration.checkedPath(into, canonicalKey);
                    // explicit is fixed before the loop, so when it is null the current value came
                    // from an earlier source in this same loop.
                    if (((Number) current).doubleValue() != damage)
                        LogUtils.getLogger().warn(
                                "Goetic config pair conflict at {}: {} {} from {} wins; ignored conversion {} from {} retained. Explicit new canonical precedes all old pairs; otherwise the highest-priority complete source wins.",
                                canonicalKey, explicit == null ? "higher-priority old source" : "explicit new canonical",
                                current, selectedSource, converted, source.path());
                    continue;
                }
                // Marks the pair done, so the remaining sources only take the comparison branch
                // above.
                alreadyConverted = true;
                selectedSource = source.path();
                into.set(canonicalKey, converted);
                // Evidence is keyed by the historical newKey rather than the canonical key, and it
                // records which halves of the pair were present.
                evidence.set(historyKey + ".converted", converted);
                evidence.set(historyKey + ".source", source.path().toString());
                evidence.set(historyKey + ".enabledPresent", enabled != null);
                evidence.set(historyKey + ".valuePresent", value != null);
                if (enabled != null) evidence.set(historyKey + ".enabled", enabled);
                if (value != null) evidence.set(historyKey + ".value", value);
                LogUtils.getLogger().info(
                        "Goetic config pair {} imported from {} as {}; original pair retained", canonicalKey,
                        source.path(), converted);
            }
        }
    }

    /**
     * Warns once, listing every withdrawn key of this target that still has a value directly or
     * through an alias. Keys that are the enabled or value half of any gatedNumbers pair are left
     * out, because applyGatedNumbers imports those.
     */
    static void reportWithdrawn(UnmodifiableConfig source, String target, Path retained) {
        var keys = new ArrayList<String>();
        for (var element : DATA.getAsJsonArray("withdrawn")) {
            var row = element.getAsJsonObject();
            var key = row.get("key").getAsString();
            if (!row.get("target").getAsString().equals(target)) continue;
            var participatesInPair = false;
            // Scans all pairs, not only those tied to this target.
            for (var gate : DATA.getAsJsonArray("gatedNumbers")) {
                var g = gate.getAsJsonObject();
                participatesInPair |= key.equals(g.get("enabled").getAsString())
                        || key.equals(g.get("value").getAsString());
            }
            if (!participatesInPair && oldValue(source, key) != null)
                keys.add(key);
        }
        if (!keys.isEmpty())
            LogUtils.getLogger().warn(
                    "Goetic withdrawn options {}: old custom values no longer apply; internal defaults or local session diagnostics now apply. Complete source retained in {}",
                    keys, retained);
    }

    /**
     * Collects the key plus the oldKey of every alias entry that maps onto it, then checks each
     * present path in one of three modes. A gate requires a Boolean, a destination spec applies
     * its own test, and otherwise the factor's min and max range applies.
     */
    private static void validateFactor(UnmodifiableConfig source, JsonObject factor, ForgeConfigSpec.ValueSpec destination,
            boolean gate) {
        var key = factor.get("key").getAsString();
        var paths = new ArrayList<String>();
        paths.add(key);
        for (var alias : DATA.getAsJsonArray("aliases")) {
            var row = alias.getAsJsonObject();
            if (row.get("newKey").getAsString().equals(key)) paths.add(row.get("oldKey").getAsString());
        }
        for (var path : paths) {
            var value = ConfigMigration.checkedPath(source, path);
            if (value == null) continue;
            if (gate) {
                if (!(value instanceof Boolean)) throw new IllegalArgumentException("Invalid gate " + path);
            } else if (destination != null) {
                if (!destination.test(value)) throw new IllegalArgumentException("Invalid old config " + path);
            } else checkedNumber(value, factor, path);
        }
    }

    /**
     * Does nothing for an empty source. Each rule yields one value for its canonical key: a rename
     * copies the first factor's old key verbatim, and other rules multiply scale, every factor, an
     * enabled gate factor and an optional external base.
     */
    static void apply(Path configDirectory, UnmodifiableConfig source, CommentedConfig into, ForgeConfigSpec spec)
            throws IOException {
        if (source.isEmpty()) return;
        // Alias values are staged under their new key, preferring a value already at the new key
        // over the old key, so that number() and the gate lookups can reach old names.
        var aliases = CommentedConfig.inMemory();
        for (var alias : DATA.getAsJsonArray("aliases")) {
            var row = alias.getAsJsonObject();
            var oldKey = row.get("oldKey").getAsString();
            var key = row.get("newKey").getAsString();
            var value = ConfigMigration.checkedPath(source, key);
            if (value == null) value = ConfigMigration.checkedPath(source, oldKey);
            if (value != null) aliases.set(key, value);
        }
        for (var element : DATA.getAsJsonArray("rules")) {
            var rule = element.getAsJsonObject();
            var key = ConfigObjectLayout.canonical(rule.get("newKey").getAsString());
            var definition = ConfigMigration.checkedPath(spec.getSpec(), key);
            if (!(definition instanceof ForgeConfigSpec.ValueSpec target)) continue;
            Object converted;
            if (rule.get("kind").getAsString().equals("rename")) {
                // Only the first factor is read for a rename, straight from source with no alias
                // or canonical lookup. A missing key leaves converted null, and the rule is
                // skipped below.
                var oldKey = rule.getAsJsonArray("factors").get(0).getAsJsonObject().get("key").getAsString();
                converted = ConfigMigration.checkedPath(source, oldKey);
                if (converted != null && !target.test(converted))
                    throw new IllegalArgumentException("Invalid old config " + oldKey);
            } else {
                // BigDecimal.valueOf goes through the decimal string of each double, so scale 0.1
                // times factor 3 gives exactly 0.3 rather than 0.30000000000000004.
                var multiplier = BigDecimal.valueOf(rule.get("scale").getAsDouble());
                for (var factor : rule.getAsJsonArray("factors"))
                    multiplier = multiplier.multiply(BigDecimal.valueOf(number(source, aliases, factor.getAsJsonObject())));
                if (rule.has("gates")) {
                    var group = rule.getAsJsonObject("gates");
                    // Gates default to enabled, since an absent gate key counts as true; the gate
                    // factor is dropped only when some present gate is false.
                    var enabled = true;
                    for (var gate : group.getAsJsonArray("keys")) {
                        var value = ConfigMigration.checkedPath(source, ConfigObjectLayout.canonical(gate.getAsString()));
                        if (value == null) value = ConfigMigration.checkedPath(source, gate.getAsString());
                        if (value == null) value = ConfigMigration.checkedPath(aliases, gate.getAsString());
                        if (value != null && !(value instanceof Boolean))
                            throw new IllegalArgumentException("Invalid gate " + gate);
                        enabled &= value == null || (Boolean) value;
                    }
                    // Read and range-checked even when a gate is off, so an invalid gate factor
                    // still throws.
                    var gateValue = number(source, aliases, group.getAsJsonObject("factor"));
                    if (enabled) multiplier = multiplier.multiply(BigDecimal.valueOf(gateValue));
                }
                // Placed before the external import, so an explicit value also leaves the external
                // file unread and unarchived.
                if (ConfigMigration.checkedPath(into, key) != null) continue; // The new canonical wins completely.
                if (rule.has("external")) {
                    var external = rule.getAsJsonObject("external");
                    var file = configDirectory.resolve(external.get("file").getAsString());
                    var base = external.get("default").getAsDouble();
                    // A missing file or key keeps the row default. A file that exists is archived
                    // under the goeticlegacy directory after reading, even when the key is absent.
                    if (Files.exists(file)) {
                        var data = ConfigMigration.readToml(file);
                        var path = new ArrayList<String>();
                        external.getAsJsonArray("path").forEach(entry -> path.add(entry.getAsString()));
                        var value = data.getRaw(path);
                        if (value != null) base = checkedNumber(value, external, file + ":" + path);
                        ConfigMigration.archive(file, configDirectory.resolve("goeticlegacy"));
                    }
                    LogUtils.getLogger().info(
                            "Goetic one-time damage import {}: external base {} from {} (missing key/file uses verified dependency default)",
                            key, base, file);
                    multiplier = multiplier.multiply(BigDecimal.valueOf(base));
                }
                // For example, scale 2, factors 1.5 and 3, an enabled gate factor 0.5 and external
                // base 4 give 2×1.5×3×0.5×4 = 18.
                converted = multiplier.stripTrailingZeros().doubleValue();
            }
            // Null is only possible for a rename whose old key is absent.
            if (converted == null) continue;
            if (!target.test(converted))
                throw new IllegalArgumentException("Converted value is outside the new range at " + key + ": " + converted);
            // For multiplied rules existing is always null here because of the earlier skip, so
            // the conflict warning can only come from rename rules.
            var existing = ConfigMigration.checkedPath(into, key);
            if (existing == null) into.set(key, converted);
            else if (!Objects.equals(existing, converted))
                LogUtils.getLogger().warn(
                        "Goetic core config conflict at {}: explicit new value {} wins over converted {}; old input retained",
                        key, existing, converted);
        }
    }

    /**
     * Lookup order is canonical key, then raw key, then the staged aliases. The factor default is
     * returned unchecked when all three are absent, while a found value must pass checkedNumber.
     */
    private static double number(UnmodifiableConfig source, UnmodifiableConfig aliases, JsonObject factor) {
        var key = factor.get("key").getAsString();
        var value = ConfigMigration.checkedPath(source, ConfigObjectLayout.canonical(key));
        if (value == null) value = ConfigMigration.checkedPath(source, key);
        if (value == null) value = ConfigMigration.checkedPath(aliases, key);
        return value == null ? factor.get("default").getAsDouble() : checkedNumber(value, factor, key);
    }

    /**
     * Bounds are inclusive and come from whichever JSON object is passed: a factor, a withdrawn
     * row or an external entry. With min 0 and max 10, 10 passes, while 10.5, NaN, infinity or any
     * non-Number such as a string throws.
     */
    private static double checkedNumber(Object value, JsonObject rule, String key) {
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() < rule.get("min").getAsDouble()
                || number.doubleValue() > rule.get("max").getAsDouble())
            throw new IllegalArgumentException("Invalid old numeric config " + key + ": " + value);
        return number.doubleValue();
    }

    /**
     * Unlike the withdrawn report, only the exact key is checked, with no aliases, and nothing is
     * filtered by target.
     */
    static void reportRetired(UnmodifiableConfig source, Path retained) {
        var keys = new ArrayList<String>();
        for (var item : DATA.getAsJsonArray("retired")) {
            var key = item.getAsJsonObject().get("key").getAsString();
            if (ConfigMigration.checkedPath(source, key) != null) keys.add(key);
        }
        if (!keys.isEmpty())
            LogUtils.getLogger().warn(
                    "Goetic retired public options {}. Authored internal defaults now apply; old custom values no longer apply. Exact originals and unknown fields are retained in {}",
                    keys, retained);
    }

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private ConfigCoreChanges() {
    }

}
