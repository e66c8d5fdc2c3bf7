/*
 * Maps a flat grid of rows of eight columns onto up to four storage owners: the tesseract's own
 * InternalTesseract compound and up to three attached extension tesseracts. Each owner gets
 * rowsPerOwner rows, sized from the adapter's capacity, so a global row splits into an owner index
 * and a local row. resolve and resolveOwner return a Resolved view over the owner's tag, whose
 * commit writes edits back. The active-row helpers keep activeRow, activeOwner and activeLocalRow
 * consistent and skip rows of absent owners.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class MyriadStorageResolver
{
    public static final int OWNER_COUNT = 4;

    private MyriadStorageResolver()
    {
    }

    public static int ownerCapacity()
    {
        return EsotericTesseractAdapter.capacity();
    }

    public static int rowsPerOwner()
    {
        // Ceiling division by the 8 columns: for example, capacity 20 gives (20 + 7) / 8 = 3 rows.
        // There is at least one row even when capacity is 0 or less.
        return Math.max(1, (ownerCapacity() + 8 - 1) / 8);
    }

    public static int maxRows()
    {
        return rowsPerOwner() * OWNER_COUNT;
    }

    public static int displayRowCount(ItemStack tesseract)
    {
        // The rows shown run through the last present extension, including empty gaps before it.
        // For example, if only extension 1 is present, lastOwner is 2 and three owners' worth of
        // rows are shown.
        int lastOwner = 0;
        for (int index = 0; index < 3; index++)
        {
            if (EsotericTesseractAdapter.isTesseract(MyriadTesseractItem.getExtension(tesseract, index)))
            {
                lastOwner = index + 1;
            }
        }
        return (lastOwner + 1) * rowsPerOwner();
    }

    public static Resolved resolve(ItemStack tesseract, MyriadAddress address)
    {
        if (!(tesseract.getItem() instanceof MyriadTesseractItem) || address.globalRow() >= maxRows())
        {
            return null;
        }
        // For example, with 3 rows per owner and capacity 20, global row 4 column 5 gives owner 1,
        // local row 1, local slot 13. Column 7 on local row 2 would give slot 23, which is past
        // capacity and yields null.
        int ownerIndex = address.globalRow() / rowsPerOwner();
        int rowInOwner = address.globalRow() % rowsPerOwner();
        int localSlot = rowInOwner * 8 + address.column();
        if (localSlot >= ownerCapacity())
        {
            return null;
        }
        return resolveOwner(tesseract, ownerIndex, address, localSlot);
    }

    public static Resolved resolveOwner(ItemStack tesseract, int ownerIndex)
    {
        if (!(tesseract.getItem() instanceof MyriadTesseractItem)
                || ownerIndex < 0 || ownerIndex >= OWNER_COUNT)
        {
            return null;
        }
        // Addresses the owner's first row, column 0, local slot 0.
        return resolveOwner(tesseract, ownerIndex, new MyriadAddress(ownerIndex * rowsPerOwner(), 0), 0);
    }

    private static Resolved resolveOwner(ItemStack tesseract, int ownerIndex,
                                        MyriadAddress address, int localSlot)
    {
        // Owner 0 is the tesseract's own internal storage; the others are attached extensions.
        if (ownerIndex == 0)
        {
            // When InternalTesseract is absent, getCompound returns a new detached compound, so
            // edits persist only through commit.
            CompoundTag storage = tesseract.getOrCreateTag().getCompound("InternalTesseract");
            return new Resolved(tesseract, tesseract, storage, address, localSlot, 0, true, -1);
        }
        // Owners 1-3 map to extension indices 0-2; a missing or non-tesseract extension yields
        // null.
        int extensionIndex = ownerIndex - 1;
        ItemStack owner = MyriadTesseractItem.getExtension(tesseract, extensionIndex);
        if (!EsotericTesseractAdapter.isTesseract(owner))
        {
            return null;
        }
        return new Resolved(tesseract, owner, owner.getOrCreateTag(), address,
                localSlot, ownerIndex, false, extensionIndex);
    }

    /**
     * Inverse of resolve: for example, owner 2 and local slot 13 with 3 rows per owner give row 6
     * + 1 = 7, column 5.
     */
    public static MyriadAddress addressFor(int ownerIndex, int localSlot)
    {
        if (ownerIndex < 0 || ownerIndex >= OWNER_COUNT
                || localSlot < 0 || localSlot >= ownerCapacity())
        {
            return null;
        }
        return new MyriadAddress(
                ownerIndex * rowsPerOwner() + localSlot / 8,
                localSlot % 8);
    }

    public static boolean rowExists(ItemStack tesseract, int row)
    {
        if (row < 0 || row >= maxRows())
        {
            return false;
        }
        int ownerIndex = row / rowsPerOwner();
        // Rows of the internal owner always exist; other rows exist only while their extension is
        // attached.
        return ownerIndex == 0
                || EsotericTesseractAdapter.isTesseract(MyriadTesseractItem.getExtension(tesseract, ownerIndex - 1));
    }

    public static List<Integer> availableRows(ItemStack tesseract)
    {
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < maxRows(); row++)
        {
            if (rowExists(tesseract, row))
            {
                rows.add(row);
            }
        }
        return rows;
    }

    public static int normalizeActiveRow(ItemStack tesseract)
    {
        CompoundTag tag = tesseract.getOrCreateTag();
        // Prefers the owner/local-row pair and falls back to activeRow. A row whose owner is gone
        // resets to 0, and the result is written back in all three keys.
        int row = tag.contains("activeOwner", Tag.TAG_INT)
                && tag.contains("activeLocalRow", Tag.TAG_INT)
                ? tag.getInt("activeOwner") * rowsPerOwner() + tag.getInt("activeLocalRow")
                : tag.getInt("activeRow");
        if (!rowExists(tesseract, row))
        {
            row = 0;
        }
        setActiveRow(tesseract, row);
        return row;
    }

    public static boolean setActiveRow(ItemStack tesseract, int row)
    {
        if (!rowExists(tesseract, row))
        {
            return false;
        }
        CompoundTag tag = tesseract.getOrCreateTag();
        tag.putInt("activeRow", row);
        tag.putInt("activeOwner", row / rowsPerOwner());
        tag.putInt("activeLocalRow", row % rowsPerOwner());
        return true;
    }

    public static int cycleRow(ItemStack tesseract, int direction)
    {
        List<Integer> rows = availableRows(tesseract);
        int active = normalizeActiveRow(tesseract);
        // An active row not found in the list counts as index 0. signum turns any positive
        // direction into one step forward, and floorMod wraps around, so index 0 with direction -1
        // goes to the last row. Row 0 always exists, so the list is never empty.
        int index = Math.max(0, rows.indexOf(active));
        int next = rows.get(Math.floorMod(index + Integer.signum(direction), rows.size()));
        setActiveRow(tesseract, next);
        return next;
    }

    public record Resolved(ItemStack myriad, ItemStack ownerStack, CompoundTag storage,
                           MyriadAddress address, int localSlot, int ownerIndex,
                           boolean internal, int extensionIndex)
    {
        public int ownerFirstRow()
        {
            return ownerIndex * rowsPerOwner();
        }

        public void commit()
        {
            // The internal case stores the compound back on the main stack. An extension has its
            // whole tag replaced and is then stored back into the tesseract through setExtension.
            if (internal)
            {
                myriad.getOrCreateTag().put("InternalTesseract", storage);
            }
            else
            {
                ownerStack.setTag(storage);
                MyriadTesseractItem.setExtension(myriad, extensionIndex, ownerStack);
            }
        }
    }
}
