/*
 * Creates the mod's single Forge SimpleChannel and binds each packet class to a numeric id along
 * with its encoder, decoder and handler. The channel and its version check exist as soon as the
 * class is loaded. registerPackets then walks one long list and hands out ids from a shared
 * counter in call order, so a packet's id is simply its position in that list. Some registrations
 * pin a packet to server-to-client or client-to-server travel, and the rest carry no direction.
 * Client and server understand each other only when both ran the same list, in the same order,
 * under the same version string.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.network.attribute.PacketSpellPreparation;
import com.renvivel.goeticlegacy.network.axis.PacketAxisCombat;
import com.renvivel.goeticlegacy.network.axis.PacketAxisVisualCue;
import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;
import com.renvivel.goeticlegacy.network.axis.PacketStellarCharge;
import com.renvivel.goeticlegacy.network.axis.PacketVolcanoEffect;
import com.renvivel.goeticlegacy.network.biome.PacketBiomeConversion;
import com.renvivel.goeticlegacy.network.biome.PacketOpenWildBiomeMenu;
import com.renvivel.goeticlegacy.network.biome.PacketSetWildBiomeMode;
import com.renvivel.goeticlegacy.network.biome.PacketWildBiomeMessage;
import com.renvivel.goeticlegacy.network.book.PacketGodfatherSpeech;
import com.renvivel.goeticlegacy.network.book.PacketGuideBookPassive;
import com.renvivel.goeticlegacy.network.book.PacketVizierShadow;
import com.renvivel.goeticlegacy.network.book.PacketVizierShadowFlightToggle;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightInput;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightState;
import com.renvivel.goeticlegacy.network.cards.PacketDoomCardVfx;
import com.renvivel.goeticlegacy.network.focusbag.PacketSetBagSelectedSlot;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;
import com.renvivel.goeticlegacy.network.goblet.PacketGobletAction;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.network.holyarmor.PacketSyncHolyDotData;
import com.renvivel.goeticlegacy.network.item.PacketAmethystRead;
import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceRoll;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollRules;
import com.renvivel.goeticlegacy.network.item.PacketNihilAppleConsumed;
import com.renvivel.goeticlegacy.network.item.PacketNihilBottleConsumed;
import com.renvivel.goeticlegacy.network.item.PacketSlotConsumableProgress;
import com.renvivel.goeticlegacy.network.item.PacketTearsEndConsumed;
import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternCaptureFilter;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulActive;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulDeflection;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;
import com.renvivel.goeticlegacy.network.lantern.PacketSyncLanternCaptureFilter;
import com.renvivel.goeticlegacy.network.meteor.PacketMeteorImpact;
import com.renvivel.goeticlegacy.network.mindmirror.PacketMindMirrorTransition;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadLayoutAction;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadTypeRule;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActive;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActiveEffect;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeCatalogue;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeClick;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeRitualEffect;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeSuccess;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeVisual;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionAction;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionClose;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionOpen;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionUpdate;
import com.renvivel.goeticlegacy.network.nightcube.PacketOpenNightCubeMenu;
import com.renvivel.goeticlegacy.network.nightcube.PacketSyncNightCubeSlots;
import com.renvivel.goeticlegacy.network.nightcube.PacketToggleContentFeature;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilAttackFailure;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilDomain;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilEntityVocal;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVisual;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVocal;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordAttack;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordHit;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordMode;
import com.renvivel.goeticlegacy.network.personalcourt.PacketPersonalCourtSkyEvent;
import com.renvivel.goeticlegacy.network.personalcourt.PacketPlatformAccessAction;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncMegastructureSeed;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncPersonalCourt;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncPlatformAccess;
import com.renvivel.goeticlegacy.network.phylactery.PacketProjectionToggle;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustCreateSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketBeginPrefabConfirmation;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockRetractAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketBlueprintExportChunk;
import com.renvivel.goeticlegacy.network.prefab.PacketBlueprintImportChunk;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelBlueprintNaming;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketClearCreateSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketConfirmBlueprintWriting;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionRange;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionSnapshot;
import com.renvivel.goeticlegacy.network.prefab.PacketDeploymentVisual;
import com.renvivel.goeticlegacy.network.prefab.PacketDesignCaptureCorner;
import com.renvivel.goeticlegacy.network.prefab.PacketDesignCaptureSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketExportBlueprintArchiveEntry;
import com.renvivel.goeticlegacy.network.prefab.PacketMutateBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenBlueprintNaming;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenEchoesPack;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenStaffMenu;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabInteractionSync;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabToolAction;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.network.prefab.PacketRebuildPrefabSections;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestEchoesPackContents;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestStructurePreview;
import com.renvivel.goeticlegacy.network.prefab.PacketRotateBlueprint;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintAction;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintName;
import com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation;
import com.renvivel.goeticlegacy.network.prefab.PacketSetStaffPreferences;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.network.prefab.PacketStaffJobAbandon;
import com.renvivel.goeticlegacy.network.prefab.PacketStaffJobControl;
import com.renvivel.goeticlegacy.network.prefab.PacketStartJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStarterPreview;
import com.renvivel.goeticlegacy.network.prefab.PacketStopJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStructurePreviewChunk;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintTemplates;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncEchoesPackContents;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncStaffPreferences;
import com.renvivel.goeticlegacy.network.prefab.PacketWriteBlueprint;
import com.renvivel.goeticlegacy.network.scroll.PacketIllagerTraining;
import com.renvivel.goeticlegacy.network.spear.PacketSpearAttack;
import com.renvivel.goeticlegacy.network.spear.PacketSpearHitFeedback;
import com.renvivel.goeticlegacy.network.spellstone.PacketSculkHeartActive;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogSync;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopConnectorAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopPublicationSettings;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopRoomAction;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketCycleScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocusDeck;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollNbt;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerData;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerDataIncremental;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
import com.renvivel.goeticlegacy.network.wind.PacketGaleChargeThrow;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state: the channel and the id counter that registerPackets advances. Nothing
 * here is per connection, so every sender and receiver in the game shares these bindings.
 */
