/*
 * Migrates Goetic configuration from older layouts into the current Forge TOML files and local
 * JSON files, and keeps a hash-named backup of each source it reads. prepareGameplay gathers the
 * common sources through commonInputs in a fixed priority order. It spreads them over every
 * gameplay spec, with each existing target taking precedence, then applies key moves and core
 * changes, validates against the spec, and writes only files whose content changed. prepareToml
 * does the same for one named spec, drawing on the live target, retained inputs, legacy files,
 * default templates and moved keys. Merging keeps the first value seen and logs later
 * disagreements, and failures are rethrown as IllegalStateException.
 */
package com.renvivel.goeticlegacy.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Static-only helper with no instance state. All state it shares between calls lives on disk under
 * the config base: the targets, the retained inputs under migration-inputs, and the
 * content-addressed backups under migration-backups.
 */
public final class ConfigMigration {
    /**
     * Path, relative to the config base, of the retained union of all common sources. commonInputs
     * reads it back as the last non-legacy source, and prepareToml merges it into common.toml
     * after the live target.
     */
    public static final String COMMON_INPUT = "goeticlegacy/migration-inputs/common-v1.toml";
    /**
     * Retained union of client inputs, rewritten by prepareToml for client.toml and merged back on
     * later runs after the live target, so the live target's values win.
     */
    public static final String CLIENT_INPUT = "goeticlegacy/migration-inputs/client-v1.toml";
    /**
     * Retained gated-number evidence filled by ConfigCoreChanges.applyGatedNumbers;
     * prepareGameplay rewrites it only when a run produced some evidence.
     */
    public static final String GATED_INPUT = "goeticlegacy/migration-inputs/gated-v1.toml";

    private ConfigMigration() {
    }

    /**
     * Builds one candidate per gameplay file before writing any of them, then archives, saves the
     * retained inputs, reports and writes. The method is synchronized on the class, so concurrent
     * calls run one after another; prepareToml does not take this lock.
     */
    public static synchronized void prepareGameplay(Path base) {
        // Backups and reports go under this folder, which the failure message also names.
        Path directory = base.resolve("goeticlegacy");
        try {
            // Passing true runs validateGameplaySource on each source before it is merged, so a
            // bad value fails with the path of the file that holds it.
            CommonInputs inputs = commonInputs(base, true);
            // Targets are written only after the loop, so a validation failure for any gameplay
            // file leaves every gameplay target unwritten.
            Map<ConfigFiles.GameplayFile, CommentedConfig> candidates = new LinkedHashMap<>();
            // Exact bytes of each existing target; these are archived only once the run is known
            // to produce output.
            Map<Path, byte[]> originals = new LinkedHashMap<>();
            // A single evidence table shared by all gameplay files; applyGatedNumbers adds to it
            // on each iteration.
            CommentedConfig gatedEvidence = CommentedConfig.inMemory();
            for (ConfigFiles.GameplayFile file : ConfigFiles.gameplay()) {
                // validate checks only keys this spec defines and skips the rest, so entries meant
                // for other gameplay files pass here.
                validate(inputs.data(), file.spec().getSpec(), new ArrayList<>());
                Path target = base.resolve(file.path());
                CommentedConfig merged = CommentedConfig.inMemory();
                Map<String, Path> origins = new HashMap<>();
                // The existing target is merged first, so its explicit values win over every
                // common source; a disagreement is logged, not thrown.
                if (Files.exists(target)) {
                    originals.put(target, Files.readAllBytes(target));
                    mergeToml(merged, readToml(target), List.of(), target, origins);
                }
                // Keys taken from the common inputs are recorded in origins under the
                // retained-input path, while inputs.origins() keeps the real per-file origin used
                // in moved-key messages.
                mergeToml(merged, inputs.data(), List.of(), base.resolve(COMMON_INPUT), origins);
                ConfigObjectLayout.apply(merged, file.spec());
                // Only moves whose spec is this file's spec are applied here; the other moves are
                // handled on their own file's iteration.
                for (ConfigKeyMoves.Move move : ConfigKeyMoves.forTarget(ConfigKeyMoves.Target.COMMON)) {
                    if (ConfigKeyMoves.spec(move) != file.spec()) {
                        continue;
                    }
                    ForgeConfigSpec.ValueSpec definition = moveDefinition(file.spec(), move);
                    // The old value is read from the combined common inputs rather than from
                    // merged, so it reflects the source layout before any move.
                    Object source = checkedPath(inputs.data(), move.oldKey());
                    if (source != null && !definition.test(source)) {
                        throw new IllegalArgumentException("Invalid old config " + move.oldKey());
                    }
                    Object current = checkedPath(merged, move.newKey());
                    // An empty new key takes the old value. When both exist and differ, the
                    // current value stays and a warning is logged. For example, if the target
                    // holds 2 under the new key and the old key holds 3, 2 is kept and the old
                    // key's file is named as ignored. Equal values pass silently.
                    if (current == null && source != null) {
                        merged.set(move.newKey(), source);
                    } else if (source != null && !java.util.Objects.equals(current, source)) {
                        movedConflict(move, origins.get(move.newKey()), inputs.origins().get(move.oldKey()));
                    }
                }
                ConfigCoreChanges.apply(base, inputs.data(), merged, file.spec());
                // Puts the source read from this very target first (for example common.toml when
                // it is also the target), followed by the other sources in their read order.
                List<InputSource> ordered = new ArrayList<>();
                inputs.sources().stream().filter(s -> s.path().equals(target)).forEach(ordered::add);
                inputs.sources().stream().filter(s -> !s.path().equals(target)).forEach(ordered::add);
                ConfigCoreChanges.applyGatedNumbers(ordered, merged, file.spec(), gatedEvidence);
                // Checked again because the moves and core changes can add values that the first
                // validation never saw.
                validate(merged, file.spec().getSpec(), new ArrayList<>());
                // knownOnly drops keys outside the spec before correct fills or fixes values. The
                // second knownOnly rebuilds the result in spec order, which the ordered comparison
                // below relies on.
                CommentedConfig active = knownOnly(merged, file.spec().getSpec());
                file.spec().correct(active);
                candidates.put(file, knownOnly(active, file.spec().getSpec()));
            }
            // A fresh setup has no sources and no existing targets, so nothing is archived,
            // retained or written.
            if (inputs.data().isEmpty() && originals.isEmpty()) {
                return;
            }
            // The backup name comes from the file name and a hash of the content, so a target
            // already archived by commonInputs with the same bytes maps to the same backup and is
            // not duplicated.
            for (var original : originals.entrySet()) {
                archiveBytes(original.getValue(), original.getKey().getFileName().toString(), directory);
            }
            // saveRetainedInputs writes only when the value map differs from the file already
            // retained.
            saveCommonInputs(base, inputs.data());
            if (!gatedEvidence.isEmpty()) {
                Path retained = base.resolve(GATED_INPUT);
                // Merged after this run's evidence, so retained values only fill keys this run did
                // not produce, and any conflicts are logged.
                if (Files.exists(retained)) {
                    mergeToml(gatedEvidence, readToml(retained), List.of(), retained);
                }
                saveRetainedInputs(base, GATED_INPUT, gatedEvidence);
            }
            ConfigCoreChanges.reportWithdrawn(inputs.data(), "COMMON", directory);
            ConfigCoreChanges.reportRetired(inputs.data(), directory);
            // contains with a dotted string looks up the nested key night_cube →
            // flightProtectionBlacklist.
            if (inputs.data().contains("night_cube.flightProtectionBlacklist")) {
                LogUtils.getLogger().warn(
                    "Goetic retired night_cube.flightProtectionBlacklist; flight no longer changes native permissions. "
                        + "Original input retained in {}",
                    directory);
            }
            for (var candidate : candidates.entrySet()) {
                Path target = base.resolve(candidate.getKey().path());
                CommentedConfig data = candidate.getValue();
                // Skips a target when there is nothing to create, or when the file already reads
                // back equal to the candidate in both values and key order, so unchanged files are
                // not rewritten.
                if ((data.isEmpty() && !Files.exists(target))
                    || (Files.exists(target) && sameOrderedValues(readToml(target), data))) {
                    continue;
                }
                // Each target is replaced atomically on its own; the set of gameplay files is not
                // written as one unit.
                atomicWrite(target, toml(data));
                LogUtils.getLogger().info(
                    "Goetic config split to {}; explicit target values win; complete source and unknown fields retained in {}",
                    target, directory);
            }
        } catch (IOException | RuntimeException ex) {
            // Validation errors arrive here as RuntimeException and are wrapped too. Targets
            // written earlier in the final loop stay written.
            throw new IllegalStateException("Cannot split Goetic configuration in " + directory
                + "; original inputs retained. Repair the reported file or restore a backup before restarting.", ex);
        }
    }

