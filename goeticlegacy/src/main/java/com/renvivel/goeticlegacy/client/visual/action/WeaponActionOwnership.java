package com.renvivel.goeticlegacy.client.visual.action;

import com.renvivel.goeticlegacy.common.item.GoldenBookItem;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Shared compatibility predicates for the public animation API and vanilla-hand renderer. */
public final class WeaponActionOwnership {
    /** The only Punchy release with which manual hand rendering stays enabled. */
    public static final String PUNCHY_VERSION = "2.8b";

    private WeaponActionOwnership() {}

    public enum Hands { VANILLA, CUSTOM, MISSING, UNKNOWN }
    /** Conservatively fail closed unless Ysm definitively reports a vanilla hand rig. */
    public static boolean allowVanillaRig(Hands hands) { return hands == Hands.VANILLA; }

    /** Manual hand rendering is allowed without Punchy or with the supported Punchy version. */
    public static boolean allowHandOverride(String punchyVersion) {
        // Exact string match only; any other Punchy version, newer ones included, disables manual
        // hand rendering.
        return punchyVersion == null || PUNCHY_VERSION.equals(punchyVersion);
    }

    /** Whether the stack holds one of the mod's animated weapons. */
    public static boolean customWeapon(ItemStack stack) {
        // GoldenBookItem counts for Punchy release, though the animation sampler never reports it.
        return stack != null && (stack.m_41720_() instanceof SpearItem
                || stack.m_41720_() instanceof GalesWakeItem || stack.m_41720_() instanceof GoldenBookItem);
    }

    /** Whether Punchy should release the given hand; a null hand means the main hand. */
    public static boolean releasePunchy(Player player, InteractionHand hand) {
        return player != null && customWeapon(player.m_21120_(
                hand == null ? InteractionHand.MAIN_HAND : hand));
    }
}
