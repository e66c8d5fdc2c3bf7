/*
 * Holds a loot-container marker placed in a workshop structure: the replaced container's block
 * state and block entity NBT, plus a loot tier. configure records these, cycleTier steps the tier,
 * and saving writes them under the Workshop keys that MarkerResolutionPass reads to restore the
 * original container. Getters return copies, so edits to a returned tag never reach the stored
 * one.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.marker;

import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class StructureWorkshopMarkerBlockEntity extends BlockEntity {

    /**
     * MarkerResolutionPass accepts only this value, so a saved marker with another schema fails
     * resolution.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String TAG_SCHEMA = "WorkshopMarkerSchema";
    public static final String TAG_TYPE = "WorkshopMarkerType";
    public static final String TAG_TIER = "WorkshopLootTier";
    public static final String TAG_ORIGINAL_STATE = "WorkshopOriginalState";
    public static final String TAG_ORIGINAL_BLOCK_ENTITY = "WorkshopOriginalBlockEntity";
    public static final String TYPE_LOOT_CONTAINER = "loot_container";

    private CompoundTag originalState = new CompoundTag();
    private CompoundTag originalBlockEntity = new CompoundTag();
    private LootTier lootTier = LootTier.TIER_1;

    public StructureWorkshopMarkerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STRUCTURE_WORKSHOP_MARKER.get(), pos, state);
    }

    /**
     * The block state is stored in its NBT form, a name plus properties. Resolution compares that
     * form against palette entries.
     */
    public void configure(BlockState state, CompoundTag blockEntity, LootTier tier) {
        this.originalState = NbtUtils.m_129202_(state);
        this.originalBlockEntity = blockEntity.m_6426_();
        this.lootTier = tier;
        this.m_6596_();
    }

    public CompoundTag originalState() {
        return originalState.m_6426_();
    }

    public CompoundTag originalBlockEntity() {
        return originalBlockEntity.m_6426_();
    }

    public LootTier lootTier() {
        return lootTier;
    }

    public void cycleTier() {
        this.lootTier = lootTier.next();
        this.m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Schema and type are constants written on every save and are not stored as fields, so
        // loading does not read them back.
        tag.m_128405_(TAG_SCHEMA, SCHEMA_VERSION);
        tag.m_128359_(TAG_TYPE, TYPE_LOOT_CONTAINER);
        tag.m_128405_(TAG_TIER, lootTier.value());
        tag.m_128365_(TAG_ORIGINAL_STATE, originalState.m_6426_());
        tag.m_128365_(TAG_ORIGINAL_BLOCK_ENTITY, originalBlockEntity.m_6426_());
    }

    /**
     * A missing original key loads as an empty compound. An unknown or missing tier number falls
     * back to TIER_1 instead of failing the load, while resolution throws on it.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.originalState = tag.m_128469_(TAG_ORIGINAL_STATE).m_6426_();
        this.originalBlockEntity = tag.m_128469_(TAG_ORIGINAL_BLOCK_ENTITY).m_6426_();
        try {
            this.lootTier = LootTier.fromValue(tag.m_128451_(TAG_TIER));
        } catch (IllegalArgumentException ignored) {
            this.lootTier = LootTier.TIER_1;
        }
    }
}
