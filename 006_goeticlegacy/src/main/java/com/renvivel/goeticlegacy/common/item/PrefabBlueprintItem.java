/*
 * Implements a single blueprint item whose stack NBT records where its structure comes from (a
 * template name, an external capture id or embedded structure data), a lifecycle state, deploy
 * position and dimension, facing, size, rarity and display name. Static helpers read and write
 * those tags. The state, deploy-position and deploy-dimension getters check BlueprintStateCache by
 * the stack's blueprint UUID first and fall back to NBT, while refreshCacheFromRegistry and
 * syncAllBlueprintsByUUID push server-side DeployState records back onto matching stacks. Starter
 * blueprints add a charged use: the server stores the aimed target and starts using the item, the
 * client draws particles while charging, and on completion the stored target is read, cleared and
 * passed to deployStarter.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.client.particles.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.common.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.structure.CaptureManager;
import com.renvivel.goeticlegacy.common.structure.DeployState;
import com.renvivel.goeticlegacy.common.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData;
import com.renvivel.goeticlegacy.network.prefab.PacketStarterPreview;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Prefab Blueprint Item - holds a prefab, captured or starter structure.
 * Starter blueprints deploy their structure after a charged use.
 */
public class PrefabBlueprintItem extends Item {

    // NBT Tags
    public static final String TAG_STATE = "State";
    public static final String TAG_TEMPLATE_NAME = "TemplateName";
    public static final String TAG_CAPTURE_ID = "CaptureId";
    public static final String TAG_DEPLOY_POS = "DeployPos";
    public static final String TAG_DEPLOY_DIM = "DeployDim";
    public static final String TAG_SIZE_X = "SizeX";
    public static final String TAG_SIZE_Y = "SizeY";
    public static final String TAG_SIZE_Z = "SizeZ";
    public static final String TAG_FACING = "Facing";
    public static final String TAG_DISPLAY_NAME = "DisplayName";
    public static final String TAG_RARITY = "Rarity";
    public static final String TAG_BLUEPRINT_UUID = "BlueprintUUID";
    public static final String TAG_STRUCTURE_DATA = "StructureData";
    // SourceType distinguishes prefab, captured and starter blueprints.
    public static final String TAG_SOURCE_TYPE = "SourceType";
    // When present and true, a starter blueprint is consumed after a successful deploy.
    public static final String TAG_ONE_USE = "OneUse";
    /**
     * Values stored under TAG_SOURCE_TYPE; a stack with no such tag is treated as
     * SOURCE_TYPE_PREFAB by getSourceType.
     */
    public static final String SOURCE_TYPE_PREFAB = "prefab";
    public static final String SOURCE_TYPE_CAPTURED = "captured";
    public static final String SOURCE_TYPE_STARTER = "starter";
    
