/*
 * Describes one required material as a serialized item tag with Count removed, plus a positive
 * amount. The constructor copies and normalises the tag, and rejects it when count is not positive
 * or when the id entry is not type 8, does not parse as a location, or is minecraft:air.
 * identity() hands out copies, so the stored tag stays unchanged. matches, sameData and identityOf
 * all compare tags after stripping Count, and merge sums amounts per equal identity in first-seen
 * order.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record ConstructionItemRequirement(CompoundTag identity, int count) {
    public ConstructionItemRequirement {
        // Copying before removing Count leaves the caller's tag untouched.
        identity = identity.m_6426_();
        identity.m_128473_("Count");
        if (!identity.m_128425_("id", 8) || ResourceLocation.m_135820_(identity.m_128461_("id")) == null
                || identity.m_128461_("id").equals("minecraft:air") || count <= 0) {
            throw new IllegalArgumentException("Invalid construction item requirement");
        }
    }

    public CompoundTag identity() { return identity.m_6426_(); }
    public String itemId() { return identity.m_128461_("id"); }

    /** Compares the exact item identity, ignoring the stack count. */
    public boolean matches(CompoundTag serialized) { return identity.equals(identityOf(serialized)); }

    /**
     * save and load round-trip through the Item and Amount keys; load rejects tags whose keys are
     * not of types 10 and 3.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128365_("Item", identity());
        tag.m_128405_("Amount", count);
        return tag;
    }

    public static ConstructionItemRequirement load(CompoundTag tag) {
        if (!tag.m_128425_("Item", 10) || !tag.m_128425_("Amount", 3))
            throw new IllegalArgumentException("Invalid saved construction requirement");
        return new ConstructionItemRequirement(tag.m_128469_("Item"), tag.m_128451_("Amount"));
    }

    public static ConstructionItemRequirement fromStack(CompoundTag serialized) {
        // The amount comes from the stack's Count, which must be type 1 and positive; for example,
        // Count 16 gives a requirement of 16 whose identity has no Count.
        if (!serialized.m_128425_("Count", 1) || serialized.m_128445_("Count") <= 0)
            throw new IllegalArgumentException("Invalid captured item count");
        return new ConstructionItemRequirement(serialized, serialized.m_128445_("Count"));
    }

    public static CompoundTag identityOf(CompoundTag serialized) {
        var identity = serialized.m_6426_();
        identity.m_128473_("Count");
        return identity;
    }

    public static boolean sameData(CompoundTag first, CompoundTag second) {
        return identityOf(first).equals(identityOf(second));
    }

    public static List<ConstructionItemRequirement> merge(
            Collection<ConstructionItemRequirement> requirements) {
        // CompoundTag keys compare by content, so requirements with equal identities collapse into
        // one entry; amounts add with addExact, which throws on overflow.
        var counts = new LinkedHashMap<CompoundTag, Integer>();
        for (var requirement : requirements)
            counts.merge(requirement.identity(), requirement.count(), Math::addExact);
        return counts.entrySet().stream()
                .map(entry -> new ConstructionItemRequirement(entry.getKey(), entry.getValue()))
                .toList();
    }
}
