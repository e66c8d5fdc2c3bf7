/*
 * Sets up one Forge SimpleChannel that carries the mod's custom packets between the logical server
 * and client. Each packet class is bound to a numeric index, an encoder, a decoder and a handler,
 * and some are pinned to one travel direction. The index is taken from the shared packetId counter
 * in the order the registerMessage calls run, so the calls form a numbered table from 0 to 137.
 * Both client and server must run registerPackets, with the same list in the same order, before
 * any packet is sent, because the receiver finds a packet's class by its index alone. The version
 * string checked at connection time is the guard that keeps two builds with different tables from
 * talking.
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
import com.renvivel.goeticlegacy.network.focusbag.PacketSetBagSelectedSlot;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;
import com.renvivel.goeticlegacy.network.goblet.PacketGobletAction;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.network.holyarmor.PacketSyncHolyDotData;
import com.renvivel.goeticlegacy.network.item.PacketAmethystRead;
import com.renvivel.goeticlegacy.network.item.PacketSlotConsumableProgress;
import com.renvivel.goeticlegacy.network.item.PacketTearsEndConsumed;
import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;
import com.renvivel.goeticlegacy.network.item.PacketVoidAppleConsumed;
import com.renvivel.goeticlegacy.network.item.PacketVoidBottleConsumed;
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
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidAttackFailure;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidDomain;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidVisual;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidVocal;
import com.renvivel.goeticlegacy.network.voidsword.PacketVoidSwordAttack;
import com.renvivel.goeticlegacy.network.voidsword.PacketVoidSwordHit;
import com.renvivel.goeticlegacy.network.voidsword.PacketVoidSwordMode;
import com.renvivel.goeticlegacy.network.wind.PacketGaleChargeThrow;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state: the channel and the index counter. Every send and every registration
 * goes through INSTANCE, and registerPackets is the only code that changes packetId.
 */
public class ModNetwork {
    /**
     * Both version predicates compare against this exact string, so a client and server carrying
     * different values are refused when they connect. Raising it whenever a registration is added,
     * removed or moved keeps a build with shifted indices from pairing with one that numbers them
     * the old way.
     */
    private static final String PROTOCOL_VERSION = "94";
    /**
     * The channel is named goeticlegacy:main. The supplier reports this side's version. The two
     * predicates test the version reported by the remote client and by the remote server. Because
     * both use String::equals on "94", only a peer reporting exactly that string passes; "93",
     * "094" or any other text fails the handshake.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Next free message index. Each registration reads it and then increments it, so the first
     * call gets 0 and, after all 138 calls, the counter holds 138. It is never reset. A second run
     * of registerPackets in the same process would therefore number its messages from 138 upward
     * instead of reusing 0 to 137.
     */
    private static int packetId = 0;

