package com.renvivel.goeticlegacy.testsupport;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.registries.ModItems;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * Prefab building as a server runs it: the mod's bundled templates and the files in the config
 * blueprints folder with a data reload of the running server, a floored level (its server, and so
 * the prefab job runtime, started), a player with souls, and echoes loaded into a Void Shaping Staff.
 */
public final class PrefabFixture {
    public static final String BLOCK = "goeticlegacy:nihil_block";

    private PrefabFixture() {
    }

    public static Path blueprintsDir() {
        TestGame.start();
        return Path.of(System.getProperty("fml.gameDir"), "config", "goeticlegacy", "blueprints");
    }

    /** The default starters folder (config/goeticlegacy/starters); a template path "starters/x.nbt" lands there. */
    private static Path configFile(String relative) {
        return relative.startsWith("starters/")
                ? blueprintsDir().resolveSibling("starters").resolve(relative.substring("starters/".length()))
                : blueprintsDir().resolve(relative);
    }

    /** A structure file: a sx by sz slab, sy blocks high, of the given block. */
    public static CompoundTag slab(int sx, int sy, int sz, String block) {
        CompoundTag template = new CompoundTag();
        template.m_128365_("size", ints(sx, sy, sz));
        ListTag palette = new ListTag();
        CompoundTag state = new CompoundTag();
        state.m_128359_("Name", block);
        palette.add(state);
        template.m_128365_("palette", palette);
        ListTag blocks = new ListTag();
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128365_("pos", ints(x, y, z));
                    entry.m_128405_("state", 0);
                    blocks.add(entry);
                }
            }
        }
        template.m_128365_("blocks", blocks);
        template.m_128365_("entities", new ListTag());
        template.m_128405_("DataVersion", 3465);
        return template;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.m_128679_(value));
        return list;
    }

    /**
     * Writes (or with null deletes) a template under config/goeticlegacy/blueprints (or, for
     * "starters/…", the starters folder), then reloads the running server's data (/reload: the mod's
     * data pack, whose load runs the mod's reload listeners), starting a server if none runs.
     */
    public static void template(String relative, CompoundTag structure) {
        try {
            Path file = configFile(relative);
            if (structure == null) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(file.getParent());
                NbtIo.m_128944_(structure, file.toFile());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        TestGame.loadModData(server != null ? server : TestGame.level().m_7654_());
    }

    /** A new level with a stone floor at y 63 from -r to r, its server started (prefab runtime up). */
    public static ServerLevel floorLevel(int r) {
        ServerLevel level = TestGame.level();
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        return level;
    }

    /** A joined player standing at (0.5, 64, 0.5) looking down at the floor, with souls to spend. */
    public static ServerPlayer builder(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_6034_(0.5, 64, 0.5);
        player.m_146926_(60.0F);
        SEHelper.setSEActive(player, true);
        SEHelper.setSESouls(player, 10000);
        return player;
    }

    /** Turns the player to look at the centre of a block. */
    public static void lookAt(ServerPlayer player, BlockPos pos) {
        double dx = pos.m_123341_() + 0.5 - player.m_20185_();
        double dy = pos.m_123342_() + 0.5 - player.m_20188_();
        double dz = pos.m_123343_() + 0.5 - player.m_20189_();
        player.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.m_146926_((float) Math.toDegrees(Math.asin(-dy / Math.sqrt(dx * dx + dy * dy + dz * dz))));
    }

    /** A READY Old World Echo of a catalog template. */
    public static ItemStack echo(String template) {
        ItemStack echo = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setState(echo, PrefabBlueprintItem.BlueprintState.READY);
        PrefabBlueprintItem.setTemplateName(echo, template);
        return echo;
    }

    /** A Void Shaping Staff in the main hand, holding the echo and set to the given mode. */
    public static ItemStack staff(ServerPlayer player, ItemStack echo, byte action) {
        ItemStack staff = new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());
        VoidShapingStaff.BlueprintSlotHandler.get(staff).setStackInSlot(0, echo);
        staff.m_41784_().m_128344_("GoeticBlueprintAction", action);
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        return staff;
    }

    /** The echo currently in the staff's slot. */
    public static ItemStack loaded(ItemStack staff) {
        return VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
    }

    /** Uses the held staff once (right click). */
    public static void use(ServerLevel level, ServerPlayer player) {
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
    }

    /** Holds use while the server ticks, until the charge runs out and the held use completes. */
    public static void charge(ServerLevel level, ServerPlayer player) {
        tickUntil(level, 60, () -> !player.m_6117_());
    }

    /** Ticks the server until the condition holds; fails after max ticks. */
    public static void tickUntil(ServerLevel level, int max, BooleanSupplier done) {
        for (int i = 0; i < max; i++) {
            if (done.getAsBoolean()) return;
            TestGame.tick(level, 1);
        }
        if (!done.getAsBoolean()) throw new AssertionError("not done after " + max + " ticks");
    }

    /** A right-click with a Dark Wand holding the arcane tower focus, held while the server ticks until the spell goes off. */
    public static void castArcaneTower(ServerLevel level, ServerPlayer player) {
        player.m_146926_(0.0F);
        ItemStack wand = new ItemStack(com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get());
        SoulUsingItemHandler.get(wand).setStackInSlot(0, new ItemStack(ModItems.ARCANE_TOWER_FOCUS.get()));
        player.m_21008_(InteractionHand.MAIN_HAND, wand);
        use(level, player);
        if (!player.m_6117_()) throw new AssertionError("the wand is not held in use");
        tickUntil(level, 40, () -> !player.m_6117_());
    }

    /** Stops the level's server the way the game does (runtime and sessions are shut down). */
    public static void stop(ServerLevel level) {
        level.m_7654_().stopServer();
    }
}
