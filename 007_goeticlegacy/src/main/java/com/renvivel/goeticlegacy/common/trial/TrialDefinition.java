/*
 * Turns a trial configuration JSON text into an immutable, fully checked set of fields, rejecting
 * anything outside a fixed schema with an IllegalArgumentException whose message starts with the
 * JSON path at fault. parse first enforces size limits and runs the recursive read, which rejects
 * duplicate keys and deep nesting. The constructor then checks each section in dependency order
 * through small helpers that combine presence, type, range and allowed-key checks.
 * validateRegistries is a separate second step that needs a ServerLevel and checks entity, item
 * and loot table identifiers against live registries. json and text expose the kept source tree.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.registries.ForgeRegistries;

/** Strictly validated Trial JSON representation. */
public final class TrialDefinition {
    /**
     * Applied twice in parse: once to the raw UTF-8 bytes and once to the pretty-printed form
     * returned by text.
     */
    public static final int MAX_BYTES = 256 * 1024;
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Top-level NBT keys that a mob template may not set; the constructor rejects a template
     * containing any of them.
     */
    public static final Set<String> RESERVED = Set.of("id", "UUID", "Pos", "Motion", "Rotation", "Dimension", "PortalCooldown", "FallDistance", "Fire", "HurtTime", "DeathTime", "Passengers", "RootVehicle", "Leash");

    /**
     * Bounds are inclusive on all three axes: min (0,0,0) and max (2,2,2) contain (2,0,1) but not
     * (3,0,0).
     */
    public record Box(BlockPos min, BlockPos max) { public boolean contains(BlockPos p) { return p.m_123341_() >= min.m_123341_() && p.m_123341_() <= max.m_123341_() && p.m_123342_() >= min.m_123342_() && p.m_123342_() <= max.m_123342_() && p.m_123343_() >= min.m_123343_() && p.m_123343_() <= max.m_123343_(); } }
    /**
     * The constructor sets exactly one of point or box; yaw and pitch are only read for points and
     * are 0 for boxes.
     */
    public record Location(BlockPos point, Box box, float yaw, float pitch) {}
    /**
     * placement already holds the spawn_policy default when the template left it out or set it to
     * null.
     */
    public record Template(ResourceLocation entity, CompoundTag nbt, String placement) {}
    /**
     * nbt is null when the offering has no nbt field.
     */
    public record Offering(ResourceLocation item, int count, boolean consume, CompoundTag nbt) {}
    /**
     * area is set only for player_enter and altar only for altar; offering is allowed only for
     * interact and altar.
     */
    public record Trigger(String type, int players, Box area, BlockPos altar, Offering offering) {}
    /**
     * delay and interval are in ticks; alive is at most count and the global maxAlive, and batch
     * is at most alive.
     */
    public record Spawn(String id, String template, List<String> locations, int count, int alive, int batch, int delay, int interval, boolean required) {}
    /**
     * duration is 0 for the clear completion type and a positive tick count otherwise.
     */
    public record Wave(String id, String name, int delay, int rest, String completion, int duration, List<Spawn> spawns) {}
    /**
     * An entry is either an item (item, count, nbt set; table null, rolls 0) or a loot table (item
     * and nbt null, count 0).
     */
    public record Reward(ResourceLocation item, int count, CompoundTag nbt, ResourceLocation table, int rolls) {}
    public record Rewards(boolean enabled, BlockPos point, boolean perPlayer, List<Reward> entries) {}

    /**
     * All time fields below are ticks, computed by ticks() as seconds times 20 rounded up.
     */
    public final String name, repeat, placement; public final Trigger trigger; public final Box arena; public final Set<String> modes; public final boolean join, retry, drops, experience;
    /**
     * source is a deep copy of the parsed root, kept for json() and text().
     */
    public final int grace, cooldown, retryDelay, maxAlive, blockedTimeout; public final Map<String, Location> locations; public final Map<String, Template> templates; public final List<Wave> waves; public final Rewards rewards; private final JsonObject source;

