/*
 * Holds the per-blueprint record kept by BlueprintSavedData: its lifecycle state, the deploy
 * position and dimension, two rotations, the footprint size, the source type and template name,
 * and an optional display name and owner. fromTag and toTag convert the record to and from a tag,
 * and fromTag also accepts older tags that carry a single Rotation. The setters let
 * BlueprintSavedData.retract reset the placement fields in place. refreshItemStack copies the
 * record onto an item stack and folds both rotations into one facing.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

public class DeployState {
	private static final String TAG_STATE = "State";
	private static final String TAG_DEPLOY_POS = "DeployPos";
	private static final String TAG_DEPLOY_DIM = "DeployDim";
	private static final String TAG_ROTATION_OLD = "Rotation"; // 兼容旧数据
	private static final String TAG_PLACEMENT_ROT = "PlacementRot";
	private static final String TAG_SELF_ROT = "SelfRot";
	private static final String TAG_SIZE_X = "SizeX";
	private static final String TAG_SIZE_Y = "SizeY";
	private static final String TAG_SIZE_Z = "SizeZ";
	private static final String TAG_SOURCE_TYPE = "SourceType";
	private static final String TAG_TEMPLATE_NAME = "TemplateName";
	private static final String TAG_DISPLAY_NAME = "DisplayName";
	private static final String TAG_OWNER_UUID = "OwnerUUID";

	private PrefabBlueprintItem.BlueprintState state;
	/**
	 * Null whenever the blueprint is not deployed: ready creates the record with it null, and
	 * retract clears it together with deployDim.
	 */
	@Nullable
	private BlockPos deployPos;
	@Nullable
	private ResourceKey<Level> deployDim;
	/**
	 * Combined with selfRot by getCombinedRotation; both are NONE after retract or ready.
	 */
	private Rotation placementRot;
	private Rotation selfRot;
	private int sizeX;
	private int sizeY;
	private int sizeZ;
	/**
	 * BlueprintSavedData.ready sets this to "captured" with an empty templateName; deploy stores
	 * whatever its caller passes.
	 */
	private String sourceType;
	private String templateName;
	@Nullable
	private String displayName;
	@Nullable
	private UUID ownerUUID;

	public DeployState(PrefabBlueprintItem.BlueprintState state, @Nullable BlockPos deployPos,
					   @Nullable ResourceKey<Level> deployDim, Rotation placementRot, Rotation selfRot,
					   int sizeX, int sizeY, int sizeZ, String sourceType, String templateName,
					   @Nullable String displayName, @Nullable UUID ownerUUID) {
		this.state = state;
		this.deployPos = deployPos;
		this.deployDim = deployDim;
		this.placementRot = placementRot;
		this.selfRot = selfRot;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.sizeZ = sizeZ;
		this.sourceType = sourceType;
		this.templateName = templateName;
		this.displayName = displayName;
		this.ownerUUID = ownerUUID;
	}

	// ===== NBT 序列化 =====

	public static DeployState fromTag(CompoundTag tag) {
		PrefabBlueprintItem.BlueprintState state = PrefabBlueprintItem.BlueprintState.fromValue(
			tag.m_128451_(TAG_STATE));
		// Position and dimension are read only when their tags exist and are null otherwise,
		// matching toTag, which skips them when they are null.
		BlockPos deployPos = tag.m_128441_(TAG_DEPLOY_POS)
			? NbtUtils.m_129239_(tag.m_128469_(TAG_DEPLOY_POS)) : null;
		ResourceKey<Level> deployDim = tag.m_128441_(TAG_DEPLOY_DIM)
			? ResourceKey.m_135785_(Registries.f_256858_,
				ResourceLocation.parse(tag.m_128461_(TAG_DEPLOY_DIM))) : null;

		// 兼容旧数据：旧版本无 PlacementRot/SelfRot，读取 Rotation 作为 placementRot
		Rotation placementRot;
		Rotation selfRot;
		// There are three cases. Tags from toTag always have PlacementRot, and a missing SelfRot
		// means NONE. Old tags with only Rotation use it as the placement rotation with NONE as
		// self. Tags with neither get NONE for both. Rotation.valueOf throws
		// IllegalArgumentException for a name that is not a Rotation constant.
		if (tag.m_128441_(TAG_PLACEMENT_ROT)) {
			placementRot = Rotation.valueOf(tag.m_128461_(TAG_PLACEMENT_ROT));
			selfRot = tag.m_128441_(TAG_SELF_ROT)
				? Rotation.valueOf(tag.m_128461_(TAG_SELF_ROT)) : Rotation.NONE;
		} else if (tag.m_128441_(TAG_ROTATION_OLD)) {
			placementRot = Rotation.valueOf(tag.m_128461_(TAG_ROTATION_OLD));
			selfRot = Rotation.NONE;
		} else {
			placementRot = Rotation.NONE;
			selfRot = Rotation.NONE;
		}

		// Sizes, source type and template name are read without presence checks, unlike the
		// nullable fields above.
		int sizeX = tag.m_128451_(TAG_SIZE_X);
		int sizeY = tag.m_128451_(TAG_SIZE_Y);
		int sizeZ = tag.m_128451_(TAG_SIZE_Z);
		String sourceType = tag.m_128461_(TAG_SOURCE_TYPE);
		String templateName = tag.m_128461_(TAG_TEMPLATE_NAME);
		String displayName = tag.m_128441_(TAG_DISPLAY_NAME)
			? tag.m_128461_(TAG_DISPLAY_NAME) : null;
		UUID ownerUUID = tag.m_128441_(TAG_OWNER_UUID)
			? tag.m_128342_(TAG_OWNER_UUID) : null;
		return new DeployState(state, deployPos, deployDim, placementRot, selfRot,
			sizeX, sizeY, sizeZ, sourceType, templateName, displayName, ownerUUID);
	}

	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		// Every field except the four nullable ones and SelfRot is always written, so the
		// unchecked reads in fromTag find them.
		tag.m_128405_(TAG_STATE, state.getValue());
		if (deployPos != null) {
			tag.m_128365_(TAG_DEPLOY_POS, NbtUtils.m_129224_(deployPos));
		}
		if (deployDim != null) {
			tag.m_128359_(TAG_DEPLOY_DIM, deployDim.m_135782_().toString());
		}
		// PlacementRot is written even when it is NONE, so re-reading always takes the first
		// branch of fromTag, and the old Rotation tag is never produced.
		tag.m_128359_(TAG_PLACEMENT_ROT, placementRot.name());
		// A NONE self rotation is left out; fromTag supplies NONE when the tag is missing, so the
		// round trip keeps the value.
		if (selfRot != Rotation.NONE) {
			tag.m_128359_(TAG_SELF_ROT, selfRot.name());
		}
		tag.m_128405_(TAG_SIZE_X, sizeX);
		tag.m_128405_(TAG_SIZE_Y, sizeY);
		tag.m_128405_(TAG_SIZE_Z, sizeZ);
		tag.m_128359_(TAG_SOURCE_TYPE, sourceType);
		tag.m_128359_(TAG_TEMPLATE_NAME, templateName);
		if (displayName != null) {
			tag.m_128359_(TAG_DISPLAY_NAME, displayName);
		}
		if (ownerUUID != null) {
			tag.m_128362_(TAG_OWNER_UUID, ownerUUID);
		}
		return tag;
	}

	// ===== Getters =====

	public PrefabBlueprintItem.BlueprintState getState() {
		return state;
	}

	@Nullable
	public BlockPos getDeployPos() {
		return deployPos;
	}

	@Nullable
	public ResourceKey<Level> getDeployDim() {
		return deployDim;
	}

	public Rotation getPlacementRot() {
		return placementRot;
	}

	public Rotation getSelfRot() {
		return selfRot;
	}

	/** placementRot + selfRot 的组合旋转 */
	public Rotation getCombinedRotation() {
		return placementRot.m_55952_(selfRot);
	}

	public int getSizeX() {
		return sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}

	public int getSizeZ() {
		return sizeZ;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getTemplateName() {
		return templateName;
	}

	@Nullable
	public String getDisplayName() {
		return displayName;
	}

	@Nullable
	public UUID getOwnerUUID() {
		return ownerUUID;
	}

	// ===== Setters =====

	public void setState(PrefabBlueprintItem.BlueprintState state) {
		// The setters change only this object; BlueprintSavedData.retract calls m_77762_ itself
		// after using them.
		this.state = state;
	}

	public void setDeployPos(@Nullable BlockPos pos) {
		this.deployPos = pos;
	}

	public void setDeployDim(@Nullable ResourceKey<Level> dim) {
		this.deployDim = dim;
	}

	public void setPlacementRot(Rotation placementRot) {
		this.placementRot = placementRot;
	}

	public void setSelfRot(Rotation selfRot) {
		this.selfRot = selfRot;
	}

	// ===== ItemStack 刷新 =====

	/**
	 * 将此 DeployState 数据同步到物品的 NBT 中。
	 */
	public void refreshItemStack(PrefabBlueprintItem item, ItemStack stack) {
		PrefabBlueprintItem.setState(stack, state);
		// Position and dimension are passed on even when null, as they are after retract.
		PrefabBlueprintItem.setDeployPos(stack, deployPos);
		PrefabBlueprintItem.setDeployDim(stack, deployDim);
		// ItemStack 的 Facing NBT 使用组合旋转
		Rotation totalRot = getCombinedRotation();
		// The stack holds only one facing, derived from both rotations together, so it cannot tell
		// placementRot and selfRot apart.
		PrefabBlueprintItem.setFacing(stack,
			StructureRotationHelper.rotationToFacing(totalRot));
		PrefabBlueprintItem.setSize(stack, sizeX, sizeY, sizeZ);
		// The name is written only when present, so a null displayName leaves whatever name the
		// stack already has.
		if (displayName != null) {
			PrefabBlueprintItem.setDisplayName(stack, displayName);
		}
	}
}