    public static final String MODEL_PREDICATE_KEY = "goeticlegacy:blueprint_state";
    /**
     * The state is persisted as its int value under TAG_STATE, and getModelPredicate maps the
     * three states to 0, 0.5 and 1.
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

        /**
         * Any unrecognised int maps to EMPTY instead of throwing, so a value of 7 or -1 read from
         * NBT yields EMPTY.
         */
        public static BlueprintState fromValue(int value) {
            return switch (value) {
                case 1 -> READY;
                case 2 -> DEPLOYED;
                default -> EMPTY;
            };
        }
    }
    
    
    public PrefabBlueprintItem() {
        super(new Item.Properties()
                .m_41487_(1));
    }
    /**
     * A cached state for the stack's UUID takes priority over NBT. Only without a UUID or a cache
     * hit is TAG_STATE read, and a stack with neither yields EMPTY.
     */
    public static BlueprintState getState(ItemStack stack) {
        UUID uuid = getBlueprintUUID(stack);
        if (uuid != null) {
            BlueprintState cached = BlueprintStateCache.getState(uuid);
            if (cached != null) {
                return cached;
            }
        }

        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_STATE)) {
            return BlueprintState.fromValue(tag.m_128451_(TAG_STATE));
        }
        return BlueprintState.EMPTY;
    }

    /**
     * Writes only the NBT copy; a cached entry for the same UUID is left alone and still wins in
     * getState.
     */
    public static void setState(ItemStack stack, BlueprintState state) {
        stack.m_41784_().m_128405_(TAG_STATE, state.getValue());
    }

    /**
     * Returns an empty string rather than null when the stack has no tag, so callers test isEmpty.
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
     * Also marks the stack as a captured source, so getSourceType and isStarter change along with
     * the id.
     */
    public static void setCaptureId(ItemStack stack, String captureId) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_CAPTURE_ID, captureId);
        tag.m_128359_(TAG_SOURCE_TYPE, SOURCE_TYPE_CAPTURED);
    }

    /**
     * Same lookup order as getState: cache by UUID first, then TAG_DEPLOY_POS. Null means neither
     * source has a position.
     */
    @Nullable
    public static BlockPos getDeployPos(ItemStack stack) {
        UUID uuid = getBlueprintUUID(stack);
        if (uuid != null) {
            BlockPos cached = BlueprintStateCache.getDeployPos(uuid);
            if (cached != null) {
                return cached;
            }
        }

        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_DEPLOY_POS)) {
            return NbtUtils.m_129239_(tag.m_128469_(TAG_DEPLOY_POS));
        }
        return null;
    }

    /**
     * Passing null removes the tag when one exists and never creates a tag just to clear it.
     */
    public static void setDeployPos(ItemStack stack, @Nullable BlockPos pos) {
        if (pos == null) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(TAG_DEPLOY_POS);
        } else {
            stack.m_41784_().m_128365_(TAG_DEPLOY_POS, NbtUtils.m_129224_(pos));
        }
    }

    /**
     * The dimension is stored as its location string and parsed back into a level key here. The
     * cache still takes priority over NBT.
     */
    @Nullable
    public static ResourceKey<Level> getDeployDim(ItemStack stack) {
        UUID uuid = getBlueprintUUID(stack);
        if (uuid != null) {
            ResourceKey<Level> cached = BlueprintStateCache.getDeployDim(uuid);
            if (cached != null) {
                return cached;
            }
        }

        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_DEPLOY_DIM)) {
            return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(tag.m_128461_(TAG_DEPLOY_DIM)));
        }
        return null;
    }

    /**
     * Null removes the entry; otherwise the key's location is stored as a string so getDeployDim
     * can parse it back.
     */
    public static void setDeployDim(ItemStack stack, @Nullable ResourceKey<Level> dim) {
        if (dim == null) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(TAG_DEPLOY_DIM);
        } else {
            stack.m_41784_().m_128359_(TAG_DEPLOY_DIM, dim.m_135782_().toString());
        }
    }

    /**
     * Also filled by createReady from the template and by the capture helpers from a structure's
     * size list.
     */
    public static void setSize(ItemStack stack, int x, int y, int z) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_SIZE_X, x);
        tag.m_128405_(TAG_SIZE_Y, y);
        tag.m_128405_(TAG_SIZE_Z, z);
    }

    /**
     * Each size getter returns 0 when the stack has no tag or the key is missing.
     */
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
     * Only horizontal facings are accepted. A missing tag, an unparsable name, UP or DOWN all fall
     * back to SOUTH.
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

    public static boolean hasFacing(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_FACING);
    }

    public static void setFacing(ItemStack stack, Direction facing) {
        stack.m_41784_().m_128359_(TAG_FACING, facing.m_7912_());
    }

    /**
     * An explicitly stored facing wins; otherwise the player's current direction from
     * StructureRotationHelper is used.
     */
    public static Direction getEffectiveFacing(ItemStack stack, Player player) {
        if (hasFacing(stack)) return getFacing(stack);
        return StructureRotationHelper.getPlayerDirection(player);
    }

    /**
     * Starts from getFacing, so an unset stack rotates from SOUTH. The result is always written
     * back, so afterwards hasFacing is true and getEffectiveFacing stops following the player.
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
     * Null means no custom name is stored; setDisplayName never stores an empty one.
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
     * Null and empty strings both remove the custom name, so it falls back to the template's name.
     */
    public static void setDisplayName(ItemStack stack, @Nullable String displayName) {
        if (displayName == null || displayName.isEmpty()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(TAG_DISPLAY_NAME);
            }
        } else {
            stack.m_41784_().m_128359_(TAG_DISPLAY_NAME, displayName);
        }
    }

    /**
     * Priority is custom name, then the template manager's name for the stored template, then an
     * empty string.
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
     * Same priority as getEffectiveDisplayName but returns a component; the last fallback is the
     * component from m_237119_.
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
     * Null when no rarity string is stored; the parse itself is left to PrefabRarity.fromString.
     */
    @Nullable
    public static PrefabRarity getPrefabRarity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_RARITY)) {
            return PrefabRarity.fromString(tag.m_128461_(TAG_RARITY));
        }
        return null;
    }

    /**
     * Null removes the stored rarity so getEffectivePrefabRarity falls back to the template's
     * rarity.
     */
    public static void setPrefabRarity(ItemStack stack, @Nullable PrefabRarity rarity) {
        if (rarity == null) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(TAG_RARITY);
            }
        } else {
            stack.m_41784_().m_128359_(TAG_RARITY, rarity.getSerializedName());
        }
    }

    /**
     * Priority is the stack's own rarity, then the template manager's rarity for the template
     * name, then COMMON when neither exists.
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
     * Read-only: returns null rather than creating a UUID, so a stack that was never assigned one
     * skips the cache lookups.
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
     * Creates the tag if needed and stores a random UUID only once; later calls return the same
     * value.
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
     * Looks up this stack's DeployState in the level's BlueprintSavedData and lets it rewrite the
     * stack. The cast assumes the stack holds a PrefabBlueprintItem, and nothing happens without a
     * UUID or a saved record.
     */
    public static void refreshCacheFromRegistry(ItemStack stack, ServerLevel level) {
        UUID uuid = getBlueprintUUID(stack);
        if (uuid == null) {
            return;
        }

        BlueprintSavedData data = BlueprintSavedData.get(level);
        DeployState state = data.get(uuid);

        if (state != null) {
            state.refreshItemStack((PrefabBlueprintItem) stack.m_41720_(), stack);
        }
    }

    /**
     * Null either when the stack has no UUID or when the saved data has no record for it.
     */
    @Nullable
    public static DeployState getRegistryState(ItemStack stack, ServerLevel level) {
        UUID uuid = getBlueprintUUID(stack);
        if (uuid == null) {
            return null;
        }
        return BlueprintSavedData.get(level).get(uuid);
    }

    /**
     * Refreshes every blueprint stack the player carries that shares deployedUUID. Stacks without
     * a UUID never match because equals(null) is false.
     */
    public static void syncAllBlueprintsByUUID(Player player, UUID deployedUUID, ServerLevel level) {
        if (deployedUUID == null || player == null) {
            return;
        }

        // First pass: the inventory list f_35974_.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof PrefabBlueprintItem) {
                UUID stackUUID = getBlueprintUUID(stack);
                if (deployedUUID.equals(stackUUID)) {
                    refreshCacheFromRegistry(stack, level);
                }
            }
        }

        // The offhand stack is checked on its own.
        ItemStack offhand = player.m_21206_();
        if (offhand.m_41720_() instanceof PrefabBlueprintItem) {
            UUID stackUUID = getBlueprintUUID(offhand);
            if (deployedUUID.equals(stackUUID)) {
                refreshCacheFromRegistry(offhand, level);
            }
        }

        // Last pass: the inventory list f_35975_, with the same UUID match.
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_41720_() instanceof PrefabBlueprintItem) {
                UUID stackUUID = getBlueprintUUID(stack);
                if (deployedUUID.equals(stackUUID)) {
                    refreshCacheFromRegistry(stack, level);
                }
            }
        }
    }

    private static final CaptureManager CAPTURE_MGR = new CaptureManager();

    // NBT tags for starter charge timing
    private static final String TAG_SCHARGE_X = "StarterChargeX";
    private static final String TAG_SCHARGE_Y = "StarterChargeY";
    private static final String TAG_SCHARGE_Z = "StarterChargeZ";
    private static final int STARTER_CHARGE_TIME = 40; // 2 seconds

    // ---- Embedded structure data ----

    public static boolean hasEmbeddedStructure(ItemStack stack) {
        // True only for data embedded in the tag; a capture id or a template name alone does not
        // count.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_STRUCTURE_DATA);
    }

    /**
     * Any of the three sources counts, checked in the same order resolveStructureNBT loads them.
     */
    public static boolean hasAnyStructure(ItemStack stack) {
        // External capture ID
        String captureId = getCaptureId(stack);
        if (!captureId.isEmpty()) return true;
        // Embedded NBT data
        if (hasEmbeddedStructure(stack)) return true;
        // Template reference
        String templateName = getTemplateName(stack);
        return templateName != null && !templateName.isEmpty();
    }

    /**
     * Missing tag or key means prefab, so clearStructureData returns a stack to the prefab
     * default.
     */
    public static String getSourceType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_SOURCE_TYPE)) return tag.m_128461_(TAG_SOURCE_TYPE);
        return SOURCE_TYPE_PREFAB;
    }

    public static void setSourceType(ItemStack stack, String sourceType) {
        stack.m_41784_().m_128359_(TAG_SOURCE_TYPE, sourceType);
    }

    /**
     * Only an exact SOURCE_TYPE_STARTER value counts; the charged-use overrides below all gate on
     * this.
     */
    public static boolean isStarter(ItemStack stack) {
        return SOURCE_TYPE_STARTER.equals(getSourceType(stack));
    }

    /**
     * False for a stack with no tag; the tag is only read after m_41782_ confirms there is one.
     */
    public static boolean isOneUse(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(TAG_ONE_USE);
    }

    public static void setOneUse(ItemStack stack, boolean oneUse) {
        stack.m_41784_().m_128379_(TAG_ONE_USE, oneUse);
    }

    /**
     * Returns the nested compound under TAG_STRUCTURE_DATA, or null when it is not embedded.
     */
    @Nullable
    public static CompoundTag getEmbeddedStructureNBT(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_STRUCTURE_DATA)) {
            return tag.m_128469_(TAG_STRUCTURE_DATA);
        }
        return null;
    }

    /**
     * Saves the structure through CaptureManager. On failure it returns null and leaves the stack
     * untouched. On success the stack switches to the capture id, loses its embedded data, and
     * copies size from an int list: size [7, 5, 9] becomes SizeX 7, SizeY 5, SizeZ 9.
     */
    @Nullable
    public static String captureToExternalFile(ItemStack stack, CompoundTag structureData) {
        String displayName = getDisplayName(stack);
        String captureId = CaptureManager.saveCapture(structureData, displayName);
        if (captureId == null) return null;
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_CAPTURE_ID, captureId);
        tag.m_128359_(TAG_SOURCE_TYPE, SOURCE_TYPE_CAPTURED);
        tag.m_128473_(TAG_STRUCTURE_DATA);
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
     * Same as the two-argument version but passes the capture source on to
     * CaptureManager.saveCapture. Sizes are copied only when the size list has at least three
     * entries.
     */
    @Nullable
    public static String captureToExternalFile(ItemStack stack, CompoundTag structureData,
                                                 CaptureManager.CaptureSource source) {
        String displayName = getDisplayName(stack);
        String captureId = CaptureManager.saveCapture(structureData, displayName, source);
        if (captureId == null) return null;
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_CAPTURE_ID, captureId);
        tag.m_128359_(TAG_SOURCE_TYPE, SOURCE_TYPE_CAPTURED);
        tag.m_128473_(TAG_STRUCTURE_DATA);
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
     * A capture file comes first. If its id is set but loading returns null, it falls through to
     * embedded data and then to the named template, serialised into a fresh compound. Null means
     * no source produced data.
     */
    @Nullable
    public static CompoundTag resolveStructureNBT(ItemStack stack) {
        String captureId = getCaptureId(stack);
        if (!captureId.isEmpty()) {
            CompoundTag nbt = CaptureManager.loadCapture(captureId);
            if (nbt != null) return nbt;
        }
        CompoundTag embedded = getEmbeddedStructureNBT(stack);
        if (embedded != null) return embedded;
        String name = getTemplateName(stack);
        if (!name.isEmpty()) {
            StructureTemplate template = PrefabTemplateManager.getInstance().loadTemplate(name);
            if (template != null) return template.m_74618_(new CompoundTag());
        }
        return null;
    }

    /**
     * Embedding also marks the stack as captured and copies the size from the data's size list
     * when it has three or more entries.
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
     * Removes the structure source and the source type. The template name, size and state stay, so
     * hasAnyStructure can still be true through the template name.
     */
    public static void clearStructureData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        tag.m_128473_(TAG_CAPTURE_ID);
        tag.m_128473_(TAG_STRUCTURE_DATA);
        tag.m_128473_(TAG_SOURCE_TYPE);
    }

    /**
     * Alias that does exactly what clearStructureData does.
     */
    public static void clearEmbeddedStructure(ItemStack stack) {
        clearStructureData(stack);
    }

    // ---- Factory methods ----

    public static ItemStack createEmpty(Item item) {
        // One-item stack with TAG_STATE set explicitly to EMPTY's value.
        ItemStack stack = new ItemStack(item, 1);
        stack.m_41784_().m_128405_(TAG_STATE, BlueprintState.EMPTY.getValue());
        return stack;
    }

    /**
     * Delegates with no custom display name.
     */
    public static ItemStack createReady(Item item, String templateName) {
        return createReady(item, templateName, null);
    }

    /**
     * Builds a READY stack. Rarity comes from the template manager; the size is filled only when
     * the template loads, so sizes otherwise read 0. An empty custom name is not stored.
     */
    public static ItemStack createReady(Item item, String templateName, @Nullable String customDisplayName) {
        ItemStack stack = new ItemStack(item, 1);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_STATE, BlueprintState.READY.getValue());
        tag.m_128359_(TAG_TEMPLATE_NAME, templateName);
        PrefabRarity rarity =
                PrefabTemplateManager.getInstance().getRarity(templateName);
        tag.m_128359_(TAG_RARITY, rarity.getSerializedName());
        // Store dimensions from template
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

    /**
     * Non-empty stacks combine a state key with the effective name styled by rarity; a stack in
     * any other case gets the empty key.
     */
    @Override
    public Component m_7626_(ItemStack stack) {
        BlueprintState state = getState(stack);
        if (state != BlueprintState.EMPTY) {
            Component displayComponent = getEffectiveDisplayComponent(stack);
            if (displayComponent != Component.m_237119_()) {
                PrefabRarity rarity = getEffectivePrefabRarity(stack);
                Component base = switch (state) {
                    case READY -> Component.m_237115_("item.goeticlegacy.prefab_blueprint.ready");
                    case DEPLOYED -> Component.m_237115_("item.goeticlegacy.prefab_blueprint.deployed");
                    default -> Component.m_237115_("item.goeticlegacy.prefab_blueprint.ready");
                };
                // Produces "<state text> - <name>", where only the name part carries the rarity
                // styling.
                return base.m_6881_().m_7220_(Component.m_237113_(" - ")).m_7220_(rarity.applyTo(displayComponent));
            }
        }
        return Component.m_237115_("item.goeticlegacy.prefab_blueprint.empty");
    }

    /**
     * The rarity line appears only when a template name is set. The state section follows, then
     * the capture id if any, then starter hints.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        BlueprintState state = getState(stack);

        String templateName = getTemplateName(stack);
        if (!templateName.isEmpty()) {
            var rarity = getEffectivePrefabRarity(stack);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.rarity", rarity.getDisplayName()).m_130940_(ChatFormatting.GRAY));
        }

        switch (state) {
            case READY -> {
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.template", getEffectiveDisplayComponent(stack)).m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.ready").m_130940_(ChatFormatting.GOLD));
            }
            case DEPLOYED -> {
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.template", getEffectiveDisplayComponent(stack)).m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.deployed").m_130940_(ChatFormatting.GOLD));
                // The position line is skipped when neither the cache nor NBT holds a deploy
                // position.
                BlockPos pos = getDeployPos(stack);
                if (pos != null) {
                    tooltip.add(Component.m_237113_("  " + pos.m_123344_()).m_130940_(ChatFormatting.GOLD));
                }
            }
            case EMPTY -> {
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.blueprint_empty").m_130940_(ChatFormatting.GOLD));
            }
        }

        String captureId = getCaptureId(stack);
        if (!captureId.isEmpty()) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.prefab.capture_id", captureId).m_130940_(ChatFormatting.DARK_GRAY));
        }

        // Starter item hint
        if (isStarter(stack)) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.starter_hint")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.prefab.starter_rotate_hint")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }

    /**
     * Returns true only for DEPLOYED stacks, whose state may come from the cache.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return getState(stack) == BlueprintState.DEPLOYED;
    }

    /**
     * Maps the state to a float: EMPTY 0, READY 0.5, DEPLOYED 1. The level, entity and seed are
     * not read.
     */
    public static float getModelPredicate(ItemStack stack, @Nullable ClientLevel level,
                                           @Nullable LivingEntity entity, int seed) {
        return switch (getState(stack)) {
            case EMPTY -> 0.0f;
            case READY -> 0.5f;
            case DEPLOYED -> 1.0f;
        };
    }

    // ---- Starter item: charge-up deploy ----

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // The bow animation applies only to a starter in READY state; every other stack keeps the
        // default.
        return isStarter(stack) && getState(stack) == BlueprintState.READY
                ? UseAnim.BOW : super.m_6164_(stack);
    }

    /**
     * A ready starter takes STARTER_CHARGE_TIME ticks to use; this length is also the base for the
     * particle timing in m_5929_.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        return isStarter(stack) && getState(stack) == BlueprintState.READY
                ? STARTER_CHARGE_TIME : super.m_8105_(stack);
    }

    /**
     * Only a ready starter reacts; other stacks return the m_19098_ result unchanged. The target
     * is worked out on both sides, so the client preview and the server's stored target come from
     * the same ray.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!isStarter(stack) || getState(stack) != BlueprintState.READY) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // Compute target position from look direction
        BlockPos target;
        // Casts 20 blocks from the player. On a block hit, the target is the position offset from
        // the hit block by the hit face; otherwise it is the point 10 blocks along the look vector
        // from the eye.
        HitResult hit = player.m_19907_(20.0, 1.0f, false);
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            target = ((BlockHitResult) hit).m_82425_().m_121945_(((BlockHitResult) hit).m_82434_());
        } else {
            Vec3 look = player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0f));
            target = BlockPos.m_274446_(look);
        }

        // The server refuses while PrefabStructureDeployer reports an active job for this player.
        // Otherwise it stores the target before starting the use, so m_5922_ can read it back.
        if (!world.f_46443_) {
            // Server: check job state then store target and start charging
            if (PrefabStructureDeployer.hasActiveJob(player)) {
                player.m_5661_(
                        Component.m_237115_("message.goeticlegacy.prefab.job_in_progress"), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            storeStarterCharge(stack, target);
            player.m_6672_(hand);
        } else {
            // Client: set golden box position and send preview packet to server
            BlockTargetRenderer.setGoldenBoxPos(target);
            String tpl = getTemplateName(stack);
            if (!tpl.isEmpty()) {
                ModNetwork.INSTANCE.sendToServer(
                        new PacketStarterPreview(
                                tpl, target, player.m_146908_()));
            }
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Runs only on the client-side branch and only for starters. Elapsed ticks are
     * STARTER_CHARGE_TIME minus remainingTicks, and smoke spawns every fourth tick: remaining 36
     * gives 4 and spawns, remaining 40 gives 0 and does not.
     */
    @Override
    public void m_5929_(Level world, LivingEntity entity, ItemStack stack, int remainingTicks) {
        if (!world.f_46443_ || !isStarter(stack)) return;
        int chargeTime = STARTER_CHARGE_TIME - remainingTicks;
        if (chargeTime > 0 && chargeTime % 4 == 0) {
            // The x and z positions are jittered by up to 0.3 blocks around the entity, and the y
            // position is 0.5 above the bounding box top.
            double x = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;
            double y = entity.m_20191_().f_82292_ + 0.5;
            double z = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;
            world.m_7106_(new MagicSmokeParticleOption(
                            0xCC88FF, 0x5A32A3, 30, 0.25f, -0.03f),
                    x, y, z, 0, 0, 0);
        }
    }

    /**
     * Server side, players and starters only. The stored target is cleared before deploying, so a
     * deploy that returns early does not leave a stale target for the next use.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity entity) {
        if (!world.f_46443_ && entity instanceof Player player && isStarter(stack)) {
            BlockPos target = getStarterCharge(stack);
            clearStarterCharge(stack);
            if (target != null) {
                deployStarter(player, stack, target);
            }
        }
        return stack;
    }

    /**
     * An interrupted use on the server drops the stored target so a later use cannot deploy at an
     * old position.
     */
    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity entity, int remainingTicks) {
        if (!world.f_46443_) {
            clearStarterCharge(stack);
        }
    }

    // ---- Starter deploy helper ----

    private static void deployStarter(Player player, ItemStack stack, BlockPos target) {
        // Needs a ServerPlayer and a template name. The template comes from the starter loader,
        // not the general template manager, and a missing one only sends a message.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        ServerLevel world = serverPlayer.m_284548_();

        String tpl = getTemplateName(stack);
        if (tpl.isEmpty()) return;

        StructureTemplate template = PrefabTemplateManager.loadStarterTemplate(tpl);
        if (template == null) {
            player.m_5661_(
                    Component.m_237110_("message.goeticlegacy.prefab.template_not_found", tpl), true);
            return;
        }

        // The placement rotation is taken from the player's yaw, and the stack's facing,
        // defaulting to SOUTH, gives the separate self rotation passed to the deployer.
        Rotation placementRot = PacketStarterPreview.getRotationFromYaw(player.m_146908_());
        Rotation selfRot = StructureRotationHelper.facingToRotation(getFacing(stack));
        placementRot.m_55952_(selfRot);
        Vec3i size = template.m_163801_();
        // The origin is shifted from the aimed block by the template's x and z size using the
        // placement rotation, so the target falls at the front middle of the footprint.
        BlockPos origin = PacketStarterPreview.applyFrontMiddleOffset(target, placementRot, size.m_123341_(), size.m_123343_());

        CompoundTag nbt = template.m_74618_(new CompoundTag());
        // A negative result means failure; zero or more counts as a started deploy.
        int result = PrefabStructureDeployer.deployAnimatedFromNBT(nbt, size, world, origin, player, placementRot,
                            selfRot, tpl, stack, null, true);

        // On success a one-use stack shrinks by one, and an empty PacketPrefabPreviewData is sent
        // to the same player.
        if (result >= 0) {
            if (isOneUse(stack)) {
                stack.m_41774_(1);
            }
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new PacketPrefabPreviewData());
        } else {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.deploy_failed"), true);
        }
    }

    // ---- NBT helpers for charge target ----

    private static void storeStarterCharge(ItemStack stack, BlockPos pos) {
        // Stores the target as three ints under the private charge keys; the tag is created if
        // missing.
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_SCHARGE_X, pos.m_123341_());
        tag.m_128405_(TAG_SCHARGE_Y, pos.m_123342_());
        tag.m_128405_(TAG_SCHARGE_Z, pos.m_123343_());
    }

    /**
     * Presence is decided by the X key alone; Y and Z are read as stored, and a missing one reads
     * as 0.
     */
    @Nullable
    private static BlockPos getStarterCharge(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_SCHARGE_X)) {
            return new BlockPos(
                    tag.m_128451_(TAG_SCHARGE_X),
                    tag.m_128451_(TAG_SCHARGE_Y),
                    tag.m_128451_(TAG_SCHARGE_Z));
        }
        return null;
    }

    /**
     * Removes all three keys; a stack without a tag is left as is.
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
