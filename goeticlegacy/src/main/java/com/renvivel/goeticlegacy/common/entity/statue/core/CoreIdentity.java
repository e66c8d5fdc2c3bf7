/*
 * Identity stamped on statue items and block entities, tying them to one ledger world, asset and
 * nonce. save writes a version-1 tag, and read returns empty unless the version is 1 and all three
 * UUIDs are present.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record CoreIdentity(UUID world, UUID asset, UUID nonce) {
    public static final String KEY = "StatueCoreSource";

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128362_("World", world);
        tag.m_128362_("Asset", asset);
        tag.m_128362_("Nonce", nonce);
        return tag;
    }

    public static Optional<CoreIdentity> read(CompoundTag tag) {
        if (tag.m_128451_("Version") != 1 || !tag.m_128403_("World") || !tag.m_128403_("Asset") || !tag.m_128403_("Nonce")) {
            return Optional.empty();
        }
        return Optional.of(new CoreIdentity(tag.m_128342_("World"), tag.m_128342_("Asset"), tag.m_128342_("Nonce")));
    }
}
