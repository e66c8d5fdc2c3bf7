/*
 * On use, the server side picks enter or leave by checking the current dimension. It works on a
 * compound kept under TAG_ROOT in the player's persistent data and writes that compound back
 * afterwards. Entering first records the origin, then teleports to a saved court spot (checked
 * through SafeLanding) or to the default coordinates. Leaving records the court spot, clears the
 * origin and tries, in turn, the origin, the respawn point and the overworld's m_220360_ position.
 * The tooltip is turned on or off by a client config flag and gains extra lines when the tooltip
 * flag's m_7050_ is set.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.util.SafeLanding;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Mind Court Key teleports its user into the Mind Court dimension and back.
 *
 * <p>On entering, the player's origin dimension and position are stored in their
 * persistent data; on leaving, the court position is stored so the next visit
 * lands there again. Leaving returns the player to the stored origin, else to
 * their respawn point, else to the overworld spawn.</p>
 */
public class MindCourtKeyItem extends Item {

    /**
     * The tooltip keys are this prefix plus a fixed suffix, for example
     * "item.goeticlegacy.mind_court_key.tooltip".
     */
    private static final String TOOLTIP_PREFIX = "item.goeticlegacy.mind_court_key.";

    // Advanced tooltip lines, as suffixes of TOOLTIP_PREFIX
    private static final String[] ADVANCED_FONT_MATRIX = {
        "matrix.header", "matrix.material.g", "matrix.material.v", "matrix.material.p",
        "matrix.material.s", "matrix.material.void",
        "matrix.overlay.primary", "matrix.overlay.secondary",
        "matrix.temporal", "matrix.temporal_material", "matrix.styles", "matrix.reset", "matrix.long"
    };

    /** Resource key for the mind court dimension. */
    public static final ResourceKey<Level> MIND_COURT_LEVEL_KEY =
        ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"));

    /**
     * All the key's data sits in this one compound inside the player's persistent data, not on the
     * item stack. It therefore stays with the player whichever key they use.
     */
    private static final String TAG_ROOT = "goeticlegacy_mind_court_key";
    /**
     * The origin keys are written on every entry and removed by clearOrigin on every exit.
     */
    private static final String TAG_ORIGIN_DIM = "OriginDim";
    private static final String TAG_ORIGIN_X = "OriginX";
    private static final String TAG_ORIGIN_Y = "OriginY";
    private static final String TAG_ORIGIN_Z = "OriginZ";
    /**
     * The court keys are written on every exit and are never cleared. enterMindCourt checks only
     * whether CourtX is present before it reads all three.
     */
    private static final String TAG_COURT_X = "CourtX";
    private static final String TAG_COURT_Y = "CourtY";
    private static final String TAG_COURT_Z = "CourtZ";

    /**
     * Used on a first visit and whenever SafeLanding finds no spot near the saved court position.
     * The 0.5 offsets put the player at the centre of block (0, 0).
     */
    private static final double DEFAULT_COURT_X = 0.5;
    private static final double DEFAULT_COURT_Y = 1.0;
    private static final double DEFAULT_COURT_Z = 0.5;

    public MindCourtKeyItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Teleporting happens only when level.f_46443_ is false and the player is a ServerPlayer. Any
     * other call returns the m_19092_ holder built with level.f_46443_ and changes nothing.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            CompoundTag data = sp.getPersistentData();
            CompoundTag keyData = data.m_128469_(TAG_ROOT);

            // The direction is decided only by the dimension the player is in now, not by whether
            // an origin is stored.
            if (level.m_46472_().equals(MIND_COURT_LEVEL_KEY)) {
                leaveMindCourt(sp, keyData);
            } else {
                enterMindCourt(sp, keyData);
            }

            // Writing keyData back after either branch makes sure the edited compound is the one
            // kept in persistent data.
            data.m_128365_(TAG_ROOT, keyData);
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * The origin is saved before the court level is looked up, so it is recorded even when the
     * teleport does not happen.
     */
    private static void enterMindCourt(ServerPlayer player, CompoundTag keyData) {
        keyData.m_128359_(TAG_ORIGIN_DIM, player.m_9236_().m_46472_().m_135782_().toString());
        keyData.m_128347_(TAG_ORIGIN_X, player.m_20185_());
        keyData.m_128347_(TAG_ORIGIN_Y, player.m_20186_());
        keyData.m_128347_(TAG_ORIGIN_Z, player.m_20189_());

        ServerLevel court = player.m_20194_().m_129880_(MIND_COURT_LEVEL_KEY);
        // When the server has no level for MIND_COURT_LEVEL_KEY, the method returns without moving
        // the player. use() still writes back the new origin.
        if (court == null) return;

        double x = DEFAULT_COURT_X, y = DEFAULT_COURT_Y, z = DEFAULT_COURT_Z;
        if (keyData.m_128441_(TAG_COURT_X)) {
            // The (int) casts truncate toward zero, so a saved X of -3.7 becomes block -3.
            BlockPos preferred = new BlockPos(
                (int) keyData.m_128459_(TAG_COURT_X),
                (int) keyData.m_128459_(TAG_COURT_Y),
                (int) keyData.m_128459_(TAG_COURT_Z));
            // A null result leaves x, y and z at the default court coordinates.
            BlockPos safe = SafeLanding.resolveSafeLanding(court, preferred);
            if (safe != null) {
                // Adds 0.5 to centre the player on the block's X and Z, and uses the block's Y
                // unchanged.
                x = safe.m_123341_() + 0.5;
                y = safe.m_123342_();
                z = safe.m_123343_() + 0.5;
            }
        }
        // Passes the player's own m_146908_ and m_146909_ values, so those stay as they were
        // through the teleport.
        player.m_8999_(court, x, y, z, player.m_146908_(), player.m_146909_());
    }

