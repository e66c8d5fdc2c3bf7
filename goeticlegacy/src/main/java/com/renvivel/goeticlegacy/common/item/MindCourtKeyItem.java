/*
 * Keeps travel data in a compound inside the player's persistent data rather than on the stack, so
 * the record follows the player. A server-side use branches on the current dimension. Entering
 * records the origin dimension and position, then moves into the court, at the last saved court
 * spot when it resolves to a safe landing. Leaving records the court position, then returns the
 * player to the origin, the respawn point or the overworld spawn, trying them in that order. Every
 * leave removes the origin, so a second leave without an entry goes straight to the fallbacks.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.util.SafeLanding;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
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
 * Right-click to travel into the Mind Court; used inside the Mind Court, returns the player to the
 * position they entered from (or a respawn / spawn fallback).
 */
public class MindCourtKeyItem extends Item {
    private static final String TOOLTIP_PREFIX = "item.goeticlegacy.mind_court_key.";
    private static final String[] ADVANCED_FONT_MATRIX = {
        "matrix.header",
        "matrix.material.g",
        "matrix.material.v",
        "matrix.material.p",
        "matrix.material.s",
        "matrix.material.void",
        "matrix.overlay.primary",
        "matrix.overlay.secondary",
        "matrix.temporal",
        "matrix.temporal_material",
        "matrix.styles",
        "matrix.reset",
        "matrix.long"
    };
    /**
     * The use handler compares the current dimension with this key to choose between leaving and
     * entering. Entry only moves the player if the server has this level loaded.
     */
    public static final ResourceKey<Level> MIND_COURT_LEVEL_KEY =
        ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"));

    /**
     * Compound inside the player's persistent data that holds both the origin keys and the court
     * keys.
     */
    private static final String TAG_ROOT = "goeticlegacy_mind_court_key";
    /**
     * Origin keys are written on every entry and removed on every leave.
     */
    private static final String TAG_ORIGIN_DIM = "OriginDim";
    private static final String TAG_ORIGIN_X = "OriginX";
    private static final String TAG_ORIGIN_Y = "OriginY";
    private static final String TAG_ORIGIN_Z = "OriginZ";
    /**
     * Court keys are written on leave and never cleared, so each later entry can aim for the last
     * court spot.
     */
    private static final String TAG_COURT_X = "CourtX";
    private static final String TAG_COURT_Y = "CourtY";
    private static final String TAG_COURT_Z = "CourtZ";

    /**
     * Court landing used when no spot was saved or the saved spot has no safe landing. X and z sit
     * at a block centre.
     */
    private static final double DEFAULT_COURT_X = 0.5;
    private static final double DEFAULT_COURT_Y = 1.0;
    private static final double DEFAULT_COURT_Z = 0.5;

