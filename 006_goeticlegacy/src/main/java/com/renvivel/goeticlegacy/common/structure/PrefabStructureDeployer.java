/*
 * Places, removes and captures block prefabs in a server world, charging or refunding soul energy
 * according to volume. Placement loads a template and turns its NBT palette and block list into
 * rotated world positions and states. It then runs the unbreakable, soul and occupancy checks,
 * plus any clearing the staff's mode selects, and hands the blocks and entities to
 * MagicDeploymentManager. The completion callback marks the blueprint deployed and records it in
 * BlueprintSavedData. Retraction and capture removal snapshot or load an area and feed its
 * positions to MagicRetractionManager, whose callbacks update the blueprint and the saved data.
 * Two shared synchronized sets track deploys in progress by key and players with a running job:
 * entries are added just before a manager starts and removed in its completion callback, and a
 * login handler sends every stored blueprint state to the joining player.
 */
package com.renvivel.goeticlegacy.common.structure;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefabtool.StaffState;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class PrefabStructureDeployer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabStructureDeployer.class);

    /**
     * Reads the configured per-block rate on every call, so a config change applies to the next
     * cost computed. Callers multiply it by a volume, round up with Math.ceil and then pass the
     * result through capSoulCost.
     */
    public static double soulCostPerBlock() {
        return Config.PREFAB_CONFIG.soulCostPerBlock.get();
    }

    /**
     * Cap a prefab soul cost at {@code maxSoulEnergy * fraction}, where fraction comes
     * from {@link Config.PrefabConfig#soulCostRatioCap}. Costs are left uncapped when
     * they are not positive or the player has no max soul energy.
     */
    public static int capSoulCost(Player player, int rawCost) {
        if (rawCost <= 0) return rawCost;
        int maxSoul = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        if (maxSoul <= 0) return rawCost;
        double ratio = Config.PREFAB_CONFIG.soulCostRatioCap.get();
        // Flooring keeps the cap at or below the exact fraction. For example, a max soul of 999
        // with a ratio of 0.25 gives 249.75, floored to 249, so a raw cost of 400 becomes 249
        // while a raw cost of 100 stays 100.
        int maxAllowed = (int) Math.floor(maxSoul * ratio);
        return Math.min(rawCost, maxAllowed);
    }

    /**
     * Fraction of the deploy soul cost refunded when a structure is retracted.
     */
    public static final double RETRACT_REFUND_RATIO = 0.7;

    /**
     * Tests the player's UUID against ACTIVE_JOB_PLAYERS. The animated deploy, retract and
     * capture-removal paths add to that set before starting a manager and remove from it in the
     * completion callback; within this class, only startCaptureRemoval checks the set itself
     * before starting.
     */
    public static boolean hasActiveJob(Player player) {
        return ACTIVE_JOB_PLAYERS.contains(player.m_20148_());
    }

    /** Template names / deploy keys with an animated deploy in progress. */
    private static final Set<String> ACTIVE_DEPLOYS = Collections.synchronizedSet(new HashSet<>());
    /** Player UUIDs with an active animated job (deploy/retract/capture removal). */
    private static final Set<java.util.UUID> ACTIVE_JOB_PLAYERS = Collections.synchronizedSet(new HashSet<>());
    // --- Single deploy ---

    /**
     * Deploy a prefab instantly (placeInWorld, no animation).
     * Consumes soul energy up front and refunds it if placement fails.
     */
    public static boolean deploy(String templateName, ServerLevel world, BlockPos pos,
                                  Player player, Rotation facing) {
        // Every check on the instant path (template, soul, obstruction) runs before soul is
        // consumed, so a rejected call leaves the player's soul untouched and returns false after
        // one message.
        StructureTemplate template = PrefabTemplateManager.getInstance().loadTemplate(templateName);
        if (template == null) {
            sendMsg(player, "message.goeticlegacy.prefab.template_not_found", 1, 80, templateName);
            return false;
        }

        Vec3i size = template.m_163801_();
        // The cost counts the whole template volume, air included. For example, a 5x4x6 template
        // is 120 blocks, and at a rate of 0.5 that is ceil(60.0) = 60 before capping.
        int totalBlocks = size.m_123341_() * size.m_123342_() * size.m_123343_();
        int soulCost = capSoulCost(player, (int) Math.ceil(totalBlocks * soulCostPerBlock()));
        if (!GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            sendMsg(player, "message.goeticlegacy.prefab.not_enough_soul", 1, 80, soulCost, GoetySoulEnergyHelper.getAvailableSoulEnergy(player));
            return false;
        }

        // Obstruction is tested over the rotated bounding box from the single-rotation
        // calculateExactBlockPositions, not only over the template's solid cells, so positions the
        // template leaves as air must also be free in the world.
        List<BlockPos> precisePositions = calculateExactBlockPositions(template, pos, facing);
        List<BlockPos> obstructed = new ArrayList<>();
        for (BlockPos bp : precisePositions) {
            BlockState st = world.m_8055_(bp);
            // A position is obstructed unless it is air, replaceable, or one of the two block
            // types excluded by identity. All obstructed positions are collected before refusing,
            // so the message can report how many there are.
            if (!st.m_60795_() && !st.m_247087_()
                && st.m_60734_() != Blocks.f_49990_ && st.m_60734_() != Blocks.f_49991_) {
                obstructed.add(bp);
            }
        }
        if (!obstructed.isEmpty()) {
            sendMsg(player, "message.goeticlegacy.prefab.obstructed", 1, 80, obstructed.size());
            return false;
        }

        // Soul is taken before placement so that the branch below can return exactly the same
        // amount if placement reports failure.
        GoetySoulEnergyHelper.consumeSoulEnergy(player, soulCost);

        StructurePlaceSettings settings = new StructurePlaceSettings()
            .m_74379_(facing)
            .m_74377_(Mirror.NONE)
            .m_74392_(false)
            .m_74405_(true);
        // The template is placed with pos as both position and pivot, using the settings above
        // with the facing rotation and no mirror; the boolean result decides between the success
        // message and the refund.
        boolean success = template.m_230328_(world, pos, pos, settings, world.m_213780_(), 2);
        if (success) {
            sendMsg(player, "message.goeticlegacy.prefab.deployed", 0, 180, PrefabTemplateManager.getDisplayName(templateName), soulCost);
            // Fires a level event at pos carrying a block-state id as data; the animated paths
            // fire the same event in their completion callbacks.
            world.m_46796_(2001, pos, Block.m_49956_(Blocks.f_50069_.m_49966_()));
        } else {
            // Returns the exact amount consumed above before sending the failure message, so a
            // failed placement costs nothing.
            GoetySoulEnergyHelper.addSoulEnergy(player, soulCost);
            sendMsg(player, "message.goeticlegacy.prefab.deploy_failed", 1, 80);
        }
        return success;
    }

    /**
     * Compute all block positions inside the rotated bounding box of a prefab.
     *
     * The XZ extent is derived from rotating every template column; the Y extent
     * is the template height, independent of rotation.
     */
    public static List<BlockPos> calculateExactBlockPositions(StructureTemplate template, BlockPos offset, Rotation rotation) {
        // Only the XZ footprint is rotated, so this loop walks template columns and ignores
        // height. The min and max start at the int extremes, so the first column visited replaces
        // them.
        List<BlockPos> result = new ArrayList<>();

        Vec3i size = template.m_163801_();
        int sx = size.m_123341_();
        int sy = size.m_123342_();
        int sz = size.m_123343_();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Example with sx=3, sz=2 and CLOCKWISE_90: wx = -rz spans -1..0 and wz = rx spans 0..2,
        // so the box runs from offset+(-1,0,0) to offset+(0,sy-1,2).
        for (int rx = 0; rx < sx; rx++) {
            for (int rz = 0; rz < sz; rz++) {
                int wx, wz;
                switch (rotation) {
                    case CLOCKWISE_90:         wx = -rz;          wz = rx;          break;
                    // The 180 case measures from the far corner, so its offsets stay within
                    // -(sx-1)..0 and -(sz-1)..0. For example, sx=3 and sz=2 give wx in -2..0 and
                    // wz in -1..0.
                    case CLOCKWISE_180:        wx = -(sx-1-rx);   wz = -(sz-1-rz);  break;
                    case COUNTERCLOCKWISE_90:  wx = rz;           wz = -rx;         break;
                    case NONE:
                    default:                   wx = rx;           wz = rz;          break;
                }
                minX = Math.min(minX, wx); maxX = Math.max(maxX, wx);
                minZ = Math.min(minZ, wz); maxZ = Math.max(maxZ, wz);
            }
        }
        // Y: independent of rotation.
        minY = 0;
        maxY = sy - 1;

        BlockPos worldMin = offset.m_7918_(minX, minY, minZ);
        BlockPos worldMax = offset.m_7918_(maxX, maxY, maxZ);

        // Every cell of the inclusive box is returned. Each yielded position is made immutable
        // before it is stored, because the box iteration reuses one mutable position.
        for (BlockPos bp : BlockPos.m_121940_(worldMin, worldMax)) {
            result.add(bp.m_7949_());
        }
        return result;
    }

    /**
     * Compute exact block positions in two stages:
     * <ol>
     *   <li>Apply placement rotation — maps template local → world</li>
     *   <li>Apply self rotation via {@link StructureRotationHelper#applySelfRotation}</li>
     * </ol>
     */
    public static List<BlockPos> calculateExactBlockPositions(StructureTemplate template, BlockPos offset,
                                                               Rotation placementRot, Rotation selfRot) {
        // Unlike the single-rotation overload, this returns one world position per template cell
        // (sx*sy*sz entries) in x, then y, then z order, rather than a filled bounding box. Its
        // 180 case negates around the origin instead of the far corner.
        List<BlockPos> result = new ArrayList<>();
        Vec3i size = template.m_163801_();
        int sx = size.m_123341_();
        int sy = size.m_123342_();
        int sz = size.m_123343_();

        for (int rx = 0; rx < sx; rx++) {
            for (int ry = 0; ry < sy; ry++) {
                for (int rz = 0; rz < sz; rz++) {
                    // Stage 1: apply placement rotation
                    int wx, wz;
                    switch (placementRot) {
                        case CLOCKWISE_90:         wx = -rz;  wz = rx;  break;
                        case CLOCKWISE_180:        wx = -rx;  wz = -rz; break;
                        case COUNTERCLOCKWISE_90:  wx = rz;   wz = -rx; break;
                        case NONE:
                        default:                   wx = rx;   wz = rz;  break;
                    }
                    // Stage 2: apply self rotation
                    if (selfRot != Rotation.NONE) {
                        BlockPos placed = new BlockPos(wx, ry, wz);
                        BlockPos rotated = StructureRotationHelper.applySelfRotation(placed, placementRot, selfRot, sx, sz);
                        wx = rotated.m_123341_();
                        wz = rotated.m_123343_();
                    }
                    result.add(offset.m_7918_(wx, ry, wz));
                }
            }
        }
        return result;
    }

    // --- Animated single-deploy ---

    /**
     * Start an animated single-deploy. Blocks fill in progressively via
     * {@link MagicDeploymentManager}.
     * Returns total soul cost charged, or -1 if deploy couldn't start.
     *
     * @param staff may be null to skip staff-based checks
     */
    public static int deployAnimated(String templateName, ServerLevel world, BlockPos pos,
                                      Player player, Rotation rotation, @Nullable ItemStack blueprint, @Nullable ItemStack staff) {
        // Delegates with no self rotation; every other argument passes through unchanged.
        return deployAnimated(templateName, world, pos, player, rotation, Rotation.NONE, blueprint, staff);
    }

    @SuppressWarnings("deprecation")
    public static int deployAnimated(String templateName, ServerLevel world, BlockPos pos,
                                      Player player, Rotation rotation, Rotation selfRot, @Nullable ItemStack blueprint, @Nullable ItemStack staff) {
        // Returns the soul cost charged (0 for creative players) or -1 when the template is
        // missing, empty, blocked by an unbreakable or occupied target, or unaffordable, so
        // callers can tell a zero-cost deploy from a failure by the sign.
        StructureTemplate template = PrefabTemplateManager.getInstance().loadTemplate(templateName);
        if (template == null) {
            sendMsg(player, "message.goeticlegacy.prefab.template_not_found", 1, 80, templateName);
            return -1;
        }

        // Parse structure NBT into palette and block entries (air entries are skipped)
        CompoundTag nbt = template.m_74618_(new CompoundTag());
        // The template is written back to NBT so its palette and per-block entries can be read
        // directly. Lists are requested with element type 10, the NBT compound type, and a missing
        // key yields an empty list.
        ListTag paletteTag = nbt.m_128437_("palette", 10);
        ListTag blocksTag = nbt.m_128437_("blocks", 10);

        HolderLookup.RegistryLookup<Block> holderGetter = world.m_9598_()
            .m_255025_(Registries.f_256747_);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            // Palette order must be kept, because each block entry's state field is an index into
            // this list.
            palette.add(NbtUtils.m_247651_(holderGetter, paletteTag.m_128728_(i)));
        }

        Vec3i size = template.m_163801_();
        int sx = size.m_123341_();
        int sz = size.m_123343_();
        List<MagicDeploymentManager.PendingBlock> pending = new ArrayList<>();
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.m_128728_(i);
            ListTag posList = entry.m_128437_("pos", 3);
            int rx = posList.m_128763_(0);
            int ry = posList.m_128763_(1);
            int rz = posList.m_128763_(2);
            // Air entries are dropped here, so pending holds only blocks that will actually be
            // set. Their volume still counts toward the soul cost, which uses the full size.
            BlockState state = palette.get(entry.m_128451_("state"));
            if (state.m_60795_()) continue;

            int worldX = rx, worldZ = rz;
            // No default branch is needed, because NONE leaves worldX and worldZ at the template
            // values set just above. Example: template cell x=2, z=1 under CLOCKWISE_90 lands at
            // offset x=-1, z=2.
            switch (rotation) {
                case CLOCKWISE_90:        worldX = -rz; worldZ = rx;    break;
                case CLOCKWISE_180:       worldX = -rx; worldZ = -rz;   break;
                case COUNTERCLOCKWISE_90: worldX = rz;  worldZ = -rx;   break;
            }
            // Apply self rotation to position and state
            if (selfRot != null && selfRot != Rotation.NONE) {
                BlockPos placed = new BlockPos(worldX, ry, worldZ);
                BlockPos result = StructureRotationHelper.applySelfRotation(placed, rotation, selfRot, sx, sz);
                worldX = result.m_123341_();
                worldZ = result.m_123343_();
            }
            // The block state is turned by the same two rotations as its position, so directional
            // blocks match the moved layout; a null selfRot is treated as NONE.
            BlockState finalState = state
                .m_60717_(selfRot != null ? selfRot : Rotation.NONE)    // template-local block rotation
                .m_60717_(rotation);                                    // then placement rotation
            // Block-entity data is carried only when the entry has an nbt compound; otherwise the
            // pending block gets null.
            CompoundTag blockNbt = null;
            if (entry.m_128441_("nbt")) {
                blockNbt = entry.m_128469_("nbt");
            }
            // The final world position is pos plus the rotated offset, with y unchanged from the
            // template.
            pending.add(new MagicDeploymentManager.PendingBlock(pos.m_7918_(worldX, ry, worldZ), finalState, blockNbt));
        }

        // Extract entities (mobs, etc.) from structure NBT
        List<MagicDeploymentManager.PendingEntity> pendingEntities = extractEntities(nbt, pos, rotation, selfRot);
        // The deploy fails only when there are neither blocks nor entities, so an entity-only
        // template still deploys. extractEntities returns null instead of an empty list, hence the
        // null test.
        if (pending.isEmpty() && (pendingEntities == null || pendingEntities.isEmpty())) {
            sendMsg(player, "message.goeticlegacy.prefab.deploy_failed", 1, 80);
            return -1;
        }

        // Reject deploy if any target position contains unbreakable blocks
        if (hasUnbreakableAtTarget(world, pending, player)) return -1;

        // Calculate soul cost using full structure size (including air blocks)
        int soulCost = capSoulCost(player, calculateSoulCost(size));
        // Creative mode: no soul cost
        int effectiveSoulCost = player.m_7500_() ? 0 : soulCost;
        // Soul is only checked here, not consumed; the unbreakable check above and this check both
        // run before any clearing, so a refused deploy never removes world blocks.
        if (effectiveSoulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, effectiveSoulCost)) {
            sendMsg(player, "message.goeticlegacy.prefab.not_enough_soul", 1, 80, effectiveSoulCost, GoetySoulEnergyHelper.getAvailableSoulEnergy(player));
            return -1;
        }

        // Clear target area based on the staff's block replace check mode
        BlockPos[] bounds = computeDeployBounds(size, pos, rotation, selfRot);
        // The bounds come from the four rotated footprint corners. Clearing (modes 2 and 3) and
        // the occupancy refusal (mode 1) react to different staff modes, so one call never clears
        // blocks and then refuses for occupancy.
        clearTargetArea(world, bounds[0], bounds[1], player, staff);
        clearInteriorArea(world, blocksTag, paletteTag, size, pos, rotation, selfRot, player, staff);

        // Reject deploy if target area is occupied after clear (based on staff check mode)
        if (hasOccupiedAtTarget(world, pending, player, staff)) return -1;

        // Capture variables for completion callback
        java.util.UUID blueprintUUID = (blueprint != null && !blueprint.m_41619_()) ? PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint) : null;
        // The display name is read from the blueprint now, before the job starts, and the callback
        // uses this captured value.
        String deployDisplayName = (blueprint != null && !blueprint.m_41619_()) ? PrefabBlueprintItem.getEffectiveDisplayName(blueprint) : "";
        // Falls back to an interval of 3 when no staff is given; the value is handed to the
        // manager as its last argument.
        int deployInterval = (staff != null && !staff.m_41619_()) ? com.renvivel.goeticlegacy.common.prefabtool.StaffState.getProcessInterval(staff) : 3;
        // Both sets are filled just before start and emptied only in the completion callback, so
        // retractAnimated refuses this template name until the deploy finishes.
        ACTIVE_DEPLOYS.add(templateName);
        ACTIVE_JOB_PLAYERS.add(player.m_20148_());
        // The effective cost is handed to MagicDeploymentManager rather than consumed here. The
        // callback releases both set entries, then records the result on the blueprint, in saved
        // data and on every client.
        MagicDeploymentManager.start(world, pending, pendingEntities, player, effectiveSoulCost, () -> {
            ACTIVE_DEPLOYS.remove(templateName);
            ACTIVE_JOB_PLAYERS.remove(player.m_20148_());
            world.m_46796_(2001, pos, Block.m_49956_(Blocks.f_50069_.m_49966_()));
            sendMsg(player, "message.goeticlegacy.prefab.deployed", 0, 180, PrefabTemplateManager.getDisplayName(templateName), effectiveSoulCost);

            // Update blueprint NBT and register in SavedData
            Rotation finalSelfRot = selfRot != null ? selfRot : Rotation.NONE;
            if (blueprint != null && !blueprint.m_41619_()) {
                PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.DEPLOYED);
                PrefabBlueprintItem.setDeployPos(blueprint, pos);
                PrefabBlueprintItem.setDeployDim(blueprint, world.m_46472_());
                // The facing stored on the blueprint is the combined placement and self rotation;
                // for example, CLOCKWISE_90 combined with CLOCKWISE_180 gives COUNTERCLOCKWISE_90.
                Rotation totalRot = rotation.m_55952_(finalSelfRot);
                PrefabBlueprintItem.setFacing(blueprint, StructureRotationHelper.rotationToFacing(totalRot));
                PrefabBlueprintItem.setSize(blueprint, size.m_123341_(), size.m_123342_(), size.m_123343_());
            }
            if (blueprintUUID != null) {
                // Saved data keeps the placement and self rotations separately, together with the
                // source type "prefab", the template name, the display name captured before start,
                // and the deploying player's UUID.
                BlueprintSavedData.get(world).deploy(blueprintUUID, pos, world.m_46472_(),
                    rotation, finalSelfRot, size.m_123341_(), size.m_123342_(), size.m_123343_(),
                    "prefab", templateName, deployDisplayName, player.m_20148_());
                // Broadcasts the DEPLOYED state with its position and dimension to all players,
                // not only the deployer.
                PacketSyncBlueprintStates.sendToAll(blueprintUUID, PrefabBlueprintItem.BlueprintState.DEPLOYED,
                    pos, world.m_46472_());
            }

            // Toggle the staff's dirty flag
            if (staff != null && !staff.m_41619_()) {
                // Flips the stored boolean, so the staff's tag differs after each completed job; a
                // missing flag reads as false and becomes true.
                staff.m_41784_().m_128379_("goeticlegacy-dirty", !staff.m_41783_().m_128471_("goeticlegacy-dirty"));
            }
        }, deployInterval);
        // Returns as soon as the job is started; the world fill and blueprint update happen later
        // through the manager and the callback.
        return effectiveSoulCost;
    }

    /**
     * Animated deploy from already-parsed StructureTemplate NBT.
     */
    public static int deployAnimatedFromNBT(CompoundTag structureNBT, Vec3i size, ServerLevel world, BlockPos pos,
                                             Player player, Rotation rotation, String deployKey,
                                             @Nullable ItemStack blueprint, @Nullable ItemStack staff) {
        // Defaults freeDeploy to false, so soul is charged as usual.
        return deployAnimatedFromNBT(structureNBT, size, world, pos, player, rotation, deployKey, blueprint, staff, false);
    }

    public static int deployAnimatedFromNBT(CompoundTag structureNBT, Vec3i size, ServerLevel world, BlockPos pos,
                                             Player player, Rotation rotation, Rotation selfRot,
                                             String deployKey, @Nullable ItemStack blueprint, @Nullable ItemStack staff) {
        // Same as above, with an explicit self rotation.
        return deployAnimatedFromNBT(structureNBT, size, world, pos, player, rotation, selfRot, deployKey, blueprint, staff, false);
    }

    public static int deployAnimatedFromNBT(CompoundTag structureNBT, Vec3i size, ServerLevel world, BlockPos pos,
                                             Player player, Rotation rotation, String deployKey,
                                             @Nullable ItemStack blueprint, @Nullable ItemStack staff,
                                             boolean freeDeploy) {
        // Passes a null self rotation, which the main overload treats as NONE.
        return deployAnimatedFromNBT(structureNBT, size, world, pos, player, rotation, null, deployKey, blueprint, staff, freeDeploy);
    }

    /**
     * Follows the same pipeline as deployAnimated, but takes already-parsed structure NBT and a
     * caller-given size, and is keyed in ACTIVE_DEPLOYS by deployKey instead of a template name.
     * freeDeploy skips both the charge and the affordability check.
     */
    public static int deployAnimatedFromNBT(CompoundTag structureNBT, Vec3i size, ServerLevel world, BlockPos pos,
                                             Player player, Rotation rotation, @Nullable Rotation selfRot,
                                             String deployKey, @Nullable ItemStack blueprint, @Nullable ItemStack staff,
                                             boolean freeDeploy) {
        // Parse structure NBT into palette and block entries (air entries are skipped)
        ListTag paletteTag = structureNBT.m_128437_("palette", 10);
        ListTag blocksTag = structureNBT.m_128437_("blocks", 10);

        HolderLookup.RegistryLookup<Block> holderGetter = world.m_9598_()
            .m_255025_(Registries.f_256747_);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(holderGetter, paletteTag.m_128728_(i)));
        }

        // Only the X and Z sizes are needed, for self rotation; the height comes from each entry's
        // own y.
        int sx = size.m_123341_();
        int sz = size.m_123343_();
        List<MagicDeploymentManager.PendingBlock> pending = new ArrayList<>();
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.m_128728_(i);
            ListTag posList = entry.m_128437_("pos", 3);
            int rx = posList.m_128763_(0);
            int ry = posList.m_128763_(1);
            int rz = posList.m_128763_(2);
            BlockState state = palette.get(entry.m_128451_("state"));
            if (state.m_60795_()) continue;

            // Example: template cell x=2, z=1 under COUNTERCLOCKWISE_90 lands at offset x=1, z=-2.
            int worldX = rx, worldZ = rz;
            switch (rotation) {
                case CLOCKWISE_90:        worldX = -rz; worldZ = rx;    break;
                case CLOCKWISE_180:       worldX = -rx; worldZ = -rz;   break;
                case COUNTERCLOCKWISE_90: worldX = rz;  worldZ = -rx;   break;
            }
            // Apply self rotation to position and state
            if (selfRot != null && selfRot != Rotation.NONE) {
                BlockPos placed = new BlockPos(worldX, ry, worldZ);
                BlockPos result = StructureRotationHelper.applySelfRotation(placed, rotation, selfRot, sx, sz);
                worldX = result.m_123341_();
                worldZ = result.m_123343_();
            }
            BlockState finalState = state
                .m_60717_(selfRot != null ? selfRot : Rotation.NONE)    // template-local block rotation
                .m_60717_(rotation);                                    // then placement rotation
            CompoundTag blockNbt = null;
            if (entry.m_128441_("nbt")) {
                blockNbt = entry.m_128469_("nbt");
            }
            pending.add(new MagicDeploymentManager.PendingBlock(pos.m_7918_(worldX, ry, worldZ), finalState, blockNbt));
        }

        // Extract entities (mobs, armor stands, etc.) from structure NBT
        List<MagicDeploymentManager.PendingEntity> deployEntities = extractEntities(structureNBT, pos, rotation, selfRot);

        if (pending.isEmpty() && (deployEntities == null || deployEntities.isEmpty())) {
            sendMsg(player, "message.goeticlegacy.prefab.deploy_failed", 1, 80);
            return -1;
        }

        // Reject deploy if any target position contains unbreakable blocks
        if (hasUnbreakableAtTarget(world, pending, player)) return -1;

        // Free deploys and creative mode cost no soul
        int soulCost = capSoulCost(player, calculateSoulCost(size));
        // Example: a 4x4x4 size at 1.0 per block gives 64, then capSoulCost applies. If freeDeploy
        // is true or the player is in creative, the effective cost is 0 and the soul check below
        // is skipped.
        int effectiveSoulCost = !freeDeploy && !player.m_7500_() ? soulCost : 0;
        if (!freeDeploy && effectiveSoulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, effectiveSoulCost)) {
            sendMsg(player, "message.goeticlegacy.prefab.not_enough_soul", 1, 80, effectiveSoulCost, GoetySoulEnergyHelper.getAvailableSoulEnergy(player));
            return -1;
        }

        // Clear target area based on the staff's block replace check mode
        BlockPos[] deployBounds = computeDeployBounds(size, pos, rotation, selfRot);
        clearTargetArea(world, deployBounds[0], deployBounds[1], player, staff);
        clearInteriorArea(world, blocksTag, paletteTag, size, pos, rotation, selfRot, player, staff);

        // Reject deploy if target area is occupied after clear (based on staff check mode)
        if (hasOccupiedAtTarget(world, pending, player, staff)) return -1;

        // Capture variables for completion callback
        java.util.UUID blueprintUUID = (blueprint != null && !blueprint.m_41619_()) ? PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint) : null;
        // With no blueprint, the source type falls back to "prefab" and the template name to
        // empty. Both go into saved data, with deployKey in the display-name slot.
        String deploySourceType = (blueprint != null && !blueprint.m_41619_()) ? PrefabBlueprintItem.getSourceType(blueprint) : "prefab";
        String deployTplName = (blueprint != null && !blueprint.m_41619_()) ? PrefabBlueprintItem.getTemplateName(blueprint) : "";
        int deployInterval = (staff != null && !staff.m_41619_()) ? com.renvivel.goeticlegacy.common.prefabtool.StaffState.getProcessInterval(staff) : 3;
        ACTIVE_DEPLOYS.add(deployKey);
        ACTIVE_JOB_PLAYERS.add(player.m_20148_());
        MagicDeploymentManager.start(world, pending, deployEntities, player, effectiveSoulCost, () -> {
            ACTIVE_DEPLOYS.remove(deployKey);
            ACTIVE_JOB_PLAYERS.remove(player.m_20148_());
            world.m_46796_(2001, pos, Block.m_49956_(Blocks.f_50069_.m_49966_()));
            // The chat message names the deploy by deployKey, not by a template display name as
            // deployAnimated does.
            sendMsg(player, "message.goeticlegacy.prefab.deployed", 0, 180, deployKey, effectiveSoulCost);

            // Update blueprint NBT and register in SavedData
            Rotation finalSelfRot = selfRot != null ? selfRot : Rotation.NONE;
            if (blueprint != null && !blueprint.m_41619_()) {
                PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.DEPLOYED);
                PrefabBlueprintItem.setDeployPos(blueprint, pos);
                PrefabBlueprintItem.setDeployDim(blueprint, world.m_46472_());
                Rotation totalRot = rotation.m_55952_(finalSelfRot);
                PrefabBlueprintItem.setFacing(blueprint, StructureRotationHelper.rotationToFacing(totalRot));
                PrefabBlueprintItem.setSize(blueprint, size.m_123341_(), size.m_123342_(), size.m_123343_());
            }
            if (blueprintUUID != null) {
                BlueprintSavedData.get(world).deploy(blueprintUUID, pos, world.m_46472_(),
                    rotation, finalSelfRot, size.m_123341_(), size.m_123342_(), size.m_123343_(),
                    deploySourceType, deployTplName, deployKey, player.m_20148_());
                PacketSyncBlueprintStates.sendToAll(blueprintUUID, PrefabBlueprintItem.BlueprintState.DEPLOYED,
                    pos, world.m_46472_());
            }

            // Toggle the staff's dirty flag
            if (staff != null && !staff.m_41619_()) {
                staff.m_41784_().m_128379_("goeticlegacy-dirty", !staff.m_41783_().m_128471_("goeticlegacy-dirty"));
            }
        }, deployInterval);
        // Returns immediately after start; as above, the work continues in the manager and the
        // callback.
        return effectiveSoulCost;
    }

    // --- Deploy filters ---

    /** Check if any deploy target position contains unbreakable blocks. Always enforced. */
    private static boolean hasUnbreakableAtTarget(ServerLevel world,
            List<MagicDeploymentManager.PendingBlock> pending, Player player) {
        // Stops at the first pending position whose current world block has a negative destroy
        // speed and sends a single message. Positions that are air in the template are not
        // checked, because pending holds only non-air blocks.
        for (MagicDeploymentManager.PendingBlock pb : pending) {
            BlockState existing = world.m_8055_(pb.pos());
            if (existing.m_60800_(world, pb.pos()) < 0.0f) {
                sendMsg(player, "message.goeticlegacy.prefab.unbreakable_block", 1, 80);
                return true;
            }
        }
        return false;
    }

    /**
     * Check if deploy target area is occupied, only when the staff's block replace
     * check mode is 1. Unbreakable is checked separately by hasUnbreakableAtTarget().
     * Any non-air, non-replaceable block at a target position denies deploy.
     */
    private static boolean hasOccupiedAtTarget(ServerLevel world,
            List<MagicDeploymentManager.PendingBlock> pending, Player player, @Nullable ItemStack staff) {
        // Without a staff there is no occupancy check at all, and only mode 1 refuses.
        if (staff == null || staff.m_41619_()) return false;
        byte checkMode = com.renvivel.goeticlegacy.common.prefabtool.StaffState.getBlockReplaceCheck(staff);
        if (checkMode != 1) return false;

        int count = 0;
        // Unlike the unbreakable check, this loop counts every occupied target before refusing, so
        // the message can report the total.
        for (MagicDeploymentManager.PendingBlock pb : pending) {
            BlockState existing = world.m_8055_(pb.pos());
            // Only the template's non-air cells are tested, so world blocks standing where the
            // template has air never count.
            if (!existing.m_60795_() && !existing.m_247087_()) {
                count++;
            }
        }
        if (count > 0) {
            sendMsg(player, "message.goeticlegacy.prefab.blocks_occupied", 1, 80, count);
            return true;
        }
        return false;
    }

    /** World-space bounding box for deploy area: {min, max} (inclusive). */
    private static BlockPos[] computeDeployBounds(Vec3i size, BlockPos pos,
            Rotation placementRot, @Nullable Rotation selfRot) {
        // Only the four footprint corners are transformed, and their min and max are taken; Y
        // spans pos.y to pos.y+sy-1 whatever the rotations.
        int sx = size.m_123341_(), sy = size.m_123342_(), sz = size.m_123343_();
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        // Check 4 corners in template-local XZ plane
        int[][] corners = {{0, 0}, {sx - 1, 0}, {0, sz - 1}, {sx - 1, sz - 1}};
        for (int[] c : corners) {
            int rx = c[0], rz = c[1];
            // Apply placement rotation
            int templX, templZ;
            switch (placementRot) {
                case CLOCKWISE_90:        templX = -rz; templZ = rx;    break;
                case CLOCKWISE_180:       templX = -rx; templZ = -rz;   break;
                case COUNTERCLOCKWISE_90: templX = rz;  templZ = -rx;   break;
                default:                  templX = rx;  templZ = rz;    break;
            }
            // Apply self rotation
            int rotX = templX, rotZ = templZ;
            if (selfRot != null && selfRot != Rotation.NONE) {
                BlockPos rotated = StructureRotationHelper.applySelfRotation(
                    new BlockPos(templX, 0, templZ), placementRot, selfRot, sx, sz);
                rotX = rotated.m_123341_();
                rotZ = rotated.m_123343_();
            }
            int worldX = pos.m_123341_() + rotX;
            int worldZ = pos.m_123343_() + rotZ;
            if (worldX < minX) minX = worldX;
            if (worldX > maxX) maxX = worldX;
            if (worldZ < minZ) minZ = worldZ;
            if (worldZ > maxZ) maxZ = worldZ;
        }
        // Both corners are inclusive, matching the <= loops in clearTargetArea.
        return new BlockPos[]{ new BlockPos(minX, pos.m_123342_(), minZ),
                               new BlockPos(maxX, pos.m_123342_() + sy - 1, maxZ) };
    }

    /**
     * Clear blocks in the target area when the staff's block replace check mode is 2.
     * Returns number of blocks cleared.
     */
    private static int clearTargetArea(ServerLevel world, BlockPos minPos, BlockPos maxPos,
            Player player, @Nullable ItemStack staff) {
        // Runs for mode 2 only. Every non-air, non-replaceable, breakable block in the whole box
        // is removed, including blocks where the template itself has air.
        if (staff == null || staff.m_41619_()) return 0;
        byte checkMode = com.renvivel.goeticlegacy.common.prefabtool.StaffState.getBlockReplaceCheck(staff);
        if (checkMode != 2) return 0;

        int cleared = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minPos.m_123342_(); y <= maxPos.m_123342_(); y++) {
            for (int x = minPos.m_123341_(); x <= maxPos.m_123341_(); x++) {
                for (int z = minPos.m_123343_(); z <= maxPos.m_123343_(); z++) {
                    cursor.m_122178_(x, y, z);
                    // Skip air, replaceable and unbreakable blocks
                    BlockState existing = world.m_8055_(cursor);
                    if (existing.m_60795_() || existing.m_247087_()) continue;
                    // Unbreakable blocks are left in place. hasUnbreakableAtTarget already refused
                    // the deploy if one sat on a template block, so any skipped here lie on
                    // template air.
                    if (existing.m_60800_(world, cursor) < 0.0f) continue;
                    // Empty container contents before clearing
                    BlockEntity be = world.m_7702_(cursor);
                    if (be != null) {
                        be.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                            for (int i = 0; i < handler.getSlots(); i++) {
                                handler.extractItem(i, Integer.MAX_VALUE, false);
                            }
                        });
                        Clearable.m_18908_(be);
                    }
                    // Writes the default air state at the cursor and counts it; the count is
                    // reported to the player only when it is non-zero.
                    world.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 3);
                    cleared++;
                }
            }
        }
        if (cleared > 0) {
            sendMsg(player, "message.goeticlegacy.prefab.blocks_cleared", 0, 100, cleared);
        }
        return cleared;
    }

    /**
     * Transform a template-local relative position to world position,
     * applying placement rotation then self rotation.
     */
    private static BlockPos templateToWorldPos(int rx, int ry, int rz, BlockPos pos,
            Rotation placementRot, @Nullable Rotation selfRot, int sx, int sz) {
        // This is the same per-cell transform as the deploy loops, gathered in one place for
        // clearInteriorArea. Self rotation gets y 0, because only its X and Z are read.
        int worldX, worldZ;
        switch (placementRot) {
            case CLOCKWISE_90:        worldX = -rz; worldZ = rx;    break;
            case CLOCKWISE_180:       worldX = -rx; worldZ = -rz;   break;
            case COUNTERCLOCKWISE_90: worldX = rz;  worldZ = -rx;   break;
            default:                  worldX = rx;  worldZ = rz;    break;
        }
        if (selfRot != null && selfRot != Rotation.NONE) {
            BlockPos rotated = StructureRotationHelper.applySelfRotation(
                new BlockPos(worldX, 0, worldZ), placementRot, selfRot, sx, sz);
            worldX = rotated.m_123341_();
            worldZ = rotated.m_123343_();
        }
        return pos.m_7918_(worldX, ry, worldZ);
    }

    /**
     * Clear enclosed air pockets within the deploy area when the staff's block
     * replace check mode is 3. Flood-fills from the boundary to find exterior air;
     * empty template positions not reachable from the boundary are cleared in the world.
     */
    private static int clearInteriorArea(ServerLevel world, ListTag blocksTag, ListTag paletteTag,
            Vec3i size, BlockPos pos, Rotation placementRot, @Nullable Rotation selfRot,
            Player player, @Nullable ItemStack staff) {
        // Runs for mode 3 only. Unlike mode 2, it touches only empty template cells sealed off
        // from the box faces, so world blocks outside the structure's enclosed spaces stay.
        if (staff == null || staff.m_41619_()) return 0;
        byte checkMode = com.renvivel.goeticlegacy.common.prefabtool.StaffState.getBlockReplaceCheck(staff);
        if (checkMode != 3) return 0;

        int sx = size.m_123341_(), sy = size.m_123342_(), sz = size.m_123343_();

        // Build template-local occupied grid
        boolean[][][] occupied = new boolean[sx][sy][sz];
        HolderLookup.RegistryLookup<Block> holderGetter = world.m_9598_()
            .m_255025_(Registries.f_256747_);
        // Palette entries are decoded for each block entry instead of cached. Cells never listed
        // in blocksTag stay false and so count as empty.
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.m_128728_(i);
            ListTag posList = entry.m_128437_("pos", 3);
            int rx = posList.m_128763_(0), ry = posList.m_128763_(1), rz = posList.m_128763_(2);
            BlockState state = NbtUtils.m_247651_(holderGetter,
                paletteTag.m_128728_(entry.m_128451_("state")));
            // Entry positions are expected to lie within 0..size-1 on each axis, because they
            // index the arrays directly.
            if (!state.m_60795_()) occupied[rx][ry][rz] = true;
        }

        // Flood-fill from boundary to find exterior air
        boolean[][][] exterior = new boolean[sx][sy][sz];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Seeds the search with every empty cell on the six faces of the box, marking each cell
        // exterior as it is queued.
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++) {
                if (!occupied[0][y][z])       { exterior[0][y][z] = true;       queue.add(new int[]{0, y, z}); }
                if (!occupied[sx-1][y][z])    { exterior[sx-1][y][z] = true;    queue.add(new int[]{sx-1, y, z}); }
            }
        for (int x = 0; x < sx; x++)
            for (int z = 0; z < sz; z++) {
                if (!occupied[x][0][z])       { exterior[x][0][z] = true;       queue.add(new int[]{x, 0, z}); }
                if (!occupied[x][sy-1][z])    { exterior[x][sy-1][z] = true;    queue.add(new int[]{x, sy-1, z}); }
            }
        for (int x = 0; x < sx; x++)
            for (int y = 0; y < sy; y++) {
                if (!occupied[x][y][0])       { exterior[x][y][0] = true;       queue.add(new int[]{x, y, 0}); }
                if (!occupied[x][y][sz-1])    { exterior[x][y][sz-1] = true;    queue.add(new int[]{x, y, sz-1}); }
            }

        // A six-neighbour breadth-first search: empty cells joined face to face with a seed become
        // exterior, and diagonal gaps do not connect. Example: in a 3x3x3 template whose 26 outer
        // cells are solid, no face cell is empty, nothing is seeded, and the centre cell (1,1,1)
        // stays interior and is cleared.
        int[][] dirs = {{1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1}};
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            for (int[] d : dirs) {
                int nx = p[0] + d[0], ny = p[1] + d[1], nz = p[2] + d[2];
                if (nx >= 0 && nx < sx && ny >= 0 && ny < sy && nz >= 0 && nz < sz
                        && !occupied[nx][ny][nz] && !exterior[nx][ny][nz]) {
                    exterior[nx][ny][nz] = true;
                    queue.add(new int[]{nx, ny, nz});
                }
            }
        }

        // Clear enclosed (non-occupied, non-exterior) positions
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int cleared = 0;
        for (int rx = 0; rx < sx; rx++)
            for (int ry = 0; ry < sy; ry++)
                for (int rz = 0; rz < sz; rz++) {
                    // Only enclosed cells reach the world. They are mapped through
                    // templateToWorldPos and then follow the same air, replaceable and unbreakable
                    // skips and container emptying as clearTargetArea.
                    if (occupied[rx][ry][rz] || exterior[rx][ry][rz]) continue;
                    BlockPos wp = templateToWorldPos(rx, ry, rz, pos, placementRot, selfRot, sx, sz);
                    cursor.m_122178_(wp.m_123341_(), wp.m_123342_(), wp.m_123343_());
                    BlockState existing = world.m_8055_(cursor);
                    if (existing.m_60795_() || existing.m_247087_()) continue;
                    if (existing.m_60800_(world, cursor) < 0.0f) continue;
                    BlockEntity be = world.m_7702_(cursor);
                    if (be != null) {
                        be.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                            for (int i = 0; i < handler.getSlots(); i++) handler.extractItem(i, Integer.MAX_VALUE, false);
                        });
                        Clearable.m_18908_(be);
                    }
                    world.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 3);
                    cleared++;
                }
        if (cleared > 0) {
            sendMsg(player, "message.goeticlegacy.prefab.blocks_cleared", 0, 100, cleared);
        }
        return cleared;
    }

    // --- Animated retraction ---

    /**
     * Start an animated retraction. Snapshots the area, then breaks blocks progressively
     * via MagicRetractionManager; on completion the snapshot is saved to the blueprint.
     * Returns true if retract was started.
     */
    public static boolean retractAnimated(ServerLevel world, ItemStack blueprint, BlockPos startPos,
                                            Rotation placementRot, Rotation selfRot,
                                            Player player, String templateName,
                                            @Nullable ItemStack staff) {
        // One-use blueprints can't be retracted
        if (PrefabBlueprintItem.isOneUse(blueprint)) {
            // The check runs first, so one-use blueprints are refused before any template load or
            // world read.
            sendMsg(player, "message.goeticlegacy.prefab.cant_retract_starter", 1, 80);
            return false;
        }

        // Load template from the blueprint's structure NBT to get size
        StructureTemplate template = loadTemplateForRetract(world, blueprint, templateName);
        if (template == null) {
            sendMsg(player, "message.goeticlegacy.prefab.template_not_found", 1, 80, templateName);
            return false;
        }

        // The region comes from the blueprint's own structure NBT and the recorded rotations, not
        // from the world. The min and max of this cell list then bound the snapshot.
        List<BlockPos> allPositions = calculateExactBlockPositions(template, startPos, placementRot, selfRot);
        if (allPositions.isEmpty()) {
            sendMsg(player, "message.goeticlegacy.prefab.nothing_to_retract", 1, 80);
            return false;
        }

        // The orElse fallbacks to startPos apply only to an empty stream, which the isEmpty check
        // above already rules out.
        BlockPos min = new BlockPos(
            allPositions.stream().mapToInt(Vec3i::m_123341_).min().orElse(startPos.m_123341_()),
            allPositions.stream().mapToInt(Vec3i::m_123342_).min().orElse(startPos.m_123342_()),
            allPositions.stream().mapToInt(Vec3i::m_123343_).min().orElse(startPos.m_123343_()));
        BlockPos max = new BlockPos(
            allPositions.stream().mapToInt(Vec3i::m_123341_).max().orElse(startPos.m_123341_()),
            allPositions.stream().mapToInt(Vec3i::m_123342_).max().orElse(startPos.m_123342_()),
            allPositions.stream().mapToInt(Vec3i::m_123343_).max().orElse(startPos.m_123343_()));

        // Chunk loading check (validation only — does NOT load or keep chunks loaded)
        if (!checkChunksLoaded(world, min, max, player)) return false;

        // Snapshot the bounding box → structure NBT
        WorldSnapshotHelper.SnapshotResult snapshot = WorldSnapshotHelper.snapshotArea(world, min, max);

        // A null result and an empty position list both mean there is nothing to take, and both
        // send the same message.
        if (snapshot == null || snapshot.positions().isEmpty()) {
            sendMsg(player, "message.goeticlegacy.prefab.nothing_to_retract", 1, 80);
            return false;
        }

        // The callback captures this copy and writes it into the blueprint when removal finishes,
        // so later changes to the snapshot result's tag cannot reach it.
        CompoundTag snapshotNbt = snapshot.structureNBT().m_6426_(); // Copy for async callback
        // The blueprint's own display name wins; otherwise the template's display name is used.
        // The callback writes the chosen name back to the blueprint.
        String retractDisplayName = PrefabBlueprintItem.getDisplayName(blueprint) != null
            ? PrefabBlueprintItem.getDisplayName(blueprint) : PrefabTemplateManager.getDisplayName(templateName);

        LOGGER.info("[Retract] Snapshot prepared: {} blocks, {}×{}×{}",
            snapshot.positions().size(),
            (max.m_123341_()-min.m_123341_()+1), (max.m_123342_()-min.m_123342_()+1), (max.m_123343_()-min.m_123343_()+1));

        // Build positionToStateId map for snapshot blocks
        Map<BlockPos, Integer> stateIds = new LinkedHashMap<>();
        // Only non-air snapshot positions get a state id, and the LinkedHashMap keeps the
        // snapshot's position order.
        for (BlockPos bp : snapshot.positions()) {
            BlockState state = world.m_8055_(bp);
            if (!state.m_60795_()) {
                stateIds.put(bp, Block.m_49956_(state));
            }
        }

        if (stateIds.isEmpty()) {
            sendMsg(player, "message.goeticlegacy.prefab.nothing_to_retract", 1, 80);
            return false;
        }

        // Reject retraction if this template has an active deployment in progress.
        if (ACTIVE_DEPLOYS.contains(templateName)) {
            // The check uses templateName, so it matches deploys started by deployAnimated with
            // that template name, or by deployAnimatedFromNBT with the same string as deployKey.
            sendMsg(player, "message.goeticlegacy.prefab.deploy_in_progress", 1, 80);
            return false;
        }

        // Remove entities from the retracted area
        WorldSnapshotHelper.removeEntities(world, min, max);

        // Soul refund for retraction: a fraction of the cost of the bounding box volume
        int sizeX = max.m_123341_() - min.m_123341_() + 1;
        int sizeY = max.m_123342_() - min.m_123342_() + 1;
        int sizeZ = max.m_123343_() - min.m_123343_() + 1;
        // The volume is the snapshot bounding box, not the template size, though the two match
        // when the box comes from the same template cells.
        int totalBlocks = sizeX * sizeY * sizeZ;
        // The refund is 0.7 of the volume cost capped as on deploy, so it never exceeds the amount
        // charged. For example, 4x3x5 = 60 blocks at 1.0 per block, uncapped, gives ceil(42) = 42.
        int soulRefundCalc = (int) Math.ceil(capSoulCost(player, (int) Math.ceil(totalBlocks * soulCostPerBlock())) * RETRACT_REFUND_RATIO);
        // Creative players get no refund, mirroring their zero charge on animated deploy.
        int soulRefund = player.m_7500_() ? 0 : soulRefundCalc;

        // Capture variables for completion callback
        java.util.UUID retractBlueprintUUID = (blueprint != null && !blueprint.m_41619_()) ? PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint) : null;

        // Unlike deploy, retraction adds nothing to ACTIVE_DEPLOYS; only the player's job entry is
        // taken, and the callback releases it.
        int retractInterval = (staff != null && !staff.m_41619_()) ? com.renvivel.goeticlegacy.common.prefabtool.StaffState.getProcessInterval(staff) : 3;
        ACTIVE_JOB_PLAYERS.add(player.m_20148_());
        // The refund amount is handed to the manager along with the positions and state ids. The
        // callback then saves the snapshot to the blueprint and resets it.
        MagicRetractionManager.startWithBarrierify(world, snapshot.positions(), stateIds, player, soulRefund, () -> {
            ACTIVE_JOB_PLAYERS.remove(player.m_20148_());
            world.m_46796_(2001, startPos, Block.m_49956_(Blocks.f_50069_.m_49966_()));
            // Only report success after all blocks finished removal
            sendMsg(player, "message.goeticlegacy.prefab.retracted", 0, 180, retractDisplayName, soulRefund);

            // Save the snapshot as the blueprint's external capture
            PrefabBlueprintItem.captureToExternalFile(blueprint, snapshotNbt, CaptureManager.CaptureSource.RETRACTED);

            // Reset blueprint to READY
            PrefabBlueprintItem.clearTemplateName(blueprint);
            // The template name is cleared before the display name and READY state are written, so
            // the blueprint no longer carries the template name once it is reset.
            PrefabBlueprintItem.setDisplayName(blueprint, retractDisplayName);
            PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.READY);
            // Position and dimension are nulled and the facing set to SOUTH, in line with the
            // READY state broadcast below with null position and dimension.
            PrefabBlueprintItem.setDeployPos(blueprint, null);
            PrefabBlueprintItem.setDeployDim(blueprint, null);
            // Reset facing
            PrefabBlueprintItem.setFacing(blueprint, Direction.SOUTH);

            // Update SavedData + broadcast
            if (retractBlueprintUUID != null) {
                // The saved-data entry is switched to retracted before the broadcast, so clients
                // and the stored record agree.
                BlueprintSavedData.get(world).retract(retractBlueprintUUID);
                PacketSyncBlueprintStates.sendToAll(retractBlueprintUUID,
                    PrefabBlueprintItem.BlueprintState.READY, null, null);
            }

            // Toggle the staff's dirty flag
            if (staff != null && !staff.m_41619_()) {
                staff.m_41784_().m_128379_("goeticlegacy-dirty", !staff.m_41783_().m_128471_("goeticlegacy-dirty"));
            }
        }, retractInterval);
        return true;
    }

    /**
     * Load a StructureTemplate for retraction from the blueprint's resolved structure NBT.
     * Returns null if the blueprint has no structure NBT.
     */
    @Nullable
    private static StructureTemplate loadTemplateForRetract(ServerLevel world, ItemStack blueprint, String templateName) {
        // Resolves the blueprint's structure NBT and builds a template from it. Null NBT gives
        // null, which retractAnimated reports as template not found.
        CompoundTag structureNbt = PrefabBlueprintItem.resolveStructureNBT(blueprint);
        if (structureNbt != null) {
            return PrefabTemplateManager.getInstance().loadFromEmbeddedNBT(structureNbt);
        }
        return null;
    }

    /**
     * Snapshot an area and save it as a capture WITHOUT removing blocks.
     *
     * @return captureId on success, or null if chunks are unloaded or nothing was found
     */
    @Nullable
    public static String captureSnapshot(ServerLevel world, BlockPos min, BlockPos max,
                                          Player player, @Nullable String displayName) {
        // Chunk loading check (validation only — does NOT load or keep chunks loaded)
        if (!checkChunksLoaded(world, min, max, player)) return null;

        // Only reads the world: blocks stay where they are, and the snapshot's structure NBT goes
        // to CaptureManager, whose returned id is passed back to the caller.
        WorldSnapshotHelper.SnapshotResult snapshot = WorldSnapshotHelper.snapshotArea(world, min, max);
        if (snapshot == null) {
            sendMsg(player, "message.goeticlegacy.prefab.nothing_to_retract", 1, 80);
            return null;
        }

        // Allow blueprints with entities even if no blocks
        if (snapshot.positions().isEmpty() && !snapshot.structureNBT().m_128441_("entities")) {
            sendMsg(player, "message.goeticlegacy.prefab.nothing_to_retract", 1, 80);
            return null;
        }

        // The capture is saved with the CREATED source and the optional display name.
        return CaptureManager.saveCapture(snapshot.structureNBT(), displayName, CaptureManager.CaptureSource.CREATED);
    }

    /**
     * Remove a captured area progressively and bind the capture to the blueprint.
     * Soul cost is based on the capture area and consumed up front.
     */
    public static void startCaptureRemoval(ServerLevel world, ItemStack blueprint,
                                         String captureId, BlockPos min, BlockPos max,
                                         Player player, String displayName) {
        // Load saved structure NBT
        CompoundTag structureNBT = CaptureManager.loadCapture(captureId);
        // Every early return before the soul check is silent. The method also returns without a
        // message later when every listed position is already air.
        if (structureNBT == null) return;

        // Positions are rebuilt from the saved NBT, anchored at min.
        List<BlockPos> positions = WorldSnapshotHelper.positionsFromStructureNBT(structureNBT, min);
        if (positions.isEmpty() && !structureNBT.m_128441_("entities")) return;

        // Soul cost based on capture area (using same capped formula as other actions)
        Vec3i captureSize = new Vec3i(
            max.m_123341_() - min.m_123341_() + 1,
            max.m_123342_() - min.m_123342_() + 1,
            max.m_123343_() - min.m_123343_() + 1);
        // The cost uses the full min..max box. For example, min (0,60,0) and max (9,64,4) give
        // 10x5x5 = 250 blocks before the rate and the cap.
        int soulCost = capSoulCost(player,
            (int) Math.ceil(captureSize.m_123341_() * captureSize.m_123342_() * captureSize.m_123343_() * soulCostPerBlock()));
        if (player.m_7500_()) soulCost = 0;
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            sendMsg(player, "message.goeticlegacy.prefab.not_enough_soul", 1, 80,
                soulCost, GoetySoulEnergyHelper.getAvailableSoulEnergy(player));
            return;
        }

        // Reject if player already has an active job
        if (ACTIVE_JOB_PLAYERS.contains(player.m_20148_())) {
            // The job check runs after the soul check, so a player with too little soul and a
            // running job sees the soul message.
            sendMsg(player, "message.goeticlegacy.prefab.job_in_progress", 1, 80);
            return;
        }

        // Build positionToStateId map
        Map<BlockPos, Integer> stateIds = new LinkedHashMap<>();
        for (BlockPos bp : positions) {
            BlockState state = world.m_8055_(bp);
            if (!state.m_60795_()) {
                stateIds.put(bp, Block.m_49956_(state));
            }
        }
        // Nothing in the world or on the player has changed up to this point; entity removal below
        // is the first change.
        if (stateIds.isEmpty()) return;

        // Remove entities from the capture area
        WorldSnapshotHelper.removeEntities(world, min, max);

        // Consume soul upfront
        if (soulCost > 0) {
            // Soul is consumed here, before the job starts, and 0 is passed as the manager's
            // refund, so no soul comes back when removal ends.
            GoetySoulEnergyHelper.consumeSoulEnergy(player, soulCost);
        }

        // Point the blueprint at the capture
        PrefabBlueprintItem.setCaptureId(blueprint, captureId);
        // The blueprint is bound to the capture before the job runs, so it already points at the
        // capture while blocks are still being removed.
        PrefabBlueprintItem.setSourceType(blueprint, "captured");
        PrefabBlueprintItem.setDisplayName(blueprint, displayName);

        // Blueprint UUID for SavedData
        java.util.UUID createdBlueprintUUID = PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint);

        // Animation: break blocks progressively at staff interval
        ItemStack createStaff = findStaff(player);
        // The interval comes from whichever staff is held at start. The callback looks the staff
        // up again, so the flag flips on the staff held at completion.
        int createInterval = createStaff.m_41619_() ? 3
            : com.renvivel.goeticlegacy.common.prefabtool.StaffState.getProcessInterval(createStaff);

        // Completion effect position: center of the area's bottom layer
        BlockPos center = new BlockPos(
            (min.m_123341_() + max.m_123341_()) / 2, min.m_123342_(), (min.m_123343_() + max.m_123343_()) / 2);

        // The job entry is added only after all refusals, so a rejected call never leaves the
        // player marked busy.
        ACTIVE_JOB_PLAYERS.add(player.m_20148_());
        MagicRetractionManager.startWithBarrierify(world, positions, stateIds, player, 0, () -> {
            ACTIVE_JOB_PLAYERS.remove(player.m_20148_());
            world.m_46796_(2001, center, Block.m_49956_(Blocks.f_50069_.m_49966_()));
            sendMsg(player, "message.goeticlegacy.prefab.created", 0, 180, displayName);

            // Update SavedData + broadcast
            if (createdBlueprintUUID != null) {
                // Marks the blueprint ready in saved data with the capture id, display name and
                // box size, then broadcasts READY with no position or dimension.
                BlueprintSavedData.get(world).ready(createdBlueprintUUID,
                    captureId, displayName, captureSize.m_123341_(), captureSize.m_123342_(), captureSize.m_123343_());
                PacketSyncBlueprintStates.sendToAll(createdBlueprintUUID,
                    PrefabBlueprintItem.BlueprintState.READY, null, null);
            }

            // Toggle the held staff's dirty flag
            ItemStack handsStaff = findStaff(player);
            if (!handsStaff.m_41619_()) {
                handsStaff.m_41784_().m_128379_("goeticlegacy-dirty", !handsStaff.m_41783_().m_128471_("goeticlegacy-dirty"));
            }
        }, createInterval);
    }

    // --- Helpers ---

    private static ItemStack resolveBlueprint(Player player, String captureId) {
        // Staff blueprint slot first
        ItemStack staff = findStaff(player);
        if (!staff.m_41619_()) {
            VoidShapingStaff.BlueprintSlotHandler h = VoidShapingStaff.BlueprintSlotHandler.get(staff);
            if (h != null) {
                ItemStack inSlot = h.getStackInSlot(0);
                // Any blueprint in the held staff's slot is returned without checking its capture
                // id; only the inventory fallback below matches captureId.
                if (inSlot.m_41720_() instanceof PrefabBlueprintItem) return inSlot;
            }
        }
        // Player inventory fallback
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // The fallback scans the main inventory list and returns the first blueprint whose
            // capture id equals captureId; captureId must be non-null, because equals is called on
            // it.
            if (stack.m_41720_() instanceof PrefabBlueprintItem
                && captureId.equals(PrefabBlueprintItem.getCaptureId(stack))) {
                return stack;
            }
        }
        // Returns the empty stack, not null, when nothing matches.
        return ItemStack.f_41583_;
    }

    /**
     * Extract entities from structure NBT and convert to PendingEntity list.
     * Entity positions are stored as Vec3 doubles relative to the structure origin.
     * Returns null if no entities in the structure.
     */
    @Nullable
    private static List<MagicDeploymentManager.PendingEntity> extractEntities(
            CompoundTag structureNBT, BlockPos origin, Rotation rotation, @Nullable Rotation selfRot) {
        ListTag entitiesTag = structureNBT.m_128437_("entities", 10);
        // A missing entities list reads as empty, so null is returned early. Null also stands for
        // a list left empty after skipping malformed entries.
        if (entitiesTag.isEmpty()) return null;

        // Get snapshot origin (AABB min corner) for coordinate conversion
        BlockPos snapshotMin = null;
        // snapshotMin is read only when stored as a list tag (type 9) with at least three ints;
        // without it, tile links are left untouched.
        if (structureNBT.m_128425_("snapshotMin", 9)) {
            ListTag minList = structureNBT.m_128437_("snapshotMin", 3);
            if (minList.size() >= 3) {
                snapshotMin = new BlockPos(minList.m_128763_(0), minList.m_128763_(1), minList.m_128763_(2));
            }
        }

        // Get template size for self-rotation calculations
        int sx = 0, sz = 0;
        // sx and sz stay 0 without a size list, which turns off self rotation for both entity
        // positions and tile links.
        if (structureNBT.m_128425_("size", 9)) {
            ListTag sizeList = structureNBT.m_128437_("size", 3);
            if (sizeList.size() >= 1) sx = sizeList.m_128763_(0);
            if (sizeList.size() >= 3) sz = sizeList.m_128763_(2);
        }

        List<MagicDeploymentManager.PendingEntity> list = new ArrayList<>();
        for (int i = 0; i < entitiesTag.size(); i++) {
            CompoundTag entry = entitiesTag.m_128728_(i);
            // Entity positions are read as a double list (tag type 6); entries with fewer than
            // three values are skipped.
            ListTag posList = entry.m_128437_("pos", 6);
            if (posList.size() < 3) continue;

            double erx = posList.m_128772_(0);
            double ery = posList.m_128772_(1);
            double erz = posList.m_128772_(2);

            // Rotate around template origin (0,0,0), matching block rotation approach
            double wrx = erx, wrz = erz;
            // Rotation is about the template origin, as for blocks. For example, an entity at
            // (2.5, 1, 0.5) under CLOCKWISE_90 moves to (-0.5, 1, 2.5).
            switch (rotation) {
                case CLOCKWISE_90:        wrx = -erz; wrz = erx;    break;
                case CLOCKWISE_180:       wrx = -erx; wrz = -erz;   break;
                case COUNTERCLOCKWISE_90: wrx = erz;  wrz = -erx;   break;
                default: break;
            }
            // Apply self rotation using applySelfRotation for consistency with blocks.
            // Round to nearest grid position, rotate, then add back fractional offset.
            if (selfRot != null && selfRot != Rotation.NONE && sx > 0 && sz > 0) {
                // Example: wrx = 2.3 rounds to 2, which is rotated, and 0.3 (wrx minus its floor)
                // is added back. For -0.5, Math.round gives 0 while the fraction added is 0.5.
                BlockPos placed = new BlockPos((int) Math.round(wrx), (int) Math.round(ery), (int) Math.round(wrz));
                BlockPos result = StructureRotationHelper.applySelfRotation(placed, rotation, selfRot, sx, sz);
                wrx = result.m_123341_() + (wrx - Math.floor(wrx));
                wrz = result.m_123343_() + (wrz - Math.floor(wrz));
            }
            // Add deploy origin
            Vec3 entityWorldPos = new Vec3(origin.m_123341_() + wrx, origin.m_123342_() + ery, origin.m_123343_() + wrz);

            // Update tile links and facing in the entity NBT for deployment
            CompoundTag nbt = entry.m_128469_("nbt");
            // The entry's nbt compound is edited by applyEntityRotation, and that same compound is
            // handed to PendingEntity.
            applyEntityRotation(nbt, snapshotMin, origin, rotation, selfRot, sx, sz);

            String typeId = nbt.m_128461_("id");
            list.add(new MagicDeploymentManager.PendingEntity(entityWorldPos, nbt, typeId));
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * Update entity NBT for deployment at a new position/rotation.
     * Applies placement rotation, then self rotation, to:
     * - Facing tag (0-3, rotated additively)
     * - Tile position (TileX/Y/Z: snapshot-relative → rotate → add origin)
     * - Rotation tag yaw, for entities without a Facing tag
     */
    private static void applyEntityRotation(CompoundTag nbt, @Nullable BlockPos snapshotMin,
                                             BlockPos origin, Rotation placementRot,
                                             @Nullable Rotation selfRot, int sx, int sz) {
        // Rotate Facing value (byte: 0=S, 1=W, 2=N, 3=E)
        if (nbt.m_128425_("Facing", 1)) {
            byte facing = nbt.m_128445_("Facing");
            facing = rotateFacing(facing, placementRot);
            // A null self rotation leaves the facing after the placement rotation only; NONE adds
            // zero steps.
            if (selfRot != null) {
                facing = rotateFacing(facing, selfRot);
            }
            nbt.m_128344_("Facing", facing);
        }

        // Translate TileX/Y/Z (snapshot-relative → rotate → add deploy origin)
        if (nbt.m_128425_("TileX", 3) && nbt.m_128425_("TileY", 3) && nbt.m_128425_("TileZ", 3) && snapshotMin != null) {
            // Tile coordinates are absolute world positions from the snapshot, so snapshotMin is
            // subtracted first. Example: tile (105,64,203) with snapshotMin (100,60,200) is
            // (5,4,3) locally; under CLOCKWISE_180 it becomes (-5,4,-3) and is then added to
            // origin.
            int tileX = nbt.m_128451_("TileX");
            int tileY = nbt.m_128451_("TileY");
            int tileZ = nbt.m_128451_("TileZ");
            // snapshotMin → template-local
            int rtx = tileX - snapshotMin.m_123341_();
            int rty = tileY - snapshotMin.m_123342_();
            int rtz = tileZ - snapshotMin.m_123343_();
            // Rotate template-local offset
            int wrx = rtx, wrz = rtz;
            switch (placementRot) {
                case CLOCKWISE_90:        wrx = -rtz; wrz = rtx;    break;
                case CLOCKWISE_180:       wrx = -rtx; wrz = -rtz;   break;
                case COUNTERCLOCKWISE_90: wrx = rtz;  wrz = -rtx;   break;
                default: break;
            }
            if (selfRot != null && selfRot != Rotation.NONE && sx > 0 && sz > 0) {
                BlockPos placed = new BlockPos(wrx, rty, wrz);
                BlockPos result = StructureRotationHelper.applySelfRotation(placed, placementRot, selfRot, sx, sz);
                wrx = result.m_123341_();
                wrz = result.m_123343_();
            }
            // Add deploy origin
            nbt.m_128405_("TileX", origin.m_123341_() + wrx);
            nbt.m_128405_("TileY", origin.m_123342_() + rty);
            nbt.m_128405_("TileZ", origin.m_123343_() + wrz);
        }

        // Rotation NBT (yaw, pitch in degrees); only applied to entities without Facing
        if (!nbt.m_128425_("Facing", 1) && nbt.m_128425_("Rotation", 9)) {
            // Read as a float list (tag type 5); only the yaw changes, and the pitch is written
            // back as read. Entities that have a Facing byte never reach this, because of the
            // guard above.
            ListTag rotList = nbt.m_128437_("Rotation", 5); // float list
            if (rotList.size() >= 2) {
                float yaw = rotList.m_128775_(0);
                float pitch = rotList.m_128775_(1);
                yaw += rotationToYawDelta(placementRot);
                if (selfRot != null) {
                    yaw += rotationToYawDelta(selfRot);
                }
                // Yaw is not wrapped into a range; for example, 300 under CLOCKWISE_90 is stored
                // as 390.
                rotList.set(0, FloatTag.m_128566_(yaw));
                rotList.set(1, FloatTag.m_128566_(pitch));
            }
        }
    }

    /**
     * Degrees added to an entity's yaw for each rotation; NONE gives 0.
     */
    private static float rotationToYawDelta(Rotation rot) {
        switch (rot) {
            case CLOCKWISE_90:        return 90f;
            case CLOCKWISE_180:       return 180f;
            case COUNTERCLOCKWISE_90: return -90f;
            default:                  return 0f;
        }
    }

    /**
     * Rotate a Facing byte value (0=S, 1=W, 2=N, 3=E) by the given rotation.
     */
    private static byte rotateFacing(byte facing, Rotation rot) {
        int steps;
        switch (rot) {
            case CLOCKWISE_90:        steps = 1; break;
            case CLOCKWISE_180:       steps = 2; break;
            case COUNTERCLOCKWISE_90: steps = 3; break;
            default:                  steps = 0; break;
        }
        // The bitmask keeps the value in 0..3. For example, facing 3 under CLOCKWISE_90 gives
        // (3+1)&3 = 0, and facing 1 under COUNTERCLOCKWISE_90 gives (1+3)&3 = 0.
        return (byte) ((facing + steps) & 3);
    }

    /**
     * Calculate total soul cost for a deploy operation.
     * Based on the full structure volume; air positions count equally.
     */
    public static int calculateSoulCost(Vec3i size) {
        // Uncapped; deploy callers pass the result through capSoulCost. Example: size 7x5x7 = 245
        // blocks at 0.1 per block is 24.5, rounded up to 25.
        int totalBlocks = size.m_123341_() * size.m_123342_() * size.m_123343_();
        return (int) Math.ceil(totalBlocks * soulCostPerBlock());
    }

    /**
     * Check that all chunks in the given range are already loaded.
     * Prefab retract/create operations must NOT force chunks to load. If any
     * chunk is unloaded, the operation is rejected instead.
     */
    public static boolean checkChunksLoaded(ServerLevel world, BlockPos min, BlockPos max, Player player) {
        // A shift by 4 turns block coordinates into chunk coordinates and floors negatives; for
        // example, x from -1 to 17 covers chunk columns -1, 0 and 1. Only X and Z matter, and the
        // first unloaded chunk stops the scan with one message.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                if (!world.m_7232_(cx, cz)) {
                    sendMsg(player, "message.goeticlegacy.prefab.chunk_not_loaded", 1, 80);
                    return false;
                }
            }
        }
        return true;
    }

    private static void sendMsg(Player player, String langKey, int slotId, int ticks, Object... args) {
        // Only server-side players receive a message; other Player instances get nothing. slotId
        // and ticks pass to the packet unchanged: callers here use slot 1 with 80 for refusals and
        // slot 0 with 180 or 100 for results.
        if (player instanceof ServerPlayer sp) {
            PacketShowPrefabMessage.sendToPlayer(sp, langKey, slotId, ticks, args);
        }
    }

    private static void sendMsg(Player player, Component text, int slotId, int ticks) {
        // A variant for a prebuilt Component instead of a language key plus arguments.
        if (player instanceof ServerPlayer sp) {
            PacketShowPrefabMessage.sendToPlayer(sp, text, slotId, ticks);
        }
    }

    // --- Rotation helpers (public utility) ---

    /**
     * Calculate rotation from player facing direction.
     */
    public static Rotation getRotationFromPlayer(Player player) {
        // Negative yaw is shifted up by 360, then the circle is split into four 90-degree sectors
        // centred on 0, 90, 180 and 270. For example, a yaw of -100 becomes 260 and maps to
        // COUNTERCLOCKWISE_90.
        float yaw = player.m_146908_();
        if (yaw < 0) yaw += 360;

        if (yaw < 45 || yaw >= 315) return Rotation.NONE; // South
        if (yaw >= 45 && yaw < 135) return Rotation.CLOCKWISE_90; // West
        if (yaw >= 135 && yaw < 225) return Rotation.CLOCKWISE_180; // North
        return Rotation.COUNTERCLOCKWISE_90; // East
    }

    private static ItemStack findStaff(Player player) {
        // The main hand is checked before the off hand. When neither holds a VoidShapingStaff, the
        // empty stack is returned rather than null, so callers test for emptiness.
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof VoidShapingStaff) return main;
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof VoidShapingStaff) return off;
        return ItemStack.f_41583_;
    }

    // ==================== 上线同步 ====================

    /**
     * 玩家上线时，将所有已记录蓝图的状态信息同步到该客户端。
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled. Saved data is read through the overworld level
        // taken from the player's server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ServerLevel overworld = player.m_284548_().m_7654_().m_129783_();

        BlueprintSavedData data = BlueprintSavedData.get(overworld);
        Map<UUID, DeployState> all = data.getAllEntries();
        if (all.isEmpty()) return;

        // Entries are split into three maps keyed by blueprint UUID. Position and dimension are
        // left out for entries that have none, so those maps may hold fewer keys than the state
        // map.
        Map<UUID, PrefabBlueprintItem.BlueprintState> states = new HashMap<>();
        Map<UUID, BlockPos> positions = new HashMap<>();
        Map<UUID, ResourceKey<Level>> dims = new HashMap<>();
        for (Map.Entry<UUID, DeployState> entry : all.entrySet()) {
            UUID uuid = entry.getKey();
            DeployState ds = entry.getValue();
            states.put(uuid, ds.getState());
            if (ds.getDeployPos() != null) positions.put(uuid, ds.getDeployPos());
            if (ds.getDeployDim() != null) dims.put(uuid, ds.getDeployDim());
        }
        // One bulk packet goes to this player only, unlike the per-blueprint broadcasts sent from
        // the job callbacks.
        PacketSyncBlueprintStates.sendBulkToPlayer(player, states, positions, dims);
        LOGGER.info("[BlueprintSavedData] Synced {} entries to player {} on login",
            all.size(), player.m_7755_().getString());
    }

}