    public static TrialDefinition parse(String text) {
        // The limit counts UTF-8 bytes, not chars, so multi-byte text reaches it sooner than its
        // length suggests.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw bad("$", "配置超过256KiB");
        // Validation errors thrown below pass through unchanged; any other exception, such as a
        // malformed token or I/O error, is rewrapped with path $.
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // Strict mode plus the END_DOCUMENT check rejects trailing content after the first
            // value, for example "{} {}".
            reader.setLenient(false); JsonElement element = read(reader, 0); if (reader.peek() != JsonToken.END_DOCUMENT) throw bad("$", "存在多余内容");
            if (!element.isJsonObject()) throw bad("$", "需要对象"); TrialDefinition result = new TrialDefinition(element.getAsJsonObject());
            // Pretty-printing adds indentation and newlines, so a compact input under the limit
            // can exceed it once formatted.
            if (result.text().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw bad("$", "格式化后的配置超过256KiB");
            return result;
        } catch (IllegalArgumentException e) { throw e; } catch (Exception e) { throw bad("$", "JSON格式错误：" + e.getMessage()); }
    }

    /**
     * Section order matters: arena is parsed before anything checked against it, maxAlive before
     * waves use it as a cap, and locations and templates before waves reference them by name.
     */
    private TrialDefinition(JsonObject root) {
        // The copy is taken before any checks, so source always mirrors the accepted input; keys
        // rejects unknown top-level fields.
        source = root.deepCopy(); keys(root, "$", "$schema", "format_version", "id", "name", "description", "trigger", "arena", "participation", "lifecycle", "spawn_policy", "spawn_locations", "mob_templates", "waves", "rewards");
        // format_version must be exactly 1; id and description are only validated, not stored, and
        // $schema is optional.
        integer(root, "format_version", "$", 1, 1); resource(root, "id", "$"); name = string(root, "name", "$", 128); string(root, "description", "$", 4096); if (name.isBlank()) throw bad("name", "名称不能为空"); if (root.has("$schema")) string(root, "$schema", "$", 4096);
        // return_to_spawn is the only allowed escape_action and is not stored.
        JsonObject arenaJson = object(root, "arena", "$", "area", "escape_action"); arena = box(arenaJson.get("area"), "arena.area"); choice(arenaJson, "escape_action", "arena", "return_to_spawn");
        // Computed in long; 64 by 64 by 64 gives exactly 262144 and passes, while 65 by 64 by 64
        // gives 266240 and fails.
        long volume = (long) (arena.max.m_123341_() - arena.min.m_123341_() + 1) * (arena.max.m_123342_() - arena.min.m_123342_() + 1) * (arena.max.m_123343_() - arena.min.m_123343_() + 1); if (volume > 262_144L) throw bad("arena.area", "战斗区域最多262144格");
        JsonObject triggerJson = object(root, "trigger", "$", "type", "min_players", "area", "point", "offering"); String type = choice(triggerJson, "type", "trigger", "player_enter", "interact", "redstone", "altar");
        // A missing area or point for the matching type reaches box or point with null and fails
        // as a missing object.
        Box area = type.equals("player_enter") ? box(triggerJson.get("area"), "trigger.area") : null; BlockPos altar = type.equals("altar") ? point(triggerJson.get("point"), "trigger.point") : null;
        // A position field belonging to another trigger type is rejected instead of ignored.
        if ((area == null && triggerJson.has("area")) || (altar == null && triggerJson.has("point"))) throw bad("trigger", "该开启方式不使用此位置字段");
        Offering offering = null; if (triggerJson.has("offering")) { if (!type.equals("interact") && !type.equals("altar")) throw bad("trigger.offering", "祭品仅用于交互开启"); JsonObject offeringJson = object(triggerJson, "offering", "trigger", "item", "count", "consume", "nbt"); offering = new Offering(resource(offeringJson, "item", "trigger.offering"), integer(offeringJson, "count", "trigger.offering", 1, 4096), bool(offeringJson, "consume", "trigger.offering"), offeringJson.has("nbt") ? tag(offeringJson, "nbt", "trigger.offering") : null); }
        // contained checks both corners, which is enough because both boxes are axis-aligned.
        trigger = new Trigger(type, integer(triggerJson, "min_players", "trigger", 1, 64), area, altar, offering); if (area != null) contained(area, "trigger.area"); if (altar != null && !arena.contains(altar)) throw bad("trigger.point", "祭坛不在战斗区域内");
        // add returning false catches duplicates, so ["survival","survival"] fails; the list
        // allows 1 or 2 entries, and grace may be 0.
        JsonObject participation = object(root, "participation", "$", "gamemodes", "allow_join_in_progress", "empty_grace_seconds"); LinkedHashSet<String> gamemodes = new LinkedHashSet<>(); for (JsonElement e : array(participation, "gamemodes", "participation", 1, 2)) { String mode = text(e, "participation.gamemodes", 32); if (!Set.of("survival", "adventure").contains(mode) || !gamemodes.add(mode)) throw bad("participation.gamemodes", "模式无效或重复"); } modes = Set.copyOf(gamemodes); join = bool(participation, "allow_join_in_progress", "participation"); grace = ticks(participation, "empty_grace_seconds", "participation", false);
        // cooldown_seconds is required in cooldown mode and forbidden otherwise, where cooldown is
        // 0; pause is the only peaceful_action and is not stored.
        JsonObject life = object(root, "lifecycle", "$", "repeat_mode", "cooldown_seconds", "retry_after_failure", "failure_retry_delay_seconds", "peaceful_action"); repeat = choice(life, "repeat_mode", "lifecycle", "once", "cooldown", "manual"); cooldown = repeat.equals("cooldown") ? ticks(life, "cooldown_seconds", "lifecycle", false) : 0; if (!repeat.equals("cooldown") && life.has("cooldown_seconds")) throw bad("lifecycle.cooldown_seconds", "仅冷却模式使用"); retry = bool(life, "retry_after_failure", "lifecycle"); retryDelay = ticks(life, "failure_retry_delay_seconds", "lifecycle", false); choice(life, "peaceful_action", "lifecycle", "pause");
        // force_persistent must be true; blocked_timeout_seconds must be above zero, while
        // max_alive_total is 1 to 256.
        JsonObject policy = object(root, "spawn_policy", "$", "default_placement", "force_persistent", "max_alive_total", "blocked_timeout_seconds", "drop_items", "drop_experience"); placement = choice(policy, "default_placement", "spawn_policy", "grounded", "collision_only", "natural"); if (!bool(policy, "force_persistent", "spawn_policy")) throw bad("spawn_policy.force_persistent", "首版必须开启"); maxAlive = integer(policy, "max_alive_total", "spawn_policy", 1, 256); blockedTimeout = ticks(policy, "blocked_timeout_seconds", "spawn_policy", true); drops = bool(policy, "drop_items", "spawn_policy"); experience = bool(policy, "drop_experience", "spawn_policy");
        // A point takes offset as a bare coordinate array that must lie in the arena; a box is
        // checked on a copy with type removed, because box only allows min and max keys.
        JsonObject locs = map(root, "spawn_locations", 256); LinkedHashMap<String, Location> parsedLocations = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> e : locs.entrySet()) { key(e.getKey(), "spawn_locations"); String path = "spawn_locations." + e.getKey(); JsonObject locJson = obj(e.getValue(), path, "type", "offset", "yaw", "pitch", "min", "max"); String kind = choice(locJson, "type", path, "point", "box"); if (kind.equals("point")) { if (locJson.has("min") || locJson.has("max")) throw bad(path, "点位不能含区域字段"); BlockPos offset = pos(locJson.get("offset"), path + ".offset"); if (!arena.contains(offset)) throw bad(path, "位置不在战斗区域内"); parsedLocations.put(e.getKey(), new Location(offset, null, (float) number(locJson, "yaw", path, -180, 180), (float) number(locJson, "pitch", path, -90, 90))); } else { if (locJson.has("offset") || locJson.has("yaw") || locJson.has("pitch")) throw bad(path, "区域不能含点位字段"); JsonObject bounds = locJson.deepCopy(); bounds.remove("type"); Box boundsBox = box(bounds, path); contained(boundsBox, path); parsedLocations.put(e.getKey(), new Location(null, boundsBox, 0, 0)); } } locations = Collections.unmodifiableMap(parsedLocations);
        // Templates must carry an nbt string; owner and tame keys are rejected like RESERVED; a
        // missing or null placement falls back to the spawn_policy default.
        JsonObject mobs = map(root, "mob_templates", 128); LinkedHashMap<String, Template> parsedTemplates = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> e : mobs.entrySet()) { key(e.getKey(), "mob_templates"); String path = "mob_templates." + e.getKey(); JsonObject mobJson = obj(e.getValue(), path, "entity", "nbt", "placement"); CompoundTag nbt = tag(mobJson, "nbt", path); for (String field : RESERVED) if (nbt.m_128441_(field)) throw bad(path + ".nbt", "不能包含实例字段" + field); for (String field : List.of("Owner", "OwnerUUID", "Tame", "Tamed")) if (nbt.m_128441_(field)) throw bad(path + ".nbt", "首版不支持主人/驯服关系"); String place = mobJson.has("placement") && !mobJson.get("placement").isJsonNull() ? choice(mobJson, "placement", path, "grounded", "collision_only", "natural") : placement; parsedTemplates.put(e.getKey(), new Template(resource(mobJson, "entity", path), nbt, place)); } templates = Collections.unmodifiableMap(parsedTemplates);
        // Wave ids are unique across the file, but spawn ids only within one wave, since ids is
        // recreated per wave. Example: count 10 with maxAlive 4 limits max_alive to 1..4, and
        // batch_size to 1..max_alive. planned sums count over every spawn of every wave and fails
        // once it passes 16384. A required spawn may not use a template whose NBT sets NoAI.
        ArrayList<Wave> parsedWaves = new ArrayList<>(); Set<String> waveIds = new HashSet<>(); int planned = 0; for (JsonElement e : array(root, "waves", "$", 1, 64)) { String path = "waves[" + parsedWaves.size() + "]"; JsonObject waveJson = obj(e, path, "id", "name", "start_delay_seconds", "rest_seconds", "completion", "end_cleanup", "spawns"); String id = key(string(waveJson, "id", path, 128), path); if (!waveIds.add(id)) throw bad(path + ".id", "波次ID重复"); JsonObject conditionJson = object(waveJson, "completion", path, "type", "duration_seconds"); String condition = choice(conditionJson, "type", path + ".completion", "clear", "survive", "clear_and_time"); int duration = condition.equals("clear") ? 0 : ticks(conditionJson, "duration_seconds", path + ".completion", true); if (condition.equals("clear") && conditionJson.has("duration_seconds")) throw bad(path + ".completion", "清场不使用计时字段"); choice(waveJson, "end_cleanup", path, "remove_remaining"); ArrayList<Spawn> plans = new ArrayList<>(); Set<String> ids = new HashSet<>(); for (JsonElement se : array(waveJson, "spawns", path, 1, 64)) { String sp = path + ".spawns[" + plans.size() + "]"; JsonObject spawnJson = obj(se, sp, "id", "template", "locations", "count", "max_alive", "batch_size", "initial_delay_seconds", "interval_seconds", "required_for_completion"); String sid = key(string(spawnJson, "id", sp, 128), sp); if (!ids.add(sid)) throw bad(sp + ".id", "条目ID重复"); String template = string(spawnJson, "template", sp, 128); if (!templates.containsKey(template)) throw bad(sp + ".template", "未定义模板" + template); ArrayList<String> names = new ArrayList<>(); for (JsonElement le : array(spawnJson, "locations", sp, 1, 256)) { String locationName = text(le, sp + ".locations", 128); if (!locations.containsKey(locationName) || names.contains(locationName)) throw bad(sp + ".locations", "位置未定义或重复" + locationName); names.add(locationName); } int count = integer(spawnJson, "count", sp, 1, 4096); int alive = integer(spawnJson, "max_alive", sp, 1, Math.min(count, maxAlive)); boolean needed = bool(spawnJson, "required_for_completion", sp); if (needed && templates.get(template).nbt.m_128471_("NoAI")) throw bad(sp, "必杀目标不能关闭AI"); plans.add(new Spawn(sid, template, List.copyOf(names), count, alive, integer(spawnJson, "batch_size", sp, 1, alive), ticks(spawnJson, "initial_delay_seconds", sp, false), ticks(spawnJson, "interval_seconds", sp, true), needed)); planned += count; if (planned > 16_384) throw bad("waves", "整场计划数量超过16384"); } parsedWaves.add(new Wave(id, string(waveJson, "name", path, 4096), ticks(waveJson, "start_delay_seconds", path, false), ticks(waveJson, "rest_seconds", path, false), condition, duration, List.copyOf(plans))); } waves = List.copyOf(parsedWaves);
        // The reward point uses an object with offset and must lie in the arena; when rewards are
        // disabled entries must be an empty array, otherwise 1 to 64. Item entries require nbt,
        // and loot table entries require rolls of 1 to 64.
        JsonObject rewardsJson = object(root, "rewards", "$", "enabled", "delivery", "point", "allocation", "entries"); boolean enabled = bool(rewardsJson, "enabled", "rewards"); choice(rewardsJson, "delivery", "rewards", "drop_at_point"); BlockPos rp = point(rewardsJson.get("point"), "rewards.point"); if (!arena.contains(rp)) throw bad("rewards.point", "奖励点不在战斗区域内"); boolean perPlayer = choice(rewardsJson, "allocation", "rewards", "shared_once", "per_participant").equals("per_participant"); ArrayList<Reward> entries = new ArrayList<>(); for (JsonElement e : array(rewardsJson, "entries", "rewards", enabled ? 1 : 0, enabled ? 64 : 0)) { String path = "rewards.entries[" + entries.size() + "]"; JsonObject value = obj(e, path, "type", "item", "count", "nbt", "table", "rolls"); String kind = choice(value, "type", path, "item", "loot_table"); if (kind.equals("item")) { if (value.has("table") || value.has("rolls")) throw bad(path, "物品奖励不能包含战利品表字段"); entries.add(new Reward(resource(value, "item", path), integer(value, "count", path, 1, 4096), tag(value, "nbt", path), null, 0)); } else { if (value.has("item") || value.has("count") || value.has("nbt")) throw bad(path, "战利品表不能包含物品字段"); entries.add(new Reward(null, 0, null, resource(value, "table", path), integer(value, "rolls", path, 1, 64))); } } rewards = new Rewards(enabled, rp, perPlayer, List.copyOf(entries));
    }

    /**
     * Returns a fresh copy each call so callers cannot change the kept source.
     */
    public JsonObject json() { return source.deepCopy(); }
    /**
     * Regenerated from source on every call.
     */
    public String text() { return PRETTY.toJson(source); }

    /**
     * parse never touches registries, so this must be called separately with a level before the
     * definition is trusted for spawning.
     */
    public void validateRegistries(ServerLevel level) {
        // Each template is instantiated in the given level, must be a Mob, and has its NBT loaded;
        // its health values must be finite with a positive maximum, and an explicit Health tag
        // must leave health above zero and not above the maximum.
        for (Map.Entry<String, Template> e : templates.entrySet()) { Template t = e.getValue(); EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(t.entity) ? ForgeRegistries.ENTITY_TYPES.getValue(t.entity) : null; Entity entity = type == null ? null : type.m_20615_(level); if (!(entity instanceof Mob mob)) throw bad("mob_templates." + e.getKey(), "实体未注册或不是可生成怪物"); mob.m_20258_(t.nbt.m_6426_()); if (!Float.isFinite(mob.m_21223_()) || !Float.isFinite(mob.m_21233_()) || mob.m_21233_() <= 0 || (t.nbt.m_128441_("Health") && (mob.m_21223_() <= 0 || t.nbt.m_128457_("Health") > mob.m_21233_()))) throw bad("mob_templates." + e.getKey(), "生命值无效"); }
        // The offering item must be registered, give a non-empty stack, and count must not exceed
        // its m_41459_ value.
        if (trigger.offering != null) { Offering offering = trigger.offering; Item offeringItem = ForgeRegistries.ITEMS.getValue(offering.item); if (!ForgeRegistries.ITEMS.containsKey(offering.item) || offeringItem == null || new ItemStack(offeringItem).m_41619_() || offering.count > offeringItem.m_41459_()) throw bad("trigger.offering", "物品不存在或数量超过手持上限"); }
        for (Reward reward : rewards.entries) {
            // Only entries with item set are checked here; loot table entries have a null item.
            if (reward.item != null) { Item rewardItem = ForgeRegistries.ITEMS.getValue(reward.item); if (!ForgeRegistries.ITEMS.containsKey(reward.item) || rewardItem == null || new ItemStack(rewardItem).m_41619_()) throw bad("rewards.entries", "物品未注册或不可用" + reward.item); }
            // The table must be known to the server's loot data, and every parameter it requires
            // must be in the f_81411_ parameter set.
            if (reward.table != null) { LootDataManager loot = level.m_7654_().m_278653_(); if (!loot.m_278706_(LootDataType.f_278413_).contains(reward.table)) throw bad("rewards.entries", "战利品表未注册" + reward.table); if (!LootContextParamSets.f_81411_.m_81398_().containsAll(loot.m_278676_(reward.table).m_79122_().m_81394_())) throw bad("rewards.entries", "战利品表所需参数不适用于奖励生成" + reward.table); }
        }
    }

    /**
     * Both corners inside the arena imply the whole box is, since all boxes are axis-aligned.
     */
    private void contained(Box b, String path) { if (!arena.contains(b.min) || !arena.contains(b.max)) throw bad(path, "区域超出战斗范围"); }
    /**
     * Builds the tree by hand so duplicate keys can be rejected instead of letting JsonObject.add
     * replace the earlier value. The root is depth 0, so 33 nested levels are accepted.
     */
    private static JsonElement read(JsonReader reader, int depth) throws Exception {
        if (depth > 32) throw bad("$", "嵌套超过32层"); JsonElement element = switch (reader.peek()) {
            // The duplicate check happens before the value is read, and the message uses the
            // reader's current path.
            case BEGIN_OBJECT -> { reader.beginObject(); JsonObject o = new JsonObject(); while (reader.hasNext()) { String k = reader.nextName(); if (o.has(k)) throw bad(reader.getPath(), "重复字段" + k); o.add(k, read(reader, depth + 1)); } reader.endObject(); yield o; }
            case BEGIN_ARRAY -> { reader.beginArray(); JsonArray arr = new JsonArray(); while (reader.hasNext()) arr.add(read(reader, depth + 1)); reader.endArray(); yield arr; }
            // Numbers are kept as BigDecimal from their source text, so range checks see the
            // written value; any other token ends reading with an error.
            case STRING -> new JsonPrimitive(reader.nextString()); case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString())); case BOOLEAN -> new JsonPrimitive(reader.nextBoolean()); case NULL -> { reader.nextNull(); yield JsonNull.INSTANCE; } default -> throw bad(reader.getPath(), "JSON格式错误"); }; return element;
    }

    /**
     * The returned object's entry count must be between 1 and max; its keys are free-form and
     * checked by the caller.
     */
    private static JsonObject map(JsonObject root, String k, int max) { JsonElement e = required(root, k, "$"); if (!e.isJsonObject()) throw bad(k, "需要对象"); JsonObject result = e.getAsJsonObject(); if (result.size() < 1 || result.size() > max) throw bad(k, "条目数量超出范围"); return result; }
    /**
     * Combines presence with the allowed-key check and extends the path with the key, for example
     * $.arena.
     */
    private static JsonObject object(JsonObject root, String key, String path, String... fields) { return obj(required(root, key, path), path + "." + key, fields); }
    /**
     * A missing element (null) is reported the same way as a non-object value.
     */
    private static JsonObject obj(JsonElement e, String path, String... fields) { if (e == null || !e.isJsonObject()) throw bad(path, "需要对象"); JsonObject o = e.getAsJsonObject(); keys(o, path, fields); return o; }
    /**
     * Only rejects unknown keys; required fields are enforced later by required.
     */
    private static void keys(JsonObject o, String path, String... fields) { Set<String> allowed = Set.of(fields); for (String k : o.keySet()) if (!allowed.contains(k)) throw bad(path + "." + k, "未知字段"); }
    /**
     * A JSON null value counts as present here and fails later in the type check.
     */
    private static JsonElement required(JsonObject o, String k, String path) { if (!o.has(k)) throw bad(path + "." + k, "缺少字段"); return o.get(k); }
    /**
     * max is measured in UTF-16 chars, not bytes.
     */
    private static String text(JsonElement e, String path, int max) { if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw bad(path, "需要文字"); String s = e.getAsString(); if (s.length() > max) throw bad(path, "文字过长"); return s; }
    /**
     * key: the first char must be a lowercase letter, digit or underscore, and later chars may
     * also be . or -; "wave_1" passes, while "Wave" and ".a" fail.
     */
    private static String string(JsonObject o, String k, String p, int max) { return text(required(o, k, p), p + "." + k, max); } private static String key(String key, String path) { if (!key.matches("[a-z0-9_][a-z0-9_.-]*")) throw bad(path, "ID只允许小写字母数字及_.-"); return key; }
    /**
     * Values are limited to 64 chars before membership is checked.
     */
    private static String choice(JsonObject o, String k, String p, String... choices) { String s = string(o, k, p, 64); if (!Set.of(choices).contains(s)) throw bad(p + "." + k, "无效选项" + s); return s; }
    /**
     * Both bounds are inclusive and NaN or infinity is rejected; the message appends the allowed
     * range.
     */
    private static double number(JsonObject o, String k, String p, double min, double max) { return number(required(o, k, p), p + "." + k, min, max); } private static double number(JsonElement e, String p, double min, double max) { if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw bad(p, "需要数字"); double n = e.getAsDouble(); if (!Double.isFinite(n) || n < min || n > max) throw bad(p, "数字超出范围" + min + ".." + max); return n; }
    /**
     * integer: 2.0 passes and 2.5 fails. ticks: 0 to 86400 seconds, times 20 rounded up, so 1.01 s
     * gives 21 ticks and 86400 s gives 1728000; positive rejects 0.
     */
    private static int integer(JsonObject o, String k, String p, int min, int max) { double n = number(o, k, p, min, max); if (n != Math.rint(n)) throw bad(p + "." + k, "需要整数"); return (int) n; } private static int ticks(JsonObject o, String k, String p, boolean positive) { double n = number(o, k, p, 0, 86_400); if (positive && n <= 0) throw bad(p + "." + k, "必须大于0"); return (int) Math.ceil(n * 20); }
    /**
     * Only a JSON boolean is accepted; the string "true" fails.
     */
    private static boolean bool(JsonObject o, String k, String p) { JsonElement e = required(o, k, p); if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean(); throw bad(p + "." + k, "需要true/false"); }
    /**
     * Size bounds are inclusive; min and max of 0 require an empty array.
     */
    private static JsonArray array(JsonObject o, String k, String p, int min, int max) { JsonElement e = required(o, k, p); if (!e.isJsonArray() || e.getAsJsonArray().size() < min || e.getAsJsonArray().size() > max) throw bad(p + "." + k, "列表数量超出范围"); return e.getAsJsonArray(); }
    /**
     * Expects an object with only an offset key; a missing offset reaches pos as null and fails
     * there.
     */
    private static BlockPos point(JsonElement e, String p) { return pos(obj(e, p, "offset").get("offset"), p + ".offset"); }
    /**
     * Each of the three coordinates must be a whole number from -512 to 512.
     */
    private static BlockPos pos(JsonElement e, String p) { if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 3) throw bad(p, "需要三个整数坐标"); int[] v = new int[3]; for (int i = 0; i < 3; i++) { double n = number(e.getAsJsonArray().get(i), p, -512, 512); if (n != Math.rint(n)) throw bad(p, "坐标需要整数"); v[i] = (int) n; } return new BlockPos(v[0], v[1], v[2]); }
    /**
     * Equal corners are allowed and form a single block; a min above max on any axis fails.
     */
    private static Box box(JsonElement e, String p) { JsonObject o = obj(e, p, "min", "max"); BlockPos a = pos(o.get("min"), p + ".min"), b = pos(o.get("max"), p + ".max"); if (a.m_123341_() > b.m_123341_() || a.m_123342_() > b.m_123342_() || a.m_123343_() > b.m_123343_()) throw bad(p, "最小边界大于最大边界"); return new Box(a, b); }
    /**
     * The SNBT text may be up to 65536 chars; a missing or non-string field is also caught here
     * and reported with its earlier message appended.
     */
    private static CompoundTag tag(JsonObject o, String k, String p) { try { return TagParser.m_129359_(string(o, k, p, 65_536)); } catch (Exception e) { throw bad(p + "." + k, "SNBT格式错误：" + e.getMessage()); } }
    /**
     * Text without a colon is refused, so a bare path is rejected, as is a null parse result.
     */
    private static ResourceLocation resource(JsonObject o, String k, String p) { String s = string(o, k, p, 256); ResourceLocation id = ResourceLocation.m_135820_(s); if (id == null || !s.contains(":")) throw bad(p + "." + k, "需要完整namespace:path"); return id; }
    /**
     * Returns rather than throws, so call sites write throw bad(...); the message is the path, a
     * separator, then the reason.
     */
    private static IllegalArgumentException bad(String path, String reason) { return new IllegalArgumentException(path + "：" + reason); }
}
