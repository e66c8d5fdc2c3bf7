/*
 * Client-only bridge that packet handlers and shared item code call to reach client state. Most
 * methods pass a received packet on to a visual or state holder. Others open or update screens,
 * read key names, build item renderers, mark chunk sections for rebuild or play sounds. Several
 * handlers first check that a client level and player exist and that the packet's player id and
 * dimension match the local ones, and they return early otherwise. Screen-update handlers act only
 * while the matching screen type is open, and the item-extension factories create their renderer
 * on first request and keep it for that extension instance.
 */
package com.renvivel.goeticlegacy.client.util;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.init.ModKeybindings;
import com.renvivel.goeticlegacy.client.audio.BuildingLoopSound;
import com.renvivel.goeticlegacy.client.book.GodfatherSpeechClient;
import com.renvivel.goeticlegacy.client.book.VizierShadowClientBridge;
import com.renvivel.goeticlegacy.client.book.WindFlightClientBridge;
import com.renvivel.goeticlegacy.client.goldenbook.GoldenBookItemRenderer;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeMenuView;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeSacrificeClientEvents;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen;
import com.renvivel.goeticlegacy.client.gui.prefabtool.BlueprintArchiveScreen;
import com.renvivel.goeticlegacy.client.gui.prefabtool.BlueprintNamingScreen;
import com.renvivel.goeticlegacy.client.gui.spiderspecimen.SpiderSpecimenScreen;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackClientCache;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;
import com.renvivel.goeticlegacy.client.input.unholyscroll.UnholyScrollHistoryPages;
import com.renvivel.goeticlegacy.client.item.NihilAppleConsumedEvent;
import com.renvivel.goeticlegacy.client.item.TearsEndConsumedEvent;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.client.personalcourt.ClientPersonalCourtData;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.DesignCaptureClient;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.render.DistortionEffectHandler;
import com.renvivel.goeticlegacy.client.render.cards.DoomCardItemRenderer;
import com.renvivel.goeticlegacy.client.render.cards.DoomCardTransferVfx;
import com.renvivel.goeticlegacy.client.renderer.StatueBlockItemRenderer;
import com.renvivel.goeticlegacy.client.starfall.StarfallBoundaryClient;
import com.renvivel.goeticlegacy.client.tooltip.GoldenScrollRules;
import com.renvivel.goeticlegacy.client.tooltip.IllagerTrainingTooltip;
import com.renvivel.goeticlegacy.client.tooltip.TooltipCorrectionState;
import com.renvivel.goeticlegacy.client.visual.amethyst.AmethystReadVisual;
import com.renvivel.goeticlegacy.client.visual.dice.GoldenScrollOpeningVisual;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulVisualState;
import com.renvivel.goeticlegacy.client.visual.meteor.MeteorVisuals;
import com.renvivel.goeticlegacy.client.visual.nightcube.NightCubeSacrificeVisuals;
import com.renvivel.goeticlegacy.client.visual.nihilbottle.NihilBottleVisual;
import com.renvivel.goeticlegacy.client.visual.nihildomain.NihilDomainVisuals;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilMarkVisuals;
import com.renvivel.goeticlegacy.client.visual.spear.SpearHitFeedback;
import com.renvivel.goeticlegacy.client.visual.staffcast.OrbCastingVisuals;
import com.renvivel.goeticlegacy.client.visual.staffcast.StellarChargeVisuals;
import com.renvivel.goeticlegacy.client.visual.volcano.VolcanoVisuals;
import com.renvivel.goeticlegacy.common.attribute.SpellPreparationSnapshot;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.item.PersonalCourtFocus;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureFilter;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulWitherShield;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;
import com.renvivel.goeticlegacy.network.attribute.PacketSpellPreparation;
import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;
import com.renvivel.goeticlegacy.network.axis.PacketStellarCharge;
import com.renvivel.goeticlegacy.network.axis.PacketVolcanoEffect;
import com.renvivel.goeticlegacy.network.book.PacketGodfatherSpeech;
import com.renvivel.goeticlegacy.network.book.PacketVizierShadow;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightState;
import com.renvivel.goeticlegacy.network.cards.PacketDoomCardVfx;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;
import com.renvivel.goeticlegacy.network.item.PacketAmethystRead;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollRules;
import com.renvivel.goeticlegacy.network.item.PacketNihilAppleConsumed;
import com.renvivel.goeticlegacy.network.item.PacketNihilBottleConsumed;
import com.renvivel.goeticlegacy.network.item.PacketSlotConsumableProgress;
import com.renvivel.goeticlegacy.network.item.PacketTearsEndConsumed;
import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulDeflection;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;
import com.renvivel.goeticlegacy.network.lantern.PacketSyncLanternCaptureFilter;
import com.renvivel.goeticlegacy.network.meteor.PacketMeteorImpact;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeCatalogue;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeSuccess;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeVisual;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionOpen;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionUpdate;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilAttackFailure;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilDomain;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVisual;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabInteractionSync;
import com.renvivel.goeticlegacy.network.scroll.PacketIllagerTraining;
import com.renvivel.goeticlegacy.network.starfall.PacketStarfallBoundary;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Forge client-dist marker strips this class from a dedicated server, so it may only be
 * reached from code paths that run on the client.
 */