    public MindCourtKeyItem() {
        super(new Item.Properties()
            .m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client, or for a player that is not a ServerPlayer, nothing is read or moved. The
        // stack is returned as is.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        CompoundTag persistent = serverPlayer.getPersistentData();
        CompoundTag keyTag = persistent.m_128469_(TAG_ROOT);

        // Using the key inside the court is a return trip. Use in any other dimension counts as an
        // entry.
        if (level.m_46472_().equals(MIND_COURT_LEVEL_KEY)) {
            leaveMindCourt(serverPlayer, keyTag);
        } else {
            enterMindCourt(serverPlayer, keyTag);
        }

        // Stores the edited compound under TAG_ROOT, so the changes made by either branch stay on
        // the player.
        persistent.m_128365_(TAG_ROOT, keyTag);
        return InteractionResultHolder.m_19090_(stack);
    }

    private static void enterMindCourt(ServerPlayer player, CompoundTag tag) {
        // The origin is recorded before the court lookup. If the court level is missing, the
        // origin still changes even though the player stays put.
        tag.m_128359_(TAG_ORIGIN_DIM, player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_(TAG_ORIGIN_X, player.m_20185_());
        tag.m_128347_(TAG_ORIGIN_Y, player.m_20186_());
        tag.m_128347_(TAG_ORIGIN_Z, player.m_20189_());

        MinecraftServer server = player.m_20194_();
        ServerLevel court = server.m_129880_(MIND_COURT_LEVEL_KEY);
        // No court level on this server, so the method returns without moving the player.
        if (court == null) return;

        double tx = DEFAULT_COURT_X;
        double ty = DEFAULT_COURT_Y;
        double tz = DEFAULT_COURT_Z;

        // Only CourtX is tested. Y and z are read with it because leaveMindCourt always writes all
        // three together.
        if (tag.m_128441_(TAG_COURT_X)) {
            BlockPos saved = BlockPos.m_274561_(tag.m_128459_(TAG_COURT_X),
                tag.m_128459_(TAG_COURT_Y),
                tag.m_128459_(TAG_COURT_Z));
            // A null landing keeps the defaults. A found landing is centred with +0.5 on x and z
            // and keeps its y.
            BlockPos landing = SafeLanding.resolveSafeLanding(court, saved);
            if (landing != null) {
                tx = landing.m_123341_() + 0.5;
                ty = landing.m_123342_();
                tz = landing.m_123343_() + 0.5;
            }
        }

        player.m_8999_(court, tx, ty, tz, player.m_146908_(), player.m_146909_());
    }

    private static void leaveMindCourt(ServerPlayer player, CompoundTag tag) {
        // Saves where the player stood in the court, so the next entry can land there.
        tag.m_128347_(TAG_COURT_X, player.m_20185_());
        tag.m_128347_(TAG_COURT_Y, player.m_20186_());
        tag.m_128347_(TAG_COURT_Z, player.m_20189_());

        MinecraftServer server = player.m_20194_();
        ResourceLocation originName = ResourceLocation.m_135820_(tag.m_128461_(TAG_ORIGIN_DIM));
        // With no parseable origin name, this branch is skipped and the fallbacks below are used.
        if (originName != null) {
            ResourceKey<Level> originKey =
                ResourceKey.m_135785_(Registries.f_256858_, originName);
            // The origin dimension may not be loaded. A null level also leads to the fallbacks.
            ServerLevel origin = server.m_129880_(originKey);
            if (origin != null) {
                BlockPos saved = BlockPos.m_274561_(tag.m_128459_(TAG_ORIGIN_X),
                    tag.m_128459_(TAG_ORIGIN_Y),
                    tag.m_128459_(TAG_ORIGIN_Z));
                BlockPos landing = SafeLanding.resolveSafeLanding(origin, saved);
                // With no safe landing near the saved origin, the origin level's m_220360_
                // position is used instead.
                if (landing == null) landing = origin.m_220360_();
                // The origin is removed before the move, so each recorded origin is used for at
                // most one return.
                clearOrigin(tag);
                player.m_8999_(origin, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
                return;
            }
        }

        // Reached only when the origin could not be resolved. The unusable entry is dropped before
        // falling back.
        clearOrigin(tag);

        // Fallback 1: vanilla respawn point for the player's own respawn dimension.
        ServerLevel respawnLevel = server.m_129880_(player.m_8963_());
        BlockPos respawnPoint = player.m_8961_();
        // Needs both a respawn point and a loaded respawn level. If either is missing, the
        // overworld branch below is used.
        if (respawnPoint != null && respawnLevel != null) {
            BlockPos landing = SafeLanding.resolveSafeLanding(respawnLevel, respawnPoint);
            if (landing == null) landing = respawnLevel.m_220360_();
            player.m_8999_(respawnLevel, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
            return;
        }

        // Fallback 2: overworld spawn.
        ServerLevel overworld = server.m_129783_();
        // The last resort uses the overworld's m_220360_ position directly, with no SafeLanding
        // check.
        BlockPos spawnPos = overworld.m_220360_();
        player.m_8999_(overworld, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
            player.m_146908_(), player.m_146909_());
    }

    /**
     * Removes only the four origin keys. The court keys stay for the next entry.
     */
    private static void clearOrigin(CompoundTag tag) {
        tag.m_128473_(TAG_ORIGIN_DIM);
        tag.m_128473_(TAG_ORIGIN_X);
        tag.m_128473_(TAG_ORIGIN_Y);
        tag.m_128473_(TAG_ORIGIN_Z);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The whole tooltip is the key_book base text from BookScrollTooltipText. The stack and
        // flag are not read.
        BookScrollTooltipText.appendBase("key_book", lines);
    }
}