    /**
     * Overload for specs that receive no moved keys from the common inputs.
     */
    public static void prepareToml(Path base, String name, ForgeConfigSpec spec,
                                   List<Legacy> legacy, Path defaults) {
        prepareToml(base, name, spec, legacy, defaults, null, List.of());
    }

    /**
     * Merges sources in priority order: the live target, then the retained input for client or
     * common, then legacy files, then default templates for missing top-level sections, then moved
     * common keys. It validates the union and writes only the spec's known keys if they differ.
     */
    public static void prepareToml(Path base, String name, ForgeConfigSpec spec,
                                   List<Legacy> legacy, Path defaults, Path commonBase,
                                   List<ConfigKeyMoves.Move> moves) {
        Path target = base.resolve(name);
        try {
            // Creates the parent first, so that archive folders and the temp file in atomicWrite
            // have a directory.
            Files.createDirectories(target.getParent());
            CommentedConfig merged = CommentedConfig.inMemory();
            Map<String, Path> origins = new HashMap<>();
            // Set by every source that contributes anything; without any contribution the method
            // returns before writing.
            boolean any = false;
            Path primary = target;
            if (Files.exists(primary)) {
                CommentedConfig raw = readToml(primary);
                // Client sources are validated before merging so the error names the file. Sources
                // for other names are only validated after the merge, as a union.
                if (name.equals("goeticlegacy/client.toml")) {
                    validateClientSource(raw, spec, primary);
                }
                // Merged first, so values already in the target win over all later sources.
                mergeToml(merged, raw, List.of(), primary, origins);
                any = true;
            }
            // Merged after the live target, so the retained client input only restores keys the
            // target lacks.
            if (name.equals("goeticlegacy/client.toml") && Files.exists(base.resolve(CLIENT_INPUT))) {
                Path retained = base.resolve(CLIENT_INPUT);
                CommentedConfig raw = readToml(retained);
                validateClientSource(raw, spec, retained);
                mergeToml(merged, raw, List.of(), retained, origins);
                any = true;
            }
            if (name.equals("goeticlegacy/common.toml") && Files.exists(base.resolve(COMMON_INPUT))) {
                Path retained = base.resolve(COMMON_INPUT);
                mergeToml(merged, readToml(retained), List.of(), retained, origins);
                any = true;
            }
            // Legacy files rank below the target and retained inputs. Each one is archived before
            // its content is merged.
            for (Legacy old : legacy) {
                Path source = base.resolve(old.file());
                if (!Files.exists(source)) continue;
                CommentedConfig data = readToml(source);
                if (name.equals("goeticlegacy/client.toml")) {
                    CommentedConfig raw = CommentedConfig.inMemory();
                    // The section is one path element, not split on dots. The client check runs on
                    // the relocated form so that the keys line up with the current spec.
                    mergeToml(raw, data, old.section().isEmpty() ? List.of() : List.of(old.section()), source);
                    validateClientSource(raw, spec, source);
                }
                archive(source, target.getParent());
                mergeToml(merged, data, old.section().isEmpty() ? List.of() : List.of(old.section()), source, origins);
                any = true;
            }
            // Snapshot taken before templates are considered: true only when real user or legacy
            // settings exist. It decides whether moved old values beat template defaults.
            boolean existing = any;
            CommentedConfig world = CommentedConfig.inMemory();
            // world copies only the non-template values, so sections a template adds to merged
            // later are not treated as the user's own values for moves.
            mergeToml(world, merged, List.of(), target);
            Map<String, Path> worldOrigins = new HashMap<>(origins);
            // templateValues holds every template value with its origin. merged receives only the
            // top-level sections it lacks.
            CommentedConfig templateValues = CommentedConfig.inMemory();
            Map<String, Path> templateOrigins = new HashMap<>();
            if (defaults != null) {
                List<Path> templates = new ArrayList<>();
                // Templates use the same relative names as the target and the legacy files, looked
                // up under the defaults directory.
                templates.add(defaults.resolve(name));
                for (Legacy old : legacy) templates.add(defaults.resolve(old.file()));
                for (Path template : templates) {
                    if (!Files.exists(template)) continue;
                    CommentedConfig data = readToml(template);
                    archive(template, target.getParent());
                    mergeToml(templateValues, data, List.of(), template, templateOrigins);
                    // Copies whole sections only. For example, if merged has [a] with only x and
                    // the template has [a] with x and y plus [b], then [b] is added and a.y is
                    // not.
                    for (CommentedConfig.Entry entry : data.entrySet()) {
                        if (!merged.contains(List.of(entry.getKey()))) {
                            CommentedConfig section = CommentedConfig.inMemory();
                            section.set(List.of(entry.getKey()), entry.getRawValue());
                            mergeToml(merged, section, List.of(), template, origins);
                            any = true;
                        }
                    }
                }
            }
            if (commonBase != null && !moves.isEmpty()) {
                // No gameplay validation is done here, but commonInputs still archives every
                // common source it reads.
                CommonInputs common = commonInputs(commonBase);
                for (ConfigKeyMoves.Move move : moves) {
                    ForgeConfigSpec.ValueSpec leaf = moveDefinition(spec, move);
                    Object source = checkedPath(common.data(), move.oldKey());
                    if (source != null && !leaf.test(source)) {
                        throw new IllegalArgumentException(
                            "Invalid old config " + move.oldKey() + " for " + move.newKey());
                    }
                    // Read from world rather than merged, so a value copied from a template
                    // section does not count as the user's own.
                    Object own = checkedPath(world, move.newKey());
                    Object template = checkedPath(templateValues, move.newKey());
                    // Existing setups prefer the moved old value over a template default.
                    Object selected = own != null ? own
                        : existing ? (source != null ? source : template)
                            : (template != null ? template : source);
                    // Example: with no own value, source 5 and template 3, an existing setup
                    // selects 5 and logs the template as ignored, while a fresh setup selects 3
                    // and logs the old source as ignored.
                    if (selected == null) continue;
                    // Overrides whatever merged holds at that key, including a value copied from a
                    // template section above.
                    merged.set(move.newKey(), selected);
                    any = true;
                    // The winner follows the branch that produced selected: the world origin for
                    // an own value, the template origin when the template was chosen or no source
                    // exists, and otherwise the old key's common origin.
                    Path winner = own != null ? worldOrigins.get(move.newKey())
                        : ((!existing && template != null) || source == null
                            ? templateOrigins.get(move.newKey())
                            : common.origins().get(move.oldKey()));
                    if (source != null && !java.util.Objects.equals(selected, source)) {
                        movedConflict(move, winner, common.origins().get(move.oldKey()));
                    }
                    if (template != null && !java.util.Objects.equals(selected, template)) {
                        movedConflict(move, winner, templateOrigins.get(move.newKey()));
                    }
                }
            }
            // No source contributed, so no retained file, backup or target is touched.
            if (!any) return;
            // Runs on the whole union before any retained input or target is written; a failure
            // leaves the target as it was.
            validate(merged, spec.getSpec(), new ArrayList<>());
            if (name.equals("goeticlegacy/common.toml")) {
                // merged becomes the retained common input that prepareGameplay reads back, so any
                // old key present must already pass its new spec definition here.
                for (ConfigKeyMoves.Move move : ConfigKeyMoves.all()) {
                    Object source = checkedPath(merged, move.oldKey());
                    if (source != null && !moveDefinition(ConfigKeyMoves.spec(move), move).test(source)) {
                        throw new IllegalArgumentException("Invalid old config " + move.oldKey());
                    }
                }
                // Saved as COMMON_INPUT, which commonInputs later reads as a common source.
                saveCommonInputs(base, merged);
            }
            if (name.equals("goeticlegacy/client.toml")) {
                saveRetainedInputs(base, CLIENT_INPUT, merged);
                ConfigCoreChanges.reportWithdrawn(merged, "CLIENT", base.resolve(CLIENT_INPUT));
            }
            // The current target is archived before it can be replaced.
            if (Files.exists(primary)) archive(primary, target.getParent());
            // The full union, including unknown keys, is archived under a flattened name; for
            // example goeticlegacy/common.toml gives goeticlegacy_common.toml.import.
            archiveBytes(toml(merged).getBytes(StandardCharsets.UTF_8),
                name.replace('/', '_') + ".import", target.getParent());
            if (name.equals("goeticlegacy/common.toml")) {
                // This list only drives the warning; contains treats each dotted string as a
                // nested path.
                List<String> retired = List.of(
                    "animal_guidebook.maxRadius", "animal_guidebook.ratioDivisor",
                    "avarice_scroll_content.luckToLootingDivisor", "avarice_scroll_content.prisonerHasteAmplifier", "blazing_core.servantArmorBonus", "blazing_core.servantToughnessBonus", "blazing_core.spellProcChance", "books.animal_guidebook.maxRadius", "books.animal_guidebook.ratioDivisor", "books.false_justice.playerDamageMultiplier", "books.false_justice.servantDamageMultiplier", "books.false_justice.trueDamageRatio", "books.hunter_guidebook.damageFactorWithAnimalBook", "books.hunter_guidebook.maxDistance", "books.sanguinary_handbook.berserkMissingHealthFactor", "books.sanguinary_handbook.leechingAmplifier", "books.sanguinary_handbook.leechingThreshold", "books.sanguinary_handbook.maxDistance", "books.sanguinary_handbook.servantDamageReductionPenalty", "books.sanguinary_handbook.servantFinalDamageBonus", "books.the_bless.corrosionChanceDenominator", "books.the_bless.playerInvulExtra", "books.the_bless.servantInvulExtra", "books.the_infinitum.armorBonus", "books.the_infinitum.finalDamageBonus", "books.the_infinitum.knockbackResistance", "books.the_infinitum.magicDamageBonus", "books.the_infinitum.maxHealthBonus", "books.the_infinitum.servantFinalDamageBonus", "books.the_infinitum.servantInvulReduction", "books.the_infinitum.toughnessBonus", "books.the_twist.hugeHealthDamageMultiplier", "books.the_twist.hugeHealthThreshold", "books.void_tome.bonusSlots", "cosmic_scroll.bonusSlots", "cosmic_scroll.luckBonus", "cosmic_scroll.reviveCooldownSeconds", "cosmic_scroll.shieldThresholdMultiplier", "cursed_scroll.baseCap", "cursed_scroll.basePerHit", "cursed_scroll.maxEffectiveCurses", "cursed_scroll.sqrtMultiplier", "cursed_scroll.triggerChance", "escape_scroll.cooldownTicks", "escape_scroll.teleportRadius", "etherium_core.armorBonus", "etherium_core.shieldThresholdMultiplier", "etherium_core.toughnessBonus", "explorer_scroll.enableChestLootBonus", "explorer_scroll.triggerChance", "eye_of_nebula.magicDamageBonus", "eye_of_nebula.magicDamageTakenMultiplier", "eye_of_nebula.magicInvulReduction", "fading_scroll.clearAggroIntervalTicks", "fading_scroll.clearAggroRadius", "false_justice.playerDamageMultiplier", "false_justice.servantDamageMultiplier", "false_justice.trueDamageRatio", "forgotten_ice.chillHideAmplifier", "forgotten_ice.frostArmorBonus", "forgotten_ice.frostArmorToughness", "forgotten_ice.frostDamageMultiplier", "forgotten_ice.frostHealthMultiplier", "forgotten_ice.servantFreezeDamageMultiplier", "golem_heart.enableIronHide", "golem_heart.ironHideRatio", "golem_heart.maxLevel", "golem_heart.shieldedRatio", "heaven_scroll.soulCostFixedPerSecond", "heaven_scroll.soulCostPercentPerSecond", "hunter_guidebook.damageFactorWithAnimalBook", "hunter_guidebook.maxDistance", "hunter_scroll.damageMultiplier", "items.blazing_core.servantArmorBonus", "items.blazing_core.servantToughnessBonus", "items.blazing_core.spellProcChance", "items.etherium_core.armorBonus", "items.etherium_core.shieldThresholdMultiplier", "items.etherium_core.toughnessBonus", "items.eye_of_nebula.magicDamageBonus", "items.eye_of_nebula.magicDamageTakenMultiplier", "items.eye_of_nebula.magicInvulReduction", "items.forgotten_ice.chillHideAmplifier", "items.forgotten_ice.frostArmorBonus", "items.forgotten_ice.frostArmorToughness", "items.forgotten_ice.frostDamageMultiplier", "items.forgotten_ice.frostHealthMultiplier", "items.forgotten_ice.servantFreezeDamageMultiplier", "items.golem_heart.enableIronHide", "items.golem_heart.ironHideRatio", "items.golem_heart.maxLevel", "items.golem_heart.shieldedRatio", "items.lost_engine.golemArmorMultiplier", "items.lost_engine.golemDamageMultiplier", "items.lost_engine.golemKnockbackResistance", "items.lost_engine.golemToughnessMultiplier", "items.lost_engine.servantInvulReduction", "items.ocean_stone.servantArmorBonus", "items.ocean_stone.servantToughnessBonus", "items.revival_leaf.extraResistanceLevel", "items.revival_leaf.lowHpPlayerHealPercent", "items.revival_leaf.lowHpServantHealPercent", "items.revival_leaf.photosynthesisAmplifier", "items.the_cube.contentBoostMultiplier", "lost_engine.golemArmorMultiplier", "lost_engine.golemDamageMultiplier", "lost_engine.golemKnockbackResistance", "lost_engine.golemToughnessMultiplier", "lost_engine.servantInvulReduction", "ocean_stone.servantArmorBonus", "ocean_stone.servantToughnessBonus", "revival_leaf.extraResistanceLevel", "revival_leaf.lowHpPlayerHealPercent", "revival_leaf.lowHpServantHealPercent", "revival_leaf.photosynthesisAmplifier", "sanguinary_handbook.berserkMissingHealthFactor", "sanguinary_handbook.leechingAmplifier", "sanguinary_handbook.leechingThreshold", "sanguinary_handbook.maxDistance", "sanguinary_handbook.servantDamageReductionPenalty", "sanguinary_handbook.servantFinalDamageBonus", "scrolls.avarice_scroll_content.luckToLootingDivisor", "scrolls.avarice_scroll_content.prisonerHasteAmplifier", "scrolls.cosmic_scroll.bonusSlots", "scrolls.cosmic_scroll.luckBonus", "scrolls.cosmic_scroll.reviveCooldownSeconds", "scrolls.cosmic_scroll.shieldThresholdMultiplier", "scrolls.cursed_scroll.baseCap", "scrolls.cursed_scroll.basePerHit", "scrolls.cursed_scroll.maxEffectiveCurses", "scrolls.cursed_scroll.sqrtMultiplier", "scrolls.cursed_scroll.triggerChance", "scrolls.escape_scroll.cooldownTicks", "scrolls.escape_scroll.teleportRadius", "scrolls.explorer_scroll.enableChestLootBonus", "scrolls.explorer_scroll.triggerChance", "scrolls.fading_scroll.clearAggroIntervalTicks", "scrolls.fading_scroll.clearAggroRadius", "scrolls.heaven_scroll.soulCostFixedPerSecond", "scrolls.heaven_scroll.soulCostPercentPerSecond", "scrolls.hunter_scroll.damageMultiplier", "the_bless.corrosionChanceDenominator", "the_bless.playerInvulExtra", "the_bless.servantInvulExtra", "the_cube.contentBoostMultiplier", "the_infinitum.armorBonus", "the_infinitum.finalDamageBonus", "the_infinitum.knockbackResistance", "the_infinitum.magicDamageBonus", "the_infinitum.maxHealthBonus", "the_infinitum.servantFinalDamageBonus", "the_infinitum.servantInvulReduction", "the_infinitum.toughnessBonus", "the_twist.hugeHealthDamageMultiplier", "the_twist.hugeHealthThreshold", "void_tome.bonusSlots", "books.galeWindHornDuration", "combat.holy_armor_dot.syncInterval", "debugSurgingCadence", "debugSurgingPreparation", "etherium_core.shieldDuration", "fabulous_scroll.windHornDuration", "heaven_scroll.checkInterval", "holy_armor_dot.syncInterval", "items.etherium_core.shieldDuration", "items.jade_attunement.syncIntervalTicks", "jade_attunement.syncIntervalTicks", "scrolls.heaven_scroll.checkInterval", "servant_config.aoe_resistance.cleanupInterval",
                    "books.illWillInspirationDurationTicks", "books.the_acknowledgment.fireSeconds", "books.the_bless.corrosionDuration", "dionysus_goblet.drunkennessTicks", "foci.crystalSpiritBuffTicks", "foci.crystallizationBaseDurationTicks", "foci.crystallizationDurationStepTicks", "foci.crystallizationMaxDurationTicks", "items.angel_blessing.digSpeedBoost", "items.angel_blessing.flyTime", "items.angel_blessing.fullCycle", "items.sculk_heart.summonWardenChance", "items.void_pearl.blinkRange", "items.void_pearl.shockwaveChance", "items.void_pearl.shockwaveDamageRatio", "items.void_pearl.shockwaveRadius", "items.void_pearl.undeadProbability", "items.void_pearl.weakeningDuration", "items.void_pearl.weakeningRadius", "lantern_souls.apostleBurnHexDurationTicks", "lantern_souls.apostleCurseDurationTicks", "lantern_souls.apostleFreezingDurationTicks", "lantern_souls.apostleLevitationDurationTicks", "lantern_souls.apostleSappedDurationTicks", "lantern_souls.apostleTangledDurationTicks", "lantern_souls.apostleVenomDurationTicks", "lantern_souls.apostleVoidDurationTicks", "lantern_souls.apostleWaneDurationTicks", "lantern_souls.apostleWeaknessDurationTicks", "lantern_souls.croneReflectMaxDurationTicks", "lantern_souls.offhandWaneDurationTicks", "lantern_souls.witherOnHitDurationTicks", "myriad_tesseract.expeditionDurationTicks", "scrolls.avarice_scroll_content.prisonerHasteDuration", "scrolls.blessing_scroll.cooldownMillis", "scrolls.blessing_scroll.dodgeLuckFactor", "scrolls.blessing_scroll.effectLevelThreshold1", "scrolls.blessing_scroll.effectLevelThreshold2", "scrolls.blessing_scroll.effectLevelThreshold3", "scrolls.blessing_scroll.triggerChanceBase", "scrolls.blessing_scroll.triggerChanceDivisor", "scrolls.blessing_scroll.triggerChanceScale", "scrolls.cursed_xp_scroll.damageBoostLimit", "scrolls.cursed_xp_scroll.playerDamageFactor", "scrolls.cursed_xp_scroll.servantDamageFactor", "scrolls.frostCorrectionFreezingDuration", "scrolls.frostCorrectionHardFreezeDuration", "scrolls.night_scroll.buffAmplifier", "scrolls.night_scroll.buffDuration", "scrolls.night_scroll.fakeNightHurtMultiplier", "scrolls.night_scroll.finalDamageMultiplier", "scrolls.night_scroll.finalDamageMultiplierMidnight", "scrolls.night_scroll.magicDamageMultiplierStaff", "scrolls.night_scroll.magicInvulBonus", "scrolls.night_scroll.nightHealInterval", "scrolls.night_scroll.nightHealPercent", "scrolls.night_scroll.nightStrengthMin", "scrolls.night_scroll.nightStrengthPower", "scrolls.night_scroll.playerHurtMultiplier", "scrolls.night_scroll.rallyingAmplifier", "scrolls.night_scroll.rallyingDuration", "scrolls.night_scroll.servantDamageReductionNameless", "scrolls.survivor_scroll.armorBonus", "scrolls.survivor_scroll.meleeDamageMultiplier", "scrolls.survivor_scroll.toughnessBonus", "scrolls.xp_scroll.insightAmplifier",
                    "forgotten_ice.freezingDuration", "forgotten_ice.hardFreezeDuration", "sculk_heart.summonWardenChance", "angel_blessing.digSpeedBoost", "angel_blessing.flyTime", "angel_blessing.fullCycle", "avarice_scroll_content.prisonerHasteDuration", "blessing_scroll.cooldownMillis", "blessing_scroll.dodgeLuckFactor", "blessing_scroll.effectLevelThreshold1", "blessing_scroll.effectLevelThreshold2", "blessing_scroll.effectLevelThreshold3", "blessing_scroll.triggerChanceBase", "blessing_scroll.triggerChanceDivisor", "blessing_scroll.triggerChanceScale", "cursed_xp_scroll.damageBoostLimit", "cursed_xp_scroll.playerDamageFactor", "cursed_xp_scroll.servantDamageFactor", "night_scroll.buffAmplifier", "night_scroll.buffDuration", "night_scroll.fakeNightHurtMultiplier", "night_scroll.finalDamageMultiplier", "night_scroll.finalDamageMultiplierMidnight", "night_scroll.magicDamageMultiplierStaff", "night_scroll.magicInvulBonus", "night_scroll.nightHealInterval", "night_scroll.nightHealPercent", "night_scroll.nightStrengthMin", "night_scroll.nightStrengthPower", "night_scroll.playerHurtMultiplier", "night_scroll.rallyingAmplifier", "night_scroll.rallyingDuration", "night_scroll.servantDamageReductionNameless", "survivor_scroll.armorBonus", "survivor_scroll.meleeDamageMultiplier", "survivor_scroll.toughnessBonus", "the_acknowledgment.fireSeconds", "the_bless.corrosionDuration", "void_pearl.blinkRange", "void_pearl.shockwaveChance", "void_pearl.shockwaveDamageRatio", "void_pearl.shockwaveRadius", "void_pearl.undeadProbability", "void_pearl.weakeningDuration", "void_pearl.weakeningRadius", "xp_scroll.insightAmplifier",
                    "substitute_config.maxRerolls", "substitute_config.preferenceWeight", "substitute_config.contentBlacklist", "cursed_xp_scroll.xpLevelUpperLimit", "fabulous_scroll.cushionDuration", "fabulous_scroll.cushionRadius", "fabulous_scroll.fallDamageMultiplier", "illusion_lantern.neutralHealthThreshold", "illusion_lantern.onlyUndead", "night_scroll.trueDamageRatio", "ode_to_living.maxSharedAmplifier", "ode_to_living.minDuration", "ode_to_living.shareLevelOne", "ode_to_living.soulCostPerTick", "ode_to_living_sync_cooldown.syncCooldownTicks", "revival_leaf.extraRegenLevel", "revival_leaf.extraStrengthLevel", "revival_leaf.maxRegenLevel", "revival_leaf.maxResistanceLevel", "revival_leaf.maxStrengthLevel", "spider_specimen_book.ironHideAmplifier", "spider_specimen_book.ralliedAmplifier", "spider_specimen_book.venomousAmplifier", "the_acknowledgment.judgmentDamagePerLevel", "the_cube.effectBypassList", "thunder_scroll_content.staffDamageMultiplier", "thunder_scroll_content.staffJumpsMultiplier", "thunder_scroll_content.staffRadiusMultiplier", "violence_scroll.curseDamageFactor", "violence_scroll.servantBuffBaseDuration", "violence_scroll.servantBuffChance", "violence_scroll.servantBuffDurationPerCurse",
                    "night_cube.legacyMigrationPages", "axis_mundi.meteor.showerMissileChance",
                    "witches_brew.bottlingAmplifier", "witches_brew_passive.bottlingAmplifier",
                    "wind_book.updraftRadius", "wind_book.cooldownTicks",
                    "wind_book_content.heightThreshold", "wind_book_content.maxHeightBonus",
                    "bygone_book_content.hellfireMaxHealthPct", "bygone_book_content.hellfireDamageMultiplier"
                ).stream().filter(merged::contains).toList();
                // Logs once with every retired key found, instead of one line per key.
                if (!retired.isEmpty()) {
                    LogUtils.getLogger().warn(
                        "Goetic retired inactive config keys {}; original values archived in {}. "
                            + "Inactive values no longer apply; exact source documents remain recoverable.",
                        retired, target.getParent().resolve("migration-backups"));
                }
            }
            // Warning only; whether the key reaches the target depends on knownOnly and the spec.
            if (name.equals("goeticlegacy/server.toml") && merged.contains("finale_soft_boundary.graceSeconds")) {
                LogUtils.getLogger().warn(
                    "Goetic retired ignored SERVER key finale_soft_boundary.graceSeconds; "
                        + "boundary still reacts immediately. "
                        + "Exact original/candidate archived in {}",
                    target.getParent().resolve("migration-backups"));
            }
            // Same pattern for a retired client key.
            if (name.equals("goeticlegacy/client.toml") && merged.contains("tooltips.mindCourtKeyTooltips")) {
                LogUtils.getLogger().warn(
                    "Goetic retired inactive CLIENT key tooltips.mindCourtKeyTooltips; "
                        + "Key Book retains its current standard tooltip. Exact original/candidate archived in {}",
                    target.getParent().resolve("migration-backups"));
            }
            // knownOnly keeps only the keys the spec defines, so keys outside the spec survive
            // only in the archive and the retained inputs.
            CommentedConfig active = knownOnly(merged, spec.getSpec());
            String text = toml(active);
            // Compares value maps only, ignoring key order and comments, unlike the ordered check
            // in prepareGameplay.
            if (!Files.exists(target) || !readToml(target).valueMap().equals(active.valueMap())) {
                atomicWrite(target, text);
                LogUtils.getLogger().info("Goetic config imported to {}; old files retained; full inputs in {}",
                    target, target.getParent().resolve("migration-backups"));
            }
        } catch (IOException | RuntimeException ex) {
            // Both parse errors and validation errors surface here with the target path.
            throw new IllegalStateException("Cannot migrate Goetic config " + target
                + "; inputs retained. Repair the reported file or restore a backup before restarting.", ex);
        }
    }

