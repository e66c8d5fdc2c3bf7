/*
 * Captures an Apostle boss's title number and display name, serialized as JSON, so a lantern soul
 * can store them and later rebuild them. sample reads both from a live server-side Apostle, and
 * write nests them under ApostleIdentity inside a soul tag. read accepts only a LanternSoul
 * compound of version 1 and the apostle kind, with every field of the exact tag type. All three
 * paths go through valid, which bounds the title to 0..11 and the name length to 8192 and requires
 * the JSON to parse.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.boss.Apostle;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public record LanternSoulApostleIdentity(int title, String nameJson) {
    private static final String KEY = "ApostleIdentity";
    /**
     * The length is checked before parsing, so oversized text never reaches the JSON parser.
     */
    private static final int MAX_NAME = 8192;

    @Nullable
    public static LanternSoulApostleIdentity sample(LivingEntity victim) {
        // Returns null on the client and for any entity that isn't an Apostle.
        if (!(victim instanceof Apostle) || victim.m_9236_().f_46443_) {
            return null;
        }
        int title = ((Apostle) victim).getTitleNumber();
        String name = Component.Serializer.m_130703_(victim.m_5446_().m_6881_());
        return valid(title, name) ? new LanternSoulApostleIdentity(title, name) : null;
    }

    public void write(CompoundTag soul) {
        // Throws rather than storing bad data, because the record constructor itself runs no
        // checks.
        if (!valid(title, nameJson)) {
            throw new IllegalArgumentException("invalid native apostle identity");
        }
        CompoundTag identity = new CompoundTag();
        identity.m_128405_("Version", 1);
        identity.m_128405_("Title", title);
        identity.m_128359_("Name", nameJson);
        soul.m_128365_(KEY, identity);
    }

    // NBT tag type ids: 10 = compound, 3 = int, 8 = string
    public static Optional<LanternSoulApostleIdentity> read(@Nullable CompoundTag stackTag) {
        // Expects the whole stack tag holding a LanternSoul compound, which is one level above the
        // soul tag that write is given.
        if (stackTag == null || !stackTag.m_128425_("LanternSoul", 10)) {
            return Optional.empty();
        }
        CompoundTag soul = stackTag.m_128469_("LanternSoul");
        if (!soul.m_128425_("Version", 3) || soul.m_128451_("Version") != 1 || !soul.m_128425_("Kind", 8)
            || !LanternSoulKind.APOSTLE.id().toString().equals(soul.m_128461_("Kind"))
            || !soul.m_128425_(KEY, 10)) {
            return Optional.empty();
        }
        CompoundTag identity = soul.m_128469_(KEY);
        if (!identity.m_128425_("Version", 3) || identity.m_128451_("Version") != 1
            || !identity.m_128425_("Title", 3) || !identity.m_128425_("Name", 8)) {
            return Optional.empty();
        }
        int title = identity.m_128451_("Title");
        String name = identity.m_128461_("Name");
        return valid(title, name) ? Optional.of(new LanternSoulApostleIdentity(title, name)) : Optional.empty();
    }

    public Component displayName() {
        return Component.Serializer.m_130701_(nameJson);
    }

    public Component titleName() {
        // Builds a translation key from the number; for example, title 3 gives title.goety.3.
        return Component.m_237115_("title.goety." + title);
    }

    /**
     * A parse that throws or returns null both make the name invalid.
     */
    private static boolean valid(int title, String name) {
        if (title < 0 || title > 11 || name == null || name.isEmpty()
            || name.length() > MAX_NAME) {
            return false;
        }
        try {
            return Component.Serializer.m_130701_(name) != null;
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