@OnlyIn(Dist.CLIENT)
public class ClientDistUtil {
    /**
     * Passes the packet on with no player or dimension check of its own, unlike the consumable
     * handlers below.
     */
    public static void nihilAttackFailure(PacketNihilAttackFailure message) {
        NihilMarkVisuals.attackFailure(message);
    }

    public static void nihilVisual(PacketNihilVisual message) {
        NihilMarkVisuals.receive(message);
    }

    /**
     * Drops the packet unless m_91403_, the client player and the client level are all non-null,
     * the player's m_20148_ equals the packet's player id, and the level's dimension id equals the
     * packet's dimension. Only then are the apple rewards, tears used and book-read values handed
     * to the Curios slot unlock handler for the local player.
     */
    public static void slotConsumableProgress(PacketSlotConsumableProgress message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !minecraft.f_91074_.m_20148_().equals(message.playerId())
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension())) {
            return;
        }
        CuriosSlotUnlockHandler.receiveConsumableProgress(minecraft.f_91074_, message.appleRewards(),
                message.tearsUsed(), message.bookRead());
    }

    public static void nihilBottleConsumed(PacketNihilBottleConsumed message) {
        NihilBottleVisual.receive(message);
    }

    /**
     * Uses the same checks as the consumable-progress handler and also requires m_6084_ to hold
     * for the player. A passing packet is posted on the Forge event bus as an event carrying the
     * player id, dimension and receipt id from the message.
     */
    public static void nihilAppleConsumed(PacketNihilAppleConsumed message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !minecraft.f_91074_.m_6084_()
                || !minecraft.f_91074_.m_20148_().equals(message.playerId())
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension())) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new NihilAppleConsumedEvent(message.playerId(), message.dimension(),
                message.receiptId()));
    }

    /**
     * Unlike the apple handler, this one does not check m_91403_. It only needs a level and a
     * player that passes m_6084_ and matches the packet's player id and dimension.
     */
    public static void tearsEndConsumed(PacketTearsEndConsumed message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()
                || !minecraft.f_91074_.m_20148_().equals(message.playerId())
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension())) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new TearsEndConsumedEvent(message.playerId(), message.dimension(),
                message.receiptId()));
    }

    /**
     * Ignores the packet when there is no client level or when it belongs to another dimension.
     */
    public static void lanternSoulDeflection(PacketLanternSoulDeflection message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(message.dimension())) return;
        // Entities are found by their numeric network id. Comparing the UUID as well skips the
        // packet when that id now resolves to a different entity, and entities that
        // LanternSoulWitherShield says cannot take motion are also skipped.
        Entity entity = level.m_6815_(message.entityId());
        if (entity == null || !entity.m_20148_().equals(message.entityUuid()) || !LanternSoulWitherShield.supportsMotion(entity)) return;
        Entity owner = level.m_6815_(message.ownerId());
        // A negative target id means there is no target. An owner or target that does not resolve
        // to a LivingEntity is passed as null.
        Entity target = message.targetId() < 0 ? null : level.m_6815_(message.targetId());
        LanternSoulWitherShield.applyMotion(entity,
                owner instanceof LivingEntity living ? living : null,
                target instanceof LivingEntity targetLiving ? targetLiving : null,
                message.position(), message.velocity(), message.power());
    }

    public static void starfallBoundary(PacketStarfallBoundary message) {
        StarfallBoundaryClient.receive(message);
    }

    /**
     * Drops the packet unless m_6117_ holds for the player, the stack in the packet's hand is the
     * very instance returned by m_21211_, the item is an IWand, and the resolved focus matches the
     * packet's focus under m_41728_.
     */
    public static void spellPreparation(PacketSpellPreparation message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        ItemStack stack = minecraft.f_91074_.m_21120_(message.hand());
        if (!minecraft.f_91074_.m_6117_() || minecraft.f_91074_.m_21211_() != stack
                || !(stack.m_41720_() instanceof IWand)
                || !ItemStack.m_41728_(WandFocusCompat.resolveFocus(stack, minecraft.f_91074_), message.focus())) {
            return;
        }
        // The spell resolved from the current stack must have the same class name as the packet's
        // spell. A focus or spell that has changed since the server sent the packet therefore
        // leaves the stack's cast-up ticks unwritten.
        ISpell spell = WandFocusCompat.resolveSpell(stack, minecraft.f_91074_);
        if (spell == null || !spell.getClass().getName().equals(message.spellClass())) return;
        SpellPreparationSnapshot.writeCastUp(stack, minecraft.f_91074_, spell, message.ticks());
    }

    public static void orbCastState(PacketOrbCast message) {
        OrbCastingVisuals.receive(message);
    }

    /**
     * The packet is acted on only when the mod id "gfbs_gltf" is loaded. Otherwise it is silently
     * discarded.
     */
    public static void stellarChargeState(PacketStellarCharge message) {
        if (net.minecraftforge.fml.ModList.get().isLoaded("gfbs_gltf")) StellarChargeVisuals.receive(message);
    }

    public static void galesWakeState(PacketGalesWakeState message) {
        GalesWakeClient.receive(message);
    }

    public static void galesWakeUltimateState(PacketGalesWakeUltimateState message) {
        GalesWakeUltimateClient.receive(message);
    }

    /**
     * Passes the capture state and its two corner positions to DesignCaptureClient, which may
     * receive null corners as given.
     */
    public static void designCaptureSelection(boolean active, net.minecraft.core.BlockPos anchor,
                                              net.minecraft.core.BlockPos first) {
        DesignCaptureClient.sync(active, anchor, first);
    }

    public static void volcanoEffect(PacketVolcanoEffect message) {
        VolcanoVisuals.receive(message);
    }

    public static void meteorImpact(PacketMeteorImpact message) {
        MeteorVisuals.impact(message);
    }

    public static void spearHitFeedback(int attackerEntityId) {
        SpearHitFeedback.mark(attackerEntityId);
    }

    /**
     * If the archive screen is already open, its entries are replaced in place so the open screen
     * stays. Otherwise a new archive screen is opened and given the current screen (f_91080_)
     * along with the entries.
     */
    public static void openBlueprintArchive(java.util.List<com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveEntry> entries) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof BlueprintArchiveScreen archive) {
            archive.replace(entries);
            return;
        }
        minecraft.m_91152_(new BlueprintArchiveScreen(minecraft.f_91080_, entries));
    }

    public static boolean hasShiftDown() {
        return Screen.m_96638_();
    }

    public static boolean hasAltDown() {
        return Screen.m_96639_();
    }

    /**
     * Returns the component produced by the supplier that m_90842_ gives for the key string.
     */
    public static Component getKeyName(String key) {
        return KeyMapping.m_90842_(key).get();
    }

    public static long getWindowHandle() {
        return Minecraft.m_91087_().m_91268_().m_85439_();
    }

    /**
     * Opens the specimen screen straight away for the given stack, replacing whatever screen is
     * showing.
     */
    public static void openSpiderSpecimenScreen(ItemStack stack) {
        Minecraft.m_91087_().m_91152_(new SpiderSpecimenScreen(stack));
    }

    /**
     * Night cube message ids reach the screen only while a NightCubeScreen is open. Otherwise they
     * are dropped.
     */
    public static void handleNightCubeMessage(int messageId) {
        if (Minecraft.m_91087_().f_91080_ instanceof NightCubeScreen screen) {
            screen.receiveNightCubeMessage(messageId);
        }
    }

    public static Player getClientPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }

    /**
     * Returns null unless m_18695_ is true, so callers that may run on another thread get no
     * player and fall back to player-free output.
     */
    public static Player getClientPlayerOnMainThread() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.m_18695_() ? minecraft.f_91074_ : null;
    }

    /**
     * The glint shows only when a player is reachable on this thread and the cached count for the
     * pack is above zero. A count of zero, or an off-thread call, gives no glint.
     */
    public static boolean hasEchoesPackGlint(String packUuid) {
        return getClientPlayerOnMainThread() != null
                && EchoesPackClientCache.getCount(packUuid) > 0;
    }

    /**
     * Off the main thread, both the level and the requested level are reported as -1. On it, the
     * values come from ClientPersonalCourtData.
     */
    public static void appendPersonalCourtRarity(java.util.List<Component> tooltip) {
        if (getClientPlayerOnMainThread() == null) {
            PersonalCourtFocus.appendRarity(tooltip, -1, -1);
            return;
        }
        int level = ClientPersonalCourtData.level();
        PersonalCourtFocus.appendRarity(tooltip, level, ClientPersonalCourtData.requestedLevel());
    }

    public static EntityModelSet getEntityModelSet() {
        return Minecraft.m_91087_().m_167973_();
    }

    public static BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return Minecraft.m_91087_().m_167982_();
    }

    /**
     * The snapshot is applied only when the player's open container menu (f_36096_) is a
     * NightCubeMenu. The container id is passed along to applySnapshot unchanged.
     */
    public static void handleNightCubeSlotsSync(int containerId, CompoundTag customData) {
        if (Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.f_36096_ instanceof NightCubeMenu menu) {
            menu.applySnapshot(containerId, customData);
        }
    }

    /**
     * The distortion effect fires only when the entity id resolves to an entity in the current
     * client level.
     */
    public static void handleNightCubeActiveEffect(int playerEntityId) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Player player = (Player) level.m_6815_(playerEntityId);
        if (player == null) return;
        DistortionEffectHandler.trigger();
    }

    /**
     * Before the naming screen opens, the selection lock is cleared, and so is the first create
     * position on a VoidShapingStaff in either hand. Neither hand then keeps a half-made selection
     * while the name is entered.
     */
    public static void openBlueprintNamingScreen(String defaultName,
                                                 net.minecraft.core.BlockPos startCorner,
                                                 net.minecraft.core.BlockPos endCorner) {
        Minecraft mc = Minecraft.m_91087_();
        CreateSelectionRenderer.clearLock();
        if (mc.f_91074_ != null) {
            var mainHand = mc.f_91074_.m_21205_();
            if (mainHand.m_41720_() instanceof VoidShapingStaff) StaffState.clearCreatePos1(mainHand);
            var offHand = mc.f_91074_.m_21206_();
            if (offHand.m_41720_() instanceof VoidShapingStaff) StaffState.clearCreatePos1(offHand);
        }
        mc.m_91152_(new BlueprintNamingScreen(defaultName, startCorner, endCorner));
    }

    /**
     * Out-of-range slot indexes, such as a negative value or one equal to the number of slots, are
     * ignored. BOTTOM_LEFT and the two prefab slots replace their current text through
     * showReplace, while every other slot uses show.
     */
    public static void showPrefabMessage(Component text, int slotIndex, int durationTicks) {
        ClientMessageManager.MessageSlot[] slots = ClientMessageManager.MessageSlot.values();
        if (slotIndex >= 0 && slotIndex < slots.length) {
            if (slots[slotIndex] == ClientMessageManager.MessageSlot.BOTTOM_LEFT
                    || slots[slotIndex] == ClientMessageManager.MessageSlot.PREFAB_CONTROLS
                    || slots[slotIndex] == ClientMessageManager.MessageSlot.PREFAB_STATUS) {
                slots[slotIndex].showReplace(text, durationTicks);
            } else {
                slots[slotIndex].show(text, durationTicks);
            }
        }
    }

    public static void rebuildPrefabSections(int chunkX, int chunkZ, int minSectionY, int maxSectionY) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is rebuilt when there is no level or when m_7232_ reports that the chunk is not
        // present.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_7232_(chunkX, chunkZ)) return;

        // The requested section range is clamped to the level: from m_151560_ up to one below
        // m_151561_. For a level giving -4 and 20, a request for -10..30 marks sections -4 through
        // 19. If clamping leaves lowest above highest, the loop does nothing.
        int lowest = Math.max(minecraft.f_91073_.m_151560_(), minSectionY);
        int highest = Math.min(minecraft.f_91073_.m_151561_() - 1, maxSectionY);
        for (int section = lowest; section <= highest; section++) minecraft.f_91060_.m_109490_(chunkX, section, chunkZ);
    }

    public static void updateScrollFocus(ItemStack stack, String name, int chargeTime) {
        ScrollFocusOverlay.updateFocus(stack, name, chargeTime);
    }

    public static void updateScrollFocusDeck(java.util.List<ItemStack> cards, int selectedSlot,
                                             int sourceSlot, long sourceRevision, long revision) {
        ScrollFocusOverlay.updateDeck(cards, selectedSlot, sourceSlot, sourceRevision, revision);
    }

    /**
     * No level means no particles, sound or distortion.
     */
    public static void showBiomeConversionEffect(net.minecraft.core.BlockPos center, int radius) {
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        if (level == null) return;

        // Spawns 30 particles spread evenly across plus or minus radius around the centre block's
        // middle on X and Z, from 0.5 to 3.5 blocks above its Y. With radius 4, X ranges over
        // about centre+0.5-4 to centre+0.5+4. Each particle rises at 0.15 per tick.
        for (int i = 0; i < 30; i++) {
            double x = center.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            double z = center.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            double y = center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 3.0;
            level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123748_, x, y, z, 0.0, 0.15, 0.0);
        }

        // The spell sound plays at the block corner coordinates with volume 1.2 and pitch 0.9 in
        // the players channel.
        level.m_7785_(center.m_123341_(), center.m_123342_(), center.m_123343_(),
                com.Polarice3.Goety.init.ModSounds.WILD_PREPARE_SPELL.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.9F, false);

        if (mc.f_91074_ != null) {
            double distSqr = mc.f_91074_.m_20275_(center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5);
            // 4096 is 64 squared, so the distortion triggers only for a player within 64 blocks of
            // the centre block's middle.
            if (distSqr < 4096) {
                DistortionEffectHandler.trigger(200L, 300L, 500L);
            }
        }
    }

    /**
     * Reads the mod's own key mapping directly, with none of the fallback text used by the Goety
     * key getters below.
     */
    public static Component getPhylacteryProjectionKeyName() {
        return com.renvivel.goeticlegacy.client.input.ModKeyMappings.PHYLACTERY_PROJECTION_KEY.m_90863_();
    }

    /**
     * Get the wand slot key name, falling back to "Z".
     */
    public static Component getWandSlotKeyName() {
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

    public static Component getToolMenuKeyName() {
        return com.renvivel.goeticlegacy.client.input.ModKeyMappings.TOOL_MENU_KEY.m_90863_();
    }

    public static void receiveNightCubeSacrifice(PacketNightCubeSacrificeSuccess message) {
        NightCubeSacrificeClientEvents.receive(message);
    }

    public static void receiveNightCubeSacrificeVisual(PacketNightCubeSacrificeVisual message) {
        NightCubeSacrificeVisuals.receive(message);
    }

    /**
     * Does nothing without a local player. The client menu is built from the player's inventory
     * and the packet's slot, capacity, page, revision and contents, then wrapped in a view keyed
     * by the session id.
     */
    public static void openNightCubeSession(PacketNightCubeSessionOpen message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        NightCubeMenu menu = NightCubeMenu.createClientSession(
                minecraft.f_91074_.m_150109_(), message.inventorySlot(), message.curio(), message.capacity(),
                message.permanent(), message.effective(), message.page(), message.revision(),
                message.permanentlyFull(), message.contents());
        NightCubeMenuView view = new NightCubeMenuView(menu, message.sessionId(), message.revision());
        // The view is seeded with the equipped and available entries before the screen is created,
        // so the screen opens with the catalogue already filled in.
        view.receiveSessionProjection(message.equippedEntries(), message.availableEntries(),
                message.availableIcons(), message.availableTypes());
        minecraft.m_91152_(new NightCubeScreen(menu, minecraft.f_91074_.m_150109_(),
                Component.m_237113_("暗夜立方"), view, message.sessionId()));
    }

    /**
     * Results for a session reach the screen only while a NightCubeScreen is open. A result
     * arriving after the screen has closed is dropped.
     */
    public static void handleNightCubeSessionResult(PacketNightCubeSessionResult message) {
        if (Minecraft.m_91087_().f_91080_ instanceof NightCubeScreen screen) {
            screen.receiveNightCubeSessionResult(message);
        }
    }

    /**
     * Session updates go through the same open-screen check, so an update that arrives while
     * another screen is showing is lost.
     */
    public static void handleNightCubeSessionUpdate(PacketNightCubeSessionUpdate message) {
        if (Minecraft.m_91087_().f_91080_ instanceof NightCubeScreen screen) {
            screen.receiveNightCubeSessionUpdate(message);
        }
    }

    public static void receivePrefabInteractionSync(PacketPrefabInteractionSync message) {
        PrefabInteractionClient.receive(message);
    }

    public static void receiveGodfatherSpeech(PacketGodfatherSpeech message) {
        GodfatherSpeechClient.receive(message);
    }

    public static void receiveVizierShadow(PacketVizierShadow message) {
        VizierShadowClientBridge.receive(message);
    }

    /**
     * The catalogue is likewise handed only to an open NightCubeScreen.
     */
    public static void receiveNightCubeCatalogue(PacketNightCubeCatalogue message) {
        if (Minecraft.m_91087_().f_91080_ instanceof NightCubeScreen screen) {
            screen.receiveCatalogue(message);
        }
    }

    public static Component getToolRadialKeyName() {
        return com.renvivel.goeticlegacy.client.input.ModKeyMappings.TOOL_RADIAL_KEY.m_90863_();
    }

    public static Component getEchoesPackKeyName() {
        return com.renvivel.goeticlegacy.client.input.ModKeyMappings.ECHOES_PACK_KEY.m_90863_();
    }

    /**
     * Searches Goety's key binding array for the mapping whose m_90860_ is "key.goety.bag" and
     * returns its display name. A null array, null entries or no match fall back to a plain "C".
     */
    public static Component getGoetyBagKeyName() {
        KeyMapping[] bindings = com.Polarice3.Goety.init.ModKeybindings.keyBindings;
        if (bindings != null) {
            for (KeyMapping mapping : bindings) {
                if (mapping != null && "key.goety.bag".equals(mapping.m_90860_())) return mapping.m_90863_();
            }
        }
        return Component.m_237113_("C");
    }

    /**
     * The page count is passed through unchanged, and the choice of page is left to
     * UnholyScrollHistoryPages.
     */
    public static int selectUnholyScrollHistoryPage(int totalPages) {
        return UnholyScrollHistoryPages.select(totalPages);
    }

    public static Component getUnholyScrollCycleKeyName() {
        return com.renvivel.goeticlegacy.client.input.ModKeyMappings.UNHOLY_SCROLL_CYCLE_KEY.m_90863_();
    }

    public static Component getUnholyScrollCastKeyName() {
        return com.renvivel.goeticlegacy.client.input.ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90863_();
    }

    public static Component getHolyDotToggleKeyName() {
        return com.renvivel.goeticlegacy.client.input.ModKeyMappings.HOLY_DOT_TOGGLE_KEY.m_90863_();
    }

    /**
     * Stopping a charge clears the overlay and stops the looping charge sound together, so neither
     * keeps running without the other.
     */
    public static void stopScrollFocusCharging() {
        ScrollFocusOverlay.stopCharging();
        com.renvivel.goeticlegacy.client.input.unholyscroll.ClientForgeEventHandler.stopLoopSound();
    }

    /**
     * Needs both a player and a level. The sound is looked up in the Forge sound registry, and an
     * unregistered id falls back to an event built directly from the id with m_262824_.
     */
    public static void startJobMusic(ResourceLocation soundId, boolean loop) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        if (event == null) event = SoundEvent.m_262824_(soundId);

        // Looping music is handed to BuildingLoopSound with the player. A one-shot sound plays
        // once at the player's current position in the ambient channel at volume 0.7 and pitch
        // 1.0.
        if (loop) {
            BuildingLoopSound.start(mc.f_91074_, event);
        } else {
            mc.f_91073_.m_7785_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    event, net.minecraft.sounds.SoundSource.AMBIENT, 0.7F, 1.0F, false);
        }
    }

    /**
     * Each call returns a new extension whose golden book renderer is built on the first
     * getCustomRenderer call and reused after that.
     */
    public static net.minecraftforge.client.extensions.common.IClientItemExtensions goldenBookExtensions() {
        return new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
            private net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new GoldenBookItemRenderer();
                return renderer;
            }
        };
    }

    /**
     * Follows the same lazy pattern as the golden book, caching one DoomCardItemRenderer per
     * extension instance.
     */
    public static net.minecraftforge.client.extensions.common.IClientItemExtensions doomCardClientExtensions() {
        return new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
            private net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new DoomCardItemRenderer();
                return renderer;
            }
        };
    }

    /**
     * The role supplier is read only once, when the renderer is first built together with the
     * current entity model set. Later changes to the supplier's value do not reach an already
     * built renderer.
     */
    public static IClientItemExtensions statueItemExtensions(Supplier<StatueRole> role) {
        return new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new StatueBlockItemRenderer(getEntityModelSet(), role.get());
                return renderer;
            }
        };
    }

    /**
     * A true flag cuts the building loop off at once, and false lets it fade out.
     */
    public static void stopJobMusic(boolean immediate) {
        if (immediate) {
            BuildingLoopSound.stopImmediate();
        } else {
            BuildingLoopSound.stopFadeOut();
        }
    }

    public static void receiveIllagerTraining(PacketIllagerTraining message) {
        IllagerTrainingTooltip.receive(message);
    }

    public static void receiveTooltipCorrections(PacketTooltipCorrections message) {
        TooltipCorrectionState.receive(message);
    }

    public static void lanternSoulVisual(PacketLanternSoulVisual message) {
        LanternSoulVisualState.receive(message);
    }

    /**
     * The ordinary-block flag is stored on the local player only when one exists. Without a player
     * the packet is dropped.
     */
    public static void receiveLanternCaptureFilter(PacketSyncLanternCaptureFilter message) {
        net.minecraft.client.player.LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) LanternSoulCaptureFilter.setClientSnapshot(player, message.blockOrdinary());
    }

    public static void receiveWindFlightState(PacketWindFlightState message) {
        WindFlightClientBridge.receive(message);
    }

    /**
     * Delegates to WindFlightClientBridge for the given player's flight control.
     */
    public static com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightKinematics.Control windFlightControl(Player player) {
        return WindFlightClientBridge.control(player);
    }

    public static void nihilDomain(PacketNihilDomain message) {
        NihilDomainVisuals.receive(message);
    }

    public static void amethystRead(PacketAmethystRead message) {
        AmethystReadVisual.receive(message);
    }

    public static void goldenScrollOpening(PacketGoldenScrollOpening message) {
        GoldenScrollOpeningVisual.receive(message);
    }

    public static void goldenScrollRules(PacketGoldenScrollRules message) {
        GoldenScrollRules.receive(message);
    }

    /**
     * Passes the card transfer packet straight on, without the player or dimension checks some
     * handlers above apply.
     */
    public static void doomCardVfx(PacketDoomCardVfx message) {
        DoomCardTransferVfx.receive(message);
    }
}
