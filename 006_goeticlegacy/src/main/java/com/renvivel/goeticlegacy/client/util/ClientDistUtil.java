package com.renvivel.goeticlegacy.client.util;

import com.Polarice3.Goety.init.ModKeybindings;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.client.audio.BuildingLoopSound;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen;
import com.renvivel.goeticlegacy.client.gui.prefabtool.BlueprintNamingScreen;
import com.renvivel.goeticlegacy.client.gui.spiderspecimen.SpiderSpecimenScreen;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.render.DistortionEffectHandler;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.event.common.unholyscroll.ClientForgeEventHandler;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public class ClientDistUtil {
    public static boolean hasShiftDown() {
        return Screen.m_96638_();
    }

    public static boolean hasAltDown() {
        return Screen.m_96639_();
    }

    public static Component getKeyName(String translationKey) {
        return KeyMapping.m_90842_(translationKey).get();
    }

    public static long getWindowHandle() {
        return Minecraft.m_91087_().m_91268_().m_85439_();
    }

    public static void openSpiderSpecimenScreen(ItemStack stack) {
        Minecraft.m_91087_().m_91152_(new SpiderSpecimenScreen(stack));
    }

    public static void handleNightCubeMessage(int messageId) {
        if (Minecraft.m_91087_().f_91080_ instanceof NightCubeScreen screen) {
            screen.receiveNightCubeMessage(messageId);
        }
    }

    public static Player getClientPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }

    public static EntityModelSet getEntityModelSet() {
        return Minecraft.m_91087_().m_167973_();
    }

    public static BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return Minecraft.m_91087_().m_167982_();
    }

    public static void handleNightCubeActiveEffect(int playerEntityId) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // The cast assumes the entity id belongs to a player; a missing entity returns early
        // without an effect.
        Player player = (Player) level.m_6815_(playerEntityId);
        if (player == null) return;

        // The player is looked up only to check it exists; the effect runs locally, not on that
        // entity.
        DistortionEffectHandler.trigger();
    }

    // ====================
    // Void Shaping Staff client helpers
    // ====================

    /**
     * Open the blueprint naming screen with the selection AABB.
     */
    public static void openBlueprintNamingScreen(String defaultName, BlockPos min, BlockPos max) {
        Minecraft mc = Minecraft.m_91087_();
        // Clear any pos1 lock / click tracking
        CreateSelectionRenderer.clearLock();

        // Also clear pos1 from staff stacks (both hands)
        if (mc.f_91074_ != null) {
            ItemStack main = mc.f_91074_.m_21205_();
            if (main.m_41720_() instanceof VoidShapingStaff) {
                StaffState.clearCreatePos1(main);
            }
            ItemStack off = mc.f_91074_.m_21206_();
            if (off.m_41720_() instanceof VoidShapingStaff) {
                StaffState.clearCreatePos1(off);
            }
        }

        mc.m_91152_(new BlueprintNamingScreen(defaultName, min, max));
    }

    /**
     * Show a HUD message in the message slot with the given ordinal.
     */
    public static void showPrefabMessage(Component text, int slotId, int displayTicks) {
        ClientMessageManager.MessageSlot[] slots = ClientMessageManager.MessageSlot.values();
        // The slot id is an enum ordinal; values out of range are silently ignored.
        if (slotId >= 0 && slotId < slots.length) {
            // PREFAB_CONTROLS and PREFAB_STATUS replace any existing message (showReplace);
            // other slots use show.
            if (slots[slotId] == ClientMessageManager.MessageSlot.PREFAB_CONTROLS
                    || slots[slotId] == ClientMessageManager.MessageSlot.PREFAB_STATUS) {
                slots[slotId].showReplace(text, displayTicks);
            } else {
                slots[slotId].show(text, displayTicks);
            }
        }
    }

    /**
     * Mark the sections of a loaded chunk between the given section indices
     * (clamped to the level's section range) for re-rendering.
     */
    public static void rebuildPrefabSections(int chunkX, int chunkZ, int fromSection, int toSection) {
        Minecraft mc = Minecraft.m_91087_();
        // Sections of a chunk that is not loaded are not marked, and nothing happens without a
        // level.
        if (mc.f_91073_ == null || !mc.f_91073_.m_7232_(chunkX, chunkZ)) return;

        // Section indices are clamped to the level's range; for example, with a range of -4 to 20
        // (max exclusive), a request for -10 to 30 marks sections -4 to 19.
        int minY = Math.max(mc.f_91073_.m_151560_(), fromSection);
        // The max section accessor is exclusive, so 1 is taken off for the inclusive loop below.
        int maxY = Math.min(mc.f_91073_.m_151561_() - 1, toSection);

        for (int y = minY; y <= maxY; y++) {
            mc.f_91060_.m_109490_(chunkX, y, chunkZ);
        }
    }

    /**
     * Update the scroll focus overlay.
     */
    public static void updateScrollFocus(ItemStack stack, String blockName, int chargeTime) {
        ScrollFocusOverlay.updateFocus(stack, blockName, chargeTime);
    }

    /**
     * Spawn biome conversion particles and sound around a position.
     */
    public static void showBiomeConversionEffect(BlockPos pos, int radius) {
        Minecraft mc = Minecraft.m_91087_();
        Level world = mc.f_91073_;
        if (world == null) return;

        for (int i = 0; i < 30; i++) {
            // Each axis spreads evenly across plus or minus radius around the block centre; for
            // example, radius 5 gives x from centre-5 to centre+5.
            double x = pos.m_123341_() + 0.5 + (world.f_46441_.m_188500_() - 0.5) * radius * 2;
            double z = pos.m_123343_() + 0.5 + (world.f_46441_.m_188500_() - 0.5) * radius * 2;
            world.m_7106_(ParticleTypes.f_123748_,
                    x, pos.m_123342_() + 0.5 + world.f_46441_.m_188500_() * 3,
                    z, 0, 0.15, 0);
        }
        world.m_7785_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                ModSounds.WILD_PREPARE_SPELL.get(),
                SoundSource.PLAYERS, 1.2F, 0.9F, false);

        // Distortion feedback for players within 64 blocks
        if (mc.f_91074_ != null) {
            double distSq = mc.f_91074_.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            // The distance is compared squared, so 64 * 64 = 4096 stands for 64 blocks without
            // taking a square root.
            if (distSq < 64 * 64) {
                DistortionEffectHandler.trigger(200L, 300L, 500L);
            }
        }
    }

    public static Component getPhylacteryProjectionKeyName() {
        return ModKeyMappings.PHYLACTERY_PROJECTION_KEY.m_90863_();
    }

    /**
     * Get the wand slot key name, falling back to "Z".
     */
    public static Component getWandSlotKeyName() {
        // The keybinding may be null when it is not set up, so a fixed label is shown instead.
        if (ModKeybindings.wandSlot() != null) {
            return ModKeybindings.wandSlot().m_90863_();
        }
        return Component.m_237113_("Z");
    }

    /**
     * Get the wand circle key name, falling back to "X".
     */
    public static Component getWandCircleKeyName() {
        if (ModKeybindings.wandCircle() != null) {
            return ModKeybindings.wandCircle().m_90863_();
        }
        return Component.m_237113_("X");
    }

    /**
     * Stop scroll focus charging and its loop sound.
     */
    public static void stopScrollFocusCharging() {
        ScrollFocusOverlay.stopCharging();
        ClientForgeEventHandler.stopLoopSound();
    }

    /**
     * Start building job ambient music for the player.
     * @param soundId the sound event key
     * @param loop whether to use the seamless loop player (true) or one-shot (false)
     */
    public static void startJobMusic(ResourceLocation soundId, boolean loop) {
        Minecraft mc = Minecraft.m_91087_();
        // Needs both a player and a level, since the loop follows the player and the one-shot
        // plays at the player's position.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        SoundEvent event =
                ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        // A sound id missing from the registry still plays, through a sound event made directly
        // from the id.
        if (event == null) {
            event = SoundEvent.m_262824_(soundId);
        }

        if (loop) {
            BuildingLoopSound.start(mc.f_91074_, event);
        } else {
            // One-shot: play locally at the player's position
            mc.f_91073_.m_7785_(
                    mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    event, SoundSource.AMBIENT, 0.7F, 1.0F, false
            );
        }
    }

    /**
     * Stop building job ambient music.
     * @param immediate if true, stop immediately; if false, fade out
     */
    public static void stopJobMusic(boolean immediate) {
        if (immediate) {
            BuildingLoopSound.stopImmediate();
        } else {
            BuildingLoopSound.stopFadeOut();
        }
    }
}