    /**
     * file is relative to the config base, and also to the defaults directory when used as a
     * template name. An empty section merges at the root; otherwise the whole file is placed under
     * that single key.
     */
    public record Legacy(String file, String section) {
    }

    /**
     * One common source and its content, already placed in the current layout when it came from a
     * legacy file.
     */
    record InputSource(Path path, UnmodifiableConfig data) {
    }
    /**
     * data is the first-wins union, origins maps each dotted key to the file that supplied it, and
     * sources keeps the files in read order.
     */
    private record CommonInputs(CommentedConfig data, Map<String, Path> origins, List<InputSource> sources) {
    }

    /**
     * Unvalidated variant used by prepareToml for moved keys.
     */
    private static CommonInputs commonInputs(Path base) throws IOException {
        return commonInputs(base, false);
    }

    /**
     * Each file is archived before it is parsed, so a backup exists even when parsing or
     * validation then fails.
     */
    private static CommonInputs commonInputs(Path base, boolean validateGameplay) throws IOException {
        CommentedConfig result = CommentedConfig.inMemory();
        Map<String, Path> origins = new HashMap<>();
        List<InputSource> sources = new ArrayList<>();
        // Priority runs from first to last: the first file that defines a key wins. The retained
        // COMMON_INPUT comes after the live files, so current edits beat retained values.
        for (String name : List.of("goeticlegacy/items.toml", "goeticlegacy/spells.toml",
            "goeticlegacy/entities.toml", "goeticlegacy/common.toml", COMMON_INPUT)) {
            Path file = base.resolve(name);
            if (Files.exists(file)) {
                archive(file, base.resolve("goeticlegacy"));
                CommentedConfig raw = readToml(file);
                if (validateGameplay) validateGameplaySource(raw, file);
                sources.add(new InputSource(file, raw));
                mergeToml(result, raw, List.of(), file, origins);
            }
        }
        // Legacy files rank lowest. They are nested under their section before validation, so the
        // checks see the current layout.
        for (Legacy old : ConfigFiles.COMMON_LEGACY) {
            Path file = base.resolve(old.file());
            if (!Files.exists(file)) continue;
            archive(file, base.resolve("goeticlegacy"));
            CommentedConfig raw = CommentedConfig.inMemory();
            mergeToml(raw, readToml(file), old.section().isEmpty() ? List.of() : List.of(old.section()), file);
            if (validateGameplay) validateGameplaySource(raw, file);
            sources.add(new InputSource(file, raw));
            mergeToml(result, raw, List.of(), file, origins);
        }
        // The returned source list is an unmodifiable copy.
        return new CommonInputs(result, origins, List.copyOf(sources));
    }

