/*
 * Registers the /goeticlegacy personal_court command tree and implements each branch as a static
 * handler. The handlers read and write the personal court saved data, the blueprint registry and
 * the prefab job runtime. Player branches grant or revoke visitors, set an unlock flag and report
 * plot status. The megastructure branch samples a deterministic layout from the world seed, then
 * reports and locates nearby structure instances with clickable teleport lines. The
 * permission-gated expansion branch inspects deployment history, reruns platform reconciliation
 * and cancels jobs. It resets a pending expansion and returns its recorded items only after
 * several checks show that no platform blocks were written.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureLayout;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtDeploymentIds;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ChunkTaskRecord;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// 个人维度指令：玩家授权访客、解锁与查询状态；扩容管理子命令需要权限等级 2
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtCommand {
    /**
     * Holds static handlers only, so the constructor is private and unused.
     */
    private PersonalCourtCommand() {
    }

    /**
     * Builds the whole tree under one root literal each time commands are registered. The resume
     * and reconcile literals both route to expansionResume, so they behave the same. Only the
     * expansion subtree carries a requires check; allow, deny, unlock, status and megastructure
     * accept any source, and each handler fetches the player it needs from the source. The locate
     * leaves map island to SHEET and web, spire, core and shard to their own types; STONE has no
     * locate leaf.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("goeticlegacy")
                .then(Commands.m_82127_("personal_court")
                        .then(Commands.m_82127_("allow")
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> setPermission(ctx, true))))
                        .then(Commands.m_82127_("deny")
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> setPermission(ctx, false))))
                        .then(Commands.m_82127_("unlock").executes(PersonalCourtCommand::unlock))
                        .then(Commands.m_82127_("status").executes(PersonalCourtCommand::status))
                        .then(Commands.m_82127_("expansion")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("status")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(PersonalCourtCommand::expansionStatus)))
                                .then(Commands.m_82127_("history")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(PersonalCourtCommand::expansionHistory)))
                                .then(Commands.m_82127_("resume")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(PersonalCourtCommand::expansionResume)))
                                .then(Commands.m_82127_("reconcile")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(PersonalCourtCommand::expansionResume)))
                                .then(Commands.m_82127_("cancel_job")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(PersonalCourtCommand::expansionCancelJob)))
                                .then(Commands.m_82127_("reset")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(PersonalCourtCommand::expansionReset))))
                        .then(Commands.m_82127_("megastructure")
                                // 巨构观测：任何在维度内的玩家都能用（只读，不改世界）
                                .executes(PersonalCourtCommand::megastructureOverview)
                                .then(Commands.m_82127_("locate")
                                        .then(Commands.m_82127_("island")
                                                .executes(ctx -> locate(ctx, MegastructureField.Type.SHEET)))
                                        .then(Commands.m_82127_("web")
                                                .executes(ctx -> locate(ctx, MegastructureField.Type.WEB)))
                                        .then(Commands.m_82127_("spire")
                                                .executes(ctx -> locate(ctx, MegastructureField.Type.SPIRE)))
                                        .then(Commands.m_82127_("core")
                                                .executes(ctx -> locate(ctx, MegastructureField.Type.CORE)))
                                        .then(Commands.m_82127_("shard")
                                                .executes(ctx -> locate(ctx, MegastructureField.Type.SHARD)))))));
    }

    /**
     * Holds one reportable point for a structure instance: the teleport coordinates, the
     * horizontal distance from the player to those coordinates, a display variant, and whether the
     * point came from sampled geometry or from the fallback above the instance centre. SHEET
     * observations always carry geometryHit true, including when the landing search fell back to
     * the centre.
     */
    private record Observation(MegastructureField.Instance instance, int x, int y, int z,
                               double distance, String variant, boolean geometryHit) {
    }

    // 概览：统计周围理论半径内的巨构实例，并给出最近的探索岛、丝网、柱林
    private static int megastructureOverview(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        // The layout query only applies in the personal court level, so any other dimension gets
        // an error and result 0 before any sampling happens.
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            src.m_81352_(Component.m_237113_("仅限个人维度使用"));
            return 0;
        }
        // The seed comes from server-wide world data, so every player on the server sees the same
        // theoretical layout.
        long seed = worldSeed(player);
        // This counting radius is in blocks around the player; locate searches a wider 12000.
        int radius = 7000;
        // The int cast truncates the player's position toward zero, so for example X = -3.7 is
        // passed as -3.
        List<MegastructureField.Instance> all = MegastructureField.forArea(
                seed, (int) player.m_20185_(), (int) player.m_20189_(), radius);
        // Uses one counter per enum constant, indexed by ordinal, so the array always fits Type
        // even though the message below prints only six named columns.
        int[] counts = new int[MegastructureField.Type.values().length];
        for (MegastructureField.Instance inst : all) {
            counts[inst.type().ordinal()]++;
        }
        // Macro cells sit on a 2048-block grid. floorDiv rounds toward negative infinity, which
        // keeps cells the same width across the origin: x = 5000 gives cell 2, and x = -100 gives
        // cell -1 rather than 0.
        int cellX = java.lang.Math.floorDiv((int) player.m_20185_(), 2048);
        int cellZ = java.lang.Math.floorDiv((int) player.m_20189_(), 2048);
        // The archetype is looked up for the player's current macro cell only, not for every cell
        // in the radius.
        MegastructureLayout.Archetype current = MegastructureLayout.archetypeOf(seed, cellX, cellZ);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§d[巨构观察] §7当前位置 %d,%d | 宏区 %d,%d [%s] | 理论半径 %d",
                (int) player.m_20185_(), (int) player.m_20189_(), cellX, cellZ, current, radius)), false);
        // Counts are printed in a fixed order, and STONE is shown last under its own label.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§7实例：探索岛 §f%d §8| §7丝网 §f%d §8| §7柱林 §f%d §8| §7死星核 §f%d §8| §7碎菱 §f%d §8| §7碎片 §f%d",
                counts[MegastructureField.Type.SHEET.ordinal()],
                counts[MegastructureField.Type.WEB.ordinal()],
                counts[MegastructureField.Type.SPIRE.ordinal()],
                counts[MegastructureField.Type.CORE.ordinal()],
                counts[MegastructureField.Type.SHARD.ordinal()],
                counts[MegastructureField.Type.STONE.ordinal()])), false);
        // Nearest-instance lines are printed only for SHEET, WEB and SPIRE; CORE and SHARD
        // positions are reachable only through locate.
        sendNearest(src, player, seed, all, MegastructureField.Type.SHEET, "探索岛");
        sendNearest(src, player, seed, all, MegastructureField.Type.WEB, "丝网");
        sendNearest(src, player, seed, all, MegastructureField.Type.SPIRE, "柱林");
        src.m_288197_(() -> Component.m_237113_(
                "§8提示：点击 [TP] 传送；或使用 /goeticlegacy personal_court megastructure locate <island|web|spire|core|shard>"), false);
        src.m_288197_(() -> Component.m_237113_(
                "§8布局为理论结果；已生成的旧版本区块不会随 LAYOUT_VERSION 自动刷新。"), false);
        // Returns 1 on every path that gets past the dimension check.
        return 1;
    }

    /**
     * Uses the same dimension guard and seed as the overview but searches a 12000-block
     * neighbourhood and reports a single observation. The error message names the type through
     * displayName, and the failure result is 0.
     */
    private static int locate(CommandContext<CommandSourceStack> ctx,
                               MegastructureField.Type type) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            src.m_81352_(Component.m_237113_("仅限个人维度使用"));
            return 0;
        }
        long seed = worldSeed(player);
        // 在 12000 格理论邻域内查找该类型最近的实例
        List<MegastructureField.Instance> all = MegastructureField.forArea(
                seed, (int) player.m_20185_(), (int) player.m_20189_(), 12000);
        // This is null only when the list holds no instance of the requested type, because
        // observation returns a value for every instance.
        Observation target = nearestObservation(player, seed, all, type);
        if (target == null) {
            src.m_81352_(Component.m_237113_("12000 格理论布局内未找到 " + displayName(type)));
            return 0;
        }
        sendObservation(src, displayName(type), target);
        return 1;
    }

    /**
     * Used by the overview for each listed type. An absent instance produces a grey placeholder
     * line rather than an error, so the overview still succeeds.
     */
    private static void sendNearest(CommandSourceStack src, ServerPlayer player, long seed,
                                     List<MegastructureField.Instance> all, MegastructureField.Type type, String name) {
        Observation target = nearestObservation(player, seed, all, type);
        if (target == null) {
            src.m_288197_(() -> Component.m_237113_("§8- " + name + "：范围内无实例"), false);
        } else {
            sendObservation(src, name, target);
        }
    }

    /**
     * Sorts instances of one type by horizontal distance from the player to the instance centre
     * and keeps the 12 closest. Observations are built lazily, and findFirst stops after the first
     * mapped element, so at most one costly sampling run happens per call. The reported distance
     * is measured to the observation point, which can differ from the centre distance used for
     * ordering.
     */
    private static Observation nearestObservation(ServerPlayer player, long seed,
                                                   List<MegastructureField.Instance> all, MegastructureField.Type type) {
        return all.stream()
                .filter(i -> i.type() == type)
                .sorted(Comparator.comparingDouble(i -> java.lang.Math.hypot(
                        i.x() - player.m_20185_(), i.z() - player.m_20189_())))
                .limit(12)
                .map(i -> observation(seed, player, i))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    // 探索岛给出落脚点；其他类型搜索可站立的表面点
    private static Observation observation(long seed, ServerPlayer player, MegastructureField.Instance inst) {
        // A SHEET variant comes from explorationVariant; other types show the instance's stored
        // variant. Both are converted to strings only for display.
        String variant = inst.type() == MegastructureField.Type.SHEET
                ? String.valueOf(MegastructureField.explorationVariant(seed, inst))
                : String.valueOf(inst.variant());
        // Islands always use the landing search, and their distance is measured to the landing
        // point.
        if (inst.type() == MegastructureField.Type.SHEET) {
            int[] landing = findIslandLanding(seed, inst);
            int x = landing[0], y = landing[1], z = landing[2];
            return new Observation(inst, x, y, z,
                    java.lang.Math.hypot(x - player.m_20185_(), z - player.m_20189_()), variant, true);
        }
        // 搜不到表面时退回实例中心上方 8 格，并标记未命中几何
        int[] point = findVisibleGeometry(seed, inst);
        if (point == null) {
            // The fallback keeps the centre X and Z cast to int and raises Y by 8, but its
            // distance is measured from the unrounded centre.
            return new Observation(inst, (int) inst.x(), (int) inst.y() + 8, (int) inst.z(),
                    java.lang.Math.hypot(inst.x() - player.m_20185_(), inst.z() - player.m_20189_()), variant, false);
        }
        return new Observation(inst, point[0], point[1], point[2],
                java.lang.Math.hypot(point[0] - player.m_20185_(), point[2] - player.m_20189_()), variant, true);
    }

    /** 探索岛落脚点（确定性）：在岛顶面上方 2 格找两格高的空位。 */
    private static int[] findIslandLanding(long seed, MegastructureField.Instance inst) {
        // 三圈采样：48% → 62% → 32% 的岛尺度半径，每圈 16 个方向
        for (double ring : new double[]{0.48, 0.62, 0.32}) {
            for (int i = 0; i < 16; i++) {
                // Angles step by 2π/16, which is 22.5 degrees, starting on +X.
                double a = i * java.lang.Math.PI * 2.0 / 16.0;
                // For example, centre x = 100, scale 200, ring 0.48 and angle 0 give x = round(100
                // + 96) = 196.
                int x = (int) java.lang.Math.round(inst.x() + java.lang.Math.cos(a) * inst.scale() * ring);
                int z = (int) java.lang.Math.round(inst.z() + java.lang.Math.sin(a) * inst.scale() * ring);
                double top = MegastructureField.explorationTop(seed, inst, x, z);
                // A non-finite top is treated as a column with no surface and is skipped.
                if (!java.lang.Double.isFinite(top)) continue;
                // For example, top 63.2 gives ceil 64 plus 2, so y = 66.
                int y = (int) java.lang.Math.ceil(top) + 2;
                // A sample value of zero or below counts as empty space, so both the foot block
                // and the head block must be empty. The first spot that qualifies, in ring order
                // and then angle order, wins, which keeps the result the same for a given seed and
                // instance.
                if (MegastructureField.sampleInstance(seed, inst, x, y, z) <= 0.0
                        && MegastructureField.sampleInstance(seed, inst, x, y + 1, z) <= 0.0) {
                    return new int[]{x, y, z};
                }
            }
        }
        // 找不到落脚点：退回实例中心上方 12 格
        return new int[]{(int) inst.x(), (int) inst.y() + 12, (int) inst.z()};
    }

    /**
     * Runs a reproducible random search for a spot just outside a non-island instance's surface.
     * The generator is seeded from the world seed, the instance's group id and a fixed constant,
     * so repeated calls for the same instance give the same point or the same null.
     */
    private static int[] findVisibleGeometry(long seed, MegastructureField.Instance inst) {
        // 在实例范围内随机采样靠近表面（0 < g <= 12）的点，再在其旁找两格高的空位
        java.util.Random rng = new java.util.Random(seed ^ inst.groupId() ^ 0x4f425345525645L);
        // WEB instances get 36000 tries and other types 10000. Each accepted near-surface point
        // adds up to ten more samples for its five offsets.
        int attempts = inst.type() == MegastructureField.Type.WEB ? 36_000 : 10_000;
        // WEB searches within its scale horizontally and in a fixed Y band of 40 to 600. Other
        // types use their radius and a vertical band around the centre clamped to -64 to 960.
        double horizontal = inst.type() == MegastructureField.Type.WEB ? inst.scale() : inst.radius();
        int minY = inst.type() == MegastructureField.Type.WEB ? 40 : java.lang.Math.max(-64, (int) (inst.y() - inst.radius()));
        int maxY = inst.type() == MegastructureField.Type.WEB ? 600 : java.lang.Math.min(960, (int) (inst.y() + inst.radius()));
        // Candidate standing spots lie 7 blocks above the near-surface point or 7 blocks to either
        // side along X or Z; spots below it are never tried.
        int[][] offsets = {{0, 7, 0}, {7, 0, 0}, {-7, 0, 0}, {0, 0, 7}, {0, 0, -7}};
        for (int n = 0; n < attempts; n++) {
            double a = rng.nextDouble() * java.lang.Math.PI * 2.0;
            // Taking the square root of a uniform value spreads samples evenly over the disc's
            // area instead of clustering them near the centre.
            double r = java.lang.Math.sqrt(rng.nextDouble()) * horizontal;
            int x = (int) java.lang.Math.round(inst.x() + java.lang.Math.cos(a) * r);
            int z = (int) java.lang.Math.round(inst.z() + java.lang.Math.sin(a) * r);
            // The bound is the inclusive span maxY - minY + 1, floored at 1. An empty or inverted
            // band therefore yields y = minY, whereas a bound of zero would make nextInt throw.
            int y = minY + rng.nextInt(java.lang.Math.max(1, maxY - minY + 1));
            double g = MegastructureField.sampleInstance(seed, inst, x, y, z);
            // Only points on the solid side with a field value above 0 and at most 12 count as
            // near the surface; deeper interior points are discarded.
            if (g <= 0.0 || g > 12.0) continue;
            for (int[] o : offsets) {
                int tx = x + o[0], ty = y + o[1], tz = z + o[2];
                // Applies the same two-block empty check as the island landing search.
                if (MegastructureField.sampleInstance(seed, inst, tx, ty, tz) <= 0.0
                        && MegastructureField.sampleInstance(seed, inst, tx, ty + 1, tz) <= 0.0) {
                    return new int[]{tx, ty, tz};
                }
            }
        }
        // Returning null tells observation to fall back to the instance centre.
        return null;
    }

    private static void sendObservation(CommandSourceStack src, String name, Observation target) {
        String command = String.format("/tp @s %d %d %d", target.x(), target.y(), target.z());
        Component tp = Component.m_237113_(" §b[TP]").m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
        // Marks observations that fell back to the instance centre because no surface point was
        // found.
        String hit = target.geometryHit() ? "" : " §c[仅实例中心，未采到表面]";
        Component line = Component.m_237113_(String.format(
                "§7- %s §d[%s] §f%.0f格 §7@ %d %d %d%s | §8%s",
                name, target.variant(), target.distance(), target.x(), target.y(), target.z(), hit, command)).m_7220_(tp);
        src.m_288197_(() -> line, false);
    }

    /**
     * The switch has no default, so it is exhaustive over the six types, and adding a Type
     * constant breaks compilation until a name is added here.
     */
    private static String displayName(MegastructureField.Type type) {
        return switch (type) {
            case SHEET -> "探索岛";
            case WEB -> "丝网";
            case SPIRE -> "柱林";
            case CORE -> "死星核";
            case SHARD -> "碎菱";
            case STONE -> "碎片";
        };
    }

    /**
     * Fetches the world seed through the server reached from the player's level, so the value does
     * not depend on which dimension the player is in.
     */
    private static long worldSeed(ServerPlayer player) {
        return player.m_284548_().m_7654_().m_129910_().m_246337_().m_245499_();
    }

    /**
     * Shared by allow and deny. The sender's plot is allocated first, so granting or revoking
     * works for a player who has never entered the court. Only the first resolved profile is used
     * when the argument matches several. The boolean from grant or revoke only changes the message
     * suffix; both outcomes return 1.
     */
    private static int setPermission(CommandContext<CommandSourceStack> ctx, boolean grant)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c找不到目标玩家"));
            return 0;
        }
        GameProfile profile = profiles.iterator().next();
        UUID target = profile.getId();
        // A profile can lack a name, in which case the UUID string is shown instead.
        String name = profile.getName() != null ? profile.getName() : target.toString();
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
        data.allocate(sender.m_20148_());
        boolean changed = grant ? data.grant(sender.m_20148_(), target) : data.revoke(sender.m_20148_(), target);
        String msg = "§7[个人维度] " + name + " " + (grant ? "§a已授权" : "§c已撤销")
                + (changed ? "" : "（状态未变化）");
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }

    /**
     * Sets a boolean in the sender's persistent data and then syncs the sender; no plot or level
     * is read here. status reads the unlock state through PersonalCourtVoidHandler.isUnlocked,
     * which also receives the plot entry.
     */
    private static int unlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        sender.getPersistentData().m_128379_("goeticlegacy_personal_court_unlocked", true);
        // The sync follows the write so that the synced state already includes the new flag.
        PersonalCourtSyncEvents.sync(sender);
        src.m_288197_(() -> Component.m_237113_("§7[个人维度] §b平台边界已解锁（可自由探索，他人地块仍受保护）"), true);
        return 1;
    }

    /**
     * Read-only: it uses get rather than allocate, so a player without a plot only gets a notice
     * and nothing is created. Both branches return 1.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
        PersonalCourtSavedData.PlotEntry entry = data.get(sender.m_20148_());
        if (entry == null) {
            src.m_288197_(() -> Component.m_237113_("§7[个人维度] 尚未分配地块（首次进维度时自动分配）"), false);
            return 1;
        }
        // The radius is derived from the entry by PersonalCourtSavedData rather than stored in the
        // message data.
        int radius = PersonalCourtSavedData.radius(entry);
        boolean unlocked = PersonalCourtVoidHandler.isUnlocked(sender, entry);
        String line = String.format("§7[个人维度] L%d（半径 %d）| %s | 访客 %d",
                entry.level(), radius,
                unlocked ? "§a边界已解锁" : "§7边界未解锁（L4 解锁）",
                data.visitorCount(sender.m_20148_()));
        src.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Resolves the player argument for the admin branches. When nothing matches, it throws the
     * argument type's built-in exception instead of returning 0. Matches beyond the first are
     * ignored.
     */
    private static GameProfile targetProfile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) {
            throw GameProfileArgument.f_94580_.create();
        }
        return profiles.iterator().next();
    }

    /**
     * Builds an admin report from three sources: the plot entry with its settled and requested
     * level, the payment expansion record, and the blueprint registry plus the runtime operation
     * log for each platform level. The court level is fetched from the server, so the target may
     * be offline. A missing runtime only hides the operation-based parts.
     */
    private static int expansionStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        UUID owner = profile.getId();
        ServerLevel court = ctx.getSource().m_81377_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null) {
            ctx.getSource().m_81352_(Component.m_237113_("个人维度未加载"));
            return 0;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(court);
        PersonalCourtSavedData.PlotEntry plot = data.get(owner);
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(owner);
        // The runtime can be null when no prefab runtime is active, and every later use checks for
        // that.
        PrefabJobRuntime runtime = PrefabJobRuntime.active();

        String plotText = plot == null ? "未分配" : "序号 " + plot.index()
                + " | 已结算 L" + plot.level() + " (半径 " + PersonalCourtSavedData.radius(plot)
                + ") | 目标 L" + plot.requestedLevel();
        sendExpansionLine(ctx.getSource(), "[扩容状态] " + profile.getName() + " (" + owner + ") | " + plotText);
        if (expansion == null) {
            sendExpansionLine(ctx.getSource(), "支付事务：无");
        } else {
            sendExpansionLine(ctx.getSource(), "支付事务：" + expansion.id()
                    + " | L" + expansion.fromLevel() + " -> L" + expansion.targetLevel()
                    + " | " + expansion.phase() + " | 已记录遗响 " + expansion.consumed().size());
            if (!expansion.error().isBlank()) {
                sendExpansionLine(ctx.getSource(), "事务错误：" + expansion.error());
            }
        }

        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(court);
        List<DeploymentOperationRecord> operations = runtime == null
                ? List.of() : platformOperations(runtime, owner);
        // Levels are listed from 0 up to the highest of the requested level, the expansion target
        // and any level found in the operation log. For example, requested 2, target 3 and
        // operations up to level 1 list levels 0 to 3. Operations whose blueprint matches no level
        // map to -1 and do not raise the bound.
        int highest = java.lang.Math.max(plot == null ? 0 : plot.requestedLevel(),
                expansion == null ? 0 : expansion.targetLevel());
        highest = java.lang.Math.max(highest, operations.stream()
                .mapToInt(op -> platformLevel(owner, op.blueprintId())).max().orElse(0));
        for (int level = 0; level <= highest; level++) {
            UUID id = PersonalCourtDeploymentIds.platformBlueprint(owner, level);
            BlueprintRecord blueprint = registry.get(id);
            sendExpansionLine(ctx.getSource(), "平台 L" + level + "：" + id
                    + " | " + (blueprint == null ? "无蓝图"
                    : blueprint.lifecycle() + " | revision=" + blueprint.revision()
                    + " | lock=" + blueprint.activeOperationId()));
            // A COMPLETED or COMPLETED_WITH_EXCEPTIONS operation whose blueprint is missing or not
            // DEPLOYED is reported as inconsistent, with a pointer to resume.
            DeploymentOperationRecord completed = operations.stream()
                    .filter(op -> op.blueprintId().equals(id)
                            && (op.phase() == DeploymentOperationPhase.COMPLETED
                            || op.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS))
                    .findFirst().orElse(null);
            if (completed != null && (blueprint == null
                    || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYED)) {
                sendExpansionLine(ctx.getSource(), "§c  异常：完成日志 "
                        + completed.operationId() + " 与蓝图登记不一致；请使用 expansion resume 对账");
            }
        }

        if (runtime == null) {
            sendExpansionLine(ctx.getSource(), "系统部署：runtime 未启动");
        } else {
            // Running counts operations whose phase is not terminal. The detailed line shows the
            // last operation in level, revision and id order.
            long active = operations.stream().filter(op -> !op.phase().terminal()).count();
            sendExpansionLine(ctx.getSource(), "系统部署：运行中 " + active
                    + " | 历史 " + operations.size() + "（完整记录：expansion history）");
            if (!operations.isEmpty()) {
                sendOperationLine(ctx.getSource(), runtime, operations.get(operations.size() - 1));
            }
        }
        return 1;
    }

    /**
     * Prints every system platform operation owned by the target, in sorted order with one line
     * each. Only the runtime is needed, not the court level.
     */
    private static int expansionHistory(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            ctx.getSource().m_81352_(Component.m_237113_("prefab runtime 未加载"));
            return 0;
        }
        List<DeploymentOperationRecord> operations = platformOperations(runtime, profile.getId());
        sendExpansionLine(ctx.getSource(), "[扩容历史] " + profile.getName()
                + " | " + operations.size() + " 条持久化操作");
        for (DeploymentOperationRecord operation : operations) {
            sendOperationLine(ctx.getSource(), runtime, operation);
        }
        return 1;
    }

    /**
     * Keeps system platform operations whose actor is the owner. It orders them by platform level,
     * then expected blueprint revision, then operation id, so repeated calls list them the same
     * way. Operations with unrecognised blueprints sort first at level -1.
     */
    private static List<DeploymentOperationRecord> platformOperations(
            PrefabJobRuntime runtime, UUID owner) {
        return runtime.operations().all().stream()
                .filter(op -> PrefabJobRuntime.isSystemPlatformOperation(op)
                        && op.actorId().equals(owner))
                .sorted(Comparator.comparingInt(
                                (DeploymentOperationRecord op) -> platformLevel(owner, op.blueprintId()))
                        .thenComparingLong(DeploymentOperationRecord::expectedBlueprintRevision)
                        .thenComparing(DeploymentOperationRecord::operationId))
                .toList();
    }

    /**
     * Maps a blueprint back to its level by regenerating the owner's platform id for each level
     * from 0 to MAX_LEVEL inclusive and comparing. Each call costs MAX_LEVEL + 1 derivations, and
     * sort comparators call it repeatedly.
     */
    private static int platformLevel(UUID owner, UUID blueprintId) {
        for (int level = 0; level <= PersonalCourtSavedData.MAX_LEVEL; level++) {
            if (PersonalCourtDeploymentIds.platformBlueprint(owner, level).equals(blueprintId)) return level;
        }
        return -1;
    }

    /**
     * Summarises one operation's durable chunk task log: task records found against the declared
     * count, sealed tasks, tasks with a cursor above 0, summed cursors and finalize cursors, and
     * tasks carrying an error. An ABORTED operation with any written task gets a warning that its
     * world writes were not rolled back. A log read failure replaces the summary with the
     * exception message, so the line is still sent.
     */
    private static void sendOperationLine(CommandSourceStack source, PrefabJobRuntime runtime,
                                           DeploymentOperationRecord operation) {
        String taskSummary;
        try {
            List<ChunkTaskRecord> tasks = runtime.durableDeploymentTasks(operation.operationId());
            long sealed = tasks.stream().filter(task -> task.phase() == ChunkTaskPhase.SEALED).count();
            long written = tasks.stream().filter(task -> task.cursor() > 0).count();
            long errors = tasks.stream().filter(task -> !task.lastError().isBlank()).count();
            long processed = tasks.stream().mapToLong(ChunkTaskRecord::cursor).sum();
            long finalized = tasks.stream().mapToLong(ChunkTaskRecord::finalizeCursor).sum();
            taskSummary = " | durable=" + tasks.size() + "/" + operation.taskCount()
                    + " sealed=" + sealed + " written=" + written
                    + " processed=" + processed
                    + " finalized=" + finalized
                    + " errors=" + errors;
            if (operation.phase() == DeploymentOperationPhase.ABORTED && written > 0L) {
                taskSummary += " | §c部分世界写入未回滚";
            }
        } catch (IOException failure) {
            taskSummary = " | 分块日志读取失败=" + failure.getMessage();
        }
        sendExpansionLine(source, operation.operationId() + " | " + operation.phase()
                + " | " + operation.operationKey() + " | tasks=" + operation.taskCount()
                + taskSummary);
    }

    /**
     * Prefixes the grey colour code to every admin report line.
     */
    private static void sendExpansionLine(CommandSourceStack source, String line) {
        source.m_288197_(() -> Component.m_237113_("§7" + line), false);
    }

    /**
     * Backs both resume and reconcile. The target must be online because deployment runs against
     * their ServerPlayer. allocate ensures a plot exists before the level comparison.
     * RETRYABLE_FAILURE reports the expansion record's error and returns 0. ACCEPTED means new
     * work was queued, and any other result is reported as nothing missing.
     */
    private static int expansionResume(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        // Looks up the online player by UUID; an offline target yields null.
        ServerPlayer target = ctx.getSource().m_81377_().m_6846_().m_11259_(profile.getId());
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("目标玩家必须在线才能恢复扩容任务"));
            return 0;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(target.m_284548_());
        // 请求等级高于已结算等级时，恢复遗留的待处理扩容，再补齐部署
        PersonalCourtSavedData.PlotEntry plot = data.allocate(target.m_20148_());
        if (plot.requestedLevel() > plot.level()) data.recoverLegacyPending(target.m_20148_());
        // The recovery step above runs before this lookup, so a missing court still leaves any
        // recovered pending state in the saved data.
        ServerLevel court = target.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null) {
            ctx.getSource().m_81352_(Component.m_237113_("个人维度未加载"));
            return 0;
        }
        PersonalCourtPlatforms.DeployResult result = PersonalCourtPlatforms.ensureAllLevels(target, court);
        // The target is synced regardless of the deploy result, before any message is sent.
        PersonalCourtSyncEvents.sync(target);
        if (result == PersonalCourtPlatforms.DeployResult.RETRYABLE_FAILURE) {
            PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(target.m_20148_());
            ctx.getSource().m_81352_(Component.m_237113_("扩容对账仍未接纳任务："
                    + (expansion == null ? "请查看 status/history 和服务端日志" : expansion.error())));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                result == PersonalCourtPlatforms.DeployResult.ACCEPTED
                        ? "§a扩容任务已接纳，请用 status/history 查看进度"
                        : "§a已对账完成，当前没有缺失的平台任务"), true);
        return 1;
    }

    /**
     * Cancels all personal court operations of the target through the runtime, and the target may
     * be offline. This handler never touches PersonalCourtSavedData, so payment records stay for a
     * later resume. An IO failure is reported and returns 0.
     */
    private static int expansionCancelJob(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        ServerLevel court = ctx.getSource().m_81377_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (court == null || runtime == null) {
            ctx.getSource().m_81352_(Component.m_237113_("个人维度或 prefab runtime 未加载"));
            return 0;
        }
        try {
            int count = runtime.cancelPersonalCourtOperations(court, profile.getId());
            ctx.getSource().m_288197_(() -> Component.m_237113_("§e已中止 " + count
                    + " 个扩容 job；支付记录保留，可使用 resume 继续"), true);
            return 1;
        } catch (IOException failure) {
            ctx.getSource().m_81352_(Component.m_237113_("取消失败：" + failure.getMessage()));
            return 0;
        }
    }

    /**
     * Refunds and clears a pending expansion only when the code can show the target platform was
     * never written. The steps run in order: eligibility checks, cancellation, refund, reset. Any
     * failure before the refund returns 0 with nothing changed. The target must be online because
     * returned items go into their inventory.
     */
    private static int expansionReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        ServerPlayer target = ctx.getSource().m_81377_().m_6846_().m_11259_(profile.getId());
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("为确保遗响可靠返还，重置时目标玩家必须在线"));
            return 0;
        }
        ServerLevel court = target.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (court == null || runtime == null) {
            ctx.getSource().m_81352_(Component.m_237113_("个人维度或 prefab runtime 未加载"));
            return 0;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(court);
        PersonalCourtSavedData.PlotEntry plot = data.get(target.m_20148_());
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(target.m_20148_());
        // There is nothing to reset without a plot, or when the settled level equals the requested
        // level and no live transaction exists. For example, level 2, requested 2 and a terminal
        // transaction phase give this error.
        if (plot == null || (plot.requestedLevel() == plot.level()
                && (expansion == null || expansion.phase().terminal()))) {
            ctx.getSource().m_81352_(Component.m_237113_("没有待重置的扩容事务"));
            return 0;
        }
        // The platform checked is the live transaction's target level, or the requested level when
        // the transaction is absent or finished.
        int level = expansion == null || expansion.phase().terminal()
                ? plot.requestedLevel() : expansion.targetLevel();
        UUID blueprintId = PersonalCourtDeploymentIds.platformBlueprint(target.m_20148_(), level);
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(court).get(blueprintId);
        List<DeploymentOperationRecord> operations = platformOperations(runtime, target.m_20148_());
        // Any operation on that blueprint that has moved past PREPARED or BASELINING may have
        // written blocks, so it blocks the reset.
        boolean unsafeHistory = operations.stream()
                .filter(op -> op.blueprintId().equals(blueprintId))
                .anyMatch(op -> op.phase() != DeploymentOperationPhase.PREPARED
                        && op.phase() != DeploymentOperationPhase.BASELINING);
        // An active operation on a different blueprint also blocks the reset, because the
        // cancellation below stops every operation of the player.
        boolean otherActive = operations.stream()
                .anyMatch(op -> !op.phase().terminal() && !op.blueprintId().equals(blueprintId));
        // The blueprint must be absent, READY or DEPLOYING; any other lifecycle refuses the reset.
        if (unsafeHistory || otherActive || !(blueprint == null
                || blueprint.lifecycle() == BlueprintLifecycle.READY
                || blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "无法证明平台尚未写入世界；拒绝重置和退款。请先查看 expansion status/history，使用 resume 对账"));
            return 0;
        }
        // A DEPLOYING blueprint must hold its lock for a live operation on the same blueprint.
        // Otherwise the lock has no matching job and the reset is refused.
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                && operations.stream().noneMatch(op -> op.blueprintId().equals(blueprintId)
                && !op.phase().terminal() && op.operationId().equals(blueprint.activeOperationId()))) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "平台蓝图持有无对应运行任务的锁；拒绝重置和退款"));
            return 0;
        }
        try {
            // 先取消该玩家的扩容任务；取消失败时不退款、不重置
            runtime.cancelPersonalCourtOperations(court, target.m_20148_());
        } catch (IOException failure) {
            ctx.getSource().m_81352_(Component.m_237113_("取消失败，扩容状态未重置："
                    + failure.getMessage()));
            return 0;
        }
        // prepareAdminRefund may return null or a record in another phase. Items are returned only
        // for REFUND_PENDING, and completeRefund is then called with that record's id.
        PersonalCourtSavedData.ExpansionRecord refund = data.prepareAdminRefund(target.m_20148_());
        if (refund != null && refund.phase() == PersonalCourtSavedData.ExpansionPhase.REFUND_PENDING) {
            for (ItemStack stack : refund.consumed()) {
                // Each stack is copied before it is given back. When the inventory add reports
                // failure, the copy is dropped at the player instead.
                ItemStack copy = stack.m_41777_();
                if (!target.m_150109_().m_36054_(copy)) {
                    target.m_36176_(copy, false);
                }
            }
            data.completeRefund(target.m_20148_(), refund.id());
        }
        // The pending expansion is reset whether or not a refund happened, and the target is then
        // synced so their state reflects the reset.
        data.resetPendingExpansion(target.m_20148_());
        PersonalCourtSyncEvents.sync(target);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§a扩容状态已重置；已提交等级保持不变，已记录遗响已返还"), true);
        return 1;
    }
}
