/*
 * Stores a blueprint's whole description in the item stack's NBT: lifecycle state, structure
 * source (template name, external capture id or embedded structure NBT), cached size, facing,
 * rarity, display name and deploy location. Static helpers read and write these keys; the state,
 * deploy position and dimension getters first ask BlueprintStateCache, keyed by the stable
 * blueprint id, and fall back to NBT, while refreshCacheFromRegistry and syncAllBlueprintsByUUID
 * push BlueprintSavedData entries back onto matching stacks. Direct-activate blueprints (starter
 * or instant-activate) in READY state use a bow-style hold. Using the item starts or advances a
 * PrefabInteractionSessionManager session on the server, holding it spawns particles on the
 * client, finishing the hold confirms the session and releasing early cancels the confirmation.
 * The item name, tooltip, glint and model predicate are all derived from the state, the disabled
 * flag, the rarity and the display name.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalDeployBridge;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.CaptureManager;
import com.renvivel.goeticlegacy.common.prefab.structure.DeployState;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData;
import com.renvivel.goeticlegacy.network.prefab.PacketStarterPreview;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefabBlueprintItem extends Item {

    /**
     * Only deployStarter logs through this, when structure NBT cannot be parsed into a template.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabBlueprintItem.class);

    /**
     * A missing key reads as false; setDisabled(false) removes the key rather than writing false.
     */
    public static final String TAG_DISABLED = "Disabled";

    /**
     * Holds the integer from BlueprintState.getValue; read back through BlueprintState.fromValue.
     */
    public static final String TAG_STATE = "State";
    public static final String TAG_TEMPLATE_NAME = "TemplateName";
    /**
     * Names an external capture file from CaptureManager; resolveStructureNBT tries this before
     * embedded data or the template name.
     */
    public static final String TAG_CAPTURE_ID = "CaptureId";

    /**
     * Position is written as an NbtUtils block-pos compound, while the dimension below is kept as
     * a resource-location string.
     */
    public static final String TAG_DEPLOY_POS = "DeployPos";
    public static final String TAG_DEPLOY_DIM = "DeployDim";

    /**
     * Sizes are cached on the stack so readers need not load the structure; the getters report 0
     * for any size never written.
     */
    public static final String TAG_SIZE_X = "SizeX";
    public static final String TAG_SIZE_Y = "SizeY";
    public static final String TAG_SIZE_Z = "SizeZ";

    /**
     * Stored as a direction name; getFacing accepts only horizontal values from it.
     */
    public static final String TAG_FACING = "Facing";
    public static final String TAG_DISPLAY_NAME = "DisplayName";
    public static final String TAG_RARITY = "Rarity";
    public static final String TAG_BLUEPRINT_UUID = "BlueprintUUID";

    public static final String TAG_AUTHORITY_LIFECYCLE = "AuthorityLifecycle";

    public static final String TAG_STRUCTURE_DATA = "StructureData";

    /**
     * Holds one of the three SOURCE_TYPE_ values; when absent, getSourceType reports "prefab".
     */
    public static final String TAG_SOURCE_TYPE = "SourceType";
    public static final String TAG_ONE_USE = "OneUse";
    public static final String TAG_INSTANT_ACTIVATE = "InstantActivate";
    public static final String SOURCE_TYPE_PREFAB = "prefab";
    public static final String SOURCE_TYPE_CAPTURED = "captured";
    public static final String SOURCE_TYPE_STARTER = "starter";

    public static final String MODEL_PREDICATE_KEY = "goeticlegacy:blueprint_state";

    /**
     * The numeric value is what goes into NBT and feeds the model predicate mapping; fromValue
     * turns any unknown number (for example 7 or -1) into EMPTY, so a corrupt state reads as an
     * empty blueprint.
     */
    public enum BlueprintState {
        EMPTY(0),
        READY(1),
        DEPLOYED(2);

        final int value;

        BlueprintState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static BlueprintState fromValue(int v) {
            return switch (v) {
                case 1 -> READY;
                case 2 -> DEPLOYED;
                default -> EMPTY;
            };
        }
    }

    public PrefabBlueprintItem() {
        super(new Properties().m_41487_(1));
    }

    /**
     * Because setState only writes NBT, a cache entry for the stable id keeps winning over a later
     * setState until the cache itself changes.
     */
    public static BlueprintState getState(ItemStack stack) {
        // UUID cache takes priority over item NBT
        UUID uuid = getStableBlueprintId(stack);
        if (uuid != null) {
            BlueprintState cached = BlueprintStateCache.getState(uuid);
            if (cached != null) return cached;
        }
        // No tag or no State key both yield EMPTY, the same result as a fresh createEmpty stack.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_STATE)) {
            return BlueprintState.fromValue(tag.m_128451_(TAG_STATE));
        }
        return BlueprintState.EMPTY;
    }

    public static void setState(ItemStack stack, BlueprintState state) {
        stack.m_41784_().m_128405_(TAG_STATE, state.getValue());
    }

    public static boolean isDisabled(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TAG_DISABLED);
    }

    /**
     * Enabling removes the key instead of storing false, so a stack that was never disabled does
     * not gain a tag here.
     */
    public static void setDisabled(ItemStack stack, boolean disabled) {
        if (disabled) {
            stack.m_41784_().m_128379_(TAG_DISABLED, true);
        } else {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(TAG_DISABLED);
            }
        }
    }

    /**
     * Missing tag gives an empty string, never null, so callers test isEmpty to mean "no
     * template".
     */
    public static String getTemplateName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128461_(TAG_TEMPLATE_NAME) : "";
    }

    public static void setTemplateName(ItemStack stack, String name) {
        stack.m_41784_().m_128359_(TAG_TEMPLATE_NAME, name);
    }

    public static void clearTemplateName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) tag.m_128473_(TAG_TEMPLATE_NAME);
    }

    public static String getCaptureId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128461_(TAG_CAPTURE_ID) : "";
    }

    /**
     * Writing a capture id also marks the source as captured; clearCaptureId below removes only
     * the id and leaves the source type unchanged.
     */
    public static void setCaptureId(ItemStack stack, String captureId) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_CAPTURE_ID, captureId);
        tag.m_128359_(TAG_SOURCE_TYPE, SOURCE_TYPE_CAPTURED);
    }

    public static void clearCaptureId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) tag.m_128473_(TAG_CAPTURE_ID);
    }

    /**
     * Same lookup order as getState: a cached position for the stable id wins, else the NBT
     * compound, else null.
     */
    @Nullable
    public static BlockPos getDeployPos(ItemStack stack) {
        UUID uuid = getStableBlueprintId(stack);
        if (uuid != null) {
            BlockPos cached = BlueprintStateCache.getDeployPos(uuid);
            if (cached != null) return cached;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_DEPLOY_POS)) {
            return NbtUtils.m_129239_(tag.m_128469_(TAG_DEPLOY_POS));
        }
        return null;
    }

    /**
     * A null position removes the key, which makes getDeployPos fall back to null unless the cache
     * still holds a value.
     */
    public static void setDeployPos(ItemStack stack, @Nullable BlockPos pos) {
        if (pos == null) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(TAG_DEPLOY_POS);
        } else {
            stack.m_41784_().m_128365_(TAG_DEPLOY_POS, NbtUtils.m_129224_(pos));
        }
    }

    @Nullable
    public static ResourceKey<Level> getDeployDim(ItemStack stack) {
        UUID uuid = getStableBlueprintId(stack);
        if (uuid != null) {
            ResourceKey<Level> cached = BlueprintStateCache.getDeployDim(uuid);
            if (cached != null) return cached;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_DEPLOY_DIM)) {
            return ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.parse(tag.m_128461_(TAG_DEPLOY_DIM)));
        }
        return null;
    }

    public static void setDeployDim(ItemStack stack, @Nullable ResourceKey<Level> dim) {
        if (dim == null) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(TAG_DEPLOY_DIM);
        } else {
            stack.m_41784_().m_128359_(TAG_DEPLOY_DIM, dim.m_135782_().toString());
        }
    }

    /**
     * Overwrites all three sizes together; captureToExternalFile, setEmbeddedStructureNBT and
     * createReady fill the same keys from structure data.
     */
    public static void setSize(ItemStack stack, int x, int y, int z) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_SIZE_X, x);
        tag.m_128405_(TAG_SIZE_Y, y);
        tag.m_128405_(TAG_SIZE_Z, z);
    }

    public static int getSizeX(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(TAG_SIZE_X) : 0;
    }

    public static int getSizeY(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(TAG_SIZE_Y) : 0;
    }

    public static int getSizeZ(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(TAG_SIZE_Z) : 0;
    }

    /**
     * Falls back to SOUTH when the key is missing, when the stored name does not parse to a
     * direction, or when it names UP or DOWN; a stored "up" therefore reads as SOUTH.
     */
    public static Direction getFacing(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_FACING)) {
            Direction dir = Direction.m_122402_(tag.m_128461_(TAG_FACING));
            if (dir != null && dir != Direction.UP && dir != Direction.DOWN) {
                return dir;
            }
        }
        return Direction.SOUTH;
    }

    /**
     * Checks only that the key exists, so a stored vertical or unreadable value still counts as
     * having a facing even though getFacing reports SOUTH for it.
     */
    public static boolean hasFacing(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_FACING);
    }

    public static void setFacing(ItemStack stack, Direction facing) {
        stack.m_41784_().m_128359_(TAG_FACING, facing.m_7912_());
    }

    /**
     * With no stored facing the player's current direction is used; once any facing is stored, the
     * player's direction is ignored.
     */
    public static Direction getEffectiveFacing(ItemStack stack, Player player) {
        if (hasFacing(stack)) {
            return getFacing(stack);
        }
        return StructureRotationHelper.getPlayerDirection(player);
    }

    /**
     * Starts from getFacing, so a stack with no stored facing rotates from SOUTH, not from the
     * player's direction, and the first call writes the direction after SOUTH.
     */
    public static Direction rotateFacing(ItemStack stack) {
        Direction current = getFacing(stack);
        CompoundTag tag = stack.m_41784_();
        Direction next = current.m_122427_();
        tag.m_128359_(TAG_FACING, next.m_7912_());
        return next;
    }

    public static float facingToYaw(Direction facing) {
        return StructureRotationHelper.directionToYaw(facing);
    }

    /**
     * Returns only the custom name; use getEffectiveDisplayName or getEffectiveDisplayComponent to
     * include the template's name.
     */
    @Nullable
    public static String getDisplayName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_DISPLAY_NAME)) {
            return tag.m_128461_(TAG_DISPLAY_NAME);
        }
        return null;
    }

    /**
     * Null and empty both remove the key, so an empty custom name is never stored.
     */
    public static void setDisplayName(ItemStack stack, @Nullable String displayName) {
        if (displayName != null && !displayName.isEmpty()) {
            stack.m_41784_().m_128359_(TAG_DISPLAY_NAME, displayName);
        } else {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(TAG_DISPLAY_NAME);
        }
    }

    /**
     * Order is custom name, then the template's display name from PrefabTemplateManager, then an
     * empty string when neither exists.
     */
    public static String getEffectiveDisplayName(ItemStack stack) {
        String custom = getDisplayName(stack);
        if (custom != null && !custom.isEmpty()) {
            return custom;
        }
        String templateName = getTemplateName(stack);
        if (!templateName.isEmpty()) {
            return PrefabTemplateManager.getDisplayName(templateName);
        }
        return "";
    }

    /**
     * Component form of getEffectiveDisplayName with the same order; the final fallback is an
     * empty component, which m_7626_ detects through getString().isEmpty().
     */
    public static Component getEffectiveDisplayComponent(ItemStack stack) {
        String custom = getDisplayName(stack);
        if (custom != null && !custom.isEmpty()) {
            return Component.m_237113_(custom);
        }
        String templateName = getTemplateName(stack);
        if (!templateName.isEmpty()) {
            return PrefabTemplateManager.getDisplayNameComponent(templateName);
        }
        return Component.m_237119_();
    }

    /**
     * Only the rarity cached on the item; null means nothing was stored, which m_7626_ uses to
     * decide whether to append the rarity name.
     */
    @Nullable
    public static PrefabRarity getPrefabRarity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_RARITY)) {
            return PrefabRarity.fromString(tag.m_128461_(TAG_RARITY));
        }
        return null;
    }

    public static void setPrefabRarity(ItemStack stack, @Nullable PrefabRarity rarity) {
        if (rarity == null) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(TAG_RARITY);
        } else {
            stack.m_41784_().m_128359_(TAG_RARITY, rarity.getSerializedName());
        }
    }

    /**
     * Item rarity wins, then the template's rarity from PrefabTemplateManager, then COMMON when
     * there is no template name.
     */
    public static PrefabRarity getEffectivePrefabRarity(ItemStack stack) {
        PrefabRarity itemRarity = getPrefabRarity(stack);
        if (itemRarity != null) {
            return itemRarity;
        }
        String templateName = getTemplateName(stack);
        if (!templateName.isEmpty()) {
            return PrefabTemplateManager.getInstance().getRarity(templateName);
        }
        return PrefabRarity.COMMON;
    }

    /**
     * Reads only BlueprintUUID; registry lookups and syncAllBlueprintsByUUID match on this,
     * whereas cache lookups go through getStableBlueprintId, which prefers the "BlueprintId" key.
     */
    @Nullable
    public static UUID getBlueprintUUID(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(TAG_BLUEPRINT_UUID)) {
            return tag.m_128342_(TAG_BLUEPRINT_UUID);
        }
        return null;
    }

    /**
     * Returns the stable blueprint identity from existing NBT fields only.
     * Priority: "BlueprintId" (if present) -> TAG_BLUEPRINT_UUID (fallback).
     * Does NOT write any new NBT fields.
     */
    @Nullable
    public static UUID getStableBlueprintId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        if (tag.m_128403_("BlueprintId")) {
            return tag.m_128342_("BlueprintId");
        }
        return tag.m_128403_(TAG_BLUEPRINT_UUID) ? tag.m_128342_(TAG_BLUEPRINT_UUID) : null;
    }

    /**
     * The first call writes a random UUID into the stack; later calls return that same value, so
     * the id is stable for the stack's lifetime once created.
     */
    public static UUID getOrCreateBlueprintUUID(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128403_(TAG_BLUEPRINT_UUID)) {
            return tag.m_128342_(TAG_BLUEPRINT_UUID);
        }
        UUID uuid = UUID.randomUUID();
        tag.m_128362_(TAG_BLUEPRINT_UUID, uuid);
        return uuid;
    }

    /**
     * Reads current state from registry (BlueprintSavedData) and syncs into ItemStack cache.
     * Does nothing if the registry has no entry.
     */
    public static void refreshCacheFromRegistry(ItemStack stack, ServerLevel level) {
        // The stack's item is cast to PrefabBlueprintItem, so callers must pass a blueprint stack;
        // a stack without BlueprintUUID or without a registry entry is left untouched.
        UUID uuid = getBlueprintUUID(stack);
        if (uuid == null) return;
        BlueprintSavedData data = BlueprintSavedData.get(level);
        DeployState state = data.get(uuid);
        if (state != null) {
            state.refreshItemStack((PrefabBlueprintItem) stack.m_41720_(), stack);
        }
    }

    /**
     * Reads state directly from registry (BlueprintSavedData).
     * Returns null if no entry exists.
     */
    @Nullable
    public static DeployState getRegistryState(ItemStack stack, ServerLevel level) {
        // Unlike refreshCacheFromRegistry this only reads, leaving the stack unchanged.
        UUID uuid = getBlueprintUUID(stack);
        if (uuid == null) return null;
        return BlueprintSavedData.get(level).get(uuid);
    }

    /**
     * Iterates the player's main inventory, offhand and armor and syncs every item with matching UUID from registry.
     */
    public static void syncAllBlueprintsByUUID(Player player, UUID uuid, ServerLevel level) {
        // Stacks are matched on getBlueprintUUID, so a stack carrying only the "BlueprintId" key
        // is not refreshed here.
        if (uuid == null || player == null) return;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof PrefabBlueprintItem && uuid.equals(getBlueprintUUID(stack))) {
                refreshCacheFromRegistry(stack, level);
            }
        }
        ItemStack offhand = player.m_21206_();
        if (offhand.m_41720_() instanceof PrefabBlueprintItem && uuid.equals(getBlueprintUUID(offhand))) {
            refreshCacheFromRegistry(offhand, level);
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_41720_() instanceof PrefabBlueprintItem && uuid.equals(getBlueprintUUID(stack))) {
                refreshCacheFromRegistry(stack, level);
            }
        }
    }

    private static final CaptureManager CAPTURE_MGR = new CaptureManager();

    /**
     * Keys for a block position saved in three int fields by storeStarterCharge and read back by
     * getStarterCharge.
     */
    private static final String TAG_SCHARGE_X = "StarterChargeX";
    private static final String TAG_SCHARGE_Y = "StarterChargeY";
    private static final String TAG_SCHARGE_Z = "StarterChargeZ";
    /**
     * Hold duration for direct activation in ticks (three seconds at twenty ticks per second);
     * m_5929_ derives elapsed time as this minus the remaining ticks.
     */
    private static final int STARTER_CHARGE_TIME = 60;

    public static boolean hasEmbeddedStructure(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_STRUCTURE_DATA);
    }

    /**
     * A stable blueprint id alone counts as a structure even if no capture id, embedded data or
     * template name is present.
     */
    public static boolean hasAnyStructure(ItemStack stack) {
        if (getStableBlueprintId(stack) != null) return true;
        if (!getCaptureId(stack).isEmpty()) return true;
        if (hasEmbeddedStructure(stack)) return true;
        String name = getTemplateName(stack);
        return name != null && !name.isEmpty();
    }

    public static String getSourceType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_SOURCE_TYPE)) {
            return tag.m_128461_(TAG_SOURCE_TYPE);
        }
        return SOURCE_TYPE_PREFAB;
    }

    public static void setSourceType(ItemStack stack, String sourceType) {
        stack.m_41784_().m_128359_(TAG_SOURCE_TYPE, sourceType);
    }

    public static boolean isStarter(ItemStack stack) {
        return SOURCE_TYPE_STARTER.equals(getSourceType(stack));
    }

    /**
     * The hasTag guard is needed because the tag is dereferenced directly after it; without a tag
     * the result is false.
     */
    public static boolean isOneUse(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(TAG_ONE_USE);
    }

    public static void setOneUse(ItemStack stack, boolean oneUse) {
        stack.m_41784_().m_128379_(TAG_ONE_USE, oneUse);
    }

    public static boolean isInstantActivate(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(TAG_INSTANT_ACTIVATE);
    }

    /**
     * As with setDisabled, turning the flag off removes the key rather than writing false.
     */
    public static void setInstantActivate(ItemStack stack, boolean enabled) {
        if (enabled) {
            stack.m_41784_().m_128379_(TAG_INSTANT_ACTIVATE, true);
        } else {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(TAG_INSTANT_ACTIVATE);
        }
    }

    /** Direct-activate = starter or instant-activate. */
    public static boolean canActivateDirectly(ItemStack stack) {
        return isStarter(stack) || isInstantActivate(stack);
    }

    /**
     * Returns the stored compound itself, not a copy, so edits to the result change the stack.
     */
    @Nullable
    public static CompoundTag getEmbeddedStructureNBT(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_STRUCTURE_DATA)) {
            return tag.m_128469_(TAG_STRUCTURE_DATA);
        }
        return null;
    }

    @Nullable
    public static String captureToExternalFile(ItemStack stack, CompoundTag structureData) {
        String displayName = getDisplayName(stack);
        String captureId = CaptureManager.saveCapture(structureData, displayName);
        if (captureId == null) return null;

        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_CAPTURE_ID, captureId);
        tag.m_128359_(TAG_SOURCE_TYPE, SOURCE_TYPE_CAPTURED);
        tag.m_128473_(TAG_STRUCTURE_DATA); // clear embedded, use external file

        // Cache size from NBT
        if (structureData.m_128441_("size")) {
            // Type 3 selects int entries in the "size" list; a list shorter than three leaves any
            // earlier cached sizes in place.
            ListTag sizeList = structureData.m_128437_("size", 3);
            if (sizeList.size() >= 3) {
                tag.m_128405_(TAG_SIZE_X, sizeList.m_128763_(0));
                tag.m_128405_(TAG_SIZE_Y, sizeList.m_128763_(1));
                tag.m_128405_(TAG_SIZE_Z, sizeList.m_128763_(2));
            }
        }
        return captureId;
    }

    @Nullable
    public static String captureToExternalFile(ItemStack stack, CompoundTag structureData, CaptureManager.CaptureSource source) {
        String displayName = getDisplayName(stack);
        String captureId = CaptureManager.saveCapture(structureData, displayName, source);
        if (captureId == null) return null;

        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_CAPTURE_ID, captureId);
        tag.m_128359_(TAG_SOURCE_TYPE, SOURCE_TYPE_CAPTURED);
        tag.m_128473_(TAG_STRUCTURE_DATA); // clear embedded, use external file

        if (structureData.m_128441_("size")) {
            ListTag sizeList = structureData.m_128437_("size", 3);
            if (sizeList.size() >= 3) {
                tag.m_128405_(TAG_SIZE_X, sizeList.m_128763_(0));
                tag.m_128405_(TAG_SIZE_Y, sizeList.m_128763_(1));
                tag.m_128405_(TAG_SIZE_Z, sizeList.m_128763_(2));
            }
        }
        return captureId;
    }

    /**
     * Unified structure resolution: tries captureId → embedded → template name.
     * Returns structure NBT regardless of source.
     */
    @Nullable
    public static CompoundTag resolveStructureNBT(ItemStack stack) {
        // 1. External capture file
        String captureId = getCaptureId(stack);
        if (!captureId.isEmpty()) {
            CompoundTag nbt = CaptureManager.loadCapture(captureId);
            if (nbt != null) return nbt;
        }
        // 2. Embedded
        CompoundTag embedded = getEmbeddedStructureNBT(stack);
        if (embedded != null) return embedded;

        // 3. Template name
        String name = getTemplateName(stack);
        if (!name.isEmpty()) {
            // Starter blueprints load their template through the separate starter loader,
            // everything else through the shared template manager; the loaded template is then
            // written out into a fresh compound.
            StructureTemplate template = isStarter(stack)
                    ? PrefabTemplateManager.loadStarterTemplate(name)
                    : PrefabTemplateManager.getInstance().loadTemplate(name);
            if (template != null) {
                return template.m_74618_(new CompoundTag());
            }
        }
        return null;
    }

    /**
     * Marks the source as captured but does not remove an existing capture id; since
     * resolveStructureNBT tries the capture file first, a still-loadable capture file shadows the
     * data stored here.
     */
    public static void setEmbeddedStructureNBT(ItemStack stack, CompoundTag structureData) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128365_(TAG_STRUCTURE_DATA, structureData);
        tag.m_128359_(TAG_SOURCE_TYPE, SOURCE_TYPE_CAPTURED);
        if (structureData.m_128441_("size")) {
            ListTag sizeList = structureData.m_128437_("size", 3);
            if (sizeList.size() >= 3) {
                tag.m_128405_(TAG_SIZE_X, sizeList.m_128763_(0));
                tag.m_128405_(TAG_SIZE_Y, sizeList.m_128763_(1));
                tag.m_128405_(TAG_SIZE_Z, sizeList.m_128763_(2));
            }
        }
    }

    /**
     * Removing the source type makes getSourceType report "prefab" again; the template name,
     * cached sizes, state and ids stay on the stack.
     */
    public static void clearStructureData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        tag.m_128473_(TAG_CAPTURE_ID);
        tag.m_128473_(TAG_STRUCTURE_DATA);
        tag.m_128473_(TAG_SOURCE_TYPE);
    }

    public static void clearEmbeddedStructure(ItemStack stack) {
        clearStructureData(stack);
    }

    /**
     * Writes EMPTY explicitly so the stack has a tag and the State key from the start, although a
     * missing key would read as EMPTY anyway.
     */
    public static ItemStack createEmpty(Item item) {
        ItemStack stack = new ItemStack(item, 1);
        stack.m_41784_().m_128405_(TAG_STATE, BlueprintState.EMPTY.getValue());
        return stack;
    }

    public static ItemStack createReady(Item item, String templateName) {
        return createReady(item, templateName, null);
    }

    /**
     * Rarity and size are cached at creation time; if the template fails to load, the size keys
     * are never written and read as 0. No source type or blueprint UUID is set, so the stack
     * reports source "prefab" and has no registry identity yet.
     */
    public static ItemStack createReady(Item item, String templateName, @Nullable String customDisplayName) {
        ItemStack stack = new ItemStack(item, 1);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_STATE, BlueprintState.READY.getValue());
        tag.m_128359_(TAG_TEMPLATE_NAME, templateName);

        // Cache rarity
        PrefabRarity rarity = PrefabTemplateManager.getInstance().getRarity(templateName);
        tag.m_128359_(TAG_RARITY, rarity.getSerializedName());

        // Cache size
        StructureTemplate template = PrefabTemplateManager.getInstance().loadTemplate(templateName);
        if (template != null) {
            Vec3i size = template.m_163801_();
            tag.m_128405_(TAG_SIZE_X, size.m_123341_());
            tag.m_128405_(TAG_SIZE_Y, size.m_123342_());
            tag.m_128405_(TAG_SIZE_Z, size.m_123343_());
        }

        if (customDisplayName != null && !customDisplayName.isEmpty()) {
            tag.m_128359_(TAG_DISPLAY_NAME, customDisplayName);
        }

        return stack;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        BlueprintState state = getState(stack);
        if (state != BlueprintState.EMPTY) {
            Component displayComponent = getEffectiveDisplayComponent(stack);
            PrefabRarity rarity = getEffectivePrefabRarity(stack);
            Component base = switch (state) {
                case READY -> Component.m_237115_("item.goeticlegacy.prefab_blueprint.ready");
                case DEPLOYED -> Component.m_237115_("item.goeticlegacy.prefab_blueprint.deployed");
                default -> Component.m_237115_("item.goeticlegacy.prefab_blueprint.ready");
            };
            if (!displayComponent.getString().isEmpty()) {
                return base.m_6881_().m_7220_(Component.m_237113_(" - ")).m_7220_(rarity.applyTo(displayComponent));
            } else if (getPrefabRarity(stack) != null) {
                return base.m_6881_().m_7220_(Component.m_237113_(" - ")).m_7220_(rarity.getDisplayName());
            }
        }
        return Component.m_237115_("item.goeticlegacy.prefab_blueprint.empty");
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        BlueprintState state = getState(stack);
        String templateName = getTemplateName(stack);

        if (isDisabled(stack)) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.disabled").m_130940_(ChatFormatting.DARK_GRAY));
        }

        if (!templateName.isEmpty()) {
            PrefabRarity rarity = getEffectivePrefabRarity(stack);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.rarity", rarity.getDisplayName()).m_130940_(ChatFormatting.GRAY));
        }

        switch (state) {
            case READY:
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.template", getEffectiveDisplayComponent(stack)).m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.status").m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237115_("tooltip.goeticlegacy.prefab.ready").m_130940_(ChatFormatting.GOLD)));
                break;
            case DEPLOYED:
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.template", getEffectiveDisplayComponent(stack)).m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.status").m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237115_("tooltip.goeticlegacy.prefab.deployed").m_130940_(ChatFormatting.GOLD)));
                // The position comes from getDeployPos, so a cached position is shown even if the
                // NBT key is absent.
                BlockPos pos = getDeployPos(stack);
                if (pos != null) {
                    tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.position").m_130940_(ChatFormatting.LIGHT_PURPLE)
                            .m_7220_(Component.m_237113_(pos.m_123344_()).m_130940_(ChatFormatting.GOLD)));
                }
                break;
            case EMPTY:
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.blueprint_empty").m_130940_(ChatFormatting.GOLD));
                break;
        }
        if (!templateName.isEmpty()) {
            PrefabTemplateManager.GoeticMeta meta = PrefabTemplateManager.getInstance().getMeta(templateName);
            if (meta != null && meta.description != null && !meta.description.isEmpty()) {
                tooltip.add(Component.m_237119_());
                // The description is treated as a translation key; the translated text is split on
                // newlines so each line becomes its own tooltip entry.
                String descText = Component.m_237115_(meta.description).getString();
                String[] lines = descText.split("\n");
                for (String line : lines) {
                    tooltip.add(Component.m_237113_(line).m_130940_(ChatFormatting.DARK_PURPLE));
                }
            }
        }

        String captureId = getCaptureId(stack);
        if (!captureId.isEmpty()) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.capture_id", captureId));
        }

        if (canActivateDirectly(stack)) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.starter_hint").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.starter_rotate_hint").m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return getState(stack) == BlueprintState.DEPLOYED;
    }

    /**
     * Disabled stacks map to 100, 101 or 102 for EMPTY, READY or DEPLOYED, keeping them apart from
     * the normal values 0, 0.5 and 1; a disabled READY stack therefore yields 101.
     */
    public static float getModelPredicate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
        if (isDisabled(stack)) {
            return switch (getState(stack)) {
                case READY -> 101F;
                case DEPLOYED -> 102F;
                default -> 100F;
            };
        }
        return switch (getState(stack)) {
            case EMPTY -> 0F;
            case READY -> 0.5F;
            case DEPLOYED -> 1F;
        };
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return canActivateDirectly(stack) && getState(stack) == BlueprintState.READY ? UseAnim.BOW : super.m_6164_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return canActivateDirectly(stack) && getState(stack) == BlueprintState.READY ? STARTER_CHARGE_TIME : super.m_8105_(stack);
    }

    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (canActivateDirectly(stack) && getState(stack) == BlueprintState.READY) {
            // The 20-block pick passes false, which leaves fluids out of the hit test; a block hit
            // targets the neighbouring block on the face that was hit.
            net.minecraft.world.phys.HitResult hit = player.m_19907_(20.0D, 1.0F, false);
            BlockPos target;
            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                target = ((net.minecraft.world.phys.BlockHitResult) hit).m_82425_()
                        .m_121945_(((net.minecraft.world.phys.BlockHitResult) hit).m_82434_());
            } else {
                // With no block in range, the target is the point 10 blocks along the look vector
                // from the eye position.
                net.minecraft.world.phys.Vec3 look = player.m_20154_().m_82490_(10.0D);
                target = BlockPos.m_274446_(player.m_20299_(1.0F).m_82549_(look));
            }
            if (!world.f_46443_) {
                // A running deploy job blocks any new interaction, and the player gets an
                // action-bar message.
                if (PrefabStructureDeployer.hasActiveJob(player)) {
                    player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.job_in_progress"), true);
                    return net.minecraft.world.InteractionResultHolder.m_19100_(stack);
                }
                ServerPlayer serverPlayer = (ServerPlayer) player;
                PrefabInteractionSession session = PrefabInteractionSessionManager.get(serverPlayer);
                // The first use opens a direct session at the target; a later use while sneaking
                // cancels it; a non-sneaking use outside the OBSERVING phase starts confirmation
                // and begins the hold; in OBSERVING nothing changes.
                if (session == null) {
                    PrefabInteractionSessionManager.beginDirect(serverPlayer, hand, target);
                } else if (player.m_6144_()) {
                    PrefabInteractionSessionManager.cancel(serverPlayer, "cancelled");
                } else if (session.phase() != PrefabInteractionPhase.OBSERVING) {
                    PrefabInteractionSessionManager.beginConfirmation(serverPlayer);
                    player.m_6672_(hand);
                }
            } else if (PrefabInteractionClient.active()
                    && !player.m_6144_()
                    && PrefabInteractionClient.phase() != PrefabInteractionPhase.OBSERVING) {
                player.m_6672_(hand);
            }
            return net.minecraft.world.InteractionResultHolder.m_19096_(stack);
        }
        return net.minecraft.world.InteractionResultHolder.m_19098_(stack);
    }

    public void m_5929_(Level world, LivingEntity entity, ItemStack stack, int remainingTicks) {
        // Particles are spawned only on the client and only for direct-activate stacks.
        if (!world.f_46443_ || !canActivateDirectly(stack)) return;
        int chargeTime = STARTER_CHARGE_TIME - remainingTicks;
        // Elapsed ticks are STARTER_CHARGE_TIME minus remaining; with 56 remaining, elapsed is 4
        // and one particle spawns, while with 57 remaining elapsed is 3 and nothing is shown, so a
        // particle appears every fourth tick.
        if (chargeTime <= 0 || chargeTime % 4 != 0) return;

        // The horizontal offset is a random value in about ±0.3 blocks around the entity, and the
        // height is half a block above the top of its bounding box.
        double x = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5D) * 0.6D;
        double y = entity.m_20191_().f_82292_ + 0.5D;
        double z = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5D) * 0.6D;
        world.m_7106_(
                GoetyParticleHelper.createMagicSmoke(0xCC88FF, 0x5A32A3, 30, 0.25f, -0.03f),
                x, y, z, 0.0D, 0.0D, 0.0D
        );
    }

    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity entity) {
        // Reached only after the full hold; the server confirms the player's session, and the
        // stack is returned unchanged, so nothing is consumed here.
        if (!world.f_46443_ && entity instanceof ServerPlayer player && canActivateDirectly(stack)) {
            PrefabInteractionSessionManager.confirm(player);
        }
        return stack;
    }

    public void m_5551_(ItemStack stack, Level world, LivingEntity entity, int remainingTicks) {
        // Releasing before the hold completes cancels only the confirmation step through the
        // session manager, which then decides what happens to the session.
        if (!world.f_46443_ && entity instanceof ServerPlayer player) {
            PrefabInteractionSessionManager.cancelConfirmation(player);
        }
    }

    /**
     * Server players only: resolves the structure from any source, parses it against the block
     * registry, rejects a zero-size result, then hands the placement to TransactionalDeployBridge
     * as a job.
     */
    private static void deployStarter(Player player, ItemStack stack, BlockPos target) {
        if (!(player instanceof ServerPlayer sp)) return;
        sp.m_284548_();
        CompoundTag structureNbt = resolveStructureNBT(stack);
        // The failure message names the template, or the capture id when the stack has no template
        // name.
        if (structureNbt == null) {
            String tpl = getTemplateName(stack);
            player.m_5661_(Component.m_237110_("message.goeticlegacy.prefab.template_not_found",
                    tpl.isEmpty() ? getCaptureId(stack) : tpl), true);
            return;
        }

        StructureTemplate template;
        try {
            template = new StructureTemplate();
            template.m_246595_(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), structureNbt);
        } catch (Exception e) {
            LOGGER.error("Failed to load structure template for direct-activate blueprint", e);
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.deploy_failed"), true);
            return;
        }

        // A structure that parses but has zero size is treated as a failed deploy rather than
        // started as an empty job.
        if (template.m_163801_().equals(Vec3i.f_123288_)) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.deploy_failed"), true);
            return;
        }

        // Two rotations are combined: one from the player's yaw for the placement and one from the
        // blueprint's stored facing, which defaults to SOUTH. The origin is shifted from the
        // target using the rotated footprint so placement lines up with PacketStarterPreview.
        Rotation placementRot = PacketStarterPreview.getRotationFromYaw(player.m_146908_());
        Rotation selfRot = StructureRotationHelper.facingToRotation(getFacing(stack));
        Vec3i size = template.m_163801_();
        BlockPos origin = PacketStarterPreview.applyFrontMiddleOffset(
                target, placementRot, size.m_123341_(), size.m_123343_());

        // The job runs with the normal execution profile and FORCE_OVERWRITE placement, tagged
        // with the goeticlegacy:blueprint_item interaction source.
        TransactionalDeployBridge.Result result = TransactionalDeployBridge.start(sp, stack, origin, placementRot, selfRot, new com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("goeticlegacy", "blueprint_item"),
                com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile.normal(),
                com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy.FORCE_OVERWRITE
        ));
        if (result.started()) {
            // The job id is shown only when debug job messages are enabled in the prefab config.
            if (com.renvivel.goeticlegacy.Config.PREFAB_CONFIG.debugJobMessages.get()) {
                player.m_5661_(Component.m_237110_("command.goeticlegacy.prefab.started", result.jobId().toString()), true);
            }
            // After a successful start, a PacketPrefabPreviewData is sent only to this player.
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                    new PacketPrefabPreviewData());
        } else {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.deploy_failed"), true);
        }
    }

    /**
     * Saves the position as three separate ints rather than a compound.
     */
    private static void storeStarterCharge(ItemStack stack, BlockPos pos) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_SCHARGE_X, pos.m_123341_());
        tag.m_128405_(TAG_SCHARGE_Y, pos.m_123342_());
        tag.m_128405_(TAG_SCHARGE_Z, pos.m_123343_());
    }

    @Nullable
    private static BlockPos getStarterCharge(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Presence is judged from the X key alone; the Y and Z reads are taken as written
        // alongside it.
        if (tag != null && tag.m_128441_(TAG_SCHARGE_X)) {
            return new BlockPos(tag.m_128451_(TAG_SCHARGE_X), tag.m_128451_(TAG_SCHARGE_Y), tag.m_128451_(TAG_SCHARGE_Z));
        }
        return null;
    }

    /**
     * Removes all three coordinates, so a later getStarterCharge returns null.
     */
    private static void clearStarterCharge(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_SCHARGE_X);
            tag.m_128473_(TAG_SCHARGE_Y);
            tag.m_128473_(TAG_SCHARGE_Z);
        }
    }
}
