/*
 * Registers the goeticlegacy personal_court command tree and runs each branch in a static handler
 * that reads or changes PersonalCourtSavedData, PrefabJobRuntime and player data. The allow, deny,
 * unlock and status branches act on the player running the command. The expansion branches act on
 * a named player and call PersonalCourtSyncEvents.sync after changing their state. The
 * megastructure branches read MegastructureField's theoretical layout around the player and probe
 * each candidate instance's geometry to build an Observation with a teleport point. Each
 * Observation is printed as a line with a clickable TP link. Handlers return 1 when they finish
 * and 0 when they stop early after an error reply, while an empty player selection in the
 * expansion branches is thrown as a command exception.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureLayout;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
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
 * Holds only static members, and the private constructor keeps it from being instantiated; the
 * annotation lets Forge call onRegisterCommands when commands are registered.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtCommand {
    private PersonalCourtCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check with level 2 on the expansion literal guards all five of its
        // sub-branches, while allow, deny, unlock, status and megastructure carry no such check.
        // The reconcile branch runs the same handler as resume. Locate offers five of the six
        // types, so STONE appears only in the overview counts.
        event.getDispatcher().register(
                Commands.m_82127_("goeticlegacy")
                        .then(Commands.m_82127_("personal_court")
                                .then(Commands.m_82127_("allow")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(ctx -> setPermission(ctx, true))))
                                .then(Commands.m_82127_("deny")
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .executes(ctx -> setPermission(ctx, false))))
                                .then(Commands.m_82127_("unlock")
                                        .executes(PersonalCourtCommand::unlock))
                                .then(Commands.m_82127_("status")
                                        .executes(PersonalCourtCommand::status))
                                .then(Commands.m_82127_("expansion")
                                        .requires(source -> source.m_6761_(2))
                                        .then(Commands.m_82127_("status")
                                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                        .executes(PersonalCourtCommand::expansionStatus)))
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
     * One resolved target for an instance: x, y and z are where the TP link sends the player,
     * distance is horizontal from the player to that point rather than to the instance centre, and
     * geometryHit is false when only the centre fallback was found.
     */
    private record Observation(MegastructureField.Instance instance, int x, int y, int z, double distance,
                               String variant, boolean geometryHit) {
    }

    /**
     * Prints the player's position and macro cell, per-type instance counts within 7000 blocks,
     * the nearest SHEET, WEB and SPIRE targets, and two hint lines.
     */
    private static int megastructureOverview(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        // Compares the player's current level key with PersonalCourtSavedData.LEVEL_KEY and stops
        // with 0 before any layout sampling when they differ.
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            src.m_81352_(Component.m_237113_("仅限个人维度使用"));
            return 0;
        }
        long seed = worldSeed(player);
        // Used both as the search radius and in the printed header, so the two always agree.
        int radius = 7000;
        List<MegastructureField.Instance> all = MegastructureField.forArea(seed,
                (int) player.m_20185_(), (int) player.m_20189_(), radius);
        // Indexed by ordinal, so the array is sized to every Type, and STONE is counted even
        // though it has no nearest line.
        int[] counts = new int[MegastructureField.Type.values().length];
        for (MegastructureField.Instance inst : all) {
            counts[inst.type().ordinal()]++;
        }
        // floorDiv rounds toward negative infinity, so x = -1 falls in cell -1 rather than 0, and
        // x = 4100 falls in cell 2 with 2048-block cells.
        int cellX = Math.floorDiv((int) player.m_20185_(), 2048);
        int cellZ = Math.floorDiv((int) player.m_20189_(), 2048);
        MegastructureLayout.Archetype current = MegastructureLayout.archetypeOf(seed, cellX, cellZ);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "\u00A7d[巨构观察] \u00A77当前位置 %d,%d | 宏区 %d,%d [%s] | 理论半径 %d",
                (int) player.m_20185_(), (int) player.m_20189_(), cellX, cellZ, current, radius)), false);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "\u00A77实例：探索岛 \u00A7f%d \u00A78| \u00A77丝网 \u00A7f%d \u00A78| \u00A77柱林 \u00A7f%d \u00A78| \u00A77死星核 \u00A7f%d \u00A78| \u00A77碎菱 \u00A7f%d \u00A78| \u00A77碎片 \u00A7f%d",
                counts[MegastructureField.Type.SHEET.ordinal()],
                counts[MegastructureField.Type.WEB.ordinal()],
                counts[MegastructureField.Type.SPIRE.ordinal()],
                counts[MegastructureField.Type.CORE.ordinal()],
                counts[MegastructureField.Type.SHARD.ordinal()],
                counts[MegastructureField.Type.STONE.ordinal()])), false);
        // Only these three types get a nearest line here; core and shard are reached through
        // locate.
        sendNearest(src, player, seed, all, MegastructureField.Type.SHEET, "探索岛");
        sendNearest(src, player, seed, all, MegastructureField.Type.WEB, "丝网");
        sendNearest(src, player, seed, all, MegastructureField.Type.SPIRE, "柱林");
        src.m_288197_(() -> Component.m_237113_(
                "\u00A78提示：点击 [TP] 传送；或使用 /goeticlegacy personal_court megastructure locate <island|web|spire|core|shard>"), false);
        src.m_288197_(() -> Component.m_237113_(
                "\u00A78布局为理论结果；已生成的旧版本区块不会随 LAYOUT_VERSION 自动刷新。"), false);
        return 1;
    }

    private static int locate(CommandContext<CommandSourceStack> ctx, MegastructureField.Type type)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        if (!player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            src.m_81352_(Component.m_237113_("仅限个人维度使用"));
            return 0;
        }
        long seed = worldSeed(player);
        // The 12000-block search is wider than the overview's 7000, so locate can find an instance
        // the overview reports as out of range.
        List<MegastructureField.Instance> all = MegastructureField.forArea(seed,
                (int) player.m_20185_(), (int) player.m_20189_(), 12000);
        Observation target = nearestObservation(player, seed, all, type);
        if (target == null) {
            src.m_81352_(Component.m_237113_("12000 格理论布局内未找到 " + displayName(type)));
            return 0;
        }
        sendObservation(src, displayName(type), target);
        return 1;
    }

    /**
     * Unlike locate, a missing instance is reported as a plain grey line instead of a failure, so
     * the overview always completes.
     */
    private static void sendNearest(CommandSourceStack src, ServerPlayer player, long seed,
                                    List<MegastructureField.Instance> all, MegastructureField.Type type,
                                    String name) {
        Observation target = nearestObservation(player, seed, all, type);
        if (target == null) {
            src.m_288197_(() -> Component.m_237113_("\u00A78- " + name + "：范围内无实例"), false);
        } else {
            sendObservation(src, name, target);
        }
    }

    private static Observation nearestObservation(ServerPlayer player, long seed,
                                                  List<MegastructureField.Instance> all,
                                                  MegastructureField.Type type) {
        // Sorts instances of the type by horizontal distance from the player to the instance
        // centre and keeps at most 12. The result is the first of those whose observation is
        // non-null. The distance it reports is measured to the sampled point, so it can differ
        // from the value used for sorting.
        return all.stream()
                .filter(i -> i.type() == type)
                .sorted(Comparator.comparingDouble(i -> Math.hypot(
                        i.x() - player.m_20185_(), i.z() - player.m_20189_())))
                .limit(12)
                .map(i -> observation(seed, player, i))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * SHEET instances take their variant from explorationVariant and their point from
     * findIslandLanding, while every other type takes inst.variant() and searches for a surface
     * with findVisibleGeometry.
     */
    private static Observation observation(long seed, ServerPlayer player,
                                           MegastructureField.Instance inst) {
        String variant = inst.type() == MegastructureField.Type.SHEET
                ? String.valueOf(MegastructureField.explorationVariant(seed, inst))
                : String.valueOf(inst.variant());
        if (inst.type() == MegastructureField.Type.SHEET) {
            // findIslandLanding always returns a point, so this branch needs no null check.
            int[] landing = findIslandLanding(seed, inst);
            int x = landing[0];
            int y = landing[1];
            int z = landing[2];
            return new Observation(inst, x, y, z,
                    Math.hypot(x - player.m_20185_(), z - player.m_20189_()), variant, true);
        }
        int[] point = findVisibleGeometry(seed, inst);
        if (point == null) {
            // With no surface found, the instance centre raised by 8 is used and geometryHit is
            // false, which makes sendObservation add its red warning.
            return new Observation(inst, (int) inst.x(), (int) inst.y() + 8, (int) inst.z(),
                    Math.hypot(inst.x() - player.m_20185_(), inst.z() - player.m_20189_()), variant, false);
        }
        return new Observation(inst, point[0], point[1], point[2],
                Math.hypot(point[0] - player.m_20185_(), point[2] - player.m_20189_()), variant, true);
    }

    /**
     * Tries rings at 0.48, 0.62 and then 0.32 of the instance scale, 16 evenly spaced angles each,
     * at most 48 columns. For example, with scale 100, ring 0.48 and i = 4, the angle is pi/2,
     * giving x = inst.x and z = inst.z + 48. The first column with a finite top and two clear
     * blocks above it wins.
     */
    private static int[] findIslandLanding(long seed, MegastructureField.Instance inst) {
        for (double ring : new double[]{0.48, 0.62, 0.32}) {
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2 / 16;
                int x = (int) Math.round(inst.x() + Math.cos(a) * inst.scale() * ring);
                int z = (int) Math.round(inst.z() + Math.sin(a) * inst.scale() * ring);
                double top = MegastructureField.explorationTop(seed, inst, x, z);
                if (Double.isFinite(top)) {
                    // Stands two blocks above the rounded-up top, so a top of 63.2 gives y = 64 +
                    // 2 = 66, and both y and y + 1 must sample at or below zero.
                    int y = (int) Math.ceil(top) + 2;
                    if (MegastructureField.sampleInstance(seed, inst, x, y, z) <= 0.0
                            && MegastructureField.sampleInstance(seed, inst, x, y + 1, z) <= 0.0) {
                        return new int[]{x, y, z};
                    }
                }
            }
        }
        // Fallback when no column qualifies: the instance centre raised by 12.
        return new int[]{(int) inst.x(), (int) inst.y() + 12, (int) inst.z()};
    }

    // 在实例范围内随机采样，找到几何表面附近两格净空的落点
    private static int[] findVisibleGeometry(long seed, MegastructureField.Instance inst) {
        // Seeded from the world seed and the instance's groupId, so repeated calls for the same
        // instance sample the same points and return the same result.
        Random rng = new Random(seed ^ inst.groupId() ^ 0x4F425345525645L);
        // WEB instances get more attempts, a horizontal spread of scale rather than radius, and a
        // fixed 40 to 600 height band. Other types use a band of inst.y plus or minus radius,
        // clamped to -64 and 960.
        int attempts = inst.type() == MegastructureField.Type.WEB ? 36000 : 10000;
        double horizontal = inst.type() == MegastructureField.Type.WEB ? inst.scale() : inst.radius();
        int minY = inst.type() == MegastructureField.Type.WEB ? 40 : Math.max(-64, (int) (inst.y() - inst.radius()));
        int maxY = inst.type() == MegastructureField.Type.WEB ? 600 : Math.min(960, (int) (inst.y() + inst.radius()));
        int[][] offsets = {{0, 7, 0}, {7, 0, 0}, {-7, 0, 0}, {0, 0, 7}, {0, 0, -7}};
        for (int n = 0; n < attempts; n++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // Taking the square root of the uniform value spreads samples evenly over the disc's
            // area instead of bunching them near the centre.
            double r = Math.sqrt(rng.nextDouble()) * horizontal;
            int x = (int) Math.round(inst.x() + Math.cos(a) * r);
            int z = (int) Math.round(inst.z() + Math.sin(a) * r);
            // The max(1, ...) keeps nextInt's bound positive when clamping leaves maxY below minY;
            // for example, minY 100 and maxY 50 give bound 1 and y = 100.
            int y = minY + rng.nextInt(Math.max(1, maxY - minY + 1));
            double g = MegastructureField.sampleInstance(seed, inst, x, y, z);
            // Only samples with a value in (0, 12] are kept as near-surface points; the rest are
            // skipped without probing offsets.
            if (g <= 0.0 || g > 12.0) continue;
            // Probes 7 blocks up and 7 blocks along each horizontal axis, never downward, and
            // returns the first offset whose block and the block above both sample at or below
            // zero.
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
        // Null after every attempt fails, which observation turns into its centre fallback.
        return null;
    }

    /**
     * Builds one line with name, variant, rounded distance, coordinates and the raw /tp text,
     * followed by a [TP] part that runs the same command on click and shows it on hover.
     */
    private static void sendObservation(CommandSourceStack src, String name, Observation target) {
        String command = String.format("/tp @s %d %d %d", target.x(), target.y(), target.z());
        Component tp = Component.m_237113_(" \u00A7b[TP]").m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
        // Empty for sampled points; otherwise the red note marks the coordinates as the instance
        // centre only.
        String hit = target.geometryHit() ? "" : " \u00A7c[仅实例中心，未采到表面]";
        Component line = Component.m_237113_(String.format(
                "\u00A77- %s \u00A7d[%s] \u00A7f%.0f\u683c \u00A77@ %d %d %d%s | \u00A78%s",
                name, target.variant(), target.distance(), target.x(), target.y(), target.z(), hit, command))
                .m_7220_(tp);
        src.m_288197_(() -> line, false);
    }

    /**
     * The switch covers all six types without a default, so adding a Type without a case here
     * stops compilation.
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
     * Supplies the long passed as seed to every MegastructureField and MegastructureLayout call
     * above, read through the player's server.
     */
    private static long worldSeed(ServerPlayer player) {
        return player.m_284548_().m_7654_().m_129910_().m_246337_().m_245499_();
    }

    /**
     * Grants or revokes a target's access to the sender's plot. The sender's plot is allocated
     * first, so grant and revoke always find an entry.
     */
    private static int setPermission(CommandContext<CommandSourceStack> ctx, boolean grant)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();

        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        // An empty selection replies with an error and returns 0, whereas the expansion handlers
        // throw through targetProfile.
        if (profiles.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c找不到目标玩家"));
            return 0;
        }

        // 单次只处理一个目标，取第一个
        GameProfile profile = profiles.iterator().next();
        UUID target = profile.getId();
        // Falls back to the UUID text when the profile carries no name, so the reply always names
        // the target.
        String name = profile.getName() != null ? profile.getName() : target.toString();

        PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
        // 保证发起者有地块（没有则就地分配）
        data.allocate(sender.m_20148_());

        // grant and revoke report whether anything changed, and a repeated allow or deny still
        // returns 1, with an "unchanged" suffix.
        boolean changed = grant
                ? data.grant(sender.m_20148_(), target)
                : data.revoke(sender.m_20148_(), target);

        final String msg = "§7[个人维度] " + name + " "
                + (grant ? "§a已授权" : "§c已撤销")
                + (changed ? "" : "（状态未变化）");
        // Passes true as the second argument, unlike the read-only replies in status and the
        // megastructure handlers, which pass false.
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }

    /**
     * Sets the goeticlegacy_personal_court_unlocked flag in the player's persistent data with no
     * level or plot check, then syncs so the player's state reflects the flag.
     */
    private static int unlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        sender.getPersistentData().m_128379_("goeticlegacy_personal_court_unlocked", true);
        PersonalCourtSyncEvents.sync(sender);
        src.m_288197_(() -> Component.m_237113_("§7[个人维度] §b平台边界已解锁（可自由探索，他人地块仍受保护）"), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
        PersonalCourtSavedData.PlotEntry entry = data.get(sender.m_20148_());
        // A player with no plot gets an informational reply and the command still counts as
        // successful.
        if (entry == null) {
            src.m_288197_(() -> Component.m_237113_("§7[个人维度] 尚未分配地块（首次进维度时自动分配）"), false);
            return 1;
        }
        // Radius and unlock state come from PersonalCourtSavedData.radius and
        // PersonalCourtVoidHandler.isUnlocked, so this line shows their results rather than
        // recomputing them.
        int radius = PersonalCourtSavedData.radius(entry);
        boolean unlocked = PersonalCourtVoidHandler.isUnlocked(sender, entry);
        String line = String.format("§7[个人维度] L%d（半径 %d）| %s | 访客 %d",
                entry.level(), radius,
                unlocked ? "§a边界已解锁" : "§7边界未解锁（L5 解锁）",
                data.visitorCount(sender.m_20148_()));
        src.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Uses only the first selected profile and throws the argument's own exception on an empty
     * selection.
     */
    private static GameProfile targetProfile(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) throw GameProfileArgument.f_94580_.create();
        return profiles.iterator().next();
    }

    /**
     * Read-only: combines the plot's committed and requested levels, the current expansion record
     * and the latest matching prefab job into one reply line.
     */
    private static int expansionStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        UUID owner = profile.getId();
        PersonalCourtSavedData data = PersonalCourtSavedData.get(ctx.getSource().m_81372_());
        PersonalCourtSavedData.PlotEntry plot = data.get(owner);
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(owner);
        String plotText = plot == null ? "未分配"
                : "L" + plot.level() + " -> L" + plot.requestedLevel();
        // Shows the phase, the first 8 characters of the record id and the error text when it is
        // not blank; for example, an id starting 123e4567-e89b gives "#123e4567".
        String transaction = expansion == null ? "无事务"
                : expansion.phase() + " #" + expansion.id().toString().substring(0, 8)
                + (expansion.error().isBlank() ? "" : " | " + expansion.error());
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Among system-platform operations whose actor is the owner, picks the one with the
        // greatest operationKey and shows its phase and shortened id.
        String jobs = runtime == null ? "runtime 未启动" : runtime.operations().all().stream()
                .filter(op -> PrefabJobRuntime.isSystemPlatformOperation(op)
                        && op.actorId().equals(owner))
                .max(Comparator.comparing(DeploymentOperationRecord::operationKey))
                .map(op -> op.phase() + " #" + op.operationId().toString().substring(0, 8))
                .orElse("无 job");
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§7[扩容状态] " + profile.getName() + " | " + plotText + " | " + transaction + " | " + jobs), false);
        return 1;
    }

    /**
     * Also serves reconcile. Needs the target online because allocation, platform checks and
     * syncing all work on the live player.
     */
    private static int expansionResume(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        ServerPlayer target = ctx.getSource().m_81377_().m_6846_().m_11259_(profile.getId());
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("目标玩家必须在线才能恢复扩容任务"));
            return 0;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(target.m_284548_());
        // allocate returns the plot, creating one when missing; a requested level above the
        // committed level triggers recoverLegacyPending before platforms are checked.
        PersonalCourtSavedData.PlotEntry plot = data.allocate(target.m_20148_());
        if (plot.requestedLevel() > plot.level()) {
            data.recoverLegacyPending(target.m_20148_());
        }
        // The court is looked up after the saved data has already been updated, so an unloaded
        // court returns 0 with the allocation and recovery kept.
        ServerLevel court = target.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court == null) {
            ctx.getSource().m_81352_(Component.m_237113_("个人维度未加载"));
            return 0;
        }
        // ensureAllLevels runs before sync so the synced state includes any jobs it restores.
        PersonalCourtPlatforms.ensureAllLevels(target, court);
        PersonalCourtSyncEvents.sync(target);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a已执行扩容对账并恢复缺失任务"), true);
        return 1;
    }

    /**
     * Needs both the court level and an active runtime. An IOException from cancelling is reported
     * with its message and returns 0.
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
            ctx.getSource().m_288197_(() -> Component.m_237113_("§e已中止 " + count + " 个扩容 job；支付记录保留，可使用 resume 继续"), true);
            return 1;
        } catch (IOException failure) {
            ctx.getSource().m_81352_(Component.m_237113_("取消失败：" + failure.getMessage()));
            return 0;
        }
    }

    /**
     * Refunds recorded items to an online target and clears the pending expansion, leaving the
     * committed level unchanged.
     */
    private static int expansionReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GameProfile profile = targetProfile(ctx);
        ServerPlayer target = ctx.getSource().m_81377_().m_6846_().m_11259_(profile.getId());
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("为确保遗响可靠返还，重置时目标玩家必须在线"));
            return 0;
        }
        // Cancels jobs first through the cancel handler, whose own reply also reaches the source;
        // the reset continues whatever that handler returns.
        expansionCancelJob(ctx);
        PersonalCourtSavedData data = PersonalCourtSavedData.get(target.m_284548_());
        PersonalCourtSavedData.ExpansionRecord refund = data.prepareAdminRefund(target.m_20148_());
        // Items are handed back only when prepareAdminRefund yields a record in REFUND_PENDING;
        // otherwise the reset goes straight to clearing the pending expansion.
        if (refund != null
                && refund.phase() == PersonalCourtSavedData.ExpansionPhase.REFUND_PENDING) {
            // Each recorded stack is offered to the inventory with m_36054_, and when that returns
            // false it goes to m_36176_ instead.
            for (ItemStack stored : refund.consumed()) {
                ItemStack stack = stored.m_41777_();
                if (!target.m_150109_().m_36054_(stack)) {
                    target.m_36176_(stack, false);
                }
            }
            // Marked complete only after every stack has been handed out, using the id from the
            // prepared record.
            data.completeRefund(target.m_20148_(), refund.id());
        }
        // Runs whether or not a refund happened, then syncs so the target sees the cleared state.
        data.resetPendingExpansion(target.m_20148_());
        PersonalCourtSyncEvents.sync(target);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§a扩容状态已重置；已提交等级保持不变，已记录遗响已返还"), true);
        return 1;
    }
}
