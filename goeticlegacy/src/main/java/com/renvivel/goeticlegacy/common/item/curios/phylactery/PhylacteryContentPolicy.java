/*
 * Keeps a lantern's servant use and soul use apart by classifying its tag as empty, servant, soul
 * or conflicting. Servant content comes from pact state and several body, projection and storage
 * markers, soul content comes from the LanternContent string, and any overlap or odd mix gives
 * CONFLICT. A soul is reserved only on a dark alloy lantern that is the player's primary vessel
 * instance and whose tag is empty once stale confirmations have expired.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** 灯笼内容（仆从 / 灵魂）互斥策略。 */
public final class PhylacteryContentPolicy {
    public static final String TAG_CONTENT = "LanternContent";
    public static final String TAG_SOUL = "LanternSoul";

    public enum Content { EMPTY, SERVANT, SOUL, CONFLICT }

    private PhylacteryContentPolicy() {
    }

    public static Content content(@Nullable CompoundTag tag, long gameTime) {
        if (tag == null) return Content.EMPTY;
        boolean servant = hasServantContent(tag, gameTime);
        // A soul key without the content marker is a conflict even with no servant. LanternContent
        // "Soul" with no servant markers gives SOUL, the same with BOUND state gives CONFLICT, and
        // any other LanternContent string gives CONFLICT.
        if (tag.m_128441_(TAG_SOUL) && !tag.m_128441_(TAG_CONTENT)) return Content.CONFLICT;
        if (tag.m_128441_(TAG_CONTENT)) {
            return !servant && "Soul".equals(tag.m_128461_(TAG_CONTENT)) ? Content.SOUL : Content.CONFLICT;
        }
        return servant ? Content.SERVANT : Content.EMPTY;
    }

    public static boolean canUseServant(@Nullable CompoundTag tag) {
        // Only the two content keys matter and pact or servant markers are ignored, so an already
        // bound lantern still passes.
        return tag == null || !tag.m_128441_(TAG_CONTENT) && !tag.m_128441_(TAG_SOUL);
    }

    public static boolean canUpgrade(@Nullable CompoundTag tag, long gameTime) {
        return content(tag, gameTime) == Content.EMPTY;
    }

    public static boolean tryReserveSoul(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof DarkAlloyLanternItem)) return false;
        if (!PhylacteryItem.isPrimaryVesselInstance(player, stack, new PhylacteryHandler(stack).getOrCreateVesselId())) return false;
        return tryReserveSoul(stack.m_41784_(), player.m_9236_().m_46467_());
    }

    static boolean tryReserveSoul(CompoundTag tag, long gameTime) {
        // Expiring first rewrites a lapsed confirmation to its settled state before the tag is
        // classified.
        expireConfirmation(tag, gameTime);
        if (content(tag, gameTime) != Content.EMPTY) return false;
        tag.m_128359_(TAG_CONTENT, "Soul");
        return true;
    }

    public static void expireConfirmation(@Nullable CompoundTag tag, long gameTime) {
        // A missing ConfirmExpire reads as 0, so any non-negative time passes this guard; only the
        // confirming states change, release falling back to BOUND and bind to UNBOUND.
        if (tag == null || gameTime < tag.m_128454_("ConfirmExpire")) return;
        PactState state = PactState.load(tag);
        if (state == PactState.CONFIRMING_BIND || state == PactState.CONFIRMING_RELEASE) {
            tag.m_128473_("ConfirmExpire");
            tag.m_128473_("ConfirmTargetUUID");
            (state == PactState.CONFIRMING_RELEASE ? PactState.BOUND : PactState.UNBOUND).save(tag);
        }
    }

    private static boolean hasServantContent(CompoundTag tag, long gameTime) {
        PactState state = PactState.load(tag);
        return state == PactState.BOUND || state == PactState.CONFIRMING_RELEASE
                || state == PactState.CONFIRMING_BIND && gameTime < tag.m_128454_("ConfirmExpire")
                || tag.m_128441_("BondedServant") || tag.m_128471_("StoredInsideVessel")
                || tag.m_128471_("BodyOutInWorld") || tag.m_128403_("BodyOutEntityUUID")
                || tag.m_128471_("ProjectionInWorld") || tag.m_128403_("ProjectionEntityUUID")
                || tag.m_128471_("WoundedInVessel");
    }
}
