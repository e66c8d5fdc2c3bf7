/*
 * Sets up one Forge SimpleChannel for the mod's networking and binds each message class to a
 * numeric id, an encoder that writes the message to a buffer, a decoder that rebuilds it, and a
 * handler that runs when it arrives. The channel is created once, when the class is first loaded.
 * registerPackets must then run before any message is sent or received, so that the channel knows
 * every message type. Ids come from a shared static counter in the order of the calls. That makes
 * the order of the registration calls part of the wire format, and it must be the same on client
 * and server.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.network.axis.PacketAxisVisualCue;
import com.renvivel.goeticlegacy.network.biome.PacketBiomeConversion;
import com.renvivel.goeticlegacy.network.biome.PacketOpenWildBiomeMenu;
import com.renvivel.goeticlegacy.network.biome.PacketSetWildBiomeMode;
import com.renvivel.goeticlegacy.network.biome.PacketWildBiomeMessage;
import com.renvivel.goeticlegacy.network.focusbag.PacketSetBagSelectedSlot;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.network.holyarmor.PacketSyncHolyDotData;
import com.renvivel.goeticlegacy.network.mindmirror.PacketMindMirrorTransition;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadLayoutAction;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadTypeRule;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActive;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActiveEffect;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeRitualEffect;
import com.renvivel.goeticlegacy.network.nightcube.PacketOpenNightCubeMenu;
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
import com.renvivel.goeticlegacy.network.prefab.PacketCancelBlueprintNaming;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketClearCreateSelection;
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
import com.renvivel.goeticlegacy.network.prefab.PacketRequestEchoesPackContents;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestStructurePreview;
import com.renvivel.goeticlegacy.network.prefab.PacketRotateBlueprint;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintAction;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintName;
import com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.network.prefab.PacketStartJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStarterPreview;
import com.renvivel.goeticlegacy.network.prefab.PacketStopJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStructurePreviewChunk;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintTemplates;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncEchoesPackContents;
import com.renvivel.goeticlegacy.network.spellstone.PacketSculkHeartActive;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogSync;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopConnectorAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopPublicationSettings;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopRoomAction;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocus;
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
 * Holds the single channel and the code that registers its messages. Every member is static, so
 * callers use the class directly and never create an instance.
 */
