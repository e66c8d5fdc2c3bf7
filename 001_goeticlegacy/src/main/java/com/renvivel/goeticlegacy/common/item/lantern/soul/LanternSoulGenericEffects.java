/*
 * Keeps four additive attribute modifiers on a player in step with the first active GENERIC soul
 * the player carries. refresh reads that soul's stored snapshot, scales each value by the health
 * or combat ratio, and writes or removes a modifier under a fixed UUID per attribute. With no
 * usable soul every amount is 0, so any existing modifiers are removed. Repeated calls leave
 * unchanged amounts alone, so refresh can be called often.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Attribute modifiers granted to the owner by a carried generic soul. */
public final class LanternSoulGenericEffects {
    public static final ResourceLocation CAPTURE_SIGNAL = new ResourceLocation("goeticlegacy",
            "generic_soul_captured");
    private static final UUID HEALTH = UUID.fromString("7b41421e-5c8c-42f5-a4bc-4e468158b8da");
    private static final UUID DAMAGE = UUID.fromString("594cc92b-4585-45be-846f-31c05cbab7da");
    private static final UUID ARMOR = UUID.fromString("84023d16-caa3-4b3d-86ec-bcbd8dd05375");
    private static final UUID TOUGHNESS = UUID.fromString("15b90a47-f352-4805-bcd4-935a21473ef9");

    private LanternSoulGenericEffects() {}

    public static void refresh(ServerPlayer player) {
        if (!player.f_8924_.m_18695_()) return;
        LanternSoulGenericSnapshot snapshot = null; boolean corrected = false;
        // Only the first GENERIC source is used, so a second carried generic soul adds nothing. If
        // its tag fails to parse, snapshot stays null and all four modifiers are cleared.
        for (var active : LanternSoulCarrierPolicy.active(player)) if (active.kind() == LanternSoulKind.GENERIC) {
            snapshot = LanternSoulGenericSnapshot.read(active.context().stack().m_41783_().m_128469_(LanternSoulData.TAG_SOUL)).orElse(null);
            corrected = active.context().correctionEnabled(LanternSoulKind.GENERIC.correction()); break;
        }
        // Worked example: stored health 20 with correction gives 20 * 0.10 = 2.0; armor 8 without
        // correction gives 8 * 0.25 = 2.0.
        boolean health = update(player.m_21051_(Attributes.f_22276_), HEALTH,
                snapshot == null ? 0.0 : snapshot.health() * LanternSoulGenericSnapshot.healthRatio(corrected), true);
        update(player.m_21051_(Attributes.f_22281_), DAMAGE,
                snapshot == null ? 0.0 : snapshot.damage() * LanternSoulGenericSnapshot.combatRatio(corrected), false);
        update(player.m_21051_(Attributes.f_22284_), ARMOR,
                snapshot == null ? 0.0 : snapshot.armor() * LanternSoulGenericSnapshot.combatRatio(corrected), false);
        update(player.m_21051_(Attributes.f_22285_), TOUGHNESS,
                snapshot == null ? 0.0 : snapshot.toughness() * LanternSoulGenericSnapshot.combatRatio(corrected), false);
        // Runs only when the health modifier actually changed. It then lowers m_21223_ to m_21233_
        // so the player never sits above the new cap.
        if (health && player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /**
     * Returns true only when a modifier was removed or replaced. An old modifier with the same
     * UUID, the same amount and ADDITION is kept as is. Otherwise the old one is removed and a new
     * one is added only for a positive amount, so zero or negative amounts just clear it. load
     * picks m_22125_ instead of m_22118_, and only the health call sets it.
     */
    private static boolean update(AttributeInstance attribute,
                                  UUID id, double amount, boolean load) {
        if (attribute == null) return false;
        var old = attribute.m_22111_(id); if (old == null && amount == 0) return false;
        if (amount > 0 && old != null && old.m_22218_() == amount
                && old.m_22217_() == AttributeModifier.Operation.ADDITION) return false;
        if (old != null) attribute.m_22120_(id);
        if (amount > 0) {
            var modifier = new AttributeModifier(id, "goeticlegacy:lantern_soul/generic", amount,
                    AttributeModifier.Operation.ADDITION);
            if (load) attribute.m_22125_(modifier); else attribute.m_22118_(modifier);
        }
        return true;
    }
}
