/*
 * Turns a JSON trial configuration into an immutable, fully checked definition, or fails with an
 * IllegalArgumentException whose message starts with the JSON path at fault. parse enforces the
 * size limit and uses a strict reader (read) that rejects duplicate keys and deep nesting. It then
 * hands the root object to the constructor, which walks the sections in a fixed order. The arena
 * comes first because later points and boxes are checked against arenaSpec, and spawn_policy,
 * locations and templates come before waves because spawn groups look up maxAlive, placement,
 * locations and templates. validateRegistries is a separate later pass that needs a ServerLevel to
 * check entity, item and loot table IDs. A deep copy of the input backs json() and text().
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.registries.ForgeRegistries;

public final class TrialDefinition {
    /**
     * Limit in bytes (262144), measured on the UTF-8 encoding both of the incoming text and of the
     * pretty-printed result in parse.
     */
    public static final int MAX_BYTES = 256 * 1024;
    /**
     * Allowed values of visual_theme; when the field is absent the constructor uses "arcane".
     */
    public static final List<String> VISUAL_THEMES = List.of("arcane", "soul", "void", "vanilla", "none");
    /**
     * Used only by text(); HTML escaping is off, so characters such as < and & are written
     * literally.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Top-level NBT keys that validateMobTag rejects in every template tag and inline spawn tag.
     */
    public static final Set<String> RESERVED = Set.of("id", "UUID", "Pos", "Motion", "Rotation", "Dimension", "PortalCooldown", "FallDistance", "Fire", "HurtTime", "DeathTime", "Passengers", "RootVehicle", "Leash");

    /**
     * repeat is one of once/cooldown/manual, and placement is the spawn_policy default that
     * templates and inline spawns fall back to when they set none.
     */
    public final String name, repeat, placement, visualTheme;
    public final Trigger trigger;
    public final Box arena;
    public final Arena arenaSpec;
    public final Set<String> modes;
    /**
     * join and retry default to true when their fields are absent; drops and experience default to
     * false.
     */
    public final boolean join, retry, drops, experience;
    /**
     * grace, cooldown, retryDelay and blockedTimeout are tick counts produced by ticks() (seconds
     * × 20, rounded up); maxAlive is a plain count from 1 to 256, default 8.
     */
    public final int grace, cooldown, retryDelay, maxAlive, blockedTimeout;
    public final Map<String, Location> locations;
    public final Map<String, Template> templates;
    public final List<Wave> waves;
    public final Rewards rewards;
    /**
     * Copy of the root taken before validation; the constructor never mutates it, so text()
     * reproduces the input's content rather than the parsed fields.
     */
    private final JsonObject source;

    /**
     * Inclusive on every axis; box() guarantees min is not greater than max on any axis, so an
     * empty box cannot exist.
     */
    public record Box(BlockPos min, BlockPos max) {
        /**
         * Example: min (0,0,0) and max (2,2,2) contain (2,1,0) but not (3,1,0), because both ends
         * are inclusive.
         */
        public boolean contains(BlockPos p) {
            return p.m_123341_() >= min.m_123341_() && p.m_123341_() <= max.m_123341_()
                    && p.m_123342_() >= min.m_123342_() && p.m_123342_() <= max.m_123342_()
                    && p.m_123343_() >= min.m_123343_() && p.m_123343_() <= max.m_123343_();
        }
    }
    /** 战斗区形状；bounds 为展开后的外接方框，shape 保留原始模式。 */
    public record Arena(String shape, Box bounds, int radius, int heightUp, int heightDown) {
        public boolean isRadius() { return "radius".equals(shape); }
        /**
         * In radius mode the arena is a vertical cylinder around the horizontal origin, and the
         * bounding box is ignored. Example with radius 14: (10,0,10) lies inside the bounds box,
         * but 100+100=200 > 196, so it is outside.
         */
        public boolean contains(BlockPos p) {
            if (!isRadius()) return bounds.contains(p);
            if (p.m_123342_() < -heightDown || p.m_123342_() > heightUp) return false;
            // Squares are taken in long so the comparison cannot overflow int.
            long dx = p.m_123341_(), dz = p.m_123343_();
            return dx * dx + dz * dz <= (long) radius * radius;
        }
        /** 点在战斗区内时返回 null，否则返回越界说明。 */
        public String describePointOutOfBounds(BlockPos p, String label) {
            // In box mode each axis that is exceeded adds one phrase with the overshoot. Smaller X
            // is reported as west, larger X as east, smaller Z as north and larger Z as south.
            // Example: bounds min X -5 and a point at X -8 gives a west overshoot of 3.
            if (contains(p)) return null;
            if (!isRadius()) {
                List<String> dirs = new ArrayList<>();
                if (p.m_123341_() < bounds.min.m_123341_()) dirs.add("西侧超 " + (bounds.min.m_123341_() - p.m_123341_()) + " 格");
                if (p.m_123341_() > bounds.max.m_123341_()) dirs.add("东侧超 " + (p.m_123341_() - bounds.max.m_123341_()) + " 格");
                if (p.m_123342_() < bounds.min.m_123342_()) dirs.add("底面低 " + (bounds.min.m_123342_() - p.m_123342_()) + " 格（Y=" + p.m_123342_() + " < " + bounds.min.m_123342_() + "）");
                if (p.m_123342_() > bounds.max.m_123342_()) dirs.add("顶面高 " + (p.m_123342_() - bounds.max.m_123342_()) + " 格（Y=" + p.m_123342_() + " > " + bounds.max.m_123342_() + "）");
                if (p.m_123343_() < bounds.min.m_123343_()) dirs.add("北侧超 " + (bounds.min.m_123343_() - p.m_123343_()) + " 格");
                if (p.m_123343_() > bounds.max.m_123343_()) dirs.add("南侧超 " + (p.m_123343_() - bounds.max.m_123343_()) + " 格");
                return label + " (" + p.m_123344_() + ") 不在战斗区内（" + String.join("，", dirs) + "）";
            }
            List<String> parts = new ArrayList<>();
            // The message uses the real horizontal distance with one decimal. Example: (12,0,9)
            // gives 15.0 against radius 14. A point exactly on the radius passes contains and
            // never reaches this line.
            double dist = Math.hypot(p.m_123341_(), p.m_123343_());
            if (dist > radius) parts.add(String.format("水平距核心 %.1f 格（超出半径 %d 格）", dist, radius));
            if (p.m_123342_() < -heightDown) parts.add("Y=" + p.m_123342_() + " 低于战斗区下限 -" + heightDown);
            if (p.m_123342_() > heightUp) parts.add("Y=" + p.m_123342_() + " 高于战斗区上限 +" + heightUp);
            return label + " (" + p.m_123344_() + ") 不在战斗区内：" + String.join("；", parts);
        }
        /** 圆柱模式检查方框角点：四个水平角与上下两个高度都已覆盖。 */
        public String describeBoxOutOfBounds(Box b, String label) {
            // Cylinder membership splits into a horizontal disk test and an independent Y range
            // test. Because the disk is convex, the six points chosen here are enough. Together
            // they cover all four horizontal corners and both the lowest and highest Y. The first
            // failing corner's message is returned.
            if (isRadius()) {
                BlockPos[] corners = {b.min, b.max,
                        new BlockPos(b.min.m_123341_(), b.min.m_123342_(), b.max.m_123343_()), new BlockPos(b.max.m_123341_(), b.min.m_123342_(), b.min.m_123343_()),
                        new BlockPos(b.min.m_123341_(), b.max.m_123342_(), b.max.m_123343_()), new BlockPos(b.max.m_123341_(), b.max.m_123342_(), b.min.m_123343_())};
                for (BlockPos c : corners) { String err = describePointOutOfBounds(c, label + "角点"); if (err != null) return err; }
                return null;
            }
            // In box mode a box is inside exactly when each of its six faces lies within the arena
            // bounds, so faces are compared directly instead of corners.
            List<String> dirs = new ArrayList<>();
            if (b.min.m_123341_() < bounds.min.m_123341_()) dirs.add("西面 X=" + b.min.m_123341_() + " 超出战斗区 X=" + bounds.min.m_123341_());
            if (b.max.m_123341_() > bounds.max.m_123341_()) dirs.add("东面 X=" + b.max.m_123341_() + " 超出战斗区 X=" + bounds.max.m_123341_());
            if (b.min.m_123342_() < bounds.min.m_123342_()) dirs.add("底面 Y=" + b.min.m_123342_() + " 低于战斗区 Y=" + bounds.min.m_123342_());
            if (b.max.m_123342_() > bounds.max.m_123342_()) dirs.add("顶面 Y=" + b.max.m_123342_() + " 高于战斗区 Y=" + bounds.max.m_123342_());
            if (b.min.m_123343_() < bounds.min.m_123343_()) dirs.add("北面 Z=" + b.min.m_123343_() + " 超出战斗区 Z=" + bounds.min.m_123343_());
            if (b.max.m_123343_() > bounds.max.m_123343_()) dirs.add("南面 Z=" + b.max.m_123343_() + " 超出战斗区 Z=" + bounds.max.m_123343_());
            return dirs.isEmpty() ? null : label + "超出战斗区：" + String.join("；", dirs);
        }
    }
    /**
     * Exactly one of point and box is non-null, depending on the location type; box locations
     * always carry yaw and pitch 0.
     */
    public record Location(String label, BlockPos point, Box box, float yaw, float pitch) {}
    /**
     * nbt is never null (an empty tag when omitted); equipment is null when absent or blank.
     */
    public record Template(String label, ResourceLocation entity, CompoundTag nbt, String placement, ResourceLocation equipment) {}
    /**
     * nbt is null when the offering has no nbt field.
     */
    public record Offering(ResourceLocation item, int count, boolean consume, CompoundTag nbt) {}
    /**
     * area is set only for player_enter without followArena, altar only for the altar type, and
     * offering only for interact or altar.
     */
    public record Trigger(String type, int players, boolean followArena, Box area, BlockPos altar, Offering offering) {}
    /**
     * Exactly one of template (a key into templates) and inlineTemplate is non-null. locations
     * lists location keys and is never empty. alive never exceeds count or the global maxAlive,
     * and batch never exceeds alive.
     */
    public record Spawn(String id, String template, Template inlineTemplate, ResourceLocation equipmentOverride,
                        List<String> locations, int count, int alive, int batch, int delay, int interval,
                        boolean required, boolean boss, boolean portal, boolean afterMobs) {}
    /**
     * delay, rest and duration are ticks; duration is 0 for the clear completion.
     */
    public record Wave(String id, String name, int delay, int rest, String completion, int duration,
                       List<Spawn> spawns, int exp, Rewards rewards) {}
    /**
     * Item entries fill item, count and nbt, with table null and rolls 0. Loot table entries fill
     * table and rolls, with item null, count 0 and nbt null.
     */
    public record Reward(String label, ResourceLocation item, int count, CompoundTag nbt, ResourceLocation table, int rolls) {}
    /**
     * point is always set: either given explicitly or inherited from the top-level rewards.
     */
    public record Rewards(boolean enabled, BlockPos point, boolean perPlayer, List<Reward> entries) {}

    public static TrialDefinition parse(String text) {
        // Checks UTF-8 bytes, not characters, so multi-byte text reaches the limit sooner than its
        // length suggests.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw bad("$", "配置超过256KiB");
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // Strict mode makes the reader reject comments, unquoted names and similar lenient
            // syntax.
            reader.setLenient(false);
            JsonElement element = read(reader, 0);
            // Anything after the first complete value, such as a second object, is rejected.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw bad("$", "存在多余内容");
            if (!element.isJsonObject()) throw bad("$", "需要对象");
            TrialDefinition result = new TrialDefinition(element.getAsJsonObject());
            // Checked again after pretty-printing, because added indentation can push a compact
            // document that passed the first check over the limit.
            if (result.text().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw bad("$", "格式化后的配置超过256KiB");
            return result;
        } catch (IllegalArgumentException e) { throw e; } catch (Exception e) { throw bad("$", "JSON格式错误：" + e.getMessage()); }
    }
    /** 按顺序把每个波次对象的 id 重写为 wave_N。 */
    public static void normalizeWaveIds(JsonObject root) {
        // Rewrites IDs in place. Non-object elements are skipped but still use up an index, so a
        // string at position 0 makes the first object wave_2. A null root, or one without a waves
        // array, is left untouched.
        if (root == null || !root.has("waves") || !root.get("waves").isJsonArray()) return;
        JsonArray arr = root.getAsJsonArray("waves");
        for (int i = 0; i < arr.size(); i++) if (arr.get(i).isJsonObject()) arr.get(i).getAsJsonObject().addProperty("id", "wave_" + (i + 1));
    }

    private TrialDefinition(JsonObject root) {
        source = root.deepCopy();
        // Root whitelist: any other top-level key fails as an unknown field.
        keys(root, "$", "$schema", "format_version", "id", "name", "description", "visual_theme", "trigger", "arena", "participation", "lifecycle", "spawn_policy", "spawn_locations", "mob_templates", "waves", "rewards");
        // format_version is required and must be exactly 1.
        integer(root, "format_version", "$", 1, 1);
        // Only validated as a full namespace:path; the value is not kept.
        resource(root, "id", "$");
        name = string(root, "name", "$", 128);
        // description is optional and only length-checked; it is not stored.
        if (root.has("description")) string(root, "description", "$", 4096);
        if (name.isBlank()) throw bad("name", "名称不能为空");
        if (root.has("$schema")) string(root, "$schema", "$", 4096);
        visualTheme = root.has("visual_theme") ? choice(root, "visual_theme", "$", VISUAL_THEMES.toArray(String[]::new)) : "arcane";
        JsonObject a = object(root, "arena", "$", "shape", "area", "radius", "height_up", "height_down", "escape_action");
        // An explicit shape wins. Otherwise radius alone implies radius mode, and anything else
        // implies box. Example: {"radius":10} is a radius arena, while {"radius":10,"area":{…}}
        // falls to box and then fails at the radius-field check below.
        String shape = a.has("shape") ? choice(a, "shape", "arena", "box", "radius")
                : a.has("radius") && !a.has("area") ? "radius" : "box";
        if (a.has("escape_action")) choice(a, "escape_action", "arena", "return_to_spawn");
        if ("radius".equals(shape)) {
            if (a.has("area")) throw bad("arena.area", "范围半径模式不使用方框字段 area");
            // Defaults are radius 14, 12 blocks up and 2 down, giving bounds (-14,-2,-14) to
            // (14,12,14).
            int radius = a.has("radius") ? integer(a, "radius", "arena", 2, 64) : 14;
            int hUp = a.has("height_up") ? integer(a, "height_up", "arena", 2, 64) : 12;
            int hDown = a.has("height_down") ? integer(a, "height_down", "arena", 0, 32) : 2;
            arena = new Box(new BlockPos(-radius, -hDown, -radius), new BlockPos(radius, hUp, radius));
            arenaSpec = new Arena("radius", arena, radius, hUp, hDown);
        } else {
            if (a.has("radius") || a.has("height_up") || a.has("height_down")) throw bad("arena", "自定义方框模式不使用半径字段");
            // area is required here because box() rejects a missing element.
            arena = box(a.get("area"), "arena.area");
            // Volume is computed in long; with coordinates limited to ±512 an axis spans at most
            // 1025 blocks. Example: 64×16×64 = 65536 passes, and the ceiling 262144 equals
            // 64×64×64.
            long volume = (long) (arena.max.m_123341_() - arena.min.m_123341_() + 1)
                    * (arena.max.m_123342_() - arena.min.m_123342_() + 1) * (arena.max.m_123343_() - arena.min.m_123343_() + 1);
            if (volume > 262144) throw bad("arena.area", "战斗区域最多262144格");
            arenaSpec = new Arena("box", arena, 0, 0, 0);
        }

        JsonObject t = object(root, "trigger", "$", "type", "min_players", "follow_arena", "area", "point", "offering");
        String type = choice(t, "type", "trigger", "player_enter", "interact", "redstone", "altar");
        boolean followArena = false; Box area = null;
        if (type.equals("player_enter")) {
            // When follow_arena is absent, the presence of area decides: a trigger box means a
            // custom area, and no box means the trigger follows the arena.
            followArena = t.has("follow_arena") ? bool(t, "follow_arena", "trigger")
                    : !t.has("area");                                  // 未写 follow_arena 时：提供了方框=自定义，没写=跟随
            if (followArena) {
                if (t.has("area")) throw bad("trigger.area", "已开启“跟随战斗区”时无需再指定 trigger.area");
            } else area = box(t.get("area"), "trigger.area");
        } else if (t.has("follow_arena")) throw bad("trigger.follow_arena", "仅进入区域开启模式使用 follow_arena");
        // The altar type requires a point, read as {"offset":[x,y,z]}.
        BlockPos altar = type.equals("altar") ? point(t.get("point"), "trigger.point") : null;
        // Rejects an area on any type but player_enter, and a point on any type but altar.
        if ((!type.equals("player_enter") && t.has("area")) || (altar == null && t.has("point"))) throw bad("trigger", "该开启方式不使用此位置字段");
        Offering offering = null;
        if (t.has("offering")) {
            if (!type.equals("interact") && !type.equals("altar")) throw bad("trigger.offering", "祭品仅用于交互开启");
            JsonObject o = object(t, "offering", "trigger", "item", "count", "consume", "nbt");
            // consume is required because bool() fails on a missing key; the count is limited
            // again by item data in validateRegistries.
            offering = new Offering(resource(o, "item", "trigger.offering"), integer(o, "count", "trigger.offering", 1, 4096),
                    bool(o, "consume", "trigger.offering"), o.has("nbt") ? tag(o, "nbt", "trigger.offering") : null);
        }
        trigger = new Trigger(type, t.has("min_players") ? integer(t, "min_players", "trigger", 1, 64) : 1, followArena, area, altar, offering);
        // Runs after the arena is set so the trigger box is checked against it.
        if (area != null) contained(area, "trigger.area", "触发区");
        if (altar != null) {
            // Uses 3D straight-line distance from the origin, including Y, unlike the arena's
            // horizontal radius test. Example: (40,0,50) is √4100 ≈ 64.03, which exceeds 64 and is
            // rejected.
            double dist = Math.sqrt((double) altar.m_123341_() * altar.m_123341_()
                    + (double) altar.m_123342_() * altar.m_123342_()
                    + (double) altar.m_123343_() * altar.m_123343_());
            if (dist > 64) throw bad("trigger.point", String.format("远端祭坛 (%s) 距刷怪笼 %.1f 格，超出 64 格上限", altar.m_123344_(), dist));
        }

        JsonObject p = object(root, "participation", "$", "gamemodes", "allow_join_in_progress", "empty_grace_seconds");
        LinkedHashSet<String> gm = new LinkedHashSet<>();
        for (JsonElement e : array(p, "gamemodes", "participation", 1, 2)) {
            String mode = text(e, "participation.gamemodes", 32);
            // Only survival and adventure are allowed, and gm.add fails on repeats, so
            // ["survival","survival"] is rejected.
            if (!Set.of("survival", "adventure").contains(mode) || !gm.add(mode)) throw bad("participation.gamemodes", "模式无效或重复");
        }
        // Set.copyOf gives an immutable set whose iteration order is unspecified.
        modes = Set.copyOf(gm);
        join = !p.has("allow_join_in_progress") || bool(p, "allow_join_in_progress", "participation");
        // The default grace is 600 ticks, which is 30 seconds.
        grace = p.has("empty_grace_seconds") ? ticks(p, "empty_grace_seconds", "participation", false) : 600;

        JsonObject life = object(root, "lifecycle", "$", "repeat_mode", "cooldown_seconds", "retry_after_failure", "failure_retry_delay_seconds", "peaceful_action");
        repeat = choice(life, "repeat_mode", "lifecycle", "once", "cooldown", "manual");
        // cooldown_seconds is required in cooldown mode and forbidden in the other modes, where
        // cooldown stays 0.
        cooldown = repeat.equals("cooldown") ? ticks(life, "cooldown_seconds", "lifecycle", false) : 0;
        if (!repeat.equals("cooldown") && life.has("cooldown_seconds")) throw bad("lifecycle.cooldown_seconds", "仅冷却模式使用");
        retry = !life.has("retry_after_failure") || bool(life, "retry_after_failure", "lifecycle");
        // The default retry delay is 100 ticks, which is 5 seconds.
        retryDelay = life.has("failure_retry_delay_seconds") ? ticks(life, "failure_retry_delay_seconds", "lifecycle", false) : 100;
        // Only "pause" is accepted; the value is validated but not stored.
        if (life.has("peaceful_action")) choice(life, "peaceful_action", "lifecycle", "pause");

        JsonObject policy = object(root, "spawn_policy", "$", "default_placement", "force_persistent", "max_alive_total", "blocked_timeout_seconds", "drop_items", "drop_experience");
        placement = policy.has("default_placement") ? choice(policy, "default_placement", "spawn_policy", "grounded", "collision_only", "natural") : "grounded";
        // force_persistent may be absent or true; an explicit false is rejected.
        if (policy.has("force_persistent") && !bool(policy, "force_persistent", "spawn_policy")) throw bad("spawn_policy.force_persistent", "首版必须开启");
        maxAlive = policy.has("max_alive_total") ? integer(policy, "max_alive_total", "spawn_policy", 1, 256) : 8;
        // A timeout, when given, must be positive; the default is 600 ticks.
        blockedTimeout = policy.has("blocked_timeout_seconds") ? ticks(policy, "blocked_timeout_seconds", "spawn_policy", true) : 600;
        drops = policy.has("drop_items") && bool(policy, "drop_items", "spawn_policy");
        experience = policy.has("drop_experience") && bool(policy, "drop_experience", "spawn_policy");
        // spawn_locations is required and holds 1 to 256 entries; the LinkedHashMap keeps their
        // file order.
        JsonObject locs = map(root, "spawn_locations", 1, 256);
        LinkedHashMap<String, Location> parsedLocations = new LinkedHashMap<>();
        for (var e : locs.entrySet()) {
            key(e.getKey(), "spawn_locations");
            String path = "spawn_locations." + e.getKey();
            JsonObject l = obj(e.getValue(), path, "name", "type", "offset", "yaw", "pitch", "min", "max");
            // The label is empty when name is absent; messages then show the map key instead.
            String label = l.has("name") ? string(l, "name", path, 128) : "";
            String kind = choice(l, "type", path, "point", "box");
            if (kind.equals("point")) {
                if (l.has("min") || l.has("max")) throw bad(path, "点位不能含区域字段");
                BlockPos offset = pos(l.get("offset"), path + ".offset");
                // 刷怪点必须落在战斗区内。
                String display = label.isEmpty() ? e.getKey() : label;
                String oob = arenaSpec.describePointOutOfBounds(offset, "刷怪点「" + display + "」");
                if (oob != null) throw bad(path, oob);
                // yaw and pitch are plain numbers, not necessarily integers, and default to 0.
                float yaw = l.has("yaw") ? (float) number(l, "yaw", path, -180, 180) : 0;
                float pitch = l.has("pitch") ? (float) number(l, "pitch", path, -90, 90) : 0;
                parsedLocations.put(e.getKey(), new Location(label, offset, null, yaw, pitch));
            } else {
                if (l.has("offset") || l.has("yaw") || l.has("pitch")) throw bad(path, "区域不能含点位字段");
                // Only min and max are copied into a fresh object, because box() rejects unknown
                // fields and l also holds name and type.
                JsonObject bounds = new JsonObject();
                if (l.has("min")) bounds.add("min", l.get("min"));
                if (l.has("max")) bounds.add("max", l.get("max"));
                String display = label.isEmpty() ? e.getKey() : label;
                Box b = box(bounds, path);
                contained(b, path, "刷怪区域「" + display + "」");
                parsedLocations.put(e.getKey(), new Location(label, null, b, 0, 0));
            }
        }
        locations = Collections.unmodifiableMap(parsedLocations);
        LinkedHashMap<String, Template> parsedTemplates = new LinkedHashMap<>();
        // 模板可选：刷怪组也可以直接内联 entity。
        if (root.has("mob_templates")) {
            // mob_templates is optional with up to 128 entries, and is parsed before waves so
            // parseSpawn can resolve template keys.
            JsonObject mobs = map(root, "mob_templates", 0, 128);
            for (var e : mobs.entrySet()) {
                key(e.getKey(), "mob_templates");
                String path = "mob_templates." + e.getKey();
                JsonObject m = obj(e.getValue(), path, "name", "entity", "nbt", "equipment", "placement");
                // parseTemplateObject reads the placement field, so spawn_policy must already have
                // been parsed.
                parsedTemplates.put(e.getKey(), parseTemplateObject(m, path));
            }
        }
        templates = Collections.unmodifiableMap(parsedTemplates);
        JsonObject r = object(root, "rewards", "$", "enabled", "delivery", "point", "allocation", "entries");
        // A null fallback makes rewards.point mandatory at the top level; each wave then inherits
        // this point.
        rewards = parseRewards(r, "rewards", null);

        ArrayList<Wave> parsedWaves = new ArrayList<>();
        Set<String> waveIds = new HashSet<>();
        // Running total of planned mobs across every wave and group, capped at 16384.
        int planned = 0;
        // Shared immutable list of every location key in file order, used by groups without their
        // own locations.
        List<String> allLocationKeys = List.copyOf(locations.keySet());  // 刷怪组未指定位置时默认使用全部位置
        // waves must hold 1 to 64 entries.
        for (JsonElement e : array(root, "waves", "$", 1, 64)) {
            int waveIdx = parsedWaves.size();
            String path = "waves[" + waveIdx + "]";
            JsonObject w = obj(e, path, "id", "name", "start_delay_seconds", "rest_seconds", "completion", "end_cleanup", "spawns", "boss", "exp", "rewards");
            // An explicit id must match the key() pattern; the default wave_N uses a 1-based
            // position. IDs must be unique across all waves.
            String id = w.has("id") ? key(string(w, "id", path, 128), path) : "wave_" + (waveIdx + 1);
            if (!waveIds.add(id)) throw bad(path + ".id", "波次ID重复");
            String waveName = w.has("name") ? string(w, "name", path, 4096) : "第 " + (waveIdx + 1) + " 波";
            // The start delay defaults to 40 ticks, which is 2 seconds.
            int startDelay = w.has("start_delay_seconds") ? ticks(w, "start_delay_seconds", path, false) : 40;
            int restDelay = w.has("rest_seconds") ? ticks(w, "rest_seconds", path, false) : 0;
            String condition = "clear"; int duration = 0;
            if (w.has("completion")) {
                JsonObject c = object(w, "completion", path, "type", "duration_seconds");
                condition = choice(c, "type", path + ".completion", "clear", "survive", "clear_and_time");
                // survive and clear_and_time require a positive duration_seconds; clear forbids
                // it.
                duration = condition.equals("clear") ? 0 : ticks(c, "duration_seconds", path + ".completion", true);
                if (condition.equals("clear") && c.has("duration_seconds")) throw bad(path + ".completion", "清场不使用计时字段");
            }
            if (w.has("end_cleanup")) choice(w, "end_cleanup", path, "remove_remaining");

            ArrayList<Spawn> plans = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            // A JSON null boss counts as no boss.
            boolean hasBossObj = w.has("boss") && !w.get("boss").isJsonNull();
            // spawns 与 boss 合计不超过 64 组。
            if (w.has("spawns")) for (JsonElement se : array(w, "spawns", path, hasBossObj ? 0 : 1, 64)) {
                String sp = path + ".spawns[" + plans.size() + "]";
                Spawn parsed = parseSpawn(se, sp, ids, allLocationKeys, false);
                plans.add(parsed);
                planned += parsed.count;
                if (planned > 16384) throw bad("waves", "整场计划数量超过16384");
            }
            else if (!hasBossObj) throw bad(path + ".spawns", "缺少刷怪组或 boss 配置");
            if (hasBossObj) {
                // The boss uses one of the 64 group slots, so 64 spawns plus a boss fail.
                if (plans.size() >= 64) throw bad(path + ".boss", "单波刷怪组数量超过64");
                // Parsed after the regular groups with defaultBoss true, so its default id is
                // "boss" and its boss and portal flags default to true.
                Spawn bossPlan = parseSpawn(w.get("boss"), path + ".boss", ids, allLocationKeys, true);
                plans.add(bossPlan);
                planned += bossPlan.count;
                if (planned > 16384) throw bad("waves", "整场计划数量超过16384");
            }
            if (plans.isEmpty()) throw bad(path, "波次至少需要一个刷怪组或 Boss");
            int exp = w.has("exp") ? integer(w, "exp", path, 0, 10000) : 0;
            // Wave rewards inherit the top-level drop point. A missing or null wave rewards entry
            // becomes a disabled, empty Rewards at that point.
            Rewards waveRewards = w.has("rewards") && !w.get("rewards").isJsonNull()
                    ? parseRewards(obj(w.get("rewards"), path + ".rewards", "enabled", "delivery", "point", "allocation", "entries"), path + ".rewards", rewards.point)
                    : new Rewards(false, rewards.point, false, List.of());
            parsedWaves.add(new Wave(id, waveName, startDelay, restDelay, condition, duration, List.copyOf(plans), exp, waveRewards));
        }
        waves = List.copyOf(parsedWaves);
    }

    /** 解析 mob_templates 中的一个模板对象。 */
    private Template parseTemplateObject(JsonObject m, String path) {
        // An entity is required; a blank or null equipment means no equipment table.
        String label = m.has("name") ? string(m, "name", path, 128) : "";
        CompoundTag nbt = m.has("nbt") && !m.get("nbt").isJsonNull() ? tag(m, "nbt", path) : new CompoundTag();
        validateMobTag(nbt, path + ".nbt");
        ResourceLocation equipment = m.has("equipment") && !m.get("equipment").isJsonNull()
                     && !m.get("equipment").getAsString().isBlank() ? resource(m, "equipment", path) : null;
        // A null or absent placement falls back to the spawn_policy default.
        String place = m.has("placement") && !m.get("placement").isJsonNull()
                ? choice(m, "placement", path, "grounded", "collision_only", "natural") : placement;
        return new Template(label, resource(m, "entity", path), nbt, place, equipment);
    }

    /** 模板与内联实体共用的安全校验：只允许生成单个无主野外生物。 */
    private void validateMobTag(CompoundTag nbt, String path) {
        // Fails if m_128441_ reports any RESERVED key in the tag.
        for (String field : RESERVED) if (nbt.m_128441_(field)) throw bad(path, "不能包含实例字段" + field);
        for (String field : List.of("Owner", "OwnerUUID", "Tame", "Tamed")) if (nbt.m_128441_(field)) throw bad(path, "首版不支持主人/驯服关系");
    }

    /**
     * 解析一个刷怪组。指定 {@code template}（模板 key）或内联 {@code entity}（实体 id +
     * 可选 {@code nbt}/{@code placement}）二选一，另可用 {@code equipment} 单独指定装备战利品表。
     */
    private Spawn parseSpawn(JsonElement se, String sp, Set<String> ids, List<String> allLocationKeys, boolean defaultBoss) {
        JsonObject s = obj(se, sp, "id", "template", "entity", "nbt", "equipment", "placement",
                "locations", "count", "max_alive", "batch_size", "initial_delay_seconds", "interval_seconds",
                "required_for_completion", "boss", "portal", "after_mobs");
        // The default id is group_N, with N one more than the IDs used so far in this wave.
        // Example: if the first group is explicitly "group_2", the second defaults to group_2,
        // which is taken, so nextUniqueId yields group_2_2.
        String defaultId = defaultBoss ? "boss" : "group_" + (ids.size() + 1);
        String sid = s.has("id") ? key(string(s, "id", sp, 128), sp) : nextUniqueId(ids, defaultId);
        // Explicit IDs skip nextUniqueId, so a repeated explicit id fails here instead of being
        // renamed.
        if (!ids.add(sid)) throw bad(sp + ".id", "条目ID重复");
        // 模板与内联实体二选一（有且仅有一个）；模板写法的 equipment 作为装备覆盖，内联写法直接存入内联模板。
        boolean hasTemplate = s.has("template") && !s.get("template").isJsonNull() && !s.get("template").getAsString().isBlank();
        boolean hasEntity = s.has("entity") && !s.get("entity").isJsonNull() && !s.get("entity").getAsString().isBlank();
        // Equality catches both cases at once: both fields given, or neither.
        if (hasTemplate == hasEntity) throw bad(sp, "必须二选一指定 template（模板）或 entity（内联怪物）");
        String templateKey = null; Template inlineTemplate = null; ResourceLocation equipmentOverride = null;
        if (hasTemplate) {
            // The template form accepts only equipment as an override; nbt and placement must come
            // from the template itself.
            if (s.has("nbt") || s.has("placement")) throw bad(sp, "使用 template 时不能重复指定内联 nbt/placement");
            templateKey = string(s, "template", sp, 128);
            // The template key must already exist in templates, which were parsed before any wave.
            if (!templates.containsKey(templateKey)) throw bad(sp + ".template", "未定义模板" + templateKey);
            if (s.has("equipment") && !s.get("equipment").isJsonNull() && !s.get("equipment").getAsString().isBlank())
                equipmentOverride = resource(s, "equipment", sp);
        } else {
            CompoundTag nbt = s.has("nbt") && !s.get("nbt").isJsonNull() ? tag(s, "nbt", sp) : new CompoundTag();
            validateMobTag(nbt, sp + ".nbt");
            ResourceLocation equipment = s.has("equipment") && !s.get("equipment").isJsonNull()
                    && !s.get("equipment").getAsString().isBlank() ? resource(s, "equipment", sp) : null;
            String place = s.has("placement") && !s.get("placement").isJsonNull()
                    ? choice(s, "placement", sp, "grounded", "collision_only", "natural") : placement;
            inlineTemplate = new Template("", resource(s, "entity", sp), nbt, place, equipment);
        }
        List<String> names;
        if (s.has("locations") && !s.get("locations").isJsonNull()) {
            names = new ArrayList<>();
            for (JsonElement le : array(s, "locations", sp, 1, 256)) {
                String location = text(le, sp + ".locations", 128);
                // Each listed location must be defined and may appear only once in the list.
                if (!locations.containsKey(location) || names.contains(location)) throw bad(sp + ".locations", "位置未定义或重复" + location);
                names.add(location);
            }
        } else names = allLocationKeys;
        int count = s.has("count") ? integer(s, "count", sp, 1, 4096) : 1;
        // Example: with count 3 and maxAlive 8, max_alive may be 1..3 and defaults to 3, and
        // batch_size may then be 1..3.
        int aliveLimit = Math.min(count, maxAlive);
        int alive = s.has("max_alive") ? integer(s, "max_alive", sp, 1, aliveLimit) : aliveLimit;
        int batch = s.has("batch_size") ? integer(s, "batch_size", sp, 1, alive) : 1;
        int initialDelay = s.has("initial_delay_seconds") ? ticks(s, "initial_delay_seconds", sp, false) : 0;
        // The interval defaults to 40 ticks, and a given value must be positive; the initial delay
        // may be 0.
        int interval = s.has("interval_seconds") ? ticks(s, "interval_seconds", sp, true) : 40;
        boolean needed = !s.has("required_for_completion") || bool(s, "required_for_completion", sp);
        boolean boss = s.has("boss") ? bool(s, "boss", sp) : defaultBoss;
        // portal defaults to the boss flag, so a boss defaults to a portal entrance.
        boolean portal = s.has("portal") ? bool(s, "portal", sp) : boss;
        boolean afterMobs = s.has("after_mobs") && bool(s, "after_mobs", sp);
        Template resolved = inlineTemplate != null ? inlineTemplate : templates.get(templateKey);
        // A group required for completion is rejected when its resolved tag reports NoAI through
        // m_128471_.
        if (needed && resolved.nbt.m_128471_("NoAI")) throw bad(sp, "必杀目标不能关闭AI");
        return new Spawn(sid, templateKey, inlineTemplate, equipmentOverride, List.copyOf(names), count, alive, batch, initialDelay, interval, needed, boss, portal, afterMobs);
    }

    private Rewards parseRewards(JsonObject r, String path, BlockPos fallbackPoint) {
        // Without an explicit enabled flag, rewards are on exactly when entries is a non-empty
        // array.
        boolean enabled = r.has("enabled") ? bool(r, "enabled", path)
                : r.has("entries") && r.get("entries").isJsonArray() && !r.getAsJsonArray("entries").isEmpty();
        if (r.has("delivery")) choice(r, "delivery", path, "drop_at_point");
        BlockPos rp;
        if (r.has("point") && !r.get("point").isJsonNull()) {
            rp = point(r.get("point"), path + ".point");
        } else {
            // A null fallback occurs only for the top-level rewards, which must then supply their
            // own point.
            if (fallbackPoint == null) throw bad(path + ".point", "缺少字段");
            rp = fallbackPoint;
        }
        // 掉落点同样必须在战斗区内。
        String rpErr = arenaSpec.describePointOutOfBounds(rp, "奖励掉落点");
        if (rpErr != null) throw bad(path + ".point", rpErr);
        // Without allocation, rewards are shared (perPlayer false).
        boolean perPlayer = r.has("allocation") && choice(r, "allocation", path, "shared_once", "per_participant").equals("per_participant");
        ArrayList<Reward> entries = new ArrayList<>();
        // Disabled rewards may list entries only as an empty array (the 0..0 range); enabled
        // rewards need 1 to 64 entries.
        JsonArray arr = r.has("entries") ? array(r, "entries", path, enabled ? 1 : 0, enabled ? 64 : 0) : new JsonArray();
        if (enabled && arr.isEmpty()) throw bad(path + ".entries", "启用奖励时至少配置一条奖励");
        for (JsonElement e : arr) {
            String ep = path + ".entries[" + entries.size() + "]";
            JsonObject o = obj(e, ep, "name", "type", "item", "count", "nbt", "table", "rolls");
            String label = o.has("name") ? string(o, "name", ep, 128) : "";
            String kind = choice(o, "type", ep, "item", "loot_table");
            if (kind.equals("item")) {
                if (o.has("table") || o.has("rolls")) throw bad(ep, "物品奖励不能包含战利品表字段");
                CompoundTag itemNbt = o.has("nbt") && !o.get("nbt").isJsonNull() ? tag(o, "nbt", ep) : new CompoundTag();
                entries.add(new Reward(label, resource(o, "item", ep), integer(o, "count", ep, 1, 4096), itemNbt, null, 0));
            } else {
                if (o.has("item") || o.has("count") || o.has("nbt")) throw bad(ep, "战利品表不能包含物品字段");
                // rolls defaults to 1; count is reused here to store rolls.
                int count = o.has("rolls") ? integer(o, "rolls", ep, 1, 64) : 1;
                entries.add(new Reward(label, null, 0, null, resource(o, "table", ep), count));
            }
        }
        return new Rewards(enabled, rp, perPlayer, List.copyOf(entries));
    }

    public Template resolveTemplate(Spawn spawn) {
        // For a parsed spawn, base is non-null because template keys are checked in parseSpawn.
        Template base = spawn.inlineTemplate() != null ? spawn.inlineTemplate() : templates.get(spawn.template());
        if (spawn.equipmentOverride() != null && base != null) {
            // Builds a new Template so the shared template keeps its own equipment; only the
            // spawn's override replaces it.
            return new Template(base.label(), base.entity(), base.nbt(), base.placement(), spawn.equipmentOverride());
        }
        return base;
    }

    /**
     * Returns a fresh copy so callers cannot alter the stored source.
     */
    public JsonObject json() { return source.deepCopy(); }
    public String text() { return PRETTY.toJson(source); }

    /**
     * Run after parsing, once a ServerLevel exists. It checks top-level templates, inline
     * templates, equipment overrides, wave rewards only when enabled, the offering item, and the
     * top-level reward entries whether or not they are enabled.
     */
    public void validateRegistries(ServerLevel level) {
        for (var e : templates.entrySet()) validateTemplate(level, e.getValue(), "mob_templates." + e.getKey());
        for (int wi = 0; wi < waves.size(); wi++) {
            Wave wave = waves.get(wi);
            for (int si = 0; si < wave.spawns().size(); si++) {
                Spawn spawn = wave.spawns().get(si);
                String sp = "waves[" + wi + "].spawns[" + si + "]";
                // Template-based spawns only need their override table checked, because their
                // templates were already checked in the loop above.
                if (spawn.inlineTemplate() != null) validateTemplate(level, spawn.inlineTemplate(), sp);
                else if (spawn.equipmentOverride() != null) validateEquipmentTable(level, spawn.equipmentOverride(), sp + ".equipment");
            }
            if (wave.rewards().enabled()) validateRewardEntries(level, wave.rewards(), "waves[" + wi + "].rewards.entries");
        }
        if (trigger.offering != null) {
            Offering o = trigger.offering;
            Item offeringItem = ForgeRegistries.ITEMS.getValue(o.item);
            // The offering item must be registered, must give a non-empty stack, and its count may
            // not exceed the value m_41459_ gives for the item.
            if (!ForgeRegistries.ITEMS.containsKey(o.item) || offeringItem == null || new ItemStack(offeringItem).m_41619_()
                    || o.count > offeringItem.m_41459_()) throw bad("trigger.offering", "物品不存在或数量超过手持上限");
        }
        validateRewardEntries(level, rewards, "rewards.entries");
    }
    private void validateTemplate(ServerLevel level, Template t, String path) {
        // Creates a probe entity with m_20615_; it must be a Mob, and the pattern binds it for the
        // health checks below.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(t.entity)
                || !(ForgeRegistries.ENTITY_TYPES.getValue(t.entity).m_20615_(level) instanceof Mob mob))
            throw bad(path, "实体未注册或不是可生成怪物");
        // Loads the template tag into the probe so health comes from the configured NBT.
        mob.m_20258_(t.nbt.m_6426_());
        // Health and maximum health must be finite, and the maximum must be positive. When the tag
        // sets Health, the loaded health must be positive and the stated Health may not exceed the
        // maximum.
        if (!Float.isFinite(mob.m_21223_()) || !Float.isFinite(mob.m_21233_()) || mob.m_21233_() <= 0
                || t.nbt.m_128441_("Health") && (mob.m_21223_() <= 0 || t.nbt.m_128457_("Health") > mob.m_21233_()))
            throw bad(path, "生命值无效");
        if (t.equipment() != null) validateEquipmentTable(level, t.equipment(), path + ".equipment");
    }

    private void validateEquipmentTable(ServerLevel level, ResourceLocation tableId, String path) {
        LootDataManager loot = level.m_7654_().m_278653_();
        // The table must be registered under LootDataType.f_278413_.
        if (!loot.m_278706_(LootDataType.f_278413_).contains(tableId)) throw bad(path, "装备战利品表未注册：" + tableId);
        Set<LootContextParam<?>> required = loot.m_278676_(tableId).m_79122_().m_81394_();
        // The context parameters the table requires must fit within at least one of the two
        // parameter sets.
        if (!LootContextParamSets.f_81416_.m_81398_().containsAll(required)
                && !LootContextParamSets.f_81411_.m_81398_().containsAll(required))
            throw bad(path, "装备战利品表所需参数不适用于怪物穿戴：" + tableId);
    }

    private void validateRewardEntries(ServerLevel level, Rewards r, String path) {
        for (Reward reward : r.entries) {
            if (reward.item != null) {
                Item rewardItem = ForgeRegistries.ITEMS.getValue(reward.item);
                if (!ForgeRegistries.ITEMS.containsKey(reward.item) || rewardItem == null || new ItemStack(rewardItem).m_41619_())
                    throw bad(path, "物品未注册或不可用" + reward.item);
            }
            if (reward.table != null) {
                LootDataManager loot = level.m_7654_().m_278653_();
                // Reward tables must be registered and need no parameter beyond those in
                // LootContextParamSets.f_81411_.
                if (!loot.m_278706_(LootDataType.f_278413_).contains(reward.table)) throw bad(path, "战利品表未注册" + reward.table);
                if (!LootContextParamSets.f_81411_.m_81398_().containsAll(loot.m_278676_(reward.table).m_79122_().m_81394_()))
                    throw bad(path, "战利品表所需参数不适用于奖励生成" + reward.table);
            }
        }
    }

    /** 新条目的默认id（如 group_3）被占用时追加递增序号（group_3_2），避免ID重复。 */
    private static String nextUniqueId(Set<String> existing, String base) {
        // Suffixes start at _2 and count upward until free, so the first collision of group_3
        // yields group_3_2.
        if (!existing.contains(base)) return base;
        int n = 2;
        while (existing.contains(base + "_" + n)) n++;
        return base + "_" + n;
    }

    private void contained(Box b, String path, String label) {
        // Turns an out-of-bounds description into a path-tagged exception; null means the box
        // fits.
        String err = arenaSpec.describeBoxOutOfBounds(b, label);
        if (err != null) throw bad(path, err);
    }

    private static JsonElement read(JsonReader r, int depth) throws Exception {
        // The root is depth 0, so at most 33 nested levels are accepted.
        if (depth > 32) throw bad("$", "嵌套超过32层");
        return switch (r.peek()) {
            case BEGIN_OBJECT -> {
                r.beginObject(); JsonObject o = new JsonObject();
                // A duplicate key fails with the reader's current path instead of silently
                // overwriting the earlier value.
                while (r.hasNext()) { String k = r.nextName(); if (o.has(k)) throw bad(r.getPath(), "重复字段" + k); o.add(k, read(r, depth + 1)); }
                r.endObject(); yield o;
            }
            case BEGIN_ARRAY -> { r.beginArray(); JsonArray a = new JsonArray(); while (r.hasNext()) a.add(read(r, depth + 1)); r.endArray(); yield a; }
            case STRING -> new JsonPrimitive(r.nextString());
            // Numbers are kept as BigDecimal text, with no early rounding. A huge literal such as
            // 1e400 later becomes Infinity in getAsDouble and fails the finite check in number().
            case NUMBER -> new JsonPrimitive(new BigDecimal(r.nextString()));
            case BOOLEAN -> new JsonPrimitive(r.nextBoolean());
            case NULL -> { r.nextNull(); yield JsonNull.INSTANCE; }
            // Any other token, such as END_DOCUMENT at this position, is a format error.
            default -> throw bad(r.getPath(), "JSON格式错误");
        };
    }
    private static JsonObject map(JsonObject root, String k, int min, int max) {
        // map() looks up its key only at the root, so paths start at "$".
        JsonElement e = required(root, k, "$"); if (!e.isJsonObject()) throw bad(k, "需要对象");
        JsonObject result = e.getAsJsonObject();
        if (result.size() < min || result.size() > max) throw bad(k, "条目数量超出范围");
        return result;
    }
    private static JsonObject object(JsonObject root, String key, String path, String... fields) { return obj(required(root, key, path), path + "." + key, fields); }
    private static JsonObject obj(JsonElement e, String path, String... fields) {
        if (e == null || !e.isJsonObject()) throw bad(path, "需要对象");
        JsonObject o = e.getAsJsonObject(); keys(o, path, fields); return o;
    }
    private static void keys(JsonObject o, String path, String... fields) {
        // Whitelist check: a key outside fields fails with the key's full path.
        Set<String> allowed = Set.of(fields); for (String k : o.keySet()) if (!allowed.contains(k)) throw bad(path + "." + k, "未知字段");
    }
    private static JsonElement required(JsonObject o, String k, String path) { if (!o.has(k)) throw bad(path + "." + k, "缺少字段"); return o.get(k); }
    /**
     * Only JSON strings are accepted, and numbers or booleans are not coerced; the length limit
     * counts UTF-16 characters.
     */
    private static String text(JsonElement e, String path, int max) { if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw bad(path, "需要文字"); String s = e.getAsString(); if (s.length() > max) throw bad(path, "文字过长"); return s; }
    private static String string(JsonObject o, String k, String p, int max) { return text(required(o, k, p), p + "." + k, max); }
    /**
     * The first character must be a lowercase letter, digit or underscore. Example: "wave_1"
     * passes, while "-a" and "Wave" fail.
     */
    private static String key(String key, String path) { if (!key.matches("[a-z0-9_][a-z0-9_.-]*")) throw bad(path, "ID只允许小写字母数字及_.-"); return key; }
    private static String choice(JsonObject o, String k, String p, String... choices) { String s = string(o, k, p, 64); if (!Set.of(choices).contains(s)) throw bad(p + "." + k, "无效选项" + s); return s; }
    private static double number(JsonObject o, String k, String p, double min, double max) { return number(required(o, k, p), p + "." + k, min, max); }
    private static double number(JsonElement e, String p, double min, double max) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw bad(p, "需要数字");
        // Both bounds are inclusive, and NaN or infinite values are rejected.
        double n = e.getAsDouble(); if (!Double.isFinite(n) || n < min || n > max) throw bad(p, "数字超出范围" + min + ".." + max); return n;
    }
    /**
     * A whole value stored as a decimal passes (2.0 gives 2), while 2.5 fails.
     */
    private static int integer(JsonObject o, String k, String p, int min, int max) { double n = number(o, k, p, min, max); if (n != Math.rint(n)) throw bad(p + "." + k, "需要整数"); return (int) n; }
    /**
     * Seconds from 0 to 86400 become ceil(n × 20) ticks. Example: 1.5 s gives 30 ticks, and 0.01 s
     * gives 1 tick. With positive set, 0 is rejected.
     */
    private static int ticks(JsonObject o, String k, String p, boolean positive) { double n = number(o, k, p, 0, 86400); if (positive && n <= 0) throw bad(p + "." + k, "必须大于0"); return (int) Math.ceil(n * 20); }
    /**
     * Strict booleans: "true" as a string or 1 is rejected.
     */
    private static boolean bool(JsonObject o, String k, String p) { JsonElement e = required(o, k, p); if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean(); throw bad(p + "." + k, "需要true/false"); }
    /**
     * The array's size must fall within the inclusive min..max range.
     */
    private static JsonArray array(JsonObject o, String k, String p, int min, int max) { JsonElement e = required(o, k, p); if (!e.isJsonArray() || e.getAsJsonArray().size() < min || e.getAsJsonArray().size() > max) throw bad(p + "." + k, "列表数量超出范围"); return e.getAsJsonArray(); }
    /**
     * A point is an object with only an offset key.
     */
    private static BlockPos point(JsonElement e, String p) { return pos(obj(e, p, "offset").get("offset"), p + ".offset"); }
    /**
     * Exactly three integral numbers, each within -512..512.
     */
    private static BlockPos pos(JsonElement e, String p) { if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 3) throw bad(p, "需要三个整数坐标"); int[] v = new int[3]; for (int i = 0; i < 3; i++) { double n = number(e.getAsJsonArray().get(i), p, -512, 512); if (n != Math.rint(n)) throw bad(p, "坐标需要整数"); v[i] = (int) n; } return new BlockPos(v[0], v[1], v[2]); }
    /**
     * Bounds are never swapped; min greater than max on any axis is an error.
     */
    private static Box box(JsonElement e, String p) { JsonObject o = obj(e, p, "min", "max"); BlockPos a = pos(o.get("min"), p + ".min"), b = pos(o.get("max"), p + ".max"); if (a.m_123341_() > b.m_123341_() || a.m_123342_() > b.m_123342_() || a.m_123343_() > b.m_123343_()) throw bad(p, "最小边界大于最大边界"); return new Box(a, b); }
    /**
     * SNBT text up to 65536 characters; any parser exception is wrapped with the field path.
     */
    private static CompoundTag tag(JsonObject o, String k, String p) { try { return TagParser.m_129359_(string(o, k, p, 65536)); } catch (Exception e) { throw bad(p + "." + k, "SNBT格式错误：" + e.getMessage()); } }
    /**
     * An explicit namespace is required, so "zombie" is rejected even if it parses; a null parse
     * result is also rejected.
     */
    private static ResourceLocation resource(JsonObject o, String k, String p) { String s = string(o, k, p, 256); ResourceLocation id = ResourceLocation.m_135820_(s); if (id == null || !s.contains(":")) throw bad(p + "." + k, "需要完整namespace:path"); return id; }
    /**
     * Builds the exception without throwing it; callers write "throw bad(...)". The path and
     * reason are joined with a full-width colon.
     */
    private static IllegalArgumentException bad(String path, String reason) { return new IllegalArgumentException(path + "：" + reason); }
}