public class ModNetwork {
    /**
     * Client and server compare this string during the connection handshake, and a peer whose
     * string differs in any way is refused, for example "8" against "9". Ids depend only on call
     * order, so adding, removing or reordering a registration changes what a given id means on the
     * wire. Changing this string is what stops two builds that number their messages differently
     * from connecting to each other.
     */
    private static final String PROTOCOL_VERSION = "9";
    /**
     * The channel id is goeticlegacy:main. The supplier reports the local version. The two
     * predicates test a remote version, one for the client side and one for the server side. Both
     * are plain equality against the same constant, so no value other than exactly "9" is
     * accepted. That includes whatever marker a peer without this channel reports.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );
    /**
     * Next id to hand out. It starts at 0, and each registration reads it and then increments it,
     * so after registerPackets finishes it holds 73, one past the last id used. Nothing resets it,
     * so a second call to registerPackets would carry on numbering from 73 instead of starting
     * again at 0.
     */
    private static int packetId = 0;
    /**
     * Must run on both client and server before the channel carries traffic, so that both build
     * the same class-to-id table. Each call passes packetId++, which uses the current value as the
     * id and then advances it, giving consecutive ids with no gaps. For each message, the encoder
     * writes its fields into a FriendlyByteBuf and the decoder must read them back in exactly that
     * order. The handler then receives the decoded message together with the network context.
     */
    public static void registerPackets() {
        // Takes id 0, making it the first entry in the table. The six workshop messages after it
        // take ids 1 through 6 in the order written, ending with the catalog sync at 6.
        INSTANCE.registerMessage(packetId++, PacketWorkshopAction.class,
                PacketWorkshopAction::encode, PacketWorkshopAction::decode, PacketWorkshopAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopPublicationSettings.class,
                PacketWorkshopPublicationSettings::encode, PacketWorkshopPublicationSettings::decode,
                PacketWorkshopPublicationSettings::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopRoomAction.class,
                PacketWorkshopRoomAction::encode, PacketWorkshopRoomAction::decode, PacketWorkshopRoomAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopConnectorAction.class,
                PacketWorkshopConnectorAction::encode, PacketWorkshopConnectorAction::decode,
                PacketWorkshopConnectorAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopObjectAction.class,
                PacketWorkshopObjectAction::encode, PacketWorkshopObjectAction::decode,
                PacketWorkshopObjectAction::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopCatalogRequest.class,
                PacketWorkshopCatalogRequest::encode, PacketWorkshopCatalogRequest::decode,
                PacketWorkshopCatalogRequest::handle);
        INSTANCE.registerMessage(packetId++, PacketWorkshopCatalogSync.class,
                PacketWorkshopCatalogSync::encode, PacketWorkshopCatalogSync::decode,
                PacketWorkshopCatalogSync::handle);
        // The three myriad messages take ids 7, 8 and 9. Inserting any registration above them
        // would move each of them, and everything after them, up by one.
        INSTANCE.registerMessage(packetId++, PacketMyriadAction.class,
                PacketMyriadAction::encode, PacketMyriadAction::decode, PacketMyriadAction::handle);
        INSTANCE.registerMessage(packetId++, PacketMyriadLayoutAction.class,
                PacketMyriadLayoutAction::encode, PacketMyriadLayoutAction::decode, PacketMyriadLayoutAction::handle);
        INSTANCE.registerMessage(packetId++, PacketMyriadTypeRule.class,
                PacketMyriadTypeRule::encode, PacketMyriadTypeRule::decode, PacketMyriadTypeRule::handle);
        // PacketChangePage needs no import because it is in this same package. It takes id 10.
        INSTANCE.registerMessage(packetId++, PacketChangePage.class,
                PacketChangePage::encode, PacketChangePage::decode, PacketChangePage::handle);
        // The night cube registrations run from id 11 up to id 16, ending with the content-feature
        // toggle.
        INSTANCE.registerMessage(packetId++, PacketNightCubeMessage.class,
                PacketNightCubeMessage::encode, PacketNightCubeMessage::decode, PacketNightCubeMessage::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenNightCubeMenu.class,
                PacketOpenNightCubeMenu::encode, PacketOpenNightCubeMenu::decode, PacketOpenNightCubeMenu::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeActive.class,
                PacketNightCubeActive::encode, PacketNightCubeActive::decode, PacketNightCubeActive::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeActiveEffect.class,
                PacketNightCubeActiveEffect::encode, PacketNightCubeActiveEffect::decode,
                PacketNightCubeActiveEffect::handle);
        INSTANCE.registerMessage(packetId++, PacketNightCubeRitualEffect.class,
                PacketNightCubeRitualEffect::encode, PacketNightCubeRitualEffect::decode,
                PacketNightCubeRitualEffect::handle);
        // Registered with a different pair of functions from the ones around it. toBytes writes
        // the message, and a reference to its constructor that takes the buffer rebuilds it, in
        // place of a static decode method. It still gets id 16, because only call order decides
        // the id, not how the codec is written.
        INSTANCE.registerMessage(packetId++, PacketToggleContentFeature.class,
                PacketToggleContentFeature::toBytes, PacketToggleContentFeature::new, PacketToggleContentFeature::handle);
        // The unholy scroll registrations take ids 17 through 23, running from the cast message to
        // the incremental player-data message.
        INSTANCE.registerMessage(packetId++, PacketUnholyScrollCast.class,
                PacketUnholyScrollCast::encode, PacketUnholyScrollCast::decode, PacketUnholyScrollCast::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenUnholyScrollFocus.class,
                PacketOpenUnholyScrollFocus::encode, PacketOpenUnholyScrollFocus::decode,
                PacketOpenUnholyScrollFocus::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncScrollFocus.class,
                PacketSyncScrollFocus::encode, PacketSyncScrollFocus::decode, PacketSyncScrollFocus::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenUnholyScrollMenu.class,
                PacketOpenUnholyScrollMenu::encode, PacketOpenUnholyScrollMenu::decode,
                PacketOpenUnholyScrollMenu::handle);
        // The only registration in this method that names a direction. Forge accepts id 21 only
        // when it travels toward the client, so its handler runs on the client, and the message is
        // not accepted if sent toward the server. Every other call here passes no direction, which
        // leaves those messages accepted on either side.
        INSTANCE.registerMessage(packetId++, PacketSyncScrollNbt.class,
                PacketSyncScrollNbt::encode, PacketSyncScrollNbt::decode, PacketSyncScrollNbt::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Ids 22 and 23 belong to two separate classes, each with its own encoder and decoder. A
        // receiver tells them apart by id alone, not by anything in their contents.
        INSTANCE.registerMessage(packetId++, PacketSyncScrollPlayerData.class,
                PacketSyncScrollPlayerData::encode, PacketSyncScrollPlayerData::decode, PacketSyncScrollPlayerData::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncScrollPlayerDataIncremental.class,
                PacketSyncScrollPlayerDataIncremental::encode, PacketSyncScrollPlayerDataIncremental::decode, PacketSyncScrollPlayerDataIncremental::handle);
        // The prefab block runs from id 24 to id 45 and is the largest group in the table. Any
        // change here shifts every id that follows it, down to the axis cue at 72.
        INSTANCE.registerMessage(packetId++, PacketPrefabToolAction.class,
                PacketPrefabToolAction::encode, PacketPrefabToolAction::decode, PacketPrefabToolAction::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabPreviewData.class,
                PacketPrefabPreviewData::encode, PacketPrefabPreviewData::decode, PacketPrefabPreviewData::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabInteractionSync.class,
                PacketPrefabInteractionSync::encode, PacketPrefabInteractionSync::decode, PacketPrefabInteractionSync::handle);
        INSTANCE.registerMessage(packetId++, PacketRebuildPrefabSections.class,
                PacketRebuildPrefabSections::encode, PacketRebuildPrefabSections::decode, PacketRebuildPrefabSections::handle);
        INSTANCE.registerMessage(packetId++, PacketAdjustPrefabInteraction.class,
                PacketAdjustPrefabInteraction::encode, PacketAdjustPrefabInteraction::decode, PacketAdjustPrefabInteraction::handle);
        INSTANCE.registerMessage(packetId++, PacketCancelPrefabInteraction.class,
                PacketCancelPrefabInteraction::encode, PacketCancelPrefabInteraction::decode, PacketCancelPrefabInteraction::handle);
        INSTANCE.registerMessage(packetId++, PacketSetPrefabObservation.class,
                PacketSetPrefabObservation::encode, PacketSetPrefabObservation::decode, PacketSetPrefabObservation::handle);
        INSTANCE.registerMessage(packetId++, PacketBeginPrefabConfirmation.class,
                PacketBeginPrefabConfirmation::encode, PacketBeginPrefabConfirmation::decode, PacketBeginPrefabConfirmation::handle);
        INSTANCE.registerMessage(packetId++, PacketRequestStructurePreview.class,
                PacketRequestStructurePreview::encode, PacketRequestStructurePreview::decode,
                PacketRequestStructurePreview::handle);
        // Ids 32 and 33 pair a request with a chunk message. Each is decoded by its own class's
        // decode method, so the two formats can change independently as long as each encode and
        // decode pair stays in step.
        INSTANCE.registerMessage(packetId++, PacketStructurePreviewChunk.class,
                PacketStructurePreviewChunk::encode, PacketStructurePreviewChunk::decode,
                PacketStructurePreviewChunk::handle);
        INSTANCE.registerMessage(packetId++, PacketBlockPlaceAnimation.class,
                PacketBlockPlaceAnimation::encode, PacketBlockPlaceAnimation::decode,
                PacketBlockPlaceAnimation::handle);
        INSTANCE.registerMessage(packetId++, PacketBlockRetractAnimation.class,
                PacketBlockRetractAnimation::encode, PacketBlockRetractAnimation::decode,
                PacketBlockRetractAnimation::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenStaffMenu.class,
                PacketOpenStaffMenu::encode, PacketOpenStaffMenu::decode, PacketOpenStaffMenu::handle);
        INSTANCE.registerMessage(packetId++, PacketSetBlueprintAction.class,
                PacketSetBlueprintAction::encode, PacketSetBlueprintAction::decode, PacketSetBlueprintAction::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenBlueprintNaming.class,
                PacketOpenBlueprintNaming::encode, PacketOpenBlueprintNaming::decode, PacketOpenBlueprintNaming::handle);
        INSTANCE.registerMessage(packetId++, PacketSetBlueprintName.class,
                PacketSetBlueprintName::encode, PacketSetBlueprintName::decode, PacketSetBlueprintName::handle);
        INSTANCE.registerMessage(packetId++, PacketCancelBlueprintNaming.class,
                PacketCancelBlueprintNaming::encode, PacketCancelBlueprintNaming::decode, PacketCancelBlueprintNaming::handle);
        INSTANCE.registerMessage(packetId++, PacketClearCreateSelection.class,
                PacketClearCreateSelection::encode, PacketClearCreateSelection::decode, PacketClearCreateSelection::handle);
        INSTANCE.registerMessage(packetId++, PacketAdjustCreateSelection.class,
                PacketAdjustCreateSelection::encode, PacketAdjustCreateSelection::decode, PacketAdjustCreateSelection::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintStates.class,
                PacketSyncBlueprintStates::encode, PacketSyncBlueprintStates::decode, PacketSyncBlueprintStates::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncBlueprintTemplates.class,
                PacketSyncBlueprintTemplates::encode, PacketSyncBlueprintTemplates::decode,
                PacketSyncBlueprintTemplates::handle);
        INSTANCE.registerMessage(packetId++, PacketShowPrefabMessage.class,
                PacketShowPrefabMessage::encode, PacketShowPrefabMessage::decode,
                PacketShowPrefabMessage::handle);
        // Id 46 here and 47 for the holy dot sync, then 48 for the sculk heart state and 49 for
        // the mind mirror transition.
        INSTANCE.registerMessage(packetId++, PacketHolyDotToggle.class,
                PacketHolyDotToggle::encode, PacketHolyDotToggle::decode, PacketHolyDotToggle::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncHolyDotData.class,
                PacketSyncHolyDotData::encode, PacketSyncHolyDotData::decode, PacketSyncHolyDotData::handle);
        INSTANCE.registerMessage(packetId++, PacketSculkHeartActive.class,
                PacketSculkHeartActive::encode, PacketSculkHeartActive::decode, PacketSculkHeartActive::handle);
        INSTANCE.registerMessage(packetId++, PacketMindMirrorTransition.class,
                PacketMindMirrorTransition::encode, PacketMindMirrorTransition::decode,
                PacketMindMirrorTransition::handle);
        // Ids 50 through 56 cover the two music messages, the starter preview, blueprint rotation
        // and the three echoes pack messages. These come back to prefab-package classes after the
        // holyarmor, spellstone and mindmirror entries, so ids are not grouped by package.
        INSTANCE.registerMessage(packetId++, PacketStartJobMusic.class,
                PacketStartJobMusic::encode, PacketStartJobMusic::decode, PacketStartJobMusic::handle);
        INSTANCE.registerMessage(packetId++, PacketStopJobMusic.class,
                PacketStopJobMusic::encode, PacketStopJobMusic::decode, PacketStopJobMusic::handle);
        INSTANCE.registerMessage(packetId++, PacketStarterPreview.class,
                PacketStarterPreview::encode, PacketStarterPreview::decode, PacketStarterPreview::handle);
        INSTANCE.registerMessage(packetId++, PacketRotateBlueprint.class,
                PacketRotateBlueprint::encode, PacketRotateBlueprint::decode, PacketRotateBlueprint::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenEchoesPack.class,
                PacketOpenEchoesPack::encode, PacketOpenEchoesPack::decode, PacketOpenEchoesPack::handle);
        INSTANCE.registerMessage(packetId++, PacketRequestEchoesPackContents.class,
                PacketRequestEchoesPackContents::encode, PacketRequestEchoesPackContents::decode,
                PacketRequestEchoesPackContents::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncEchoesPackContents.class,
                PacketSyncEchoesPackContents::encode, PacketSyncEchoesPackContents::decode,
                PacketSyncEchoesPackContents::handle);
        // Id 57 for the bag slot, then ids 58 through 61 for the four wild biome messages.
        INSTANCE.registerMessage(packetId++, PacketSetBagSelectedSlot.class,
                PacketSetBagSelectedSlot::encode, PacketSetBagSelectedSlot::decode, PacketSetBagSelectedSlot::handle);
        INSTANCE.registerMessage(packetId++, PacketSetWildBiomeMode.class,
                PacketSetWildBiomeMode::encode, PacketSetWildBiomeMode::decode, PacketSetWildBiomeMode::handle);
        INSTANCE.registerMessage(packetId++, PacketBiomeConversion.class,
                PacketBiomeConversion::encode, PacketBiomeConversion::decode, PacketBiomeConversion::handle);
        INSTANCE.registerMessage(packetId++, PacketOpenWildBiomeMenu.class,
                PacketOpenWildBiomeMenu::encode, PacketOpenWildBiomeMenu::decode, PacketOpenWildBiomeMenu::handle);
        INSTANCE.registerMessage(packetId++, PacketWildBiomeMessage.class,
                PacketWildBiomeMessage::encode, PacketWildBiomeMessage::decode, PacketWildBiomeMessage::handle);
        // Id 62. Like the content-feature toggle at 16, this one is decoded by the class's buffer
        // constructor rather than a static decode, while its encoder is still named encode.
        INSTANCE.registerMessage(packetId++, PacketGaleChargeThrow.class,
                PacketGaleChargeThrow::encode, PacketGaleChargeThrow::new, PacketGaleChargeThrow::handle);
        // The personal court messages take ids 63 through 67, from this sync to the platform
        // access sync.
        INSTANCE.registerMessage(packetId++, PacketSyncPersonalCourt.class,
                PacketSyncPersonalCourt::encode, PacketSyncPersonalCourt::decode, PacketSyncPersonalCourt::handle);
        INSTANCE.registerMessage(packetId++, PacketPersonalCourtSkyEvent.class,
                PacketPersonalCourtSkyEvent::encode, PacketPersonalCourtSkyEvent::decode,
                PacketPersonalCourtSkyEvent::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncMegastructureSeed.class,
                PacketSyncMegastructureSeed::encode, PacketSyncMegastructureSeed::decode,
                PacketSyncMegastructureSeed::handle);
        INSTANCE.registerMessage(packetId++, PacketPlatformAccessAction.class,
                PacketPlatformAccessAction::encode, PacketPlatformAccessAction::decode,
                PacketPlatformAccessAction::handle);
        INSTANCE.registerMessage(packetId++, PacketSyncPlatformAccess.class,
                PacketSyncPlatformAccess::encode, PacketSyncPlatformAccess::decode,
                PacketSyncPlatformAccess::handle);
        // Id 68, the last entry before the visual begin, batch and end group.
        INSTANCE.registerMessage(packetId++, PacketProjectionToggle.class,
                PacketProjectionToggle::encode, PacketProjectionToggle::decode, PacketProjectionToggle::handle);
        // Begin, batch and end are registered one after another as ids 69, 70 and 71. Each is its
        // own class with its own codec, so the id alone tells the receiver which of the three has
        // arrived.
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualBegin.class,
                PacketPrefabVisualBegin::encode, PacketPrefabVisualBegin::decode, PacketPrefabVisualBegin::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualBatch.class,
                PacketPrefabVisualBatch::encode, PacketPrefabVisualBatch::decode, PacketPrefabVisualBatch::handle);
        INSTANCE.registerMessage(packetId++, PacketPrefabVisualEnd.class,
                PacketPrefabVisualEnd::encode, PacketPrefabVisualEnd::decode, PacketPrefabVisualEnd::handle);
        // Final registration, id 72. A message added after this line would get 73 and leave every
        // existing id unchanged. One inserted anywhere earlier renumbers every entry below it.
        INSTANCE.registerMessage(packetId++, PacketAxisVisualCue.class,
                PacketAxisVisualCue::encode, PacketAxisVisualCue::decode, PacketAxisVisualCue::handle);
    }
}