    /**
     * One common source may hold keys for several gameplay files, so it is checked against every
     * gameplay spec and every common move.
     */
    private static void validateGameplaySource(UnmodifiableConfig raw, Path file) {
        try {
            ConfigCoreChanges.validateWithdrawn(raw, "COMMON");
            for (ConfigFiles.GameplayFile gameplay : ConfigFiles.gameplay()) {
                validate(raw, gameplay.spec().getSpec(), new ArrayList<>());
                ConfigCoreChanges.validateSource(raw, gameplay.spec());
                ConfigObjectLayout.validateSource(raw, gameplay.spec());
            }
            for (ConfigKeyMoves.Move move : ConfigKeyMoves.forTarget(ConfigKeyMoves.Target.COMMON)) {
                Object value = checkedPath(raw, move.oldKey());
                if (value != null && !moveDefinition(ConfigKeyMoves.spec(move), move).test(value)) {
                    throw new IllegalArgumentException("Invalid old config " + move.oldKey());
                }
            }
        } catch (RuntimeException ex) {
            // The cause is wrapped so the message names the source file.
            throw new IllegalArgumentException("Invalid config source " + file, ex);
        }
    }

    /**
     * Checks the client spec and withdrawn client keys, and reports the failing file.
     */
    private static void validateClientSource(UnmodifiableConfig raw, ForgeConfigSpec spec, Path file) {
        try {
            validate(raw, spec.getSpec(), new ArrayList<>());
            ConfigCoreChanges.validateWithdrawn(raw, "CLIENT");
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Invalid client source " + file, ex);
        }
    }

