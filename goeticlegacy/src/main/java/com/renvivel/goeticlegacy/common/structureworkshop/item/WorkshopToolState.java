/*
 * Keeps the structure-workshop tool's editing state in an item stack's tag under fixed keys: the
 * chosen mode, a two-corner selection with confirm and anchor stages, project identity and cell
 * size, runtime and publication status compounds, and cached summaries. Readers check for a
 * missing tag or key and fall back to a default, such as null, an empty compound, "Untitled
 * Structure" or cell size 32. Writers take the stack's tag without a null check and then call
 * dirty. Most stack methods have a CompoundTag overload so that several fields can be changed
 * together, as loadProject and newModule do.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.item;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopPublicationSettings;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class WorkshopToolState {
  public static final String TAG_MODE = "WorkshopMode";
  public static final String TAG_POS_1 = "WorkshopPos1";
  public static final String TAG_POS_2 = "WorkshopPos2";
  public static final String TAG_SELECTION_CONFIRMED = "WorkshopSelectionConfirmed";
  public static final String TAG_ANCHOR = "WorkshopAnchor";
  public static final String TAG_PROJECT = "WorkshopProjectName";
  public static final String TAG_PROJECT_ID = "WorkshopProjectId";
  public static final String TAG_CELL_SIZE = "WorkshopCellSize";
  public static final String TAG_RUNTIME_STATUS = "WorkshopRuntimeStatus";
  public static final String TAG_PUBLICATION = "WorkshopPublication";
  public static final String TAG_ROOM_SLOT_ANCHOR = "WorkshopRoomSlotAnchor";
  public static final String TAG_ROOM_SUMMARY = "WorkshopRoomSummary";
  public static final String TAG_COMPOSITION_PREVIEW = "WorkshopCompositionPreview";
  public static final String TAG_CONNECTOR_TARGET = "WorkshopConnectorTarget";
  public static final String TAG_CONNECTOR_FACING = "WorkshopConnectorFacing";
  public static final String TAG_CONNECTOR_SUMMARY = "WorkshopConnectorSummary";
  public static final String TAG_PROJECT_CATALOG = "WorkshopProjectCatalog";

  private WorkshopToolState() {}

  /**
   * Modes are stored by ordinal, so reordering or inserting constants changes the meaning of modes
   * already saved on items.
   */
  public enum Mode {
    SELECT,
    ANCHOR,
    LOOT_1,
    LOOT_2,
    LOOT_3,
    CLEAR_MARKER,
    SLICE_VIEW,
    CHECK,
    ROOM_SLOT,
    CONNECTOR,
    CONNECTOR_FACING;

    /**
     * Clamps the id into 0..10 instead of throwing. A stored -5 reads as SELECT and 20 reads as
     * CONNECTOR_FACING.
     */
    public static Mode byId(int id) {
      return values()[Math.max(0, Math.min(values().length - 1, id))];
    }
  }

  public static Mode mode(ItemStack stack) {
    return mode(stack.m_41784_());
  }

  public static Mode mode(CompoundTag tag) {
    return Mode.byId(tag.m_128451_(TAG_MODE));
  }

  public static void setMode(ItemStack stack, Mode mode) {
    setMode(stack.m_41784_(), mode);
    dirty(stack);
  }

  public static void setMode(CompoundTag tag, Mode mode) {
    tag.m_128405_(TAG_MODE, mode.ordinal());
  }

  public static String projectName(ItemStack stack) {
    return projectName(stack.m_41784_());
  }

  public static String projectName(CompoundTag tag) {
    String value = tag.m_128461_(TAG_PROJECT);
    // A blank stored value reads the same as the default name, so callers never get an empty
    // title.
    return value.isBlank() ? "Untitled Structure" : value;
  }

  public static void setProjectName(ItemStack stack, String name) {
    setProjectName(stack.m_41784_(), name);
    dirty(stack);
  }

  public static void setProjectName(CompoundTag tag, String name) {
    // Null becomes empty and surrounding whitespace is removed. An empty result stores the default
    // name, and anything longer than 64 characters is cut. "  Tower  " stores "Tower"; a
    // 70-character name keeps its first 64.
    String clean = name == null ? "" : name.strip();
    tag.m_128359_(
        TAG_PROJECT,
        clean.isEmpty() ? "Untitled Structure" : clean.substring(0, Math.min(64, clean.length())));
  }

  @Nullable
  public static UUID projectId(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag != null && tag.m_128403_(TAG_PROJECT_ID) ? tag.m_128342_(TAG_PROJECT_ID) : null;
  }

  public static void setProjectId(ItemStack stack, UUID id) {
    stack.m_41784_().m_128362_(TAG_PROJECT_ID, id);
    dirty(stack);
  }

  /**
   * Restores a saved project as an already confirmed selection, with min and max as the two
   * corners. It drops room-slot and connector picks from the previous project but leaves runtime
   * status, publication and mode untouched. cellSize is written unchecked; cellSize() reads any
   * value other than 16, 32 or 64 as 32.
   */
  public static void loadProject(
      ItemStack stack, UUID id, String name, BlockPos min, BlockPos max, BlockPos anchor,
      int cellSize) {
    CompoundTag tag = stack.m_41784_();
    tag.m_128362_(TAG_PROJECT_ID, id);
    setProjectName(tag, name);
    tag.m_128365_(TAG_POS_1, NbtUtils.m_129224_(min));
    tag.m_128365_(TAG_POS_2, NbtUtils.m_129224_(max));
    tag.m_128379_(TAG_SELECTION_CONFIRMED, true);
    tag.m_128365_(TAG_ANCHOR, NbtUtils.m_129224_(anchor));
    tag.m_128405_(TAG_CELL_SIZE, cellSize);
    tag.m_128473_(TAG_ROOM_SLOT_ANCHOR);
    tag.m_128473_(TAG_CONNECTOR_TARGET);
    tag.m_128473_(TAG_CONNECTOR_FACING);
    dirty(stack);
  }

  public static void newModule(ItemStack stack) {
    newModule(stack.m_41784_());
    dirty(stack);
  }

  /**
   * Resets to a fresh untitled module in SELECT mode. Cell size and the project catalog are
   * deliberately not removed, so they carry over to the next module.
   */
  public static void newModule(CompoundTag tag) {
    tag.m_128473_(TAG_PROJECT_ID);
    tag.m_128359_(TAG_PROJECT, "Untitled Structure");
    clearSelection(tag);
    tag.m_128473_(TAG_RUNTIME_STATUS);
    tag.m_128473_(TAG_PUBLICATION);
    tag.m_128473_(TAG_ROOM_SLOT_ANCHOR);
    tag.m_128473_(TAG_ROOM_SUMMARY);
    tag.m_128473_(TAG_COMPOSITION_PREVIEW);
    tag.m_128473_(TAG_CONNECTOR_TARGET);
    tag.m_128473_(TAG_CONNECTOR_FACING);
    tag.m_128473_(TAG_CONNECTOR_SUMMARY);
    setMode(tag, Mode.SELECT);
  }

  public static int cellSize(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    int size = tag == null ? 0 : tag.m_128451_(TAG_CELL_SIZE);
    // Only 16, 32 and 64 are accepted, so a stack without a tag, or with any other stored value
    // such as 0 or 48, reports 32.
    return size == 16 || size == 32 || size == 64 ? size : 32;
  }

  public static void setCellSize(ItemStack stack, int cellSize) {
    // Rejects other sizes rather than storing them, matching the values the reader accepts.
    if (cellSize != 16 && cellSize != 32 && cellSize != 64) {
      throw new IllegalArgumentException("cell size");
    }
    stack.m_41784_().m_128405_(TAG_CELL_SIZE, cellSize);
    dirty(stack);
  }

  public static void setRuntimeStatus(
      ItemStack stack, String phase, int current, int total, int conflicts, String error) {
    setRuntimeStatus(stack.m_41784_(), phase, current, total, conflicts, error);
    dirty(stack);
  }

  public static void setRuntimeStatus(
      CompoundTag owner, String phase, int current, int total, int conflicts, String error) {
    // Builds a new compound, so any details added by setRuntimeDetails are discarded whenever the
    // status is replaced. A null error is stored as an empty string.
    CompoundTag status = new CompoundTag();
    status.m_128359_("Phase", phase);
    status.m_128405_("Current", current);
    status.m_128405_("Total", total);
    status.m_128405_("Conflicts", conflicts);
    status.m_128359_("Error", error == null ? "" : error);
    owner.m_128365_(TAG_RUNTIME_STATUS, status);
  }

  public static CompoundTag runtimeStatus(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    // 10 is the NBT compound type id, so a key holding another type is treated as absent.
    return tag != null && tag.m_128425_(TAG_RUNTIME_STATUS, 10)
        ? tag.m_128469_(TAG_RUNTIME_STATUS)
        : new CompoundTag();
  }

  public static void setPublicationState(
      ItemStack stack, WorkshopPublicationSettings settings, String status, String message,
      String packName, boolean reopenRequired) {
    // Settings are saved first and the status fields are layered on top of the same compound. Null
    // strings become empty.
    CompoundTag tag = settings.save();
    tag.m_128359_("Status", status == null ? "" : status);
    tag.m_128359_("Message", message == null ? "" : message);
    tag.m_128359_("PackName", packName == null ? "" : packName);
    tag.m_128379_("ReopenRequired", reopenRequired);
    stack.m_41784_().m_128365_(TAG_PUBLICATION, tag);
    dirty(stack);
  }

  public static void setPublicationSettings(ItemStack stack, WorkshopPublicationSettings settings) {
    // Only the pack name survives from the previous publication state. Status returns to
    // PUBLICATION_DRAFT and the message and reopen flag are cleared, because new settings
    // invalidate any earlier result.
    CompoundTag current = publicationState(stack).m_6426_();
    CompoundTag tag = settings.save();
    tag.m_128359_("Status", "PUBLICATION_DRAFT");
    tag.m_128359_("Message", "");
    tag.m_128359_("PackName", current.m_128461_("PackName"));
    tag.m_128379_("ReopenRequired", false);
    stack.m_41784_().m_128365_(TAG_PUBLICATION, tag);
    dirty(stack);
  }

  public static CompoundTag publicationState(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag != null && tag.m_128425_(TAG_PUBLICATION, 10)
        ? tag.m_128469_(TAG_PUBLICATION)
        : new CompoundTag();
  }

  @Nullable
  public static WorkshopPublicationSettings publicationSettings(ItemStack stack) {
    CompoundTag tag = publicationState(stack);
    // Empty means nothing was ever published or saved. A compound that
    // WorkshopPublicationSettings.load rejects with IllegalArgumentException is also reported as
    // null, not thrown.
    if (tag.m_128456_()) {
      return null;
    }
    try {
      return WorkshopPublicationSettings.load(tag);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  public static void clearPublicationState(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    if (tag != null) {
      tag.m_128473_(TAG_PUBLICATION);
      dirty(stack);
    }
  }

  public static void setRuntimeDetails(
      ItemStack stack, String sourceDimension, BlockPos localAnchor, int[] size,
      @Nullable String validationDimension, @Nullable BlockPos validationTarget,
      @Nullable String rotation, boolean validationCleaned) {
    // Starts from the current status so that Phase, Current, Total, Conflicts and Error are kept
    // alongside the new details.
    CompoundTag details = runtimeStatus(stack).m_6426_();
    details.m_128359_("SourceDimension", sourceDimension);
    details.m_128365_("LocalAnchor", NbtUtils.m_129224_(localAnchor));
    details.m_128385_("Size", size);
    // The validation keys are written only as a complete set. If any of dimension, target or
    // rotation is null, all four are removed, so stale values from an earlier validation cannot
    // mix with new ones.
    if (validationDimension != null && validationTarget != null && rotation != null) {
      details.m_128359_("ValidationDimension", validationDimension);
      details.m_128365_("ValidationTarget", NbtUtils.m_129224_(validationTarget));
      details.m_128359_("Rotation", rotation);
      details.m_128379_("ValidationCleaned", validationCleaned);
    } else {
      details.m_128473_("ValidationDimension");
      details.m_128473_("ValidationTarget");
      details.m_128473_("Rotation");
      details.m_128473_("ValidationCleaned");
    }
    stack.m_41784_().m_128365_(TAG_RUNTIME_STATUS, details);
    dirty(stack);
  }

  public static void markInputsDirty(ItemStack stack) {
    // Replaces the whole status, which also drops any runtime details, so edited inputs show as an
    // unbuilt draft.
    setRuntimeStatus(stack, "DRAFT", 0, 0, 0, "");
  }

  @Nullable public static BlockPos pos1(ItemStack stack) { return readPos(stack, TAG_POS_1); }
  @Nullable public static BlockPos pos2(ItemStack stack) { return readPos(stack, TAG_POS_2); }
  @Nullable public static BlockPos anchor(ItemStack stack) {
    return readPos(stack, TAG_ANCHOR);
  }
  @Nullable public static BlockPos roomSlotAnchor(ItemStack stack) {
    return readPos(stack, TAG_ROOM_SLOT_ANCHOR);
  }

  @Nullable public static BlockPos connectorTarget(ItemStack stack) {
    return readPos(stack, TAG_CONNECTOR_TARGET);
  }

  @Nullable public static Direction connectorFacing(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag == null ? null : Direction.m_122402_(tag.m_128461_(TAG_CONNECTOR_FACING));
  }

  /**
   * An anchor counts as confirmation even when the flag is absent, because the anchor stage
   * follows confirmation.
   */
  public static boolean selectionConfirmed(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag != null
        && (tag.m_128471_(TAG_SELECTION_CONFIRMED) || tag.m_128441_(TAG_ANCHOR));
  }

  public static void setPos1(ItemStack stack, BlockPos pos) {
    setSelectionCorner(stack, TAG_POS_1, pos);
  }

  public static void setPos2(ItemStack stack, BlockPos pos) {
    setSelectionCorner(stack, TAG_POS_2, pos);
  }

  /**
   * Moving either corner invalidates the later stages, so confirmation and the anchor are removed
   * and must be redone.
   */
  private static void setSelectionCorner(ItemStack stack, String key, BlockPos pos) {
    CompoundTag tag = stack.m_41784_();
    tag.m_128365_(key, NbtUtils.m_129224_(pos));
    tag.m_128473_(TAG_SELECTION_CONFIRMED);
    tag.m_128473_(TAG_ANCHOR);
    dirty(stack);
  }

  public static void confirmSelection(ItemStack stack) {
    // Both corners must exist. Confirmation does not check their distance or size.
    if (bounds(stack) == null) {
      throw new IllegalStateException("selection required");
    }
    stack.m_41784_().m_128379_(TAG_SELECTION_CONFIRMED, true);
    dirty(stack);
  }

  public static void setAnchor(ItemStack stack, BlockPos pos) {
    stack.m_41784_().m_128365_(TAG_ANCHOR, NbtUtils.m_129224_(pos));
    dirty(stack);
  }

  public static void setRoomSlotAnchor(ItemStack stack, BlockPos pos) {
    stack.m_41784_().m_128365_(TAG_ROOM_SLOT_ANCHOR, NbtUtils.m_129224_(pos));
    dirty(stack);
  }

  public static void setConnectorTarget(ItemStack stack, BlockPos pos, Direction facing) {
    CompoundTag tag = stack.m_41784_();
    tag.m_128365_(TAG_CONNECTOR_TARGET, NbtUtils.m_129224_(pos));
    // Facing is stored by name and parsed back by connectorFacing.
    tag.m_128359_(TAG_CONNECTOR_FACING, facing.m_122433_());
    dirty(stack);
  }

  public static void clearSelection(ItemStack stack) {
    clearSelection(stack.m_41784_());
    dirty(stack);
  }

  public static void clearSelection(CompoundTag tag) {
    tag.m_128473_(TAG_POS_1);
    tag.m_128473_(TAG_POS_2);
    tag.m_128473_(TAG_SELECTION_CONFIRMED);
    tag.m_128473_(TAG_ANCHOR);
  }

  /** Removes the most recently set selection stage; returns false when nothing is left to undo. */
  public static boolean undoSelection(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    if (tag != null && undoSelection(tag)) {
      dirty(stack);
      return true;
    }
    return false;
  }

  /**
   * Stages are pos1, then pos2, then confirmation, then anchor, and each call removes the latest
   * stage present. With both corners and confirmation set, the first call removes confirmation,
   * the next removes pos2, and a fifth call on a fully set selection returns false.
   */
  public static boolean undoSelection(CompoundTag tag) {
    if (tag.m_128441_(TAG_ANCHOR)) {
      tag.m_128473_(TAG_ANCHOR);
    } else if (tag.m_128471_(TAG_SELECTION_CONFIRMED)) {
      tag.m_128473_(TAG_SELECTION_CONFIRMED);
    } else if (tag.m_128441_(TAG_POS_2)) {
      tag.m_128473_(TAG_POS_2);
    } else if (tag.m_128441_(TAG_POS_1)) {
      tag.m_128473_(TAG_POS_1);
    } else {
      return false;
    }
    return true;
  }

  public static void clearRoomSlotAnchor(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    if (tag != null) {
      tag.m_128473_(TAG_ROOM_SLOT_ANCHOR);
    }
  }

  public static void clearConnectorTarget(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    if (tag == null) {
      return;
    }
    tag.m_128473_(TAG_CONNECTOR_TARGET);
    tag.m_128473_(TAG_CONNECTOR_FACING);
    dirty(stack);
  }

  public static CompoundTag connectorSummary(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag != null && tag.m_128425_(TAG_CONNECTOR_SUMMARY, 10)
        ? tag.m_128469_(TAG_CONNECTOR_SUMMARY)
        : new CompoundTag();
  }

  public static void setConnectorSummary(ItemStack stack, CompoundTag summary) {
    CompoundTag tag = stack.m_41784_();
    // A null or empty summary removes the key, so connectorSummary then returns a fresh empty
    // compound rather than a stored empty one.
    if (summary == null || summary.m_128456_()) {
      tag.m_128473_(TAG_CONNECTOR_SUMMARY);
    } else {
      tag.m_128365_(TAG_CONNECTOR_SUMMARY, summary.m_6426_());
    }
    dirty(stack);
  }

  public static CompoundTag projectCatalog(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag != null && tag.m_128425_(TAG_PROJECT_CATALOG, 10)
        ? tag.m_128469_(TAG_PROJECT_CATALOG)
        : new CompoundTag();
  }

  public static void setProjectCatalog(ItemStack stack, CompoundTag catalog) {
    stack.m_41784_().m_128365_(TAG_PROJECT_CATALOG, catalog.m_6426_());
    dirty(stack);
  }

  public static void clearEditorCaches(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    // Returns early when neither cache is present, so the stack is not marked dirty for a no-op.
    if (tag == null
        || !tag.m_128441_(TAG_PROJECT_CATALOG) && !tag.m_128441_(TAG_CONNECTOR_SUMMARY)) {
      return;
    }
    tag.m_128473_(TAG_PROJECT_CATALOG);
    tag.m_128473_(TAG_CONNECTOR_SUMMARY);
    dirty(stack);
  }

  public static CompoundTag roomSummary(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag != null && tag.m_128425_(TAG_ROOM_SUMMARY, 10)
        ? tag.m_128469_(TAG_ROOM_SUMMARY)
        : new CompoundTag();
  }

  public static void setRoomSummary(ItemStack stack, CompoundTag summary) {
    CompoundTag tag = stack.m_41784_();
    // A null or empty summary removes the key instead of storing an empty compound.
    if (summary == null || summary.m_128456_()) {
      tag.m_128473_(TAG_ROOM_SUMMARY);
    } else {
      tag.m_128365_(TAG_ROOM_SUMMARY, summary.m_6426_());
    }
    dirty(stack);
  }

  public static CompoundTag compositionPreview(ItemStack stack) {
    CompoundTag tag = stack.m_41783_();
    return tag != null && tag.m_128425_(TAG_COMPOSITION_PREVIEW, 10)
        ? tag.m_128469_(TAG_COMPOSITION_PREVIEW)
        : new CompoundTag();
  }

  public static void setCompositionPreview(ItemStack stack, CompoundTag preview) {
    CompoundTag tag = stack.m_41784_();
    // A null or empty preview removes the key instead of storing it.
    if (preview == null || preview.m_128456_()) {
      tag.m_128473_(TAG_COMPOSITION_PREVIEW);
    } else {
      tag.m_128365_(TAG_COMPOSITION_PREVIEW, preview.m_6426_());
    }
    dirty(stack);
  }

  @Nullable
  public static AABB bounds(ItemStack stack) {
    BlockPos first = pos1(stack);
    BlockPos second = pos2(stack);
    if (first == null || second == null) {
      return null;
    }
    // Corners are inclusive block positions in any order, so the box takes each axis's minimum and
    // adds 1 to each maximum. Corners (5,64,2) and (3,70,2) give a box from (3,64,2) to (6,71,3),
    // which is 3 by 7 by 1 blocks.
    return new AABB(
        Math.min(first.m_123341_(), second.m_123341_()),
        Math.min(first.m_123342_(), second.m_123342_()),
        Math.min(first.m_123343_(), second.m_123343_()),
        Math.max(first.m_123341_(), second.m_123341_()) + 1,
        Math.max(first.m_123342_(), second.m_123342_()) + 1,
        Math.max(first.m_123343_(), second.m_123343_()) + 1);
  }

  public static boolean contains(ItemStack stack, BlockPos pos) {
    AABB box = bounds(stack);
    // Tests the block's centre point, so edge blocks count as inside. Block (3,64,2) is checked at
    // (3.5,64.5,2.5) against the box above.
    return box != null
        && box.m_82393_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
  }

  @Nullable
  private static BlockPos readPos(ItemStack stack, String key) {
    CompoundTag tag = stack.m_41783_();
    // A key missing or holding a non-compound type gives null rather than a default position.
    return tag != null && tag.m_128425_(key, 10)
        ? NbtUtils.m_129239_(tag.m_128469_(key))
        : null;
  }

  public static void dirty(ItemStack stack) {}
}
