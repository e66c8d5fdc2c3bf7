package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Lantern soul bonuses for Goety golem servants. Armor and toughness are kept as attribute
 * modifiers under the two fixed ids below, and each value is set to a desired state instead of
 * being accumulated.
 */
public final class LanternSoulRedstoneEffects {

    public static final ResourceLocation SOUL = new ResourceLocation("goeticlegacy", "redstone_golem");
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "lantern_soul/redstone_golem");

    private static final Set<ResourceLocation> TYPES = Set.of(
            new ResourceLocation("goety", "redstone_golem"),
            new ResourceLocation("goety", "grave_golem"),
            new ResourceLocation("goety", "squall_golem"),
            new ResourceLocation("goety", "ice_golem")
    );

    // Distinct fixed ids per layer so the armor and toughness modifications coexist; each stamps
    // its own fixed id with ADDITION and removes only that id, so no servant accumulates stacks.
    private static final UUID ARMOR = UUID.fromString("1b3305d1-2fba-44cb-a911-5dc5ce606061");
    private static final UUID TOUGHNESS = UUID.fromString("1b3305d1-2fba-44cb-a911-5dc5ce606062");

    private LanternSoulRedstoneEffects() {
    }

    public static boolean isSoul(LanternSoulKind kind) {
        return SOUL.equals(kind.id());
    }

    public static boolean matches(LivingEntity servant) {
        // Only IServant entities whose registered type is one of the four TYPES entries qualify.
        return servant instanceof IServant && TYPES.contains(ForgeRegistries.ENTITY_TYPES.getKey(servant.m_6095_()));
    }

    public static double bonus(boolean health, boolean corrected) {
        // Picks one of four config values: health or damage first, then corrected or standard.
        return Config.read(health
                ? (corrected ? Config.LANTERN_SOULS.redstoneCorrectedHealth : Config.LANTERN_SOULS.redstoneHealth)
                : (corrected ? Config.LANTERN_SOULS.redstoneCorrectedDamage : Config.LANTERN_SOULS.redstoneDamage));
    }

    /**
     * Recomputes this servant's armor and toughness from its owner's current active-soul state, so
     * the effectiveness stage tracks the live correction toggle in <em>both</em> directions.
     * <p>
     * Set-to-desired-state: a modifier is stamped only while the effect is active; otherwise the
     * soul's own modifier is removed, leaving the servant entity's other modifiers untouched.
     */
    public static void refresh(LivingEntity servant) {
        if (servant.m_9236_().f_46443_) {
            return;
        }
        // The tier stays 0 when the servant fails matches or the check on this line, when its
        // owner is not a ServerPlayer, or when no active soul is this one. Tier 0 removes both
        // modifiers.
        int tier = 0; // 0 = off, 1 = standard, 2 = corrected
        ServantAttackAttribution owner = matches(servant) && servant.m_6084_() ? ServantAttackAttribution.of(servant) : null;
        if (owner != null && owner.owner() instanceof ServerPlayer player) {
            // Only the first active soul with this id is read, and its correction toggle decides
            // between tier 2 and tier 1.
            LanternSoulCarrierPolicy.ActiveSoul soul = LanternSoulCarrierPolicy.active(player).stream()
                    .filter(s -> isSoul(s.kind()))
                    .findFirst()
                    .orElse(null);
            if (soul != null) {
                tier = soul.context().correctionEnabled(CORRECTION) ? 2 : 1;
            }
        }
        set(servant, Attributes.f_22284_, ARMOR, tier == 0
                ? 0.0
                : Config.<Double>read(tier == 2 ? Config.LANTERN_SOULS.redstoneCorrectedArmor : Config.LANTERN_SOULS.redstoneArmor));
        set(servant, Attributes.f_22285_, TOUGHNESS, tier == 0
                ? 0.0
                : Config.<Double>read(tier == 2 ? Config.LANTERN_SOULS.redstoneCorrectedToughness : Config.LANTERN_SOULS.redstoneToughness));
    }

    /**
     * Strips both modifiers whatever the owner's state, the same result as refresh at tier 0.
     */
    public static void clear(LivingEntity servant) {
        set(servant, Attributes.f_22284_, ARMOR, 0.0);
        set(servant, Attributes.f_22285_, TOUGHNESS, 0.0);
    }

    /** Set-to-desired-state for this soul's own id, leaving every other modifier untouched. */
    private static void set(LivingEntity entity, Attribute type, UUID id, double amount) {
        AttributeInstance attribute = entity.m_21051_(type);
        if (attribute == null) {
            return;
        }
        AttributeModifier before = attribute.m_22111_(id);
        // Returns early when nothing would change: there is no modifier and nothing to add, or the
        // existing one already has this amount with ADDITION. This avoids a remove and re-add on
        // every refresh.
        if (before == null && amount <= 0.0 || before != null && before.m_22218_() == amount && before.m_22217_() == AttributeModifier.Operation.ADDITION) {
            return;
        }
        // The id is removed first so the add never meets an existing modifier with the same id.
        attribute.m_22120_(id);
        // An amount of zero or less leaves no modifier behind.
        if (amount > 0.0) {
            attribute.m_22118_(new AttributeModifier(id, "goeticlegacy:lantern_soul/redstone_golem", amount, AttributeModifier.Operation.ADDITION));
        }
    }
}