    private static void saveCommonInputs(Path base, CommentedConfig data) throws IOException {
        saveRetainedInputs(base, COMMON_INPUT, data);
    }

    /**
     * Nothing is archived or written when the retained file already has the same values. Otherwise
     * the previous file is archived, the new content is archived as, for example,
     * common-v1.toml.input, and then the file is replaced.
     */
    private static void saveRetainedInputs(Path base, String name, CommentedConfig data) throws IOException {
        Path retained = base.resolve(name);
        if (Files.exists(retained) && readToml(retained).valueMap().equals(data.valueMap())) {
            return;
        }
        if (Files.exists(retained)) {
            archive(retained, base.resolve("goeticlegacy"));
        }
        archiveBytes(toml(data).getBytes(StandardCharsets.UTF_8),
            retained.getFileName() + ".input", base.resolve("goeticlegacy"));
        atomicWrite(retained, toml(data));
    }

    /**
     * Throws when the new key is missing from the spec or names a table instead of a value.
     */
    private static ForgeConfigSpec.ValueSpec moveDefinition(ForgeConfigSpec spec,
                                                            ConfigKeyMoves.Move move) {
        Object definition = checkedPath(spec.getSpec(), move.newKey());
        if (definition instanceof ForgeConfigSpec.ValueSpec leaf) {
            return leaf;
        }
        throw new IllegalArgumentException("Unregistered config migration target " + move.newKey());
    }