    /**
     * The order of these calls is the wire format. The index a class receives here travels in
     * front of its payload, and the receiving side uses that index to pick the decoder and
     * handler. For example, PacketOrbCast is registered first and gets 0, and PacketChangePage is
     * thirteenth and gets 12. Inserting, deleting or swapping a call changes the index of every
     * call after it, so such a change has to reach client and server together. Forge writes the
     * index as a single unsigned byte, so one channel holds at most 256 indices; this list uses
     * 138.
     */
    public static void registerPackets() {
        // Index 0. The encoder writes the packet's fields into the buffer, and the decoder builds
        // a fresh instance from the buffer on the receiving side. The handler then runs there with
        // the network context. Optional.of(PLAY_TO_CLIENT) pins this message to server-to-client
        // travel, so the channel does not decode or handle it if it arrives going toward the
        // server.
        INSTANCE.registerMessage(packetId++, PacketOrbCast.class, PacketOrbCast::encode, PacketOrbCast::decode, PacketOrbCast::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 1, also limited to server-to-client.
        INSTANCE.registerMessage(packetId++, PacketStellarCharge.class, PacketStellarCharge::encode, PacketStellarCharge::decode, PacketStellarCharge::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 2, the first of the workshop group that runs to index 8. No direction argument is
        // passed here, so the channel accepts these messages travelling either way. Any
        // restriction on which side may send them rests with each handle method.
        INSTANCE.registerMessage(packetId++, PacketWorkshopAction.class, PacketWorkshopAction::encode, PacketWorkshopAction::decode, PacketWorkshopAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopPublicationSettings.class, PacketWorkshopPublicationSettings::encode, PacketWorkshopPublicationSettings::decode, PacketWorkshopPublicationSettings::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopRoomAction.class, PacketWorkshopRoomAction::encode, PacketWorkshopRoomAction::decode, PacketWorkshopRoomAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopConnectorAction.class, PacketWorkshopConnectorAction::encode, PacketWorkshopConnectorAction::decode, PacketWorkshopConnectorAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopObjectAction.class, PacketWorkshopObjectAction::encode, PacketWorkshopObjectAction::decode, PacketWorkshopObjectAction::handle);
        // Index 7, a request class. Its sync counterpart directly below takes index 8. The two are
        // registered identically, so the channel itself does not say which side is meant to send
        // which.
        INSTANCE.registerMessage(packetId++, PacketWorkshopCatalogRequest.class, PacketWorkshopCatalogRequest::encode, PacketWorkshopCatalogRequest::decode, PacketWorkshopCatalogRequest::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopCatalogSync.class, PacketWorkshopCatalogSync::encode, PacketWorkshopCatalogSync::decode, PacketWorkshopCatalogSync::handle);
        // Indices 9, 10 and 11. Like the workshop group above, these name no direction.
        INSTANCE.registerMessage(packetId++, PacketMyriadAction.class, PacketMyriadAction::encode, PacketMyriadAction::decode, PacketMyriadAction::handle);
        INSTANCE.registerMessage(packetId++, PacketMyriadLayoutAction.class, PacketMyriadLayoutAction::encode, PacketMyriadLayoutAction::decode, PacketMyriadLayoutAction::handle);
        INSTANCE.registerMessage(packetId++, PacketMyriadTypeRule.class, PacketMyriadTypeRule::encode, PacketMyriadTypeRule::decode, PacketMyriadTypeRule::handle);
        // Index 12. PacketChangePage has no import, so the simple name must resolve to a class in
        // this same package. It is accepted only travelling client to server.
        INSTANCE.registerMessage(packetId++, PacketChangePage.class, PacketChangePage::encode, PacketChangePage::decode, PacketChangePage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Indices 13 to 17 for the first night cube packets, all without a direction. Later night
        // cube packets, such as the slot sync and click just below and the session group near the
        // end, are pinned to one direction each.
        INSTANCE.registerMessage(packetId++, PacketNightCubeMessage.class, PacketNightCubeMessage::encode, PacketNightCubeMessage::decode, PacketNightCubeMessage::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenNightCubeMenu.class, PacketOpenNightCubeMenu::encode, PacketOpenNightCubeMenu::decode, PacketOpenNightCubeMenu::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeActive.class, PacketNightCubeActive::encode, PacketNightCubeActive::decode, PacketNightCubeActive::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeActiveEffect.class, PacketNightCubeActiveEffect::encode, PacketNightCubeActiveEffect::decode, PacketNightCubeActiveEffect::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeRitualEffect.class, PacketNightCubeRitualEffect::encode, PacketNightCubeRitualEffect::decode, PacketNightCubeRitualEffect::handle);
        // Index 18. The encoder here is a method named toBytes rather than encode. The decoder is
        // a constructor reference, so PacketToggleContentFeature needs a constructor that accepts
        // the packet buffer; the channel calls it where other registrations call a static decode.
        // Accepted only client to server.
        INSTANCE.registerMessage(packetId++, PacketToggleContentFeature.class, PacketToggleContentFeature::toBytes, PacketToggleContentFeature::new, PacketToggleContentFeature::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 19, server to client only. It is followed by index 20 travelling the opposite way,
        // client to server.
        INSTANCE.registerMessage(packetId++, PacketSyncNightCubeSlots.class, PacketSyncNightCubeSlots::encode, PacketSyncNightCubeSlots::decode, PacketSyncNightCubeSlots::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeClick.class, PacketNightCubeClick::encode, PacketNightCubeClick::decode, PacketNightCubeClick::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Indices 21 to 24, four unholy scroll packets registered without a direction.
        INSTANCE.registerMessage(packetId++, PacketUnholyScrollCast.class, PacketUnholyScrollCast::encode, PacketUnholyScrollCast::decode, PacketUnholyScrollCast::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenUnholyScrollFocus.class, PacketOpenUnholyScrollFocus::encode, PacketOpenUnholyScrollFocus::decode, PacketOpenUnholyScrollFocus::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncScrollFocus.class, PacketSyncScrollFocus::encode, PacketSyncScrollFocus::decode, PacketSyncScrollFocus::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenUnholyScrollMenu.class, PacketOpenUnholyScrollMenu::encode, PacketOpenUnholyScrollMenu::decode, PacketOpenUnholyScrollMenu::handle);
        // Index 25, server to client only. The two scroll player data packets that follow (26 and
        // 27) are left open to both directions.
        INSTANCE.registerMessage(packetId++, PacketSyncScrollNbt.class, PacketSyncScrollNbt::encode, PacketSyncScrollNbt::decode, PacketSyncScrollNbt::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketSyncScrollPlayerData.class, PacketSyncScrollPlayerData::encode, PacketSyncScrollPlayerData::decode, PacketSyncScrollPlayerData::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncScrollPlayerDataIncremental.class, PacketSyncScrollPlayerDataIncremental::encode, PacketSyncScrollPlayerDataIncremental::decode, PacketSyncScrollPlayerDataIncremental::handle);
        // Indices 28 and 29 begin the prefab packets. They are followed by index 30, the first
        // prefab packet bound to a direction.
        INSTANCE.registerMessage(packetId++, PacketPrefabToolAction.class, PacketPrefabToolAction::encode, PacketPrefabToolAction::decode, PacketPrefabToolAction::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabPreviewData.class, PacketPrefabPreviewData::encode, PacketPrefabPreviewData::decode, PacketPrefabPreviewData::handle);
        // Index 30, server to client only.
        INSTANCE.registerMessage(packetId++, PacketPrefabInteractionSync.class, PacketPrefabInteractionSync::encode, PacketPrefabInteractionSync::decode, PacketPrefabInteractionSync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Indices 31 to 35, five prefab interaction packets with no direction argument.
        INSTANCE.registerMessage(packetId++, PacketRebuildPrefabSections.class, PacketRebuildPrefabSections::encode, PacketRebuildPrefabSections::decode, PacketRebuildPrefabSections::handle);
        INSTANCE.registerMessage(packetId++, PacketAdjustPrefabInteraction.class, PacketAdjustPrefabInteraction::encode, PacketAdjustPrefabInteraction::decode, PacketAdjustPrefabInteraction::handle);
        INSTANCE.registerMessage(packetId++, PacketCancelPrefabInteraction.class, PacketCancelPrefabInteraction::encode, PacketCancelPrefabInteraction::decode, PacketCancelPrefabInteraction::handle);
        INSTANCE.registerMessage(packetId++, PacketSetPrefabObservation.class, PacketSetPrefabObservation::encode, PacketSetPrefabObservation::decode, PacketSetPrefabObservation::handle);
        INSTANCE.registerMessage(packetId++, PacketBeginPrefabConfirmation.class, PacketBeginPrefabConfirmation::encode, PacketBeginPrefabConfirmation::decode, PacketBeginPrefabConfirmation::handle);
        // Index 36 is accepted only client to server. The matching sync class at index 37 is
        // accepted only server to client. Pinning each half keeps a misdirected preferences packet
        // from being decoded on the wrong side.
        INSTANCE.registerMessage(packetId++, PacketSetStaffPreferences.class, PacketSetStaffPreferences::encode, PacketSetStaffPreferences::decode, PacketSetStaffPreferences::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketSyncStaffPreferences.class, PacketSyncStaffPreferences::encode, PacketSyncStaffPreferences::decode, PacketSyncStaffPreferences::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Indices 38 to 42, structure preview, block animation and staff menu packets, all without
        // a direction.
        INSTANCE.registerMessage(packetId++, PacketRequestStructurePreview.class, PacketRequestStructurePreview::encode, PacketRequestStructurePreview::decode, PacketRequestStructurePreview::handle);
        INSTANCE.registerMessage(packetId++, PacketStructurePreviewChunk.class, PacketStructurePreviewChunk::encode, PacketStructurePreviewChunk::decode, PacketStructurePreviewChunk::handle);
        INSTANCE.registerMessage(packetId++, PacketBlockPlaceAnimation.class, PacketBlockPlaceAnimation::encode, PacketBlockPlaceAnimation::decode, PacketBlockPlaceAnimation::handle);
        INSTANCE.registerMessage(packetId++, PacketBlockRetractAnimation.class, PacketBlockRetractAnimation::encode, PacketBlockRetractAnimation::decode, PacketBlockRetractAnimation::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenStaffMenu.class, PacketOpenStaffMenu::encode, PacketOpenStaffMenu::decode, PacketOpenStaffMenu::handle);
        // Indices 43 to 54 are each pinned to a direction. Indices 43, 44, 48, 50, 51, 53 and 54
        // go client to server, while 45, 46, 47, 49 and 52 go server to client. This request is
        // index 43, client to server.
        INSTANCE.registerMessage(packetId++, PacketRequestBlueprintArchive.class, PacketRequestBlueprintArchive::encode, PacketRequestBlueprintArchive::decode, PacketRequestBlueprintArchive::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 44, client to server only.
        INSTANCE.registerMessage(packetId++, PacketWriteBlueprint.class, PacketWriteBlueprint::encode, PacketWriteBlueprint::decode, PacketWriteBlueprint::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Indices 45 and 46, both server to client only.
        INSTANCE.registerMessage(packetId++, PacketConstructionSnapshot.class, PacketConstructionSnapshot::encode, PacketConstructionSnapshot::decode, PacketConstructionSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketConstructionRange.class, PacketConstructionRange::encode, PacketConstructionRange::decode, PacketConstructionRange::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 47, server to client only. The archive mutation class below (48) goes the other
        // way.
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintArchive.class, PacketSyncBlueprintArchive::encode, PacketSyncBlueprintArchive::decode, PacketSyncBlueprintArchive::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketMutateBlueprintArchive.class, PacketMutateBlueprintArchive::encode, PacketMutateBlueprintArchive::decode, PacketMutateBlueprintArchive::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 49 goes server to client, while the corner class at 50 goes client to server. Both
        // belong to the design capture pair, but each is pinned on its own.
        INSTANCE.registerMessage(packetId++, PacketDesignCaptureSelection.class, PacketDesignCaptureSelection::encode, PacketDesignCaptureSelection::decode, PacketDesignCaptureSelection::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketDesignCaptureCorner.class, PacketDesignCaptureCorner::encode, PacketDesignCaptureCorner::decode, PacketDesignCaptureCorner::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 51, client to server only.
        INSTANCE.registerMessage(packetId++, PacketExportBlueprintArchiveEntry.class, PacketExportBlueprintArchiveEntry::encode, PacketExportBlueprintArchiveEntry::decode, PacketExportBlueprintArchiveEntry::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 52. Export chunks are accepted only travelling server to client, and import chunks
        // at index 53 only client to server. Because they are separate classes, each direction
        // gets its own index and check.
        INSTANCE.registerMessage(packetId++, PacketBlueprintExportChunk.class, PacketBlueprintExportChunk::encode, PacketBlueprintExportChunk::decode, PacketBlueprintExportChunk::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketBlueprintImportChunk.class, PacketBlueprintImportChunk::encode, PacketBlueprintImportChunk::decode, PacketBlueprintImportChunk::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 54, the last of the pinned block, client to server only.
        INSTANCE.registerMessage(packetId++, PacketSetBlueprintAction.class, PacketSetBlueprintAction::encode, PacketSetBlueprintAction::decode, PacketSetBlueprintAction::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Indices 55 to 74: twenty registrations in a row with no direction argument. They cover
        // the blueprint naming, create selection, blueprint states and templates, prefab message,
        // holy dot, sculk heart, mind mirror, job music, starter preview, rotate, echoes pack and
        // bag slot packets.
        INSTANCE.registerMessage(packetId++, PacketOpenBlueprintNaming.class, PacketOpenBlueprintNaming::encode, PacketOpenBlueprintNaming::decode, PacketOpenBlueprintNaming::handle);
        INSTANCE.registerMessage(packetId++, PacketSetBlueprintName.class, PacketSetBlueprintName::encode, PacketSetBlueprintName::decode, PacketSetBlueprintName::handle);
        INSTANCE.registerMessage(packetId++, PacketCancelBlueprintNaming.class, PacketCancelBlueprintNaming::encode, PacketCancelBlueprintNaming::decode, PacketCancelBlueprintNaming::handle);
        INSTANCE.registerMessage(packetId++, PacketClearCreateSelection.class, PacketClearCreateSelection::encode, PacketClearCreateSelection::decode, PacketClearCreateSelection::handle);
        INSTANCE.registerMessage(packetId++, PacketAdjustCreateSelection.class, PacketAdjustCreateSelection::encode, PacketAdjustCreateSelection::decode, PacketAdjustCreateSelection::handle);
        // Indices 60 and 61, blueprint state and template syncs, left open to either direction
        // like their neighbours.
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintStates.class, PacketSyncBlueprintStates::encode, PacketSyncBlueprintStates::decode, PacketSyncBlueprintStates::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintTemplates.class, PacketSyncBlueprintTemplates::encode, PacketSyncBlueprintTemplates::decode, PacketSyncBlueprintTemplates::handle);
        INSTANCE.registerMessage(packetId++, PacketShowPrefabMessage.class, PacketShowPrefabMessage::encode, PacketShowPrefabMessage::decode, PacketShowPrefabMessage::handle);
        INSTANCE.registerMessage(packetId++, PacketHolyDotToggle.class, PacketHolyDotToggle::encode, PacketHolyDotToggle::decode, PacketHolyDotToggle::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncHolyDotData.class, PacketSyncHolyDotData::encode, PacketSyncHolyDotData::decode, PacketSyncHolyDotData::handle);
        INSTANCE.registerMessage(packetId++, PacketSculkHeartActive.class, PacketSculkHeartActive::encode, PacketSculkHeartActive::decode, PacketSculkHeartActive::handle);
        INSTANCE.registerMessage(packetId++, PacketMindMirrorTransition.class, PacketMindMirrorTransition::encode, PacketMindMirrorTransition::decode, PacketMindMirrorTransition::handle);
        // Indices 67 and 68 are registered as separate classes for start and stop, each open to
        // both directions.
        INSTANCE.registerMessage(packetId++, PacketStartJobMusic.class, PacketStartJobMusic::encode, PacketStartJobMusic::decode, PacketStartJobMusic::handle);
        INSTANCE.registerMessage(packetId++, PacketStopJobMusic.class, PacketStopJobMusic::encode, PacketStopJobMusic::decode, PacketStopJobMusic::handle);
        INSTANCE.registerMessage(packetId++, PacketStarterPreview.class, PacketStarterPreview::encode, PacketStarterPreview::decode, PacketStarterPreview::handle);
        INSTANCE.registerMessage(packetId++, PacketRotateBlueprint.class, PacketRotateBlueprint::encode, PacketRotateBlueprint::decode, PacketRotateBlueprint::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenEchoesPack.class, PacketOpenEchoesPack::encode, PacketOpenEchoesPack::decode, PacketOpenEchoesPack::handle);
        // Index 72, a request class. Its sync counterpart follows at index 73, also without a
        // direction.
        INSTANCE.registerMessage(packetId++, PacketRequestEchoesPackContents.class, PacketRequestEchoesPackContents::encode, PacketRequestEchoesPackContents::decode, PacketRequestEchoesPackContents::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncEchoesPackContents.class, PacketSyncEchoesPackContents::encode, PacketSyncEchoesPackContents::decode, PacketSyncEchoesPackContents::handle);
        // Index 74, the last of the twenty unpinned registrations.
        INSTANCE.registerMessage(packetId++, PacketSetBagSelectedSlot.class, PacketSetBagSelectedSlot::encode, PacketSetBagSelectedSlot::decode, PacketSetBagSelectedSlot::handle);
        // Index 75, client to server only. It is followed by three biome packets (76 to 78) with
        // no direction.
        INSTANCE.registerMessage(packetId++, PacketSetWildBiomeMode.class, PacketSetWildBiomeMode::encode, PacketSetWildBiomeMode::decode, PacketSetWildBiomeMode::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketBiomeConversion.class, PacketBiomeConversion::encode, PacketBiomeConversion::decode, PacketBiomeConversion::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenWildBiomeMenu.class, PacketOpenWildBiomeMenu::encode, PacketOpenWildBiomeMenu::decode, PacketOpenWildBiomeMenu::handle);
        INSTANCE.registerMessage(packetId++, PacketWildBiomeMessage.class, PacketWildBiomeMessage::encode, PacketWildBiomeMessage::decode, PacketWildBiomeMessage::handle);
        // Index 79. Like index 18, it decodes through a constructor that takes the buffer instead
        // of a static decode method. No direction is set.
        INSTANCE.registerMessage(packetId++, PacketGaleChargeThrow.class, PacketGaleChargeThrow::encode, PacketGaleChargeThrow::new, PacketGaleChargeThrow::handle);
        // Indices 80 to 82, personal court and megastructure seed syncs, all without a direction.
        INSTANCE.registerMessage(packetId++, PacketSyncPersonalCourt.class, PacketSyncPersonalCourt::encode, PacketSyncPersonalCourt::decode, PacketSyncPersonalCourt::handle);
        INSTANCE.registerMessage(packetId++, PacketPersonalCourtSkyEvent.class, PacketPersonalCourtSkyEvent::encode, PacketPersonalCourtSkyEvent::decode, PacketPersonalCourtSkyEvent::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncMegastructureSeed.class, PacketSyncMegastructureSeed::encode, PacketSyncMegastructureSeed::decode, PacketSyncMegastructureSeed::handle);
        // Index 83 is accepted only client to server, and index 84 below only server to client.
        INSTANCE.registerMessage(packetId++, PacketPlatformAccessAction.class, PacketPlatformAccessAction::encode, PacketPlatformAccessAction::decode, PacketPlatformAccessAction::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketSyncPlatformAccess.class, PacketSyncPlatformAccess::encode, PacketSyncPlatformAccess::decode, PacketSyncPlatformAccess::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 85, with no direction argument.
        INSTANCE.registerMessage(packetId++, PacketProjectionToggle.class, PacketProjectionToggle::encode, PacketProjectionToggle::decode, PacketProjectionToggle::handle);
        // Index 86, client to server only.
        INSTANCE.registerMessage(packetId++, PacketConfirmBlueprintWriting.class, PacketConfirmBlueprintWriting::encode, PacketConfirmBlueprintWriting::decode, PacketConfirmBlueprintWriting::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Indices 87, 88 and 89 are registered back to back with no direction. Each is an
        // independent message type with its own index.
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualBegin.class, PacketPrefabVisualBegin::encode, PacketPrefabVisualBegin::decode, PacketPrefabVisualBegin::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualBatch.class, PacketPrefabVisualBatch::encode, PacketPrefabVisualBatch::decode, PacketPrefabVisualBatch::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualEnd.class, PacketPrefabVisualEnd::encode, PacketPrefabVisualEnd::decode, PacketPrefabVisualEnd::handle);
        // Index 90, the last registration in this table that omits a direction. Every call from
        // index 91 through index 137 passes one.
        INSTANCE.registerMessage(packetId++, PacketAxisVisualCue.class, PacketAxisVisualCue::encode, PacketAxisVisualCue::decode, PacketAxisVisualCue::handle);
        // Index 91, followed by 92 and 93. All three are accepted only server to client.
        INSTANCE.registerMessage(packetId++, PacketAxisCombat.class, PacketAxisCombat::encode, PacketAxisCombat::decode, PacketAxisCombat::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketVolcanoEffect.class, PacketVolcanoEffect::encode, PacketVolcanoEffect::decode, PacketVolcanoEffect::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketMeteorImpact.class, PacketMeteorImpact::encode, PacketMeteorImpact::decode, PacketMeteorImpact::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 94 is accepted only server to client. The attack class at index 95 is accepted
        // only client to server.
        INSTANCE.registerMessage(packetId++, PacketSpearHitFeedback.class, PacketSpearHitFeedback::encode, PacketSpearHitFeedback::decode, PacketSpearHitFeedback::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketSpearAttack.class, PacketSpearAttack::encode, PacketSpearAttack::decode, PacketSpearAttack::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 96 (input) is accepted only client to server, and index 97 (state) only server to
        // client.
        INSTANCE.registerMessage(packetId++, PacketGalesWakeInput.class, PacketGalesWakeInput::encode, PacketGalesWakeInput::decode, PacketGalesWakeInput::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketGalesWakeState.class, PacketGalesWakeState::encode, PacketGalesWakeState::decode, PacketGalesWakeState::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 98, server to client only.
        INSTANCE.registerMessage(packetId++, PacketSpellPreparation.class, PacketSpellPreparation::encode, PacketSpellPreparation::decode, PacketSpellPreparation::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 99, a deck sync sent only server to client. It is paired with the cycle request at
        // index 100, sent only client to server.
        INSTANCE.registerMessage(packetId++, PacketSyncScrollFocusDeck.class, PacketSyncScrollFocusDeck::encode, PacketSyncScrollFocusDeck::decode, PacketSyncScrollFocusDeck::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketCycleScrollFocus.class, PacketCycleScrollFocus::encode, PacketCycleScrollFocus::decode, PacketCycleScrollFocus::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 101 is client to server only, and index 102 is server to client only. This mirrors
        // the split of the non-ultimate pair at 96 and 97.
        INSTANCE.registerMessage(packetId++, PacketGalesWakeUltimateInput.class, PacketGalesWakeUltimateInput::encode, PacketGalesWakeUltimateInput::decode, PacketGalesWakeUltimateInput::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketGalesWakeUltimateState.class, PacketGalesWakeUltimateState::encode, PacketGalesWakeUltimateState::decode, PacketGalesWakeUltimateState::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 103, client to server only.
        INSTANCE.registerMessage(packetId++, PacketGobletAction.class, PacketGobletAction::encode, PacketGobletAction::decode, PacketGobletAction::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Indices 104 to 110 form the night cube session group. Open, result, sacrifice success,
        // sacrifice visual and update (104, 107, 108, 109, 110) go server to client only. Action
        // and close (105, 106) go client to server only.
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionOpen.class, PacketNightCubeSessionOpen::encode, PacketNightCubeSessionOpen::decode, PacketNightCubeSessionOpen::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 105, client to server only.
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionAction.class, PacketNightCubeSessionAction::encode, PacketNightCubeSessionAction::decode, PacketNightCubeSessionAction::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 106, client to server only.
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionClose.class, PacketNightCubeSessionClose::encode, PacketNightCubeSessionClose::decode, PacketNightCubeSessionClose::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionResult.class, PacketNightCubeSessionResult::encode, PacketNightCubeSessionResult::decode, PacketNightCubeSessionResult::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSacrificeSuccess.class, PacketNightCubeSacrificeSuccess::encode, PacketNightCubeSacrificeSuccess::decode, PacketNightCubeSacrificeSuccess::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketNightCubeSacrificeVisual.class, PacketNightCubeSacrificeVisual::encode, PacketNightCubeSacrificeVisual::decode, PacketNightCubeSacrificeVisual::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 110 closes the session group, server to client only.
        INSTANCE.registerMessage(packetId++, PacketNightCubeSessionUpdate.class, PacketNightCubeSessionUpdate::encode, PacketNightCubeSessionUpdate::decode, PacketNightCubeSessionUpdate::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 111, server to client only.
        INSTANCE.registerMessage(packetId++, PacketVizierShadow.class, PacketVizierShadow::encode, PacketVizierShadow::decode, PacketVizierShadow::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 112 is client to server only, and index 113 is server to client only.
        INSTANCE.registerMessage(packetId++, PacketWindFlightInput.class, PacketWindFlightInput::encode, PacketWindFlightInput::decode, PacketWindFlightInput::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketWindFlightState.class, PacketWindFlightState::encode, PacketWindFlightState::decode, PacketWindFlightState::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 114, server to client only.
        INSTANCE.registerMessage(packetId++, PacketIllagerTraining.class, PacketIllagerTraining::encode, PacketIllagerTraining::decode, PacketIllagerTraining::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 115, client to server only. The lantern packets that follow alternate: 116 and 119
        // go to the client, 120 and 121 go to the server.
        INSTANCE.registerMessage(packetId++, PacketLanternSoulActive.class, PacketLanternSoulActive::encode, PacketLanternSoulActive::decode, PacketLanternSoulActive::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketLanternSoulDeflection.class, PacketLanternSoulDeflection::encode, PacketLanternSoulDeflection::decode, PacketLanternSoulDeflection::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Indices 117 and 118, both server to client only.
        INSTANCE.registerMessage(packetId++, PacketTearsEndConsumed.class, PacketTearsEndConsumed::encode, PacketTearsEndConsumed::decode, PacketTearsEndConsumed::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketTooltipCorrections.class, PacketTooltipCorrections::encode, PacketTooltipCorrections::decode, PacketTooltipCorrections::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketLanternSoulVisual.class, PacketLanternSoulVisual::encode, PacketLanternSoulVisual::decode, PacketLanternSoulVisual::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 120, client to server only.
        INSTANCE.registerMessage(packetId++, PacketVizierShadowFlightToggle.class, PacketVizierShadowFlightToggle::encode, PacketVizierShadowFlightToggle::decode, PacketVizierShadowFlightToggle::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 121. Its decoder is a constructor reference, like indices 18 and 79. Its sync
        // counterpart at index 122 uses a static decode method. Accepted only client to server.
        INSTANCE.registerMessage(packetId++, PacketLanternCaptureFilter.class, PacketLanternCaptureFilter::encode, PacketLanternCaptureFilter::new, PacketLanternCaptureFilter::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 122, server to client only.
        INSTANCE.registerMessage(packetId++, PacketSyncLanternCaptureFilter.class, PacketSyncLanternCaptureFilter::encode, PacketSyncLanternCaptureFilter::decode, PacketSyncLanternCaptureFilter::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 123, followed by 124. Both are server to client only.
        INSTANCE.registerMessage(packetId++, PacketVoidAppleConsumed.class, PacketVoidAppleConsumed::encode, PacketVoidAppleConsumed::decode, PacketVoidAppleConsumed::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketAmethystRead.class, PacketAmethystRead::encode, PacketAmethystRead::decode, PacketAmethystRead::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 125. Like PacketChangePage, PacketLootDisplay is referenced without an import and
        // so comes from this package. Server to client only.
        INSTANCE.registerMessage(packetId++, PacketLootDisplay.class, PacketLootDisplay::encode, PacketLootDisplay::decode, PacketLootDisplay::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Indices 126 and 127, both server to client only.
        INSTANCE.registerMessage(packetId++, PacketNightCubeCatalogue.class, PacketNightCubeCatalogue::encode, PacketNightCubeCatalogue::decode, PacketNightCubeCatalogue::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketVoidBottleConsumed.class, PacketVoidBottleConsumed::encode, PacketVoidBottleConsumed::decode, PacketVoidBottleConsumed::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 128, client to server only.
        INSTANCE.registerMessage(packetId++, PacketGuideBookPassive.class, PacketGuideBookPassive::encode, PacketGuideBookPassive::decode, PacketGuideBookPassive::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Indices 129 and 130, both server to client only.
        INSTANCE.registerMessage(packetId++, PacketSlotConsumableProgress.class, PacketSlotConsumableProgress::encode, PacketSlotConsumableProgress::decode, PacketSlotConsumableProgress::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketGodfatherSpeech.class, PacketGodfatherSpeech::encode, PacketGodfatherSpeech::decode, PacketGodfatherSpeech::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Indices 131 to 134, all server to client only.
        INSTANCE.registerMessage(packetId++, PacketVoidVisual.class, PacketVoidVisual::encode, PacketVoidVisual::decode, PacketVoidVisual::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketVoidAttackFailure.class, PacketVoidAttackFailure::encode, PacketVoidAttackFailure::decode, PacketVoidAttackFailure::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketVoidDomain.class, PacketVoidDomain::encode, PacketVoidDomain::decode, PacketVoidDomain::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(packetId++, PacketVoidSwordHit.class, PacketVoidSwordHit::encode, PacketVoidSwordHit::decode, PacketVoidSwordHit::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Indices 135 and 136 go client to server only. They are paired with the hit class at
        // index 134, which goes the other way.
        INSTANCE.registerMessage(packetId++, PacketVoidSwordMode.class, PacketVoidSwordMode::encode, PacketVoidSwordMode::decode, PacketVoidSwordMode::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(packetId++, PacketVoidSwordAttack.class, PacketVoidSwordAttack::encode, PacketVoidSwordAttack::decode, PacketVoidSwordAttack::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 137, the last one assigned; packetId holds 138 afterward. A new registration added
        // after this call takes 138 and leaves every earlier index as it is, which is the only
        // placement that shifts nothing.
        INSTANCE.registerMessage(packetId++, PacketVoidVocal.class, PacketVoidVocal::encode, PacketVoidVocal::decode, PacketVoidVocal::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
