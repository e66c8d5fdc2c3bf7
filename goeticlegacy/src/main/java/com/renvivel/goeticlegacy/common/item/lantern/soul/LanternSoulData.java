/*
 * Reads and builds the LanternSoul compound stored on a vessel item's tag. read accepts a tag only
 * when the phylactery policy classes it as SOUL, it holds a VesselId, and the soul compound has
 * Version 1 and a parseable Kind. A GENERIC soul also needs a readable snapshot. itemName and
 * canReceive rest on the same checks, one for display and one for accepting a new soul.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class LanternSoulData {
    private LanternSoulData() {}
    public static final String TAG_SOUL = "LanternSoul";
    public static final String TAG_VESSEL_ID = "VesselId";
    /**
     * Any other stored Version makes read return empty.
     */
    public static final int VERSION = 1;

    public static Optional<LanternSoulKind> read(@Nullable CompoundTag data, long gameTime) {
        if (data == null || PhylacteryContentPolicy.content(data, gameTime) != PhylacteryContentPolicy.Content.SOUL
                || !data.m_128403_(TAG_VESSEL_ID) || !data.m_128425_(TAG_SOUL, 10)) return Optional.empty();
        var soul = data.m_128469_(TAG_SOUL);
        // Version must be an int tag (type 3) and Kind a string tag (type 8).
        if (!soul.m_128425_("Version", 3) || soul.m_128451_("Version") != VERSION
                || !soul.m_128425_("Kind", 8)) return Optional.empty();
        return LanternSoulKind.parse(soul.m_128461_("Kind"))
                .filter(kind -> kind != LanternSoulKind.GENERIC
                        || LanternSoulGenericSnapshot.read(soul).isPresent());
    }

    @Nullable public static UUID vesselId(@Nullable CompoundTag data) { return data != null && data.m_128403_(TAG_VESSEL_ID) ? data.m_128342_(TAG_VESSEL_ID) : null; }
    public static Component itemName(ItemStack stack, Component emptyName, String key) {
        // Reads with game time 0. Any stack that read rejects shows emptyName.
        LanternSoulKind kind = read(stack.m_41783_(), 0L).orElse(null);
        if (kind == null) return emptyName;
        // A generic soul is named after the captured entity's type. If the snapshot or the
        // registry lookup fails, emptyName is used rather than a kind label.
        if (kind == LanternSoulKind.GENERIC) {
            LanternSoulGenericSnapshot snapshot = LanternSoulGenericSnapshot.read(stack.m_41783_()
                    .m_128469_(TAG_SOUL)).orElse(null);
            EntityType<?> type = snapshot == null ? null
                    : ForgeRegistries.ENTITY_TYPES.getValue(snapshot.source());
            return type == null ? emptyName : Component.m_237110_(key, type.m_20676_());
        }
        // APOSTLE uses its stored identity name when present, else a fixed key. Every other kind
        // builds its key from its id path: a path x gives lantern.tooltip.final.name.x.
        Component specific = kind == LanternSoulKind.APOSTLE
                ? LanternSoulApostleIdentity.read(stack.m_41783_()).map(LanternSoulApostleIdentity::displayName)
                        .orElse(Component.m_237115_("lantern.tooltip.final.name.apostle"))
                : Component.m_237115_("lantern.tooltip.final.name." + kind.id().m_135815_());
        return Component.m_237110_(key, specific);
    }

    public static boolean canReceive(@Nullable CompoundTag data, long gameTime) {
        // A vessel can receive a soul only when no LanternSoul key exists at all, even an
        // unreadable one, and the policy reports EMPTY. Null data passes the first check and is
        // left to the policy.
        return (data == null || !data.m_128441_(TAG_SOUL))
                && PhylacteryContentPolicy.content(data, gameTime) == PhylacteryContentPolicy.Content.EMPTY;
    }

    /**
     * Package-private base for soul payloads. Callers such as the generic snapshot add their own
     * fields to it.
     */
    static CompoundTag payload(LanternSoulKind kind) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("Version", VERSION);
        data.m_128359_("Kind", kind.id().toString());
        return data;
    }
}