    /**
     * Walks a dotted path one key at a time. For "a.b.c", a missing a or b returns null, and an a
     * that holds a plain value throws.
     */
    static Object checkedPath(UnmodifiableConfig config, String path) {
        String[] parts = path.split("\\.");
        UnmodifiableConfig current = config;
        for (int i = 0; i < parts.length; i++) {
            Object value = current.getRaw(List.of(parts[i]));
            if (i == parts.length - 1 || value == null) {
                return value;
            }
            if (!(value instanceof UnmodifiableConfig child)) {
                throw new IllegalArgumentException("Expected config table at " + path);
            }
            current = child;
        }
        // Reached only when splitting yields no parts, as with "." or "..", because split drops
        // trailing empty strings; an empty string gives one empty part and is looked up as a key.
        throw new IllegalArgumentException("Empty config path");
    }

    /**
     * The winner and the ignored source may be null when no origin was recorded for them.
     */
    private static void movedConflict(ConfigKeyMoves.Move move, Path winner, Path ignored) {
        LogUtils.getLogger().warn(
            "Goetic moved config conflict {} -> {}: keep {}; ignored source {} retained",
            move.oldKey(), move.newKey(), winner, ignored);
    }

    /**
     * A LinkedHashMap keeps the order from the file, which equalOrdered compares.
     */
    static CommentedConfig readToml(Path file) throws IOException {
        CommentedConfig result = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        TomlFormat.instance().createParser().parse(Files.readString(file), result, ParsingMode.REPLACE);
        return result;
    }