    /**
     * The court position is saved before any return path runs, so the next entry can return there
     * whichever fallback is used below.
     */
    private static void leaveMindCourt(ServerPlayer player, CompoundTag keyData) {
        keyData.m_128347_(TAG_COURT_X, player.m_20185_());
        keyData.m_128347_(TAG_COURT_Y, player.m_20186_());
        keyData.m_128347_(TAG_COURT_Z, player.m_20189_());

        // A null result from parsing, or a server with no level under that key, skips to the
        // respawn fallback.
        ResourceLocation dimLoc = ResourceLocation.m_135820_(keyData.m_128461_(TAG_ORIGIN_DIM));
        if (dimLoc != null) {
            ServerLevel target = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimLoc));
            if (target != null) {
                BlockPos preferred = new BlockPos(
                    (int) keyData.m_128459_(TAG_ORIGIN_X),
                    (int) keyData.m_128459_(TAG_ORIGIN_Y),
                    (int) keyData.m_128459_(TAG_ORIGIN_Z));
                BlockPos landing = SafeLanding.resolveSafeLanding(target, preferred);
                // When SafeLanding finds nothing near the origin, the target level's m_220360_
                // position is used instead.
                if (landing == null) {
                    landing = target.m_220360_();
                }
                // The origin is cleared before teleporting, so it is used for one exit at most and
                // the next entry writes a fresh one.
                clearOrigin(keyData);
                player.m_8999_(target, landing.m_123341_() + 0.5,
                    landing.m_123342_(), landing.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
                return;
            }
        }

        // This is reached only when the origin could not be resolved, and it clears any origin
        // keys that are left.
        clearOrigin(keyData);
        ServerLevel respawnLevel = player.m_20194_().m_129880_(player.m_8963_());
        BlockPos respawnPos = player.m_8961_();
        // The respawn path needs both a respawn position and an existing level for the player's
        // m_8963_ key. Otherwise the overworld branch runs.
        if (respawnPos != null && respawnLevel != null) {
            BlockPos landing = SafeLanding.resolveSafeLanding(respawnLevel, respawnPos);
            if (landing == null) {
                landing = respawnLevel.m_220360_();
            }
            player.m_8999_(respawnLevel, landing.m_123341_() + 0.5,
                landing.m_123342_(), landing.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        } else {
            // The last fallback goes straight to the overworld's m_220360_ position with no
            // SafeLanding check.
            ServerLevel overworld =
                player.m_20194_().m_129783_();
            BlockPos spawn = overworld.m_220360_();
            player.m_8999_(overworld, spawn.m_123341_() + 0.5,
                spawn.m_123342_(), spawn.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        }
    }

    /**
     * Removes only the four origin keys. The court keys stay, so the player's last court position
     * is kept.
     */
    private static void clearOrigin(CompoundTag keyData) {
        keyData.m_128473_(TAG_ORIGIN_DIM);
        keyData.m_128473_(TAG_ORIGIN_X);
        keyData.m_128473_(TAG_ORIGIN_Y);
        keyData.m_128473_(TAG_ORIGIN_Z);
    }

    /**
     * Adds nothing when MIND_COURT_KEY_TOOLTIPS is false. Otherwise it adds five base lines and,
     * when flag.m_7050_() is true, the component from Component.m_237119_ followed by all 13
     * ADVANCED_FONT_MATRIX keys in array order.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (!ClientConfig.MIND_COURT_KEY_TOOLTIPS.get()) return;

        tooltip.add(Component.m_237115_(TOOLTIP_PREFIX + "tooltip"));
        tooltip.add(Component.m_237115_(TOOLTIP_PREFIX + "tooltip_signal"));
        tooltip.add(Component.m_237115_(TOOLTIP_PREFIX + "tooltip_starfield"));
        tooltip.add(Component.m_237115_(TOOLTIP_PREFIX + "tooltip_void"));
        tooltip.add(Component.m_237115_(TOOLTIP_PREFIX + "tooltip_void_glitch"));

        if (flag.m_7050_()) {
            tooltip.add(Component.m_237119_());
            for (String suffix : ADVANCED_FONT_MATRIX) {
                tooltip.add(Component.m_237115_(TOOLTIP_PREFIX + suffix));
            }
        }
    }
}
