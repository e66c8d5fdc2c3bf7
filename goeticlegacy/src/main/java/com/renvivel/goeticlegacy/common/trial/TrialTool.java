/*
 * Runs the server side of a debug stick that configures a trial spawner by editing the spawner's
 * definition JSON. The stick's mode, binding and pending corners live in a TrialTool compound on
 * the stack. A block click in bind mode records the spawner's position, dimension, operator and
 * instance, and block and entity edits then go through bound, which checks that record again
 * before returning the spawner. block and entity turn clicks into spawn points, a reward point, an
 * altar trigger or captured mob templates, while applyBox writes arena or trigger boxes from a
 * text payload. Each edit hands the JSON to core.apply and, for a ServerPlayer, sends a preview
 * through TrialNetwork.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.item.debug.EntityDuelDebugStickItem;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.registries.ForgeRegistries;

public final class TrialTool {
    /**
     * Mode keys as stored in the stack tag; NAMES and SHORT_NAMES give the display label at the
     * same index, so all three lists must keep the same length and order.
     */
    public static final List<String> MODES = List.of("duel", "bind", "arena", "trigger", "spawn", "capture", "reward", "altar");
    public static final List<String> NAMES = List.of("实体交战", "绑定刷怪笼", "编辑战斗区", "编辑触发区", "标记刷怪点", "采集怪物", "奖励位置", "远端祭坛");
    public static final List<String> SHORT_NAMES = List.of("实体交战", "绑定核心", "战斗区", "触发区", "刷怪点", "采集怪物", "奖励点", "远端祭坛");
    // Runtime-only entity state that is never stored in captured templates.
    private static final Set<String> TRANSIENT_CAPTURE_KEYS = Set.of("Brain", "AngryAt", "AngerTime", "HurtByTimestamp", "forge:spawn_type", "PersistenceRequired", "OnGround", "Air", "CanUpdate");

    private TrialTool() {
    }

    /**
     * Gate for every server-side edit in block, entity and bound; a null player yields false
     * rather than throwing.
     */
    public static boolean allowed(Player p) { return p != null && (p.m_150110_().f_35937_ || p.m_20310_(2)); }
    public static boolean tool(ItemStack stack) { return stack.m_41720_() instanceof EntityDuelDebugStickItem; }

    /**
     * Reads without creating the TrialTool compound, so a stack with no ToolId yields UUID(0, 0);
     * ensureId writes a random id only when none exists and leaves an existing one alone.
     */
    public static UUID id(ItemStack stack) { CompoundTag t = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag(); return t.m_128403_("ToolId") ? t.m_128342_("ToolId") : new UUID(0, 0); }
    public static void ensureId(ItemStack stack) { CompoundTag t = tag(stack); if (!t.m_128403_("ToolId")) t.m_128362_("ToolId", UUID.randomUUID()); }

    /**
     * Used by every writer here, while the readers fall back to a fresh empty compound when the
     * stack has no tag.
     */
    private static CompoundTag tag(ItemStack stack) { return stack.m_41698_("TrialTool"); }

    // Legacy corner modes map onto their box-editing mode; anything unknown falls back to duel.
    private static String normalizeMode(String raw) {
        // For example "arena_max" becomes "arena", while an empty string or an unknown value such
        // as "foo" becomes "duel".
        if (raw == null || raw.isEmpty()) return "duel";
        if (raw.equals("arena_min") || raw.equals("arena_max")) return "arena";
        if (raw.equals("trigger_min") || raw.equals("trigger_max")) return "trigger";
        return MODES.contains(raw) ? raw : "duel";
    }

    public static String mode(ItemStack stack) {
        // A stack with no tag reads as the empty string and so as duel mode.
        String raw = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool").m_128461_("Mode") : "";
        return normalizeMode(raw);
    }

    public static void mode(ItemStack stack, String mode) {
        String norm = normalizeMode(mode);
        if (!MODES.contains(norm) && !List.of("arena_min","arena_max","trigger_min","trigger_max").contains(mode))
            throw new IllegalArgumentException("未知工具模式");
        // The normalized key is stored, so legacy corner names are never written back.
        tag(stack).m_128359_("Mode", norm);
    }

    public static BlockPos boundPos(ItemStack stack) {
        CompoundTag t = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag();
        // Null when the stored compound has no Pos entry, which bound reports as an unbound stick.
        return t.m_128441_("Pos") ? BlockPos.m_122022_(t.m_128454_("Pos")) : null;
    }

    public static String boundDimension(ItemStack stack) {
        CompoundTag t = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag();
        return t.m_128461_("Dimension");
    }

    /**
     * kind is used directly as the tag key, as with the ArenaCorner and TriggerCorner entries that
     * binding clears.
     */
    public static BlockPos pendingCorner(ItemStack stack, String kind) {
        CompoundTag t = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag();
        return t.m_128441_(kind) ? BlockPos.m_122022_(t.m_128454_(kind)) : null;
    }

    public static UUID binding(ItemStack stack) {
        CompoundTag t = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag();
        // The instance UUID recorded at bind time; bound compares it with TrialSavedData's current
        // instance for the spawner.
        return t.m_128403_("Instance") ? t.m_128342_("Instance") : new UUID(0, 0);
    }

    /**
     * Returns the bound spawner or throws IllegalArgumentException with a player-facing message
     * that the callers' catch blocks show. Checks run in this order: server level, permission and
     * stick; stored position and matching dimension id; optional distance; a loaded position
     * holding a spawner; then operator and instance.
     */
    public static TrialSpawnerBlockEntity bound(Player player, ItemStack stack, boolean requireDistance) {
        if (!(player.m_9236_() instanceof ServerLevel level) || !allowed(player) || !tool(stack))
            throw new IllegalArgumentException("需要手持调试棒和配置权限");
        CompoundTag tag = tag(stack); BlockPos pos = boundPos(stack);
        if (pos == null || !level.m_46472_().m_135782_().toString().equals(tag.m_128461_("Dimension")))
            throw new IllegalArgumentException("请先锚定本维度的试炼刷怪笼");
        // Measured from the block centre and compared with 128*128 = 16384; a player 130 blocks
        // away gives 16900 and is refused.
        if (requireDistance && player.m_20275_(pos.m_123341_()+0.5, pos.m_123342_()+0.5, pos.m_123343_()+0.5) > 128*128)
            throw new IllegalArgumentException("离绑定刷怪笼超过 128 格");
        if (!level.m_46805_(pos) || !(level.m_7702_(pos) instanceof TrialSpawnerBlockEntity core))
            throw new IllegalArgumentException("刷怪笼不存在或未加载");
        // The binding is only valid for the player who anchored it and the same spawner instance.
        if (!tag.m_128403_("Author") || !tag.m_128342_("Author").equals(player.m_20148_()) || !binding(stack).equals(TrialSavedData.get(level).instance(core, level)))
            throw new IllegalArgumentException("绑定已失效或更换了操作者，请重新锚定");
        return core;
    }

    // Payload format: "<kind>|x1,y1,z1,x2,y2,z2"
    public static String applyBox(TrialSpawnerBlockEntity core, String payload) {
        // split with limit 2 keeps any later separators inside the coordinate part, which then
        // fails the count check or the number parse.
        if (payload == null || !payload.contains("|")) throw new IllegalArgumentException("选框数据格式错误");
        String[] parts = payload.split("\\|", 2);
        String kind = parts[0];
        String[] nums = parts[1].split(",");
        if (nums.length != 6) throw new IllegalArgumentException("选框坐标数量无效");
        int[] v = new int[6];
        // Integer.parseInt throws NumberFormatException on a bad number, a RuntimeException like
        // the other errors here.
        for (int i = 0; i < 6; i++) v[i] = Integer.parseInt(nums[i].trim());
        // Corners may arrive in either order: "arena|5,10,3,1,12,8" gives min (1,10,3) and max
        // (5,12,8).
        BlockPos min = new BlockPos(Math.min(v[0], v[3]), Math.min(v[1], v[4]), Math.min(v[2], v[5]));
        BlockPos max = new BlockPos(Math.max(v[0], v[3]), Math.max(v[1], v[4]), Math.max(v[2], v[5]));
        JsonObject box = new JsonObject();
        box.add("min", pos(min)); box.add("max", pos(max));
        // The definition JSON is edited in place and then handed back to apply as text.
        JsonObject json = core.definition().json();
        String extra = "";
        if ("arena".equals(kind)) {
            JsonObject arenaObj = json.getAsJsonObject("arena");
            arenaObj.addProperty("shape", "box");
            // The radius and height fields are removed so only the area describes the arena.
            arenaObj.remove("radius"); arenaObj.remove("height_up"); arenaObj.remove("height_down");
            arenaObj.add("area", box);
        } else if ("trigger".equals(kind)) {
            JsonObject trigger = json.getAsJsonObject("trigger");
            String oldType = trigger.has("type") ? trigger.get("type").getAsString() : "";
            // Recorded before the removals so the notice can say whether an offering was dropped.
            boolean hadOffering = trigger.has("offering");
            trigger.addProperty("type", "player_enter");
            trigger.addProperty("follow_arena", false);
            trigger.remove("point"); trigger.remove("offering"); trigger.add("area", box);
            // The notice appears only when the trigger type actually changed.
            if (!"player_enter".equals(oldType)) {
                extra = hadOffering ? "（开启方式已切为进入区域，原祭品配置已清除）" : "（开启方式已切为进入区域）";
            }
        } else {
            throw new IllegalArgumentException("未知选框类型：" + kind);
        }
        core.apply(json.toString(), core.revision());
        // Sizes are inclusive block counts: for the example above 5-1+1 = 5, 12-10+1 = 3 and 8-3+1
        // = 6, reported as 5×3×6.
        int dx = max.m_123341_() - min.m_123341_() + 1, dy = max.m_123342_() - min.m_123342_() + 1, dz = max.m_123343_() - min.m_123343_() + 1;
        return ("arena".equals(kind) ? "战斗区" : "触发区") + "已保存（" + dx + "×" + dy + "×" + dz + "）" + extra;
    }

    /**
     * Handles a right click on a block; any RuntimeException from an edit, including those thrown
     * by bound, is shown to the player and returns FAIL, while completed server edits return
     * CONSUME.
     */
    public static InteractionResult block(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        String mode = mode(stack);
        // Duel mode leaves the click to other handling by returning PASS.
        if (mode.equals("duel")) return InteractionResult.PASS;
        // Box modes return SUCCESS on both sides and write nothing here; box data reaches the
        // spawner through applyBox.
        if (mode.equals("arena") || mode.equals("trigger")) return InteractionResult.SUCCESS;
        Player player = context.m_43723_();
        // The client side stops here, so every edit below runs only on the server.
        if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        if (!allowed(player)) return InteractionResult.FAIL;
        try {
            if (mode.equals("bind")) {
                if (!(context.m_43725_().m_7702_(context.m_8083_()) instanceof TrialSpawnerBlockEntity core))
                    throw new IllegalArgumentException("请右键试炼刷怪笼");
                // Binding stores everything bound later checks: position, dimension id, operator
                // UUID and spawner instance.
                CompoundTag t = tag(stack); t.m_128356_("Pos", core.m_58899_().m_121878_());
                t.m_128359_("Dimension", context.m_43725_().m_46472_().m_135782_().toString()); t.m_128362_("Author", player.m_20148_());
                t.m_128362_("Instance", TrialSavedData.get((ServerLevel) context.m_43725_()).instance(core, (ServerLevel) context.m_43725_()));
                // Pending corners from an earlier binding are cleared so they cannot apply to the
                // new spawner.
                t.m_128473_("ArenaCorner"); t.m_128473_("TriggerCorner");
                if (player instanceof ServerPlayer sp) TrialNetwork.sendPreview(sp, core);
                player.m_5661_(Component.m_237113_("已锚定：" + core.m_58899_().m_123344_() + "；按 ").m_7220_(Component.m_237117_("key.goeticlegacy.tool_menu")).m_130946_(" 打开配置，按住 ").m_7220_(Component.m_237117_("key.goeticlegacy.tool_radial")).m_130946_(" 切换模式"), false);
            } else if (mode.equals("capture")) {
                message(player, "采集模式请右键生物（潜行右键保留完整 NBT）");
            } else {
                // Every remaining mode needs a valid binding within range.
                TrialSpawnerBlockEntity core = bound(player, stack, true);
                BlockPos clicked = context.m_8083_();
                // Spawn and reward points go on the face that was clicked, not into the block itself.
                BlockPos world = mode.equals("spawn") || mode.equals("reward") ? clicked.m_121945_(context.m_43719_()) : clicked;
                // Offsets are stored relative to the core through TrialSpace.local; localClicked
                // keeps the clicked block's own offset so removal finds a point stored under
                // either position.
                BlockPos local = TrialSpace.local(core.m_58900_(), world.m_121996_(core.m_58899_()));
                BlockPos localClicked = TrialSpace.local(core.m_58900_(), clicked.m_121996_(core.m_58899_()));
                JsonObject json = core.definition().json(); String extraNotice = "";
                switch (mode) {
                    case "spawn" -> {
                        JsonObject locations = json.getAsJsonObject("spawn_locations");
                        // With m_6144_() true the click removes a point instead of adding one.
                        if (player.m_6144_()) {
                            String foundKey = findPointAt(locations, local, localClicked);
                            if (foundKey == null) throw new IllegalArgumentException("该位置没有已标记的刷怪点（潜行右键黄框可移除）");
                            // At least one spawn location must remain, so a definition with a
                            // single point refuses removal.
                            if (locations.size() <= 1) throw new IllegalArgumentException("至少保留 1 个刷怪点");
                            if (isLocationUsedInWaves(json, foundKey)) {
                                // Waves that referenced the point are repointed to the first other
                                // key in the object's order, which exists because size is above
                                // one.
                                String fallback = locations.keySet().stream().filter(k -> !k.equals(foundKey)).findFirst().orElseThrow();
                                replaceLocationInWaves(json, foundKey, fallback);
                            }
                            // The display name is read before the entry is removed.
                            String disp = locationDisplay(locations.getAsJsonObject(foundKey), foundKey);
                            locations.remove(foundKey);
                            core.apply(json.toString(), core.revision());
                            if (player instanceof ServerPlayer sp) TrialNetwork.sendPreview(sp, core);
                            message(player, "已移除刷怪点「" + disp + "」");
                            // Returns directly so the shared save and the reward/altar message
                            // below do not run.
                            return InteractionResult.CONSUME;
                        }
                        // New points take the first free marked_N id, with yaw and pitch 0.
                        String id = nextId(locations, "marked_"); JsonObject point = new JsonObject();
                        point.addProperty("type", "point"); point.add("offset", pos(local)); point.addProperty("yaw", 0); point.addProperty("pitch", 0);
                        locations.add(id, point);
                        core.apply(json.toString(), core.revision());
                        if (player instanceof ServerPlayer sp) TrialNetwork.sendPreview(sp, core);
                        message(player, "已添加刷怪点 " + id + "（相对 " + local.m_123344_() + "；潜行右键黄框可移除）"); return InteractionResult.CONSUME;
                    }
                    // Reward only sets the offset inside rewards.point; saving happens after the
                    // switch.
                    case "reward" -> json.getAsJsonObject("rewards").getAsJsonObject("point").add("offset", pos(local));
                    case "altar" -> {
                        JsonObject trigger = json.getAsJsonObject("trigger");
                        String oldType = trigger.has("type") ? trigger.get("type").getAsString() : "";
                        // Switching to altar drops the area fields, just as applyBox drops the
                        // point when switching to player_enter.
                        trigger.addProperty("type", "altar"); trigger.remove("area"); trigger.remove("follow_arena");
                        JsonObject point = new JsonObject(); point.add("offset", pos(local)); trigger.add("point", point);
                        if (!"altar".equals(oldType)) extraNotice = "（开启方式已切为远端祭坛）";
                    }
                    default -> throw new IllegalArgumentException("未知标记模式");
                }
                // Only reward and altar reach here, so the message picks between those two labels.
                core.apply(json.toString(), core.revision());
                if (player instanceof ServerPlayer sp) TrialNetwork.sendPreview(sp, core);
                message(player, (mode.equals("reward") ? "奖励点" : "远端祭坛") + "已保存：相对 " + local.m_123344_() + extraNotice);
            }
            return InteractionResult.CONSUME;
        } catch (RuntimeException e) { message(player, e.getMessage()); return InteractionResult.FAIL; }
    }

    /**
     * Returns the first key whose offset array equals either position; Gson compares arrays
     * element by element, and non-object entries are skipped.
     */
    private static String findPointAt(JsonObject locations, BlockPos localPos, BlockPos clickedPos) {
        JsonArray ja = pos(localPos), jb = pos(clickedPos);
        for (Map.Entry<String, JsonElement> e : locations.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            if (o.has("offset") && (o.get("offset").equals(ja) || o.get("offset").equals(jb))) return e.getKey();
        }
        return null;
    }

    /**
     * Uses the trimmed name when it is a non-blank primitive, otherwise the key.
     */
    private static String locationDisplay(JsonObject o, String fallbackId) {
        if (o != null && o.has("name") && o.get("name").isJsonPrimitive()) {
            String s = o.get("name").getAsString().trim(); if (!s.isEmpty()) return s;
        }
        return fallbackId;
    }

    /**
     * Searches every waves[].spawns[].locations and waves[].boss.locations list for the key as a
     * string.
     */
    private static boolean isLocationUsedInWaves(JsonObject root, String key) {
        if (!root.has("waves")) return false;
        for (JsonElement we : root.getAsJsonArray("waves")) {
            JsonObject w = we.getAsJsonObject();
            if (w.has("spawns")) {
                for (JsonElement se : w.getAsJsonArray("spawns")) {
                    JsonObject s = se.getAsJsonObject();
                    if (s.has("locations")) for (JsonElement le : s.getAsJsonArray("locations")) if (key.equals(le.getAsString())) return true;
                }
            }
            if (w.has("boss") && w.get("boss").isJsonObject()) {
                JsonObject b = w.getAsJsonObject("boss");
                if (b.has("locations")) for (JsonElement le : b.getAsJsonArray("locations")) if (key.equals(le.getAsString())) return true;
            }
        }
        return false;
    }

    /**
     * Walks the same lists as isLocationUsedInWaves and rebuilds each through scrubLocationArray.
     */
    private static void replaceLocationInWaves(JsonObject root, String removed, String fallback) {
        if (!root.has("waves")) return;
        for (JsonElement we : root.getAsJsonArray("waves")) {
            JsonObject w = we.getAsJsonObject();
            if (w.has("spawns")) for (JsonElement se : w.getAsJsonArray("spawns")) scrubLocationArray(se.getAsJsonObject(), removed, fallback);
            if (w.has("boss") && w.get("boss").isJsonObject()) scrubLocationArray(w.getAsJsonObject("boss"), removed, fallback);
        }
    }

    // Drops the removed location from the list; an emptied list gets the fallback location instead.
    private static void scrubLocationArray(JsonObject obj, String removed, String fallback) {
        if (!obj.has("locations") || !obj.get("locations").isJsonArray()) return;
        JsonArray arr = obj.getAsJsonArray("locations"), next = new JsonArray();
        boolean hasFallback = false;
        for (JsonElement e : arr) { String s = e.getAsString(); if (!removed.equals(s)) { next.add(s); if (fallback.equals(s)) hasFallback = true; } }
        // For ["a","b"] with "a" removed the result is ["b"]; for ["a"] it becomes [fallback].
        if (next.isEmpty() && !hasFallback) next.add(fallback);
        obj.add("locations", next);
    }

    /**
     * Captures the clicked mob into mob_templates of the bound spawner; as in block, failures
     * become a chat message and FAIL.
     */
    public static InteractionResult entity(ItemStack stack, Player player, Entity entity) {
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!allowed(player)) return InteractionResult.FAIL;
        try {
            if (!mode(stack).equals("capture")) throw new IllegalArgumentException("当前模式不是采集怪物");
            // Only a Mob that passes the m_6084_ and m_213877_ checks is accepted.
            if (!(entity instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()) throw new IllegalArgumentException("只能采集存活怪物");
            TrialSpawnerBlockEntity core = bound(player, stack, true);
            // m_6144_() chooses a full capture instead of the diffed one.
            boolean fullCapture = player.m_6144_();
            CompoundTag nbt = captureMobTag(mob, fullCapture);
            JsonObject json = core.definition().json();
            JsonObject templates = json.getAsJsonObject("mob_templates");
            // mob_templates is created on the first capture when the definition lacks it.
            if (templates == null) { templates = new JsonObject(); json.add("mob_templates", templates); }
            String id = nextId(templates, "captured_"); JsonObject template = new JsonObject();
            if (mob.m_8077_() && mob.m_7770_() != null) {
                String label = mob.m_7770_().getString().trim();
                // A custom name is kept only when, after trimming, it has 1 to 128 characters.
                if (!label.isEmpty() && label.length() <= 128) template.addProperty("name", label);
            }
            template.addProperty("entity", ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).toString());
            // The NBT is stored as its string form, and placement as an explicit JSON null.
            template.addProperty("nbt", nbt.toString()); template.add("placement", JsonNull.INSTANCE); templates.add(id, template);
            core.apply(json.toString(), core.revision());
            if (player instanceof ServerPlayer sp) TrialNetwork.sendPreview(sp, core);
            // The reported size is the length of that string.
            message(player, (fullCapture ? "已完整采集为 " : "已精简采集为 ") + id + "（NBT " + nbt.toString().length() + " 字符" + (fullCapture ? "）" : "，潜行右键可完整采集）"));
            return InteractionResult.CONSUME;
        } catch (RuntimeException e) { message(player, e.getMessage()); return InteractionResult.FAIL; }
    }

    // A full capture keeps all saved NBT; otherwise only what differs from a freshly created mob of the same type is kept.
    public static CompoundTag captureMobTag(Mob mob, boolean full) {
        CompoundTag raw = new CompoundTag();
        // Both the mob's tag and the baseline pass through stripTransient, so removed keys never
        // show up as differences.
        mob.m_20240_(raw); stripTransient(raw);
        if (full) return raw;
        Entity baselineEntity;
        // If the baseline cannot be built, the stripped full tag is returned instead.
        try { baselineEntity = mob.m_6095_().m_20615_(mob.m_9236_()); } catch (RuntimeException ignored) { return raw; }
        if (baselineEntity instanceof Mob baseMob) {
            CompoundTag base = new CompoundTag();
            // m_146870_ runs in finally, so it is called on the baseline even when writing its tag
            // throws.
            try { baseMob.m_20240_(base); } finally { baseMob.m_146870_(); }
            stripTransient(base); CompoundTag diff = diffCompound(raw, base);
            // Tag type 99 matches any numeric tag; a Health equal to the mob's m_21233_() value
            // within 1e-4 is dropped from the diff.
            if (diff.m_128425_("Health", 99) && Math.abs(diff.m_128457_("Health") - mob.m_21233_()) < 1.0E-4F) diff.m_128473_("Health");
            for (String container : List.of("ForgeCaps", "ForgeData", "BalmData", "CitadelData")) {
                // Type 10 is a compound; any of the four listed containers that diffed to empty is
                // removed.
                if (diff.m_128425_(container, 10) && diff.m_128469_(container).m_128456_()) diff.m_128473_(container);
            }
            return diff;
        }
        // A baseline that is not a Mob still gets m_146870_, and the stripped full tag is
        // returned.
        if (baselineEntity != null) baselineEntity.m_146870_(); return raw;
    }

    private static void stripTransient(CompoundTag nbt) {
        // Keys in TrialDefinition.RESERVED and TRANSIENT_CAPTURE_KEYS are removed at the top level
        // only.
        TrialDefinition.RESERVED.forEach(nbt::m_128473_); TRANSIENT_CAPTURE_KEYS.forEach(nbt::m_128473_);
        if (nbt.m_128425_("ForgeData", 10)) {
            // The GoeticTrialV1 entry is removed from ForgeData, and a ForgeData left empty is
            // removed too.
            CompoundTag fd = nbt.m_128469_("ForgeData"); fd.m_128473_("GoeticTrialV1");
            if (fd.m_128456_()) nbt.m_128473_("ForgeData");
        }
        // Type 9 is a list; its elements are read as compounds.
        if (nbt.m_128425_("Attributes", 9)) stripRandomSpawnBonus(nbt.m_128437_("Attributes", 10));
    }

    private static void stripRandomSpawnBonus(ListTag attributes) {
        for (int i = 0; i < attributes.size(); i++) {
            CompoundTag attr = attributes.m_128728_(i);
            if (attr.m_128425_("Modifiers", 9)) {
                ListTag mods = attr.m_128437_("Modifiers", 10); ListTag kept = new ListTag();
                // Modifiers named "Random spawn bonus" are dropped and the rest are copied; an
                // attribute left with none loses its Modifiers key.
                for (int j = 0; j < mods.size(); j++) { CompoundTag mod = mods.m_128728_(j); if (!"Random spawn bonus".equals(mod.m_128461_("Name"))) kept.add(mod.m_6426_()); }
                if (kept.isEmpty()) attr.m_128473_("Modifiers"); else attr.m_128365_("Modifiers", kept);
            }
        }
    }

    /**
     * Keeps entries of current that are missing from baseline or differ from it, recursing into
     * nested compounds; keys found only in baseline produce nothing, so the result records
     * additions and changes but not removals.
     */
    private static CompoundTag diffCompound(CompoundTag current, CompoundTag baseline) {
        CompoundTag out = new CompoundTag();
        for (String key : current.m_128431_()) {
            Tag val = current.m_128423_(key); if (val == null) continue;
            // A new key holding an empty compound carries nothing and is skipped.
            if (!baseline.m_128441_(key)) { if (!(val instanceof CompoundTag ct && ct.m_128456_())) out.m_128365_(key, val.m_6426_()); continue; }
            Tag baseVal = baseline.m_128423_(key);
            // Attribute lists are diffed by name instead of being compared whole.
            if ("Attributes".equals(key) && val instanceof ListTag curAttrs && baseVal instanceof ListTag baseAttrs) {
                ListTag attrDiff = diffAttributes(curAttrs, baseAttrs);
                if (!attrDiff.isEmpty()) out.m_128365_(key, attrDiff); continue;
            }
            if (val instanceof CompoundTag curSub && baseVal instanceof CompoundTag baseSub) {
                CompoundTag subDiff = diffCompound(curSub, baseSub);
                // Nested compounds with no differences are left out entirely.
                if (!subDiff.m_128456_()) out.m_128365_(key, subDiff);
            } else if (!val.equals(baseVal)) out.m_128365_(key, val.m_6426_());
        }
        return out;
    }

    // Attributes are matched by name; every attribute that is new or changed is kept whole.
    private static ListTag diffAttributes(ListTag current, ListTag baseline) {
        Map<String, CompoundTag> baseMap = new HashMap<>();
        // If a name repeats in baseline, the later entry wins in the map.
        for (int i = 0; i < baseline.size(); i++) { CompoundTag baseTag = baseline.m_128728_(i); baseMap.put(baseTag.m_128461_("Name"), baseTag); }
        ListTag changed = new ListTag();
        for (int i = 0; i < current.size(); i++) {
            CompoundTag curTag = current.m_128728_(i);
            CompoundTag matchTag = baseMap.get(curTag.m_128461_("Name"));
            // Attributes found only in the baseline do not appear in the result.
            if (matchTag == null || !curTag.equals(matchTag)) changed.add(curTag.m_6426_());
        }
        return changed;
    }

    /**
     * Three-element array of p's coordinates, the form used for offsets and box corners and
     * matched by findPointAt.
     */
    public static JsonArray pos(BlockPos p) { JsonArray a = new JsonArray(); a.add(p.m_123341_()); a.add(p.m_123342_()); a.add(p.m_123343_()); return a; }
    /**
     * With marked_1 and marked_2 present, the prefix "marked_" yields "marked_3"; gaps are reused,
     * so after marked_1 is removed it yields "marked_1" again.
     */
    private static String nextId(JsonObject object, String prefix) { int i = 1; while (object.has(prefix + i)) i++; return prefix + i; }
    /**
     * A null message, as from an exception that has none, shows a generic failure text.
     */
    private static void message(Player player, String message) { player.m_5661_(Component.m_237113_(message == null ? "操作失败" : message), false); }
}