    /**
     * Walks the spec rather than the data, so the result follows spec order and keeps only keys in
     * both. Comments come over from the data when it carries them.
     */
    private static CommentedConfig knownOnly(UnmodifiableConfig data, UnmodifiableConfig spec) {
        CommentedConfig result = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (UnmodifiableConfig.Entry entry : spec.entrySet()) {
            List<String> key = List.of(entry.getKey());
            if (!data.contains(key)) continue;
            Object value = data.getRaw(key);
            if (entry.getRawValue() instanceof UnmodifiableConfig child) {
                value = knownOnly((UnmodifiableConfig) value, child);
            }
            result.set(key, value);
            if (data instanceof CommentedConfig comments && comments.getComment(key) != null) {
                result.setComment(key, comments.getComment(key));
            }
        }
        return result;
    }

    /**
     * The candidate is written to TOML and parsed back, so it is compared in the form it would
     * have once read from disk.
     */
    private static boolean sameOrderedValues(UnmodifiableConfig first, CommentedConfig candidate) {
        CommentedConfig persisted = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        TomlFormat.instance().createParser().parse(toml(candidate), persisted, ParsingMode.REPLACE);
        return equalOrdered(first, persisted);
    }

    /**
     * valueMap equality ignores order, so the key lists are compared as lists as well, and nested
     * tables recursively.
     */
    private static boolean equalOrdered(UnmodifiableConfig first, UnmodifiableConfig second) {
        if (!first.valueMap().equals(second.valueMap())) return false;
        if (!new ArrayList<>(first.valueMap().keySet()).equals(new ArrayList<>(second.valueMap().keySet()))) {
            return false;
        }
        for (var entry : first.entrySet()) {
            if (entry.getRawValue() instanceof UnmodifiableConfig child
                && !equalOrdered(child, (UnmodifiableConfig) second.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without origins, conflict messages report the kept side as a higher-priority input.
     */
    private static void mergeToml(CommentedConfig into, UnmodifiableConfig from,
                                  List<String> prefix, Path source) {
        mergeToml(into, from, prefix, source, null);
    }

    /**
     * First value wins: a key is set only when into has nothing at that path, and later differing
     * values are logged and skipped.
     */
    private static void mergeToml(CommentedConfig into, UnmodifiableConfig from,
                                  List<String> prefix, Path source,
                                  Map<String, Path> origins) {
        for (UnmodifiableConfig.Entry entry : from.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            Object old = into.getRaw(path);
            Object value = entry.getRawValue();
            // Creates an empty table if none exists and recurses into it. When a plain value
            // already sits at the path, the whole incoming table is reported as one conflict.
            if (value instanceof UnmodifiableConfig child) {
                if (old == null) {
                    into.set(path, into.createSubConfig());
                    if (origins != null) origins.put(String.join(".", path), source);
                }
                if (into.getRaw(path) instanceof CommentedConfig) {
                    mergeToml(into, child, path, source, origins);
                } else {
                    conflict(path, source, origins);
                }
            } else if (old == null) {
                into.set(path, value);
                if (origins != null) origins.put(String.join(".", path), source);
                if (from instanceof CommentedConfig comments && comments.getComment(entry.getKey()) != null) {
                    into.setComment(path, comments.getComment(entry.getKey()));
                }
            } else if (!java.util.Objects.equals(old, value)) {
                conflict(path, source, origins);
            }
        }
    }

    /**
     * The origin lookup uses the dotted key, matching how origins are recorded in mergeToml.
     */
    private static void conflict(List<String> key, Path source, Map<String, Path> origins) {
        LogUtils.getLogger().warn("Goetic config conflict at {}: keep {}; ignored source {} retained",
            String.join(".", key),
            origins == null ? "higher-priority input" : origins.get(String.join(".", key)),
            source);
    }

    /**
     * Keys in the data that the spec lacks are ignored, and keys the spec has but the data lacks
     * are skipped.
     */
    private static void validate(UnmodifiableConfig data, UnmodifiableConfig spec, List<String> path) {
        for (UnmodifiableConfig.Entry entry : spec.entrySet()) {
            Object value = data.getRaw(List.of(entry.getKey()));
            if (value == null) continue;
            List<String> key = new ArrayList<>(path);
            key.add(entry.getKey());
            Object definition = entry.getRawValue();
            // A value where the spec expects a table throws. A value that fails the leaf's test
            // throws with its dotted path.
            if (definition instanceof UnmodifiableConfig table) {
                if (value instanceof UnmodifiableConfig child) {
                    validate(child, table, key);
                } else {
                    throw new IllegalArgumentException("Expected table " + key);
                }
            } else if (definition instanceof ForgeConfigSpec.ValueSpec leaf && !leaf.test(value)) {
                throw new IllegalArgumentException("Invalid value at " + String.join(".", key) + ": " + value);
            }
        }
    }

    /**
     * Folds the old JSON file into goeticlegacy/<name>, with values already in the new file
     * winning. Returns the target path whether or not anything changed.
     */
    public static Path localFile(Path config, String name, String oldName) {
        Path target = config.resolve("goeticlegacy").resolve(name);
        Path source = config.resolve(oldName);
        try {
            JsonObject merged = Files.exists(target) ? readJson(target) : new JsonObject();
            boolean changed = false;
            if (Files.exists(source)) {
                JsonObject old = readJson(source);
                // The old file is archived before merging and is never deleted.
                archive(source, target.getParent());
                changed = mergeJson(merged, old);
            }
            // Only added keys count as a change; an import that adds nothing leaves the target and
            // its backups alone.
            if (changed) {
                if (Files.exists(target)) archive(target, target.getParent());
                writeJson(target, merged);
                LogUtils.getLogger().info("Goetic local config imported to {}; old JSON retained at {}", target, source);
            }
            return target;
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("Cannot migrate local config " + target + "; original files retained", ex);
        }
    }

    /**
     * Adds missing keys recursively and keeps existing values. For example, into
     * {"a":1,"b":{"c":2}} and from {"a":3,"b":{"d":4}} adds b.d, keeps a as 1 with a warning, and
     * returns true.
     */
    private static boolean mergeJson(JsonObject into, JsonObject from) {
        boolean changed = false;
        for (var entry : from.entrySet()) {
            if (!into.has(entry.getKey())) {
                into.add(entry.getKey(), entry.getValue().deepCopy());
                changed = true;
            } else if (into.get(entry.getKey()).isJsonObject() && entry.getValue().isJsonObject()) {
                changed |= mergeJson(into.getAsJsonObject(entry.getKey()), entry.getValue().getAsJsonObject());
            } else if (!into.get(entry.getKey()).equals(entry.getValue())) {
                // The warning names only the key at the current level, not its full path.
                LogUtils.getLogger().warn("Goetic local config conflict at {}: keep new value", entry.getKey());
            }
        }
        return changed;
    }

    /**
     * Gson throws when the root is not an object. A schemaVersion above 1 is refused, so a newer
     * file is never rewritten.
     */
    public static JsonObject readJson(Path path) throws IOException {
        JsonObject result = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        if (result.has("schemaVersion") && result.get("schemaVersion").getAsInt() > 1) {
            throw new IOException("Newer JSON schema; keeping file unchanged: " + path);
        }
        String name = path.getFileName().toString();
        // Checks run for both the new and the old file name; files with any other name are not
        // checked.
        if (name.equals("ui.json") || name.equals("goeticlegacy_ui.json")) {
            validateEnum(result, "theme", java.util.Set.of("AURORA", "CLASSIC"), path);
            validateBooleans(result, List.of("glow", "stars"), path);
        } else if (name.equals("skybox.json") || name.equals("goeticlegacy_skybox.json")) {
            validateEnum(result, "quality", java.util.Set.of("HIGH", "MEDIUM", "LOW"), path);
            validateBooleans(result, List.of(
                "starSphere", "atmosphere", "aurora", "clouds", "fog", "lodProxy",
                "oculusSky"), path);
        }
        return result;
    }

    /**
     * An absent key passes. A present value must be a string from the allowed set, and the match
     * is case-sensitive.
     */
    private static void validateEnum(JsonObject root, String key,
                                     java.util.Set<String> allowed, Path path) throws IOException {
        if (!root.has(key)) return;
        JsonElement value = root.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
            || !allowed.contains(value.getAsString())) {
            throw new IOException("Invalid " + key + " in " + path + "; original file is protected");
        }
    }

    /**
     * Any present key in the list must hold a JSON boolean; a string such as "true" is rejected.
     */
    private static void validateBooleans(JsonObject root, List<String> keys, Path path)
        throws IOException {
        for (String key : keys) {
            if (!root.has(key)) continue;
            JsonElement value = root.get(key);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                throw new IOException("Expected boolean " + key + " in " + path
                    + "; original file is protected");
            }
        }
    }

    /**
     * readJson runs first, so an invalid or newer file throws before anything is archived or
     * written. Known keys replace whole top-level values, and other keys are preserved.
     */
    public static void saveJson(Path path, JsonObject known) throws IOException {
        JsonObject root = Files.exists(path) ? readJson(path) : new JsonObject();
        if (Files.exists(path)) archive(path, path.getParent());
        known.entrySet().forEach(e -> root.add(e.getKey(), e.getValue()));
        writeJson(path, root);
    }

    private static void writeJson(Path path, JsonObject root) throws IOException {
        atomicWrite(path, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    /**
     * Serializes through nightconfig's TOML writer.
     */
    private static String toml(CommentedConfig config) {
        StringWriter writer = new StringWriter();
        TomlFormat.instance().createWriter().write(config, writer);
        return writer.toString();
    }

    static void archive(Path source, Path directory) throws IOException {
        archiveBytes(Files.readAllBytes(source), source.getFileName().toString(), directory);
    }

    /**
     * The backup name is the source name, the SHA-256 hex digest of the bytes (64 characters) and
     * .bak. Identical content always maps to one file, so repeated runs do not pile up copies.
     */
    private static void archiveBytes(byte[] bytes, String name, Path directory) throws IOException {
        try {
            String hash = java.util.HexFormat.of().formatHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
            Path backup = directory.resolve("migration-backups").resolve(name + "." + hash + ".bak");
            Files.createDirectories(backup.getParent());
            try {
                // CREATE_NEW fails if the file exists instead of overwriting it, so an existing
                // backup is never replaced.
                Files.write(backup, bytes, java.nio.file.StandardOpenOption.CREATE_NEW);
            } catch (java.nio.file.FileAlreadyExistsException ex) {
                // A name derived from the hash with different bytes means the backup on disk was
                // altered, so the run refuses to continue.
                if (!java.util.Arrays.equals(bytes, Files.readAllBytes(backup))) {
                    throw new IOException("Backup differs: " + backup, ex);
                }
            }
        } catch (java.security.NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }

    static void atomicWrite(Path target, String text) throws IOException {
        Files.createDirectories(target.getParent());
        // The temp file is created in the target's own directory so the move stays on one file
        // system, where it can be atomic.
        Path temp = Files.createTempFile(target.getParent(), "config-migration-", ".tmp");
        try {
            try (var channel = java.nio.channels.FileChannel.open(temp,
                java.nio.file.StandardOpenOption.WRITE)) {
                var data = StandardCharsets.UTF_8.encode(text);
                while (data.hasRemaining()) channel.write(data);
                // The data is forced to disk before the rename, so the replaced file is never left
                // without its contents.
                channel.force(true);
            }
            // Readers see either the old file or the complete new one; ATOMIC_MOVE throws on file
            // systems that cannot do it.
            Files.move(temp, target, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }
}
