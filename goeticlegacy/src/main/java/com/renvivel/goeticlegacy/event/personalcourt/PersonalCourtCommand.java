/*
 * Registers the /goeticlegacy personal_court command tree on the Forge command event and routes
 * each branch to a static handler that returns 1 on success and 0 on a reported failure. Allow,
 * deny, status and debug work on the sender's own plot in PersonalCourtSavedData. Expansion
 * handlers take a target profile and cross-check that plot data against the blueprint registry and
 * the durable operations of the active PrefabJobRuntime. Megastructure handlers rebuild the
 * theoretical layout from the world seed around the player, probe instances for a point a player
 * can stand on, and send chat lines with a clickable teleport. Reset keeps a strict order: safety
 * checks, job cancellation, refund, state reset, then client sync.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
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

/**
 * 个人维度命令：
 * <ul>
 *   <li>allow/deny &lt;player&gt; — 主人授权/撤销访客</li>
 *   <li>status — 当前层级、边界与访客数</li>
 *   <li>debug unlock — 解锁平台边界（需 2 级权限）</li>
 *   <li>debug unlock &lt;level&gt; — 不消耗遗响地推进到指定平台等级</li>
 *   <li>expansion — 扩容事务、持久化部署任务与历史，恢复/对账/取消/重置（需 2 级权限）</li>
 *   <li>megastructure — 巨构观察与定位</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtCommand {
    /**
     * Holds only static handlers and is never instantiated; the class-level subscriber annotation
     * is enough for Forge to find onRegisterCommands.
     */
    private PersonalCourtCommand() {}

    /**
     * Builds the whole tree in one register call, so every subcommand shares the goeticlegacy
     * personal_court prefix. The requires predicates on debug and expansion apply to every child
     * below them. Both resume and reconcile point at expansionResume, so they behave identically.
     * The level argument is bounded to 0..MAX_LEVEL by the parser, so debugUnlockLevel never sees
     * a negative or oversized value. Locate has branches for five of the six field types; STONE is
     * only counted in the overview.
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
                        .then(Commands.m_82127_("status").executes(PersonalCourtCommand::status))
                        .then(Commands.m_82127_("debug")
                                .requires(src -> src.m_6761_(2))
                                .then(Commands.m_82127_("unlock").executes(PersonalCourtCommand::unlock)
                                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, PersonalCourtSavedData.MAX_LEVEL))
                                                .executes(PersonalCourtCommand::debugUnlockLevel))))
                        .then(Commands.m_82127_("expansion")
                                .requires(src -> src.m_6761_(2))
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
                        .then(Commands.m_82127_("megastructure").executes(PersonalCourtCommand::megastructureOverview)
                                .then(Commands.m_82127_("locate")
                                        .then(Commands.m_82127_("island").executes(ctx -> locate(ctx, MegastructureField.Type.SHEET)))
                                        .then(Commands.m_82127_("web").executes(ctx -> locate(ctx, MegastructureField.Type.WEB)))
                                        .then(Commands.m_82127_("spire").executes(ctx -> locate(ctx, MegastructureField.Type.SPIRE)))
                                        .then(Commands.m_82127_("core").executes(ctx -> locate(ctx, MegastructureField.Type.CORE)))
                                        .then(Commands.m_82127_("shard").executes(ctx -> locate(ctx, MegastructureField.Type.SHARD))))))
        );
    }

    /** 候选实例的观察结果；探索岛给出落脚点，其余给出可见壳面采样点。 */
    private record Observation(MegastructureField.Instance instance,
                               int x, int y, int z,
                               double distance,
                               String variant,
                               boolean geometryHit) {}

    /**
     * Refuses to run outside the personal dimension, then counts every instance within 7000 blocks
     * of the player and reports the nearest island, web and spire. The counts and the nearest
     * lines come from the same list, so they always agree for a given position and seed.
     */
    private static int megastructureOverview(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            src.m_81352_(Component.m_237113_("仅限个人维度使用"));
            return 0;
        }
        // The seed drives every layout call below, so the same position always yields the same
        // instances for every player on the server.
        long seed = worldSeed(player);
        int radius = 7000;
        List<MegastructureField.Instance> all = MegastructureField.forArea(
                seed, (int) player.m_20185_(), (int) player.m_20189_(), radius);
        // Sized to the enum, so each type's ordinal is a valid slot; a type with no instances
        // stays at zero.
        int[] counts = new int[MegastructureField.Type.values().length];
        for (MegastructureField.Instance inst : all) counts[inst.type().ordinal()]++;
        // floorDiv rounds toward negative infinity, so x = -1 falls in cell -1, where plain
        // division would put it in cell 0 next to x = 1. With 2048-block cells, x = 5000 gives
        // cell 2.
        int cellX = Math.floorDiv((int) player.m_20185_(), 2048);
        int cellZ = Math.floorDiv((int) player.m_20189_(), 2048);
        MegastructureLayout.Archetype current = MegastructureLayout.archetypeOf(seed, cellX, cellZ);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§d[巨构观察] §7当前位置 %d,%d | 宏区 %d,%d [%s] | 理论半径 %d",
                (int) player.m_20185_(), (int) player.m_20189_(), cellX, cellZ, current, radius)), false);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§7实例：探索岛 §f%d §8| §7丝网 §f%d §8| §7柱林 §f%d §8| "
                        + "§7死星核 §f%d §8| §7碎菱 §f%d §8| §7碎片 §f%d",
                counts[MegastructureField.Type.SHEET.ordinal()], counts[MegastructureField.Type.WEB.ordinal()],
                counts[MegastructureField.Type.SPIRE.ordinal()], counts[MegastructureField.Type.CORE.ordinal()],
                counts[MegastructureField.Type.SHARD.ordinal()], counts[MegastructureField.Type.STONE.ordinal()])), false);
        // Only these three types get a nearest line; core, shard and stone appear only in the
        // counts and must be found with locate.
        sendNearest(src, player, seed, all, MegastructureField.Type.SHEET, "探索岛");
        sendNearest(src, player, seed, all, MegastructureField.Type.WEB, "丝网");
        sendNearest(src, player, seed, all, MegastructureField.Type.SPIRE, "柱林");
        src.m_288197_(() -> Component.m_237113_(
                "§8提示：点击 [TP] 传送；或使用 /goeticlegacy personal_court megastructure locate <island|web|spire|core|shard>"), false);
        src.m_288197_(() -> Component.m_237113_(
                "§8布局为理论结果；已生成的旧版本区块不会随 LAYOUT_VERSION 自动刷新。"), false);
        return 1;
    }

    /**
     * Unlike the overview, this handler searches a wider 12000-block area and reports an error,
     * not a gray note, when the requested type is absent.
     */
    private static int locate(CommandContext<CommandSourceStack> ctx, MegastructureField.Type type) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            src.m_81352_(Component.m_237113_("仅限个人维度使用"));
            return 0;
        }
        long seed = worldSeed(player);
        List<MegastructureField.Instance> all = MegastructureField.forArea(
                seed, (int) player.m_20185_(), (int) player.m_20189_(), 12000);
        Observation target = nearestObservation(player, seed, all, type);
        // A null target here means the list had no instance of that type at all, because
        // observation always builds a result.
        if (target == null) { src.m_81352_(Component.m_237113_("12000 格理论布局内未找到 " + displayName(type))); return 0; }
        sendObservation(src, displayName(type), target);
        return 1;
    }

    /**
     * A missing type is reported as an informational line, so one empty type does not stop the
     * rest of the overview.
     */
    private static void sendNearest(CommandSourceStack src, ServerPlayer player, long seed,
                                    List<MegastructureField.Instance> all, MegastructureField.Type type, String name) {
        Observation target = nearestObservation(player, seed, all, type);
        if (target == null) src.m_288197_(() -> Component.m_237113_("§8- " + name + "：范围内无实例"), false);
        else sendObservation(src, name, target);
    }

    /**
     * Instances are ordered by horizontal distance from their centers. Because observation never
     * returns null, findFirst stops at the closest center, and only that one instance is probed.
     * The distance later shown comes from the probed point, so it can differ from the distance
     * used for sorting.
     */
    private static Observation nearestObservation(ServerPlayer player, long seed,
                                                  List<MegastructureField.Instance> all, MegastructureField.Type type) {
        return all.stream().filter(i -> i.type() == type)
                .sorted(Comparator.comparingDouble(i -> Math.hypot(i.x() - player.m_20185_(), i.z() - player.m_20189_())))
                .limit(12)
                .map(i -> observation(seed, player, i))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Islands take their variant from explorationVariant and a landing point from
     * findIslandLanding. They are always flagged as a geometry hit, even when the landing search
     * falls back to the center. Other types use the shell probe; when it finds nothing, the center
     * raised by 8 is used and geometryHit is false, which adds the red center-only tag in chat.
     */
    private static Observation observation(long seed, ServerPlayer player, MegastructureField.Instance inst) {
        String variant = inst.type() == MegastructureField.Type.SHEET
                ? String.valueOf(MegastructureField.explorationVariant(seed, inst))
                : String.valueOf(inst.variant());
        if (inst.type() == MegastructureField.Type.SHEET) {
            int[] landing = findIslandLanding(seed, inst);
            return new Observation(inst, landing[0], landing[1], landing[2],
                    Math.hypot(landing[0] - player.m_20185_(), landing[2] - player.m_20189_()), variant, true);
        }
        int[] point = findVisibleGeometry(seed, inst);
        if (point == null) {
            return new Observation(inst, (int) inst.x(), (int) inst.y() + 8, (int) inst.z(),
                    Math.hypot(inst.x() - player.m_20185_(), inst.z() - player.m_20189_()), variant, false);
        }
        return new Observation(inst, point[0], point[1], point[2],
                Math.hypot(point[0] - player.m_20185_(), point[2] - player.m_20189_()), variant, true);
    }

    /**
     * Probes three rings at 48%, 62% and then 32% of the island's scale, 16 evenly spaced angles
     * each (22.5 degrees apart), so at most 48 columns are tried. For a column whose top is 101.3,
     * y becomes ceil(101.3) + 2 = 104, and the point is accepted only if the samples at 104 and
     * 105 are both at most zero, the value this code treats as open space.
     */
    private static int[] findIslandLanding(long seed, MegastructureField.Instance inst) {
        for (double ring : new double[]{0.48, 0.62, 0.32}) {
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2 / 16.0;
                int x = (int) Math.round(inst.x() + Math.cos(a) * inst.scale() * ring);
                int z = (int) Math.round(inst.z() + Math.sin(a) * inst.scale() * ring);
                double top = MegastructureField.explorationTop(seed, inst, x, z);
                // Columns that explorationTop reports as NaN or infinite have no usable surface
                // and are skipped, not clamped.
                if (!Double.isFinite(top)) continue;
                int y = (int) Math.ceil(top) + 2;
                if (MegastructureField.sampleInstance(seed, inst, x, y, z) <= 0.0
                        && MegastructureField.sampleInstance(seed, inst, x, y + 1, z) <= 0.0) {
                    return new int[]{x, y, z};
                }
            }
        }
        // With no clear column on any ring, the center 12 blocks above the instance's y is
        // returned, so callers always get a point.
        return new int[]{(int) inst.x(), (int) inst.y() + 12, (int) inst.z()};
    }

    /**
     * Samples random points in a cylinder around the instance to find a spot just inside the
     * shape's surface with two open blocks beside it. The Random is seeded only from the world
     * seed, the group id and a fixed constant, so repeated commands return the same point for the
     * same instance. Webs get 36000 attempts and span their full scale horizontally; other types
     * get 10000 and stay within their radius. Returns null when every attempt fails.
     */
    private static int[] findVisibleGeometry(long seed, MegastructureField.Instance inst) {
        Random rng = new Random(seed ^ inst.groupId() ^ 0x4f425345525645L);
        int attempts = inst.type() == MegastructureField.Type.WEB ? 36000 : 10000;
        double horizontal = inst.type() == MegastructureField.Type.WEB ? inst.scale() : inst.radius();
        int layoutVersion = MegastructureField.layoutVersionFor(seed);
        // Webs use fixed vertical bounds that depend on the layout version. Other types use the
        // instance's y plus or minus its radius, clamped to -64..960. For example, y = 100 with
        // radius 80 gives 20..180.
        int minY = inst.type() == MegastructureField.Type.WEB
                ? (int) MegastructureField.webMinY(layoutVersion)
                : Math.max(-64, (int) (inst.y() - inst.radius()));
        int maxY = inst.type() == MegastructureField.Type.WEB
                ? (int) MegastructureField.webMaxY(layoutVersion)
                : Math.min(960, (int) (inst.y() + inst.radius()));
        int[][] offsets = {{0, 7, 0}, {7, 0, 0}, {-7, 0, 0}, {0, 0, 7}, {0, 0, -7}};
        for (int n = 0; n < attempts; n++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform value spreads the points evenly over the disk's
            // area instead of crowding them near the center.
            double r = Math.sqrt(rng.nextDouble()) * horizontal;
            int x = (int) Math.round(inst.x() + Math.cos(a) * r);
            int z = (int) Math.round(inst.z() + Math.sin(a) * r);
            // The max(1, ...) keeps nextInt's bound positive when maxY is below minY; in that case
            // every sample uses minY.
            int y = minY + rng.nextInt(Math.max(1, maxY - minY + 1));
            double g = MegastructureField.sampleInstance(seed, inst, x, y, z);
            // Only points inside the shape and close to its boundary (sample greater than 0 and at
            // most 12) are kept, so the offsets below start from near the shell.
            if (g <= 0.0 || g > 12.0) continue;
            // From the shell point, tries 7 blocks up and 7 blocks along each horizontal axis. It
            // returns the first neighbor whose block and the block above both sample at most zero,
            // a two-high open space.
            for (int[] o : offsets) {
                int tx = x + o[0];
                int ty = y + o[1];
                int tz = z + o[2];
                if (MegastructureField.sampleInstance(seed, inst, tx, ty, tz) <= 0.0
                        && MegastructureField.sampleInstance(seed, inst, tx, ty + 1, tz) <= 0.0) {
                    return new int[]{tx, ty, tz};
                }
            }
        }
        return null;
    }

    /**
     * Builds one chat line with the name, variant, rounded distance and coordinates, then appends
     * a [TP] component. Clicking it runs the displayed /tp command as the clicking player, and
     * hovering shows the command text.
     */
    private static void sendObservation(CommandSourceStack src, String name, Observation target) {
        String command = String.format("/tp @s %d %d %d", target.x(), target.y(), target.z());
        Component tp = Component.m_237113_(" §b[TP]").m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
        // The red tag appears only when the shell probe failed and the point is the raised
        // instance center.
        String hit = target.geometryHit() ? "" : " §c[仅实例中心，未采到表面]";
        Component line = Component.m_237113_(String.format("§7- %s §d[%s] §f%.0f格 §7@ %d %d %d%s | §8%s",
                name, target.variant(), target.distance(), target.x(), target.y(), target.z(), hit, command)).m_7220_(tp);
        src.m_288197_(() -> line, false);
    }

    /**
     * A switch expression over the enum with no default, so adding a Type constant makes this stop
     * compiling until it gets a name. The names match the labels used in the overview counts.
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
     * The chain starts from the player's level and reaches its server, so the value does not
     * depend on which player runs the command.
     */
    private static long worldSeed(ServerPlayer player) {
        return player.m_284548_().m_7654_().m_129910_().m_246337_().m_245499_();
    }

    /**
     * Grants or revokes access to the sender's own plot for the first selected profile; any other
     * profiles in the selection are ignored. The display name falls back to the UUID string when
     * the profile has no name. The sender must already have a plot. The grant and revoke calls
     * report whether anything changed, and the reply says so, so repeating the same command is
     * harmless but visible.
     */
    private static int setPermission(CommandContext<CommandSourceStack> ctx, boolean grant) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c找不到目标玩家"));
            return 0;
        }
        GameProfile profile = profiles.iterator().next();
        UUID target = profile.getId();
        String name = profile.getName() != null ? profile.getName() : target.toString();

        // The saved data is looked up through the sender's current level, so these commands do not
        // require the sender to be in the personal dimension.
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
        if (data.get(sender.m_20148_()) == null) {
            ctx.getSource().m_81352_(Component.m_237115_("message.goeticlegacy.personal_court.no_plot"));
            return 0;
        }
        boolean changed = grant ? data.grant(sender.m_20148_(), target) : data.revoke(sender.m_20148_(), target);
        String msg = "§7[个人维度] " + name + " " + (grant ? "§a已授权" : "§c已撤销")
                + (changed ? "" : "（状态未变化）");
        // Feedback is sent with broadcasting enabled, unlike the read-only status and observation
        // lines.
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }

    /** 调试：在玩家持久数据中写入边界解锁标记并同步。 */
    private static int unlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        // Sets the flag on whoever runs the command, without checking for a plot. The sync call
        // afterwards pushes the changed state to that player's client.
        sender.getPersistentData().m_128379_("goeticlegacy_personal_court_unlocked", true);
        PersonalCourtSyncEvents.sync(sender);
        src.m_288197_(() -> Component.m_237113_("§7[个人维度] §b平台边界已解锁（可自由探索，他人地块仍受保护）"), true);
        return 1;
    }

    /**
     * Moves the sender's plot toward a target level without consuming items. It requires the
     * dimension to be loaded and the sender to have a plot, and it caps the target at the highest
     * level the plot's layout supports; for example, with a maximum of L3, a request for L5 is
     * refused. A pending expansion blocks the request. Otherwise it runs the same platform
     * deployment as resume and syncs the player.
     */
    private static int debugUnlockLevel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        int targetLevel = IntegerArgumentType.getInteger(ctx, "level");
        ServerLevel court = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null) {
            src.m_81352_(Component.m_237113_("个人维度未加载，无法部署调试平台"));
            return 0;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(court);
        PersonalCourtSavedData.PlotEntry existingPlot = data.get(player.m_20148_());
        if (existingPlot == null) {
            src.m_81352_(Component.m_237115_("message.goeticlegacy.personal_court.no_plot"));
            return 0;
        }
        int maxAllowed = PersonalCourtSavedData.maxLevel(existingPlot);
        if (targetLevel > maxAllowed) {
            src.m_81352_(Component.m_237113_("当前平台布局最高支持 L" + maxAllowed
                    + "（" + PersonalCourtSavedData.rarity(maxAllowed).getDisplayName() + "）"));
            return 0;
        }
        PersonalCourtSavedData.DebugLevelRequest request = data.requestDebugLevel(player.m_20148_(), targetLevel);
        if (request == PersonalCourtSavedData.DebugLevelRequest.EXPANSION_PENDING) {
            src.m_81352_(Component.m_237113_("已有扩容事务正在处理，请先用 expansion resume 或 reset"));
            return 0;
        }
        PersonalCourtPlatforms.DeployResult result =
                PersonalCourtPlatforms.ensureAllLevels(player, court);
        PersonalCourtSyncEvents.sync(player);
        // A retryable deployment failure still counts as success, because the debug target has
        // already been recorded and deployment is retried automatically.
        if (result == PersonalCourtPlatforms.DeployResult.RETRYABLE_FAILURE) {
            src.m_81352_(Component.m_237113_("已记录调试目标 L" + targetLevel + "，平台部署暂不可用，将自动重试"));
            return 1;
        }
        // The plot is read again here because the deployment call may have changed it. An ACCEPTED
        // request on a plot whose layout is chunk-generated only advances exploration access;
        // other accepted requests ask for level-by-level deployment; any other result means the
        // target was already reached.
        String detail = request == PersonalCourtSavedData.DebugLevelRequest.ACCEPTED
                ? (data.get(player.m_20148_()).layout().chunkGenerated()
                        ? "已推进探索权限至 "
                        : "已请求逐级部署至 ")
                : "当前目标已达到 ";
        src.m_288197_(() -> Component.m_237113_("§b[个人维度调试] " + detail + "L" + targetLevel
                + "（" + PersonalCourtSavedData.rarity(targetLevel).getDisplayName() + "），不消耗遗响"), true);
        return 1;
    }

    /**
     * Having no plot is a normal state, so it is reported as success with a note that a plot is
     * assigned on first entry. The boundary part shows either that it is unlocked or the level at
     * which it unlocks.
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
        int radius = PersonalCourtSavedData.radius(entry);
        boolean unlocked = PersonalCourtVoidHandler.isUnlocked(sender, entry);
        String line = String.format("§7[个人维度] L%d（半径 %d）| %s | 访客 %d",
                entry.level(), radius,
                unlocked ? "§a边界已解锁" : "§7边界未解锁（L" + PersonalCourtSavedData.boundaryUnlockLevel(entry) + " 解锁）",
                data.visitorCount(sender.m_20148_()));
        src.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Shared by every expansion handler. It takes the first selected profile and throws the
     * argument's own unknown-player error on an empty selection, so Brigadier reports it like a
     * parse error.
     */
    private static GameProfile targetProfile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) {
            throw GameProfileArgument.f_94580_.create();
        }
        return profiles.iterator().next();
    }

    /**
     * Works from the profile id alone, so the target may be offline. It prints the plot, the
     * payment transaction, one line per platform level with its blueprint state, and a runtime
     * summary. A completed operation whose blueprint is not DEPLOYED is flagged as an
     * inconsistency to resolve with resume.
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
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        String plotText = plot == null
                ? "未分配"
                : "序号 " + plot.index() + " | 已结算 L" + plot.level() + " (半径 "
                        + PersonalCourtSavedData.radius(plot) + ") | 目标 L" + plot.requestedLevel();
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
        // Without a runtime the operation list is empty, but the per-level blueprint lines still
        // print from the registry.
        List<DeploymentOperationRecord> operations = runtime == null ? List.of() : platformOperations(runtime, owner);
        // The last level listed is the highest of the requested level, the expansion target and
        // any operation's platform level. For example, requested 2, expansion target 3 and
        // operations at levels 1 and 4 print levels 0 through 4. Unmatched blueprints map to -1
        // and never raise the bound.
        int highest = Math.max(plot == null ? 0 : plot.requestedLevel(), expansion == null ? 0 : expansion.targetLevel());
        highest = Math.max(highest, operations.stream().mapToInt(op -> platformLevel(owner, op.blueprintId())).max().orElse(0));
        for (int level = 0; level <= highest; level++) {
            UUID id = PersonalCourtDeploymentIds.platformBlueprint(owner, level);
            BlueprintRecord blueprint = registry.get(id);
            sendExpansionLine(ctx.getSource(), "平台 L" + level + "：" + id + " | " + (blueprint == null
                    ? "无蓝图"
                    : blueprint.lifecycle() + " | revision=" + blueprint.revision()
                    + " | lock=" + blueprint.activeOperationId()));
            DeploymentOperationRecord completed = operations.stream()
                    .filter(op -> op.blueprintId().equals(id)
                            && (op.phase() == DeploymentOperationPhase.COMPLETED
                                || op.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS))
                    .findFirst()
                    .orElse(null);
            if (completed != null && (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYED)) {
                sendExpansionLine(ctx.getSource(), "§c  异常：完成日志 " + completed.operationId()
                        + " 与蓝图登记不一致；请使用 expansion resume 对账");
            }
        }
        if (runtime == null) {
            sendExpansionLine(ctx.getSource(), "系统部署：runtime 未启动");
        } else {
            // Operations in any non-terminal phase count as running. The detailed line shows the
            // last operation in sort order, which has the highest level, then the highest
            // revision.
            long active = operations.stream().filter(op -> !op.phase().terminal()).count();
            sendExpansionLine(ctx.getSource(), "系统部署：运行中 " + active + " | 历史 " + operations.size()
                    + "（完整记录：expansion history）");
            if (!operations.isEmpty()) {
                sendOperationLine(ctx.getSource(), runtime, operations.get(operations.size() - 1));
            }
        }
        return 1;
    }

    /**
     * Needs the runtime but not the dimension or an online player, and prints every system
     * platform operation of the profile in the order platformOperations returns.
     */
    private static int expansionHistory(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            ctx.getSource().m_81352_(Component.m_237113_("prefab runtime 未加载"));
            return 0;
        }
        List<DeploymentOperationRecord> operations = platformOperations(runtime, profile.getId());
        sendExpansionLine(ctx.getSource(), "[扩容历史] " + profile.getName() + " | "
                + operations.size() + " 条持久化操作");
        for (DeploymentOperationRecord operation : operations) {
            sendOperationLine(ctx.getSource(), runtime, operation);
        }
        return 1;
    }

    /**
     * Keeps only system platform operations whose actor is the owner. They are sorted by platform
     * level, then expected blueprint revision, then operation id, so the output order is stable
     * between calls. Operations on blueprints that are not this owner's platforms get level -1 and
     * sort first.
     */
    private static List<DeploymentOperationRecord> platformOperations(
            PrefabJobRuntime runtime, UUID owner) {
        return runtime.operations().all().stream()
                .filter(op -> PrefabJobRuntime.isSystemPlatformOperation(op)
                        && op.actorId().equals(owner))
                .sorted(Comparator.comparingInt((DeploymentOperationRecord op) ->
                                platformLevel(owner, op.blueprintId()))
                        .thenComparingLong(DeploymentOperationRecord::expectedBlueprintRevision)
                        .thenComparing(DeploymentOperationRecord::operationId))
                .toList();
    }

    /**
     * Regenerates the owner's platform blueprint id for each level from 0 to MAX_LEVEL and returns
     * the first match, or -1 when none match. The cost grows linearly with MAX_LEVEL on every
     * call.
     */
    private static int platformLevel(UUID owner, UUID blueprintId) {
        for (int level = 0; level <= PersonalCourtSavedData.MAX_LEVEL; level++) {
            if (PersonalCourtDeploymentIds.platformBlueprint(owner, level).equals(blueprintId)) {
                return level;
            }
        }
        return -1;
    }

    /**
     * Summarizes the durable chunk tasks of one operation. The summary shows how many are sealed,
     * how many have a cursor above zero (written), how many carry an error, and the summed write
     * and finalize cursors. An aborted operation with any written task is marked as having world
     * writes that were not rolled back.
     */
    private static void sendOperationLine(
            CommandSourceStack source,
            PrefabJobRuntime runtime,
            DeploymentOperationRecord operation) {
        String taskSummary;
        try {
            List<ChunkTaskRecord> tasks = runtime.durableDeploymentTasks(operation.operationId());
            long sealed = tasks.stream().filter(task -> task.phase() == ChunkTaskPhase.SEALED).count();
            long written = tasks.stream().filter(task -> task.cursor() > 0).count();
            long errors = tasks.stream().filter(task -> !task.lastError().isBlank()).count();
            long processed = tasks.stream().mapToLong(task -> task.cursor()).sum();
            long finalized = tasks.stream().mapToLong(task -> task.finalizeCursor()).sum();
            taskSummary = " | durable=" + tasks.size() + "/" + operation.taskCount()
                    + " sealed=" + sealed + " written=" + written
                    + " processed=" + processed + " finalized=" + finalized
                    + " errors=" + errors;
            if (operation.phase() == DeploymentOperationPhase.ABORTED && written > 0) {
                taskSummary += " | §c部分世界写入未回滚";
            }
        } catch (IOException failure) {
            taskSummary = " | 分块日志读取失败=" + failure.getMessage();
        }
        sendExpansionLine(source, operation.operationId()
                + " | " + operation.phase()
                + " | " + operation.operationKey()
                + " | tasks=" + operation.taskCount()
                + taskSummary);
    }

    private static void sendExpansionLine(CommandSourceStack source, String line) {
        // Prefixes the section-sign gray color code and sends without broadcasting, because these
        // lines are read-only diagnostics.
        source.m_288197_(() -> Component.m_237113_("\u00a77" + line), false);
    }

    /**
     * Shared by resume and reconcile. The target must be online because platform deployment is
     * driven through a ServerPlayer. When the requested level is ahead of the settled level,
     * recoverLegacyPending runs first and only then is deployment re-driven. A retryable failure
     * is reported with the stored expansion error when one exists.
     */
    private static int expansionResume(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        ServerPlayer target = ctx.getSource().m_81377_().m_6846_().m_11259_(profile.getId());
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("目标玩家必须在线才能恢复扩容任务"));
            return 0;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(target.m_284548_());
        PersonalCourtSavedData.PlotEntry plot = data.get(target.m_20148_());
        if (plot == null) {
            ctx.getSource().m_81352_(Component.m_237115_("message.goeticlegacy.personal_court.no_plot"));
            return 0;
        }
        if (plot.requestedLevel() > plot.level()) {
            data.recoverLegacyPending(target.m_20148_());
        }
        ServerLevel court = target.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null) {
            ctx.getSource().m_81352_(Component.m_237113_("个人维度未加载"));
            return 0;
        }
        PersonalCourtPlatforms.DeployResult result =
                PersonalCourtPlatforms.ensureAllLevels(target, court);
        PersonalCourtSyncEvents.sync(target);
        if (result == PersonalCourtPlatforms.DeployResult.RETRYABLE_FAILURE) {
            PersonalCourtSavedData.ExpansionRecord expansion =
                    data.expansion(target.m_20148_());
            ctx.getSource().m_81352_(Component.m_237113_("扩容对账仍未接纳任务："
                    + (expansion == null ? "请查看 status/history 和服务端日志" : expansion.error())));
            return 0;
        }
        // ACCEPTED means new tasks were queued; any other non-failure result means nothing was
        // missing.
        ctx.getSource().m_288197_(() -> Component.m_237113_(result == PersonalCourtPlatforms.DeployResult.ACCEPTED
                ? "§a扩容任务已接纳，请用 status/history 查看进度"
                : "§a已对账完成，当前没有缺失的平台任务"), true);
        return 1;
    }

    /**
     * Works for offline targets. It stops the profile's personal-court jobs but leaves the payment
     * record in place, so a later resume can continue the same expansion.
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
            ctx.getSource().m_288197_(() -> Component.m_237113_("§e已中止 "
                    + count + " 个扩容 job；支付记录保留，可使用 resume 继续"), true);
            return 1;
        } catch (IOException failure) {
            ctx.getSource().m_81352_(Component.m_237113_("取消失败：" + failure.getMessage()));
            return 0;
        }
    }

    /**
     * 仅在目标等级蓝图没有任何可能已写入世界的历史操作、且没有其他运行中的平台任务时，
     * 才取消任务、返还已记录的遗响并重置扩容状态；否则拒绝，需先用 resume 对账。
     */
    private static int expansionReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A refund inserts items into the player's inventory, so the target must be online.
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
        // With a plot, there is nothing to reset only when the requested level equals the settled
        // level and there is no live expansion.
        if (plot == null || (plot.requestedLevel() == plot.level()
                && (expansion == null || expansion.phase().terminal()))) {
            ctx.getSource().m_81352_(Component.m_237113_("没有待重置的扩容事务"));
            return 0;
        }

        // A live expansion's target wins over the plot's requested level. For example, settled L2,
        // requested L3 and a non-terminal expansion to L4 make the checks below look at the L4
        // blueprint.
        int level = expansion != null && !expansion.phase().terminal()
                ? expansion.targetLevel()
                : plot.requestedLevel();
        UUID blueprintId = PersonalCourtDeploymentIds.platformBlueprint(target.m_20148_(), level);
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(court).get(blueprintId);
        List<DeploymentOperationRecord> operations = platformOperations(runtime, target.m_20148_());
        // Any operation on that blueprint beyond the PREPARED or BASELINING phase may have written
        // blocks, and a running job on another blueprint may still need the expansion state.
        // Either one blocks the refund. The blueprint itself must be absent, READY or DEPLOYING.
        boolean unsafeHistory = operations.stream()
                .filter(operation -> operation.blueprintId().equals(blueprintId))
                .anyMatch(operation -> operation.phase() != DeploymentOperationPhase.PREPARED
                        && operation.phase() != DeploymentOperationPhase.BASELINING);
        boolean otherActive = operations.stream().anyMatch(operation ->
                !operation.phase().terminal() && !operation.blueprintId().equals(blueprintId));
        if (unsafeHistory || otherActive
                || (blueprint != null
                && blueprint.lifecycle() != BlueprintLifecycle.READY
                && blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "无法证明平台尚未写入世界；拒绝重置和退款。请先查看 expansion status/history，使用 resume 对账"));
            return 0;
        }
        // A DEPLOYING blueprint is accepted only when its active-operation lock belongs to a
        // still-running operation on that same blueprint, so a stale lock is never cleared by a
        // refund.
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING &&
                operations.stream().noneMatch(operation ->
                        operation.blueprintId().equals(blueprintId)
                                && !operation.phase().terminal()
                                && operation.operationId().equals(blueprint.activeOperationId()))) {
            ctx.getSource().m_81352_(Component.m_237113_("平台蓝图持有无对应运行任务的锁；拒绝重置和退款"));
            return 0;
        }

        // Jobs are cancelled before any refund, and a cancellation failure returns before items or
        // state change.
        try {
            runtime.cancelPersonalCourtOperations(court, target.m_20148_());
        } catch (IOException failure) {
            ctx.getSource().m_81352_(Component.m_237113_("取消失败，扩容状态未重置："
                    + failure.getMessage()));
            return 0;
        }

        // Items are handed out only when the prepared record is in REFUND_PENDING; otherwise the
        // state reset below still runs.
        PersonalCourtSavedData.ExpansionRecord refund =
                data.prepareAdminRefund(target.m_20148_());
        if (refund != null && refund.phase() == PersonalCourtSavedData.ExpansionPhase.REFUND_PENDING) {
            for (ItemStack stack : refund.consumed()) {
                // Each recorded stack is copied so that insertion, which can shrink the stack it
                // is given, leaves the stored record untouched. Whatever part of the copy the
                // inventory does not accept is dropped as an item entity.
                ItemStack copy = stack.m_41777_();
                if (!target.m_150109_().m_36054_(copy)) {
                    target.m_36176_(copy, false);
                }
            }
            // The refund is closed by its id only after every stack has been handed out, and
            // before the pending expansion is cleared. The final sync lets the client see the
            // unchanged settled level.
            data.completeRefund(target.m_20148_(), refund.id());
        }
        data.resetPendingExpansion(target.m_20148_());
        PersonalCourtSyncEvents.sync(target);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a扩容状态已重置；已提交等级保持不变，已记录遗响已返还"), true);
        return 1;
    }
}
