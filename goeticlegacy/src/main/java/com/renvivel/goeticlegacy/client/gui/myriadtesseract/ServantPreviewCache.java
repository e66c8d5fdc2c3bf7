/*
 * Lazily builds and caches servant previews for the entries of a myriad item stack, keyed by owner
 * index and entry key. Before each lookup, the whole cache is dropped if the stack's tag hash or
 * the client level has changed. Addresses that resolve to nothing return null and are not cached.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class ServantPreviewCache {

    private record CacheKey(int ownerIndex, String entryKey) {}

    private final Map<CacheKey, ServantPreview> previews = new HashMap<>();

    /**
     * Starts different from 0, the hash used for a missing tag, so the first lookup always
     * rebuilds.
     */
    private int tagHash = Integer.MIN_VALUE;
    private Object level;

    public ServantPreview get(ItemStack myriad, int row, int column) {
        refreshIfNeeded(myriad);
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(myriad, new MyriadAddress(row, column));
        EsotericTesseractAdapter.Entry entry = resolved == null
                ? null
                : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) {
            return null;
        }
        CacheKey key = new CacheKey(resolved.ownerIndex(), entry.key());
        // A preview is created only on the first request for a key. Later requests return the same
        // object until the cache is cleared.
        return previews.computeIfAbsent(key, ignored -> ServantPreview.create(entry.data()));
    }

    public void clear() {
        previews.clear();
        tagHash = Integer.MIN_VALUE;
        level = null;
    }

    private void refreshIfNeeded(ItemStack myriad) {
        Object currentLevel = Minecraft.m_91087_().f_91073_;
        int currentHash = myriad.m_41783_() == null ? 0 : myriad.m_41783_().hashCode();
        // The level is compared by reference, so switching worlds clears the cache even when the
        // tag is unchanged.
        if (currentHash != tagHash || currentLevel != level) {
            previews.clear();
            tagHash = currentHash;
            level = currentLevel;
        }
    }
}
