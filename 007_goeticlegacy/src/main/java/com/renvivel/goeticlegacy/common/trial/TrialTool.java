/*
 * Server-side logic for the trial debug stick, whose behaviour depends on a mode string stored in
 * the stack's "TrialTool" tag. In bind mode, right-clicking a trial spawner records that spawner
 * on the stack. Later marking and capture clicks go through bound(), which re-checks the binding
 * and returns the spawner's block entity. Each edit reads the spawner's definition JSON, changes
 * one section in place, and writes it back with apply() at the current revision. Validation
 * failures are thrown as IllegalArgumentException, and the two click handlers turn them into a
 * chat message and a FAIL result.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.item.debug.EntityDuelDebugStickItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.registries.ForgeRegistries;

public final class TrialTool {
    /**
     * Valid mode ids in a fixed order; NAMES holds the display label for each mode at the same
     * index, and both lists have ten entries.
     */
    public static final List<String> MODES = List.of("duel", "bind", "capture", "spawn", "arena_min", "arena_max", "trigger_min", "trigger_max", "reward", "altar");
    public static final List<String> NAMES = List.of("实体交战", "绑定刷怪笼", "采集怪物", "标记刷怪点", "战斗区起点", "战斗区终点", "触发区起点", "触发区终点", "奖励位置", "远端祭坛");

    private TrialTool() {
    }

    /**
     * Passes for a non-null player who meets either of two player checks; the second check is
     * called with the argument 2.
     */
    public static boolean allowed(Player player) {
        return player != null && (player.m_150110_().f_35937_ || player.m_20310_(2));
    }

    public static boolean tool(ItemStack stack) {
        return stack.m_41720_() instanceof EntityDuelDebugStickItem;
    }

    public static UUID id(ItemStack stack) {
        // Readers fall back to a throwaway empty tag when the stack check fails, and they never
        // call tag(), so looking up a value does not go through the writers' path.
        CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag();
        // Returns a constant UUID with both halves 0 instead of null when no id has been stored
        // yet.
        return tag.m_128403_("ToolId") ? tag.m_128342_("ToolId") : new UUID(0L, 0L);
    }

    public static void ensureId(ItemStack stack) {
        CompoundTag tag = tag(stack);
        // Only the first call assigns a random id, so repeated calls keep the tool's identity.
        if (!tag.m_128403_("ToolId")) {
            tag.m_128362_("ToolId", UUID.randomUUID());
        }
    }

    private static CompoundTag tag(ItemStack stack) {
        return stack.m_41698_("TrialTool");
    }

    public static String mode(ItemStack stack) {
        String mode = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool").m_128461_("Mode") : "";
        // Any missing or unknown stored value is read as "duel"; for example, a stored "foo"
        // yields "duel".
        return MODES.contains(mode) ? mode : "duel";
    }

    public static void mode(ItemStack stack, String mode) {
        // Rejects unknown ids so that only entries from MODES are ever written and the getter's
        // fallback is not hit silently.
        if (!MODES.contains(mode)) {
            throw new IllegalArgumentException("未知工具模式");
        }
        tag(stack).m_128359_("Mode", mode);
    }

    public static BlockPos boundPos(ItemStack stack) {
        CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag();
        // "Pos" holds the packed long that bind mode writes; without it the tool counts as unbound
        // and null is returned.
        return tag.m_128441_("Pos") ? BlockPos.m_122022_(tag.m_128454_("Pos")) : null;
    }

    public static UUID binding(ItemStack stack) {
        CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_128469_("TrialTool") : new CompoundTag();
        return tag.m_128403_("Instance") ? tag.m_128342_("Instance") : new UUID(0L, 0L);
    }

    /**
     * Checks run in order: server level, permission, tool item, stored position, dimension,
     * optional 128-block range, loaded block entity, and finally that the author and spawner
     * instance still match.
     */
    public static TrialSpawnerBlockEntity bound(Player player, ItemStack stack, boolean nearby) {
        if (!(player.m_9236_() instanceof ServerLevel level) || !allowed(player) || !tool(stack)) {
            throw new IllegalArgumentException("需要手持调试棒和配置权限");
        }
        CompoundTag tag = tag(stack);
        BlockPos pos = boundPos(stack);
        // The dimension key string is compared, so a binding made in another dimension is rejected
        // even when the coordinates match.
        if (pos == null || !level.m_46472_().m_135782_().toString().equals(tag.m_128461_("Dimension"))) {
            throw new IllegalArgumentException("请先绑定本维度的刷怪笼");
        }
        // 128 blocks, squared
        if (nearby && player.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) > 16384) {
            throw new IllegalArgumentException("离绑定刷怪笼超过128格");
        }
        if (!level.m_46805_(pos) || !(level.m_7702_(pos) instanceof TrialSpawnerBlockEntity blockEntity)) {
            throw new IllegalArgumentException("刷怪笼不存在或未加载");
        }
        // The binding fails if a different player uses the stack or if TrialSavedData now reports
        // a different instance id for this spawner than the one recorded at bind time.
        if (!tag.m_128403_("Author") || !tag.m_128342_("Author").equals(player.m_20148_())
                || !binding(stack).equals(TrialSavedData.get(level).instance(blockEntity, level))) {
            throw new IllegalArgumentException("绑定已失效或更换了操作者，请重新绑定");
        }
        return blockEntity;
    }

    public static InteractionResult block(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        String mode = mode(stack);
        // Duel mode returns PASS so that block clicks fall through to other handling.
        if (mode.equals("duel")) {
            return InteractionResult.PASS;
        }
        Player player = context.m_43723_();
        // On the client, SUCCESS is returned with no side effects; all tag and definition edits
        // happen only on the server.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!allowed(player)) {
            return InteractionResult.FAIL;
        }
        try {
            if (mode.equals("bind")) {
                if (!(context.m_43725_().m_7702_(context.m_8083_()) instanceof TrialSpawnerBlockEntity blockEntity)) {
                    throw new IllegalArgumentException("请右键试炼刷怪笼");
                }
                CompoundTag tag = tag(stack);
                tag.m_128356_("Pos", blockEntity.m_58899_().m_121878_());
                tag.m_128359_("Dimension", context.m_43725_().m_46472_().m_135782_().toString());
                tag.m_128362_("Author", player.m_20148_());
                tag.m_128362_("Instance", TrialSavedData.get((ServerLevel) context.m_43725_()).instance(blockEntity, (ServerLevel) context.m_43725_()));
                // Clears pending corner starts, because they are relative to the previously bound
                // spawner and must not be combined with the new one.
                tag.m_128473_("ArenaCorner");
                tag.m_128473_("TriggerCorner");
                message(player, "已绑定：" + blockEntity.m_58899_().m_123344_() + "；用功能菜单编辑，径向菜单切换模式");
            } else if (mode.equals("capture")) {
                message(player, "采集模式请右键一只怪物");
            } else {
                TrialSpawnerBlockEntity blockEntity = bound(player, stack, true);
                BlockPos world = context.m_8083_();
                // Spawn and reward points are moved one block out from the clicked face, so the
                // marked block is the one beside the clicked block, not the clicked block itself.
                if (mode.equals("spawn") || mode.equals("reward")) world = world.m_121945_(context.m_43719_());
                // The world offset from the spawner goes through TrialSpace.local with the
                // spawner's block state; for example, a spawner at (10,64,10) and a top-face click
                // on (12,64,9) give a world offset of (2,1,-1) before conversion.
                BlockPos local = TrialSpace.local(blockEntity.m_58900_(), world.m_121996_(blockEntity.m_58899_()));
                // The definition JSON is changed in place and only saved by the apply() call after
                // the switch.
                JsonObject json = blockEntity.definition().json();
                switch (mode) {
                    case "spawn" -> {
                        JsonObject locations = json.getAsJsonObject("spawn_locations");
                        // Each new point gets the first free "marked_" id, so existing spawn
                        // locations are never overwritten.
                        String id = nextId(locations, "marked_");
                        JsonObject point = new JsonObject();
                        point.addProperty("type", "point");
                        point.add("offset", pos(local));
                        point.addProperty("yaw", 0);
                        point.addProperty("pitch", 0);
                        locations.add(id, point);
                        message(player, "已添加刷怪点 " + id + "；在波次设置中选用");
                    }
                    case "reward" -> json.getAsJsonObject("rewards").getAsJsonObject("point").add("offset", pos(local));
                    case "altar" -> {
                        JsonObject trigger = json.getAsJsonObject("trigger");
                        trigger.addProperty("type", "altar");
                        // The altar trigger keeps a single point and drops any area left over from
                        // a player_enter trigger.
                        trigger.remove("area");
                        JsonObject point = new JsonObject();
                        point.add("offset", pos(local));
                        trigger.add("point", point);
                    }
                    case "arena_min", "arena_max", "trigger_min", "trigger_max" -> {
                        String kind = mode.startsWith("arena") ? "ArenaCorner" : "TriggerCorner";
                        CompoundTag tag = tag(stack);
                        if (mode.endsWith("min")) {
                            tag.m_128356_(kind, local.m_121878_());
                            message(player, "已记下起点；再用对应终点模式右键另一角");
                            // Returns early without calling apply(), because a start corner is
                            // stored only in the stack tag until the matching end click.
                            return InteractionResult.CONSUME;
                        }
                        // The start tag is not removed after use, so further end clicks reuse the
                        // same start corner.
                        if (!tag.m_128441_(kind)) {
                            throw new IllegalArgumentException("请先标记对应区域的起点");
                        }
                        BlockPos first = BlockPos.m_122022_(tag.m_128454_(kind));
                        JsonObject box = new JsonObject();
                        // Per-axis min and max make the box independent of which corner was
                        // clicked first; start (3,0,-2) and end (-1,4,5) give min (-1,0,-2) and
                        // max (3,4,5).
                        box.add("min", pos(new BlockPos(Math.min(first.m_123341_(), local.m_123341_()), Math.min(first.m_123342_(), local.m_123342_()), Math.min(first.m_123343_(), local.m_123343_()))));
                        box.add("max", pos(new BlockPos(Math.max(first.m_123341_(), local.m_123341_()), Math.max(first.m_123342_(), local.m_123342_()), Math.max(first.m_123343_(), local.m_123343_()))));
                        if (mode.startsWith("arena")) {
                            json.getAsJsonObject("arena").add("area", box);
                        } else {
                            JsonObject trigger = json.getAsJsonObject("trigger");
                            trigger.addProperty("type", "player_enter");
                            trigger.remove("point");
                            // Switching to player_enter removes the altar-only point and offering
                            // fields so that only the new area remains.
                            trigger.remove("offering");
                            trigger.add("area", box);
                        }
                    }
                    default -> throw new IllegalArgumentException("未知标记模式");
                }
                blockEntity.apply(json.toString(), blockEntity.revision());
                message(player, "位置已保存：相对 " + local.m_123344_());
            }
            return InteractionResult.CONSUME;
        } catch (RuntimeException e) {
            message(player, e.getMessage());
            return InteractionResult.FAIL;
        }
    }

    public static InteractionResult entity(ItemStack stack, Player player, Entity target) {
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!allowed(player)) return InteractionResult.FAIL;
        try {
            if (!mode(stack).equals("capture")) throw new IllegalArgumentException("当前模式不是采集怪物");
            // Only a Mob that passes both state checks on the target can be captured.
            if (!(target instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()) throw new IllegalArgumentException("只能采集存活怪物");
            TrialSpawnerBlockEntity blockEntity = bound(player, stack, true);
            CompoundTag nbt = new CompoundTag();
            mob.m_20240_(nbt);
            // strip trial bookkeeping and transient AI state from the captured template
            TrialDefinition.RESERVED.forEach(nbt::m_128473_);
            if (nbt.m_128441_("ForgeData")) nbt.m_128469_("ForgeData").m_128473_("GoeticTrialV1");
            // These four keys are removed alongside the reserved keys so the template does not
            // carry over the captured mob's current target or memory state.
            nbt.m_128473_("Brain"); nbt.m_128473_("AngryAt"); nbt.m_128473_("AngerTime"); nbt.m_128473_("HurtByTimestamp");
            JsonObject json = blockEntity.definition().json();
            JsonObject templates = json.getAsJsonObject("mob_templates");
            String id = nextId(templates, "captured_");
            JsonObject template = new JsonObject();
            template.addProperty("entity", ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).toString());
            // The NBT is stored as the compound tag's string form, and placement is left as JSON
            // null.
            template.addProperty("nbt", nbt.toString());
            template.add("placement", JsonNull.INSTANCE);
            templates.add(id, template);
            blockEntity.apply(json.toString(), blockEntity.revision());
            message(player, "已采集为 " + id + "；在波次设置中选用");
            return InteractionResult.CONSUME;
        } catch (RuntimeException e) {
            message(player, e.getMessage());
            return InteractionResult.FAIL;
        }
    }

    /**
     * Encodes a position as a three-element [x, y, z] array, the format used for offsets and box
     * corners in the definition.
     */
    public static JsonArray pos(BlockPos pos) {
        JsonArray array = new JsonArray();
        array.add(pos.m_123341_());
        array.add(pos.m_123342_());
        array.add(pos.m_123343_());
        return array;
    }

    /**
     * Returns the lowest free numeric suffix starting at 1, filling gaps; with marked_1 and
     * marked_3 present, the result is marked_2.
     */
    private static String nextId(JsonObject object, String prefix) {
        int index = 1;
        while (object.has(prefix + index)) index++;
        return prefix + index;
    }

    private static void message(Player player, String message) {
        // An exception with no message would otherwise give null text, so a fixed fallback string
        // is sent instead.
        player.m_5661_(Component.m_237113_(message == null ? "操作失败" : message), false);
    }
}