public class ModNetwork {

    /**
     * Both sides compare this exact string when a connection is made, and any difference makes the
     * handshake refuse the peer. The ids assigned below are not part of this string, so two builds
     * that register packets in a different order but still report "114" pass this check with
     * mismatched ids.
     */
    private static final String PROTOCOL_VERSION = "114";
    /**
     * The three lambdas are the version this side reports, the test the client applies to the
     * server's version, and the test the server applies to the client's. Both tests are plain
     * equality, so a peer that reports any other string fails, and so does a peer without this
     * channel at all. Because it is built in the static initialiser, the channel exists before
     * registerPackets runs, but it carries no messages until that call binds them.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "main"),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals
    );

    /**
     * The next free discriminator. It starts at 0, and each registration takes the current value
     * and then advances it by one. Nothing ever resets it, so after the list below it stands at
     * 146, and a second call to registerPackets would continue from 146 rather than reuse 0.
     */
    private static int packetId = 0;

    /**
     * Has to run on both client and server, from the same build, before any packet is sent or
     * received, because an id means something only if the other side bound the same class to it. A
     * message registered without the Optional direction argument is accepted whichever way it
     * travels, and any side check is left to its handler. A message registered with one is dropped
     * by the channel, with an error logged, when it arrives the other way.
     */
    public static void registerPackets() {

        // Takes id 0. With PLAY_TO_CLIENT only the server may usefully send it, and a copy that
        // reaches the server is rejected before its handler runs.
        INSTANCE.registerMessage(packetId++, PacketOrbCast.class, PacketOrbCast::encode, PacketOrbCast::decode, PacketOrbCast::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketStellarCharge.class, PacketStellarCharge::encode, PacketStellarCharge::decode, PacketStellarCharge::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // PacketWorkshopAction gets id 2. Having no direction, it is decoded and handed to its
        // handler on whichever side receives it. Inserting a registration above this line would
        // make it id 3 and shift every later packet by one.
        INSTANCE.registerMessage(packetId++, PacketWorkshopAction.class, PacketWorkshopAction::encode, PacketWorkshopAction::decode, PacketWorkshopAction::handle);
        // The workshop packets hold ids 3 through 8 in this order. Splitting a call over two lines
        // changes nothing, because numbering depends only on the order of the calls.
        INSTANCE.registerMessage(packetId++, PacketWorkshopPublicationSettings.class,
                PacketWorkshopPublicationSettings::encode, PacketWorkshopPublicationSettings::decode, PacketWorkshopPublicationSettings::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopRoomAction.class, PacketWorkshopRoomAction::encode, PacketWorkshopRoomAction::decode, PacketWorkshopRoomAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopConnectorAction.class, PacketWorkshopConnectorAction::encode,
                PacketWorkshopConnectorAction::decode, PacketWorkshopConnectorAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopObjectAction.class, PacketWorkshopObjectAction::encode,
                PacketWorkshopObjectAction::decode, PacketWorkshopObjectAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopCatalogRequest.class, PacketWorkshopCatalogRequest::encode,
                PacketWorkshopCatalogRequest::decode, PacketWorkshopCatalogRequest::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopCatalogSync.class, PacketWorkshopCatalogSync::encode,
                PacketWorkshopCatalogSync::decode, PacketWorkshopCatalogSync::handle);
        // Ids 9, 10 and 11 go to the three Myriad packets, none of them with a fixed direction, so
        // either side may receive them.
        INSTANCE.registerMessage(packetId++, PacketMyriadAction.class, PacketMyriadAction::encode, PacketMyriadAction::decode, PacketMyriadAction::handle);
        INSTANCE.registerMessage(packetId++, PacketMyriadLayoutAction.class, PacketMyriadLayoutAction::encode, PacketMyriadLayoutAction::decode, PacketMyriadLayoutAction::handle);
        INSTANCE.registerMessage(packetId++, PacketMyriadTypeRule.class, PacketMyriadTypeRule::encode, PacketMyriadTypeRule::decode, PacketMyriadTypeRule::handle);
        // PacketChangePage, id 12, is restricted to PLAY_TO_SERVER, so a copy that arrives at a
        // client is dropped by the channel rather than handled.
        INSTANCE.registerMessage(packetId++, PacketChangePage.class, PacketChangePage::encode, PacketChangePage::decode, PacketChangePage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Ids 13 to 17 are all registered without a direction.
        INSTANCE.registerMessage(packetId++, PacketNightCubeMessage.class, PacketNightCubeMessage::encode, PacketNightCubeMessage::decode, PacketNightCubeMessage::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenNightCubeMenu.class, PacketOpenNightCubeMenu::encode, PacketOpenNightCubeMenu::decode, PacketOpenNightCubeMenu::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeActive.class, PacketNightCubeActive::encode, PacketNightCubeActive::decode, PacketNightCubeActive::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeActiveEffect.class, PacketNightCubeActiveEffect::encode, PacketNightCubeActiveEffect::decode, PacketNightCubeActiveEffect::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeRitualEffect.class, PacketNightCubeRitualEffect::encode, PacketNightCubeRitualEffect::decode, PacketNightCubeRitualEffect::handle);
        // Unlike its neighbours, this one encodes through toBytes and decodes through a
        // constructor reference, so the class has to keep a constructor that takes the network
        // buffer. It gets id 18 and is accepted only on the server.
        INSTANCE.registerMessage(packetId++, PacketToggleContentFeature.class, PacketToggleContentFeature::toBytes, PacketToggleContentFeature::new, PacketToggleContentFeature::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Id 19 is client-only, and the click registered next, id 20, is server-only, so these two
        // neighbours point opposite ways.
        INSTANCE.registerMessage(packetId++, PacketSyncNightCubeSlots.class, PacketSyncNightCubeSlots::encode, PacketSyncNightCubeSlots::decode, PacketSyncNightCubeSlots::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeClick.class, PacketNightCubeClick::encode, PacketNightCubeClick::decode, PacketNightCubeClick::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Id 21, accepted only on the server. The three registrations after it, ids 22 to 24,
        // carry no direction.
        INSTANCE.registerMessage(packetId++, PacketUnholyScrollCast.class, PacketUnholyScrollCast::encode, PacketUnholyScrollCast::decode, PacketUnholyScrollCast::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketOpenUnholyScrollFocus.class, PacketOpenUnholyScrollFocus::encode, PacketOpenUnholyScrollFocus::decode, PacketOpenUnholyScrollFocus::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncScrollFocus.class, PacketSyncScrollFocus::encode, PacketSyncScrollFocus::decode, PacketSyncScrollFocus::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenUnholyScrollMenu.class, PacketOpenUnholyScrollMenu::encode, PacketOpenUnholyScrollMenu::decode, PacketOpenUnholyScrollMenu::handle);
        // SyncScrollNbt (25) is pinned to the client. The two player-data syncs registered next
        // (26 and 27) carry no direction at all, so they are accepted on either side.
        INSTANCE.registerMessage(packetId++, PacketSyncScrollNbt.class, PacketSyncScrollNbt::encode, PacketSyncScrollNbt::decode, PacketSyncScrollNbt::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketSyncScrollPlayerData.class,
                PacketSyncScrollPlayerData::encode,
                PacketSyncScrollPlayerData::decode,
                PacketSyncScrollPlayerData::handle
        );
        INSTANCE.registerMessage(packetId++, PacketSyncScrollPlayerDataIncremental.class,
                PacketSyncScrollPlayerDataIncremental::encode,
                PacketSyncScrollPlayerDataIncremental::decode,
                PacketSyncScrollPlayerDataIncremental::handle
        );
        // The prefab group runs from id 28 (PacketPrefabToolAction) to id 63
        // (PacketShowPrefabMessage) and mixes directed and undirected registrations.
        INSTANCE.registerMessage(packetId++, PacketPrefabToolAction.class, PacketPrefabToolAction::encode, PacketPrefabToolAction::decode, PacketPrefabToolAction::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabPreviewData.class, PacketPrefabPreviewData::encode, PacketPrefabPreviewData::decode, PacketPrefabPreviewData::handle);
        // Id 30 is the only one of ids 28 to 35 that is given a direction, here client-only.
        INSTANCE.registerMessage(packetId++, PacketPrefabInteractionSync.class, PacketPrefabInteractionSync::encode, PacketPrefabInteractionSync::decode, PacketPrefabInteractionSync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketRebuildPrefabSections.class, PacketRebuildPrefabSections::encode, PacketRebuildPrefabSections::decode, PacketRebuildPrefabSections::handle);
        INSTANCE.registerMessage(packetId++, PacketAdjustPrefabInteraction.class, PacketAdjustPrefabInteraction::encode, PacketAdjustPrefabInteraction::decode, PacketAdjustPrefabInteraction::handle);
        INSTANCE.registerMessage(packetId++, PacketCancelPrefabInteraction.class, PacketCancelPrefabInteraction::encode, PacketCancelPrefabInteraction::decode, PacketCancelPrefabInteraction::handle);
        INSTANCE.registerMessage(packetId++, PacketSetPrefabObservation.class, PacketSetPrefabObservation::encode, PacketSetPrefabObservation::decode, PacketSetPrefabObservation::handle);
        INSTANCE.registerMessage(packetId++, PacketBeginPrefabConfirmation.class, PacketBeginPrefabConfirmation::encode, PacketBeginPrefabConfirmation::decode, PacketBeginPrefabConfirmation::handle);
        // PacketSetStaffPreferences (36) is accepted only by the server, and
        // PacketSyncStaffPreferences (37) only by the client, so each end drops the other's
        // message.
        INSTANCE.registerMessage(packetId++, PacketSetStaffPreferences.class, PacketSetStaffPreferences::encode, PacketSetStaffPreferences::decode, PacketSetStaffPreferences::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketSyncStaffPreferences.class, PacketSyncStaffPreferences::encode, PacketSyncStaffPreferences::decode, PacketSyncStaffPreferences::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The preview request and preview chunk take 38 and 39, and both are undirected.
        INSTANCE.registerMessage(packetId++, PacketRequestStructurePreview.class, PacketRequestStructurePreview::encode, PacketRequestStructurePreview::decode, PacketRequestStructurePreview::handle);
        INSTANCE.registerMessage(packetId++, PacketStructurePreviewChunk.class, PacketStructurePreviewChunk::encode, PacketStructurePreviewChunk::decode, PacketStructurePreviewChunk::handle);
        // The place and retract animations take 40 and 41, and the staff menu opener takes 42, all
        // without a direction.
        INSTANCE.registerMessage(packetId++, PacketBlockPlaceAnimation.class, PacketBlockPlaceAnimation::encode, PacketBlockPlaceAnimation::decode, PacketBlockPlaceAnimation::handle);
        INSTANCE.registerMessage(packetId++, PacketBlockRetractAnimation.class, PacketBlockRetractAnimation::encode, PacketBlockRetractAnimation::decode, PacketBlockRetractAnimation::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenStaffMenu.class, PacketOpenStaffMenu::encode, PacketOpenStaffMenu::decode, PacketOpenStaffMenu::handle);
        // Each of ids 43 to 55 carries a direction, some server-only and some client-only. The
        // check comes from each call's own Optional argument, not from where the call sits in the
        // list.
        INSTANCE.registerMessage(packetId++, PacketRequestBlueprintArchive.class, PacketRequestBlueprintArchive::encode, PacketRequestBlueprintArchive::decode, PacketRequestBlueprintArchive::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketWriteBlueprint.class, PacketWriteBlueprint::encode, PacketWriteBlueprint::decode, PacketWriteBlueprint::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketConstructionSnapshot.class, PacketConstructionSnapshot::encode, PacketConstructionSnapshot::decode, PacketConstructionSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketConstructionRange.class, PacketConstructionRange::encode, PacketConstructionRange::decode, PacketConstructionRange::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketDeploymentVisual.class, PacketDeploymentVisual::encode, PacketDeploymentVisual::decode, PacketDeploymentVisual::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintArchive.class, PacketSyncBlueprintArchive::encode, PacketSyncBlueprintArchive::decode, PacketSyncBlueprintArchive::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketMutateBlueprintArchive.class, PacketMutateBlueprintArchive::encode, PacketMutateBlueprintArchive::decode, PacketMutateBlueprintArchive::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // PacketDesignCaptureSelection (50) is client-bound, while PacketDesignCaptureCorner (51)
        // is server-bound.
        INSTANCE.registerMessage(packetId++, PacketDesignCaptureSelection.class, PacketDesignCaptureSelection::encode, PacketDesignCaptureSelection::decode, PacketDesignCaptureSelection::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketDesignCaptureCorner.class, PacketDesignCaptureCorner::encode, PacketDesignCaptureCorner::decode, PacketDesignCaptureCorner::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketExportBlueprintArchiveEntry.class, PacketExportBlueprintArchiveEntry::encode, PacketExportBlueprintArchiveEntry::decode, PacketExportBlueprintArchiveEntry::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Export chunks are accepted only by the client (53), and import chunks only by the server
        // (54).
        INSTANCE.registerMessage(packetId++, PacketBlueprintExportChunk.class, PacketBlueprintExportChunk::encode, PacketBlueprintExportChunk::decode, PacketBlueprintExportChunk::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketBlueprintImportChunk.class, PacketBlueprintImportChunk::encode, PacketBlueprintImportChunk::decode, PacketBlueprintImportChunk::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketSetBlueprintAction.class, PacketSetBlueprintAction::encode, PacketSetBlueprintAction::decode, PacketSetBlueprintAction::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Ids 56 to 63 are all registered without a direction, so each of their handlers runs on
        // whichever side the packet reaches.
        INSTANCE.registerMessage(packetId++, PacketOpenBlueprintNaming.class,
                PacketOpenBlueprintNaming::encode, PacketOpenBlueprintNaming::decode, PacketOpenBlueprintNaming::handle);
        INSTANCE.registerMessage(packetId++, PacketSetBlueprintName.class, PacketSetBlueprintName::encode, PacketSetBlueprintName::decode, PacketSetBlueprintName::handle);
        INSTANCE.registerMessage(packetId++, PacketCancelBlueprintNaming.class,
                PacketCancelBlueprintNaming::encode, PacketCancelBlueprintNaming::decode, PacketCancelBlueprintNaming::handle);
        INSTANCE.registerMessage(packetId++, PacketClearCreateSelection.class, PacketClearCreateSelection::encode, PacketClearCreateSelection::decode, PacketClearCreateSelection::handle);
        INSTANCE.registerMessage(packetId++, PacketAdjustCreateSelection.class, PacketAdjustCreateSelection::encode, PacketAdjustCreateSelection::decode, PacketAdjustCreateSelection::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintStates.class, PacketSyncBlueprintStates::encode, PacketSyncBlueprintStates::decode, PacketSyncBlueprintStates::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintTemplates.class, PacketSyncBlueprintTemplates::encode, PacketSyncBlueprintTemplates::decode, PacketSyncBlueprintTemplates::handle);
        INSTANCE.registerMessage(packetId++, PacketShowPrefabMessage.class,
                PacketShowPrefabMessage::encode, PacketShowPrefabMessage::decode, PacketShowPrefabMessage::handle);
        // Ids 64 to 80 follow, and PacketSetWildBiomeMode (76) is the only one of them given a
        // direction.
        INSTANCE.registerMessage(packetId++, PacketHolyDotToggle.class, PacketHolyDotToggle::encode, PacketHolyDotToggle::decode, PacketHolyDotToggle::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncHolyDotData.class, PacketSyncHolyDotData::encode, PacketSyncHolyDotData::decode, PacketSyncHolyDotData::handle);
        INSTANCE.registerMessage(packetId++, PacketSculkHeartActive.class, PacketSculkHeartActive::encode, PacketSculkHeartActive::decode, PacketSculkHeartActive::handle);
        INSTANCE.registerMessage(packetId++, PacketMindMirrorTransition.class, PacketMindMirrorTransition::encode, PacketMindMirrorTransition::decode, PacketMindMirrorTransition::handle);
        INSTANCE.registerMessage(packetId++, PacketStartJobMusic.class, PacketStartJobMusic::encode, PacketStartJobMusic::decode, PacketStartJobMusic::handle);
        INSTANCE.registerMessage(packetId++, PacketStopJobMusic.class, PacketStopJobMusic::encode, PacketStopJobMusic::decode, PacketStopJobMusic::handle);
        INSTANCE.registerMessage(packetId++, PacketStarterPreview.class, PacketStarterPreview::encode, PacketStarterPreview::decode, PacketStarterPreview::handle);
        INSTANCE.registerMessage(packetId++, PacketRotateBlueprint.class, PacketRotateBlueprint::encode, PacketRotateBlueprint::decode, PacketRotateBlueprint::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenEchoesPack.class, PacketOpenEchoesPack::encode, PacketOpenEchoesPack::decode, PacketOpenEchoesPack::handle);
        INSTANCE.registerMessage(packetId++, PacketRequestEchoesPackContents.class, PacketRequestEchoesPackContents::encode, PacketRequestEchoesPackContents::decode, PacketRequestEchoesPackContents::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncEchoesPackContents.class, PacketSyncEchoesPackContents::encode, PacketSyncEchoesPackContents::decode, PacketSyncEchoesPackContents::handle);
        INSTANCE.registerMessage(packetId++, PacketSetBagSelectedSlot.class, PacketSetBagSelectedSlot::encode, PacketSetBagSelectedSlot::decode, PacketSetBagSelectedSlot::handle);
        // Id 76, server-only.
        INSTANCE.registerMessage(packetId++, PacketSetWildBiomeMode.class, PacketSetWildBiomeMode::encode, PacketSetWildBiomeMode::decode, PacketSetWildBiomeMode::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketBiomeConversion.class, PacketBiomeConversion::encode, PacketBiomeConversion::decode, PacketBiomeConversion::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenWildBiomeMenu.class, PacketOpenWildBiomeMenu::encode, PacketOpenWildBiomeMenu::decode, PacketOpenWildBiomeMenu::handle);
        INSTANCE.registerMessage(packetId++, PacketWildBiomeMessage.class, PacketWildBiomeMessage::encode, PacketWildBiomeMessage::decode, PacketWildBiomeMessage::handle);
        // Decodes through a constructor reference, like the content-feature toggle, so the class
        // needs a constructor that takes the buffer. It gets id 80 and has no direction.
        INSTANCE.registerMessage(packetId++, PacketGaleChargeThrow.class,
                PacketGaleChargeThrow::encode, PacketGaleChargeThrow::new, PacketGaleChargeThrow::handle);
        // From here to the end most registrations name a direction, and only ids 82, 86 and 88 to
        // 91 are left without one. This one, id 81, is client-bound.
        INSTANCE.registerMessage(packetId++, PacketSyncPersonalCourt.class,
                PacketSyncPersonalCourt::encode, PacketSyncPersonalCourt::decode, PacketSyncPersonalCourt::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketPersonalCourtSkyEvent.class,
                PacketPersonalCourtSkyEvent::encode, PacketPersonalCourtSkyEvent::decode, PacketPersonalCourtSkyEvent::handle);
        // Id 83 goes to the client. The access action at 84 goes to the server, and the access
        // sync at 85 goes back to the client.
        INSTANCE.registerMessage(packetId++, PacketSyncMegastructureSeed.class,
                PacketSyncMegastructureSeed::encode, PacketSyncMegastructureSeed::decode, PacketSyncMegastructureSeed::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketPlatformAccessAction.class,
                PacketPlatformAccessAction::encode, PacketPlatformAccessAction::decode, PacketPlatformAccessAction::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketSyncPlatformAccess.class,
                PacketSyncPlatformAccess::encode, PacketSyncPlatformAccess::decode, PacketSyncPlatformAccess::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 86 is undirected, placed between directed neighbours.
        INSTANCE.registerMessage(packetId++, PacketProjectionToggle.class,
                PacketProjectionToggle::encode, PacketProjectionToggle::decode, PacketProjectionToggle::handle);
        // Id 87, server-only.
        INSTANCE.registerMessage(packetId++, PacketConfirmBlueprintWriting.class,
                PacketConfirmBlueprintWriting::encode, PacketConfirmBlueprintWriting::decode,
                PacketConfirmBlueprintWriting::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Begin, batch and end for prefab visuals sit at 88, 89 and 90, and all three are
        // undirected.
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualBegin.class,
                PacketPrefabVisualBegin::encode, PacketPrefabVisualBegin::decode, PacketPrefabVisualBegin::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualBatch.class,
                PacketPrefabVisualBatch::encode, PacketPrefabVisualBatch::decode, PacketPrefabVisualBatch::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualEnd.class,
                PacketPrefabVisualEnd::encode, PacketPrefabVisualEnd::decode, PacketPrefabVisualEnd::handle);
        // The axis visual cue takes id 91 with no direction, and the axis combat packet takes 92
        // and is client-only.
        INSTANCE.registerMessage(packetId++, PacketAxisVisualCue.class,
                PacketAxisVisualCue::encode, PacketAxisVisualCue::decode, PacketAxisVisualCue::handle);
        INSTANCE.registerMessage(packetId++, PacketAxisCombat.class,
                PacketAxisCombat::encode, PacketAxisCombat::decode, PacketAxisCombat::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The volcano effect (93) and the meteor impact (94) are both client-only.
        INSTANCE.registerMessage(packetId++, PacketVolcanoEffect.class,
                PacketVolcanoEffect::encode, PacketVolcanoEffect::decode, PacketVolcanoEffect::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketMeteorImpact.class,
                PacketMeteorImpact::encode, PacketMeteorImpact::decode, PacketMeteorImpact::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Spear hit feedback (95) is client-bound, and the spear attack that follows (96) is
        // server-bound.
        INSTANCE.registerMessage(packetId++, PacketSpearHitFeedback.class,
                PacketSpearHitFeedback::encode, PacketSpearHitFeedback::decode, PacketSpearHitFeedback::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketSpearAttack.class,
                PacketSpearAttack::encode, PacketSpearAttack::decode, PacketSpearAttack::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Gale's Wake input and state take 97 and 98: input is accepted only by the server, state
        // only by the client. The ultimate pair further down repeats this split at 102 and 103.
        INSTANCE.registerMessage(packetId++, PacketGalesWakeInput.class,
                PacketGalesWakeInput::encode, PacketGalesWakeInput::decode, PacketGalesWakeInput::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketGalesWakeState.class,
                PacketGalesWakeState::encode, PacketGalesWakeState::decode, PacketGalesWakeState::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 99, client-only.
        INSTANCE.registerMessage(packetId++, PacketSpellPreparation.class,
                PacketSpellPreparation::encode, PacketSpellPreparation::decode, PacketSpellPreparation::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The focus deck sync (100) goes to the client, and the focus cycle (101) goes to the
        // server.
        INSTANCE.registerMessage(packetId++, PacketSyncScrollFocusDeck.class,
                PacketSyncScrollFocusDeck::encode, PacketSyncScrollFocusDeck::decode, PacketSyncScrollFocusDeck::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketCycleScrollFocus.class,
                PacketCycleScrollFocus::encode, PacketCycleScrollFocus::decode, PacketCycleScrollFocus::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Id 102, server-only.
        INSTANCE.registerMessage(packetId++, PacketGalesWakeUltimateInput.class,
                PacketGalesWakeUltimateInput::encode,
                PacketGalesWakeUltimateInput::decode,
                PacketGalesWakeUltimateInput::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketGalesWakeUltimateState.class,
                PacketGalesWakeUltimateState::encode,
                PacketGalesWakeUltimateState::decode,
                PacketGalesWakeUltimateState::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 104, server-only.
        INSTANCE.registerMessage(packetId++, PacketGobletAction.class,
                PacketGobletAction::encode,
                PacketGobletAction::decode,
                PacketGobletAction::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The night cube session packets run from 105 to 111. The open goes to the client, the
        // action and close go to the server, and the result, sacrifice success, sacrifice visual
        // and update go to the client.
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionOpen.class,
                PacketNightCubeSessionOpen::encode,
                PacketNightCubeSessionOpen::decode,
                PacketNightCubeSessionOpen::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionAction.class,
                PacketNightCubeSessionAction::encode, PacketNightCubeSessionAction::decode, PacketNightCubeSessionAction::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionClose.class,
                PacketNightCubeSessionClose::encode, PacketNightCubeSessionClose::decode, PacketNightCubeSessionClose::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionResult.class,
                PacketNightCubeSessionResult::encode, PacketNightCubeSessionResult::decode, PacketNightCubeSessionResult::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSacrificeSuccess.class,
                PacketNightCubeSacrificeSuccess::encode, PacketNightCubeSacrificeSuccess::decode, PacketNightCubeSacrificeSuccess::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSacrificeVisual.class,
                PacketNightCubeSacrificeVisual::encode, PacketNightCubeSacrificeVisual::decode, PacketNightCubeSacrificeVisual::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionUpdate.class,
                PacketNightCubeSessionUpdate::encode, PacketNightCubeSessionUpdate::decode, PacketNightCubeSessionUpdate::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 112, client-only.
        INSTANCE.registerMessage(packetId++, PacketVizierShadow.class,
                PacketVizierShadow::encode, PacketVizierShadow::decode, PacketVizierShadow::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Wind flight input is 113 and accepted by the server, and wind flight state is 114 and
        // accepted by the client.
        INSTANCE.registerMessage(packetId++, PacketWindFlightInput.class,
                PacketWindFlightInput::encode, PacketWindFlightInput::decode, PacketWindFlightInput::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketWindFlightState.class,
                PacketWindFlightState::encode, PacketWindFlightState::decode, PacketWindFlightState::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 115, client-only.
        INSTANCE.registerMessage(packetId++, PacketIllagerTraining.class,
                PacketIllagerTraining::encode, PacketIllagerTraining::decode, PacketIllagerTraining::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 116 is server-only, while the lantern deflection and visual packets (117 and 120) are
        // client-only.
        INSTANCE.registerMessage(packetId++, PacketLanternSoulActive.class,
                PacketLanternSoulActive::encode, PacketLanternSoulActive::decode, PacketLanternSoulActive::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketLanternSoulDeflection.class,
                PacketLanternSoulDeflection::encode, PacketLanternSoulDeflection::decode, PacketLanternSoulDeflection::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Ids 118 and 119 are client-only.
        INSTANCE.registerMessage(packetId++, PacketTearsEndConsumed.class,
                PacketTearsEndConsumed::encode, PacketTearsEndConsumed::decode, PacketTearsEndConsumed::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketTooltipCorrections.class,
                PacketTooltipCorrections::encode, PacketTooltipCorrections::decode, PacketTooltipCorrections::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketLanternSoulVisual.class,
                PacketLanternSoulVisual::encode, PacketLanternSoulVisual::decode, PacketLanternSoulVisual::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 121, server-only.
        INSTANCE.registerMessage(packetId++, PacketVizierShadowFlightToggle.class,
                PacketVizierShadowFlightToggle::encode, PacketVizierShadowFlightToggle::decode, PacketVizierShadowFlightToggle::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Decodes through a constructor reference, so the class needs a buffer-taking constructor.
        // It gets id 122, is server-only, and is paired with the client-bound sync at 123.
        INSTANCE.registerMessage(packetId++, PacketLanternCaptureFilter.class,
                PacketLanternCaptureFilter::encode, PacketLanternCaptureFilter::new, PacketLanternCaptureFilter::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketSyncLanternCaptureFilter.class,
                PacketSyncLanternCaptureFilter::encode, PacketSyncLanternCaptureFilter::decode, PacketSyncLanternCaptureFilter::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Ids 124 to 128 are all client-only.
        INSTANCE.registerMessage(packetId++, PacketNihilAppleConsumed.class,
                PacketNihilAppleConsumed::encode, PacketNihilAppleConsumed::decode, PacketNihilAppleConsumed::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketAmethystRead.class,
                PacketAmethystRead::encode, PacketAmethystRead::decode, PacketAmethystRead::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketLootDisplay.class,
                PacketLootDisplay::encode, PacketLootDisplay::decode, PacketLootDisplay::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeCatalogue.class,
                PacketNightCubeCatalogue::encode, PacketNightCubeCatalogue::decode, PacketNightCubeCatalogue::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNihilBottleConsumed.class,
                PacketNihilBottleConsumed::encode, PacketNihilBottleConsumed::decode, PacketNihilBottleConsumed::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 129 is server-bound among client-bound neighbours.
        INSTANCE.registerMessage(packetId++, PacketGuideBookPassive.class,
                PacketGuideBookPassive::encode, PacketGuideBookPassive::decode, PacketGuideBookPassive::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Ids 130 and 131 are client-only.
        INSTANCE.registerMessage(packetId++, PacketSlotConsumableProgress.class,
                PacketSlotConsumableProgress::encode, PacketSlotConsumableProgress::decode, PacketSlotConsumableProgress::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketGodfatherSpeech.class,
                PacketGodfatherSpeech::encode, PacketGodfatherSpeech::decode, PacketGodfatherSpeech::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The nihil armor packets at 132 to 134 are client-only.
        INSTANCE.registerMessage(packetId++, PacketNihilVisual.class,
                PacketNihilVisual::encode, PacketNihilVisual::decode, PacketNihilVisual::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNihilAttackFailure.class,
                PacketNihilAttackFailure::encode, PacketNihilAttackFailure::decode, PacketNihilAttackFailure::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNihilDomain.class,
                PacketNihilDomain::encode, PacketNihilDomain::decode, PacketNihilDomain::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The sword hit (135) goes to the client, while the mode (136) and attack (137) go only to
        // the server.
        INSTANCE.registerMessage(packetId++, PacketNihilSwordHit.class,
                PacketNihilSwordHit::encode, PacketNihilSwordHit::decode, PacketNihilSwordHit::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNihilSwordMode.class,
                PacketNihilSwordMode::encode, PacketNihilSwordMode::decode, PacketNihilSwordMode::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketNihilSwordAttack.class,
                PacketNihilSwordAttack::encode, PacketNihilSwordAttack::decode, PacketNihilSwordAttack::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The vocal packets at 138 and 139 are client-only.
        INSTANCE.registerMessage(packetId++, PacketNihilVocal.class,
                PacketNihilVocal::encode, PacketNihilVocal::decode, PacketNihilVocal::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNihilEntityVocal.class,
                PacketNihilEntityVocal::encode, PacketNihilEntityVocal::decode, PacketNihilEntityVocal::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 140, client-only.
        INSTANCE.registerMessage(packetId++, PacketGoldenDiceRoll.class,
                PacketGoldenDiceRoll::encode, PacketGoldenDiceRoll::decode, PacketGoldenDiceRoll::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Staff job control (141) and abandon (142) are both server-only.
        INSTANCE.registerMessage(packetId++, PacketStaffJobControl.class,
                PacketStaffJobControl::encode, PacketStaffJobControl::decode, PacketStaffJobControl::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketStaffJobAbandon.class,
                PacketStaffJobAbandon::encode, PacketStaffJobAbandon::decode, PacketStaffJobAbandon::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The golden scroll opening and rules packets take 143 and 144 and are client-only.
        INSTANCE.registerMessage(packetId++, PacketGoldenScrollOpening.class,
                PacketGoldenScrollOpening::encode, PacketGoldenScrollOpening::decode, PacketGoldenScrollOpening::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketGoldenScrollRules.class,
                PacketGoldenScrollRules::encode, PacketGoldenScrollRules::decode, PacketGoldenScrollRules::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The last registration takes id 145 and leaves the counter at 146. A packet appended
        // after it would receive 146 and shift nothing already listed, unlike an insertion higher
        // up.
        INSTANCE.registerMessage(packetId++, PacketDoomCardVfx.class,
                PacketDoomCardVfx::encode, PacketDoomCardVfx::decode, PacketDoomCardVfx::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

}
