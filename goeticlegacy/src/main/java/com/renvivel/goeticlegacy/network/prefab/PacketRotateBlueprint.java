/*
 * Rotates the facing of a blueprint on the server and, when the client sent an origin, re-sends
 * its placement preview there. The handler looks for a blueprint in a fixed order and acts on the
 * first one found. It checks the blueprint held in a VoidShapingStaff (main hand before off hand),
 * then a starter blueprint in the main hand, then one in the off hand. rotateIfReady only turns
 * blueprints that are neither EMPTY nor DEPLOYED, and a preview refresh follows only a turn that
 * happened.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketRotateBlueprint {
    @Nullable
    private final BlockPos origin;

    public PacketRotateBlueprint() { this.origin = null; }
    public PacketRotateBlueprint(@Nullable BlockPos origin) { this.origin = origin; }

    /**
     * The origin is optional, so a presence flag comes first. decode reads the flag and picks the
     * matching constructor, leaving origin null when the flag is false.
     */
    public static void encode(PacketRotateBlueprint msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.origin != null);
        if (msg.origin != null) {
            buf.m_130064_(msg.origin);
        }
    }

    public static PacketRotateBlueprint decode(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            return new PacketRotateBlueprint(buf.m_130135_());
        }
        return new PacketRotateBlueprint();
    }

    public static void handle(PacketRotateBlueprint msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Try staff path first
            ItemStack staff = findStaff(player);
            if (!staff.m_41619_()) {
                ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
                // Once the staff holds a blueprint, this branch returns whether or not the
                // rotation happened, so blueprints held in the hands are not considered.
                if (blueprint.m_41720_() instanceof PrefabBlueprintItem) {
                    if (rotateIfReady(blueprint, player) && msg.origin != null) {
                        refreshPreviewAtOrigin(player, staff, blueprint, msg.origin);
                    }
                    return;
                }
            }

            // Try hands: main hand starter first, then off hand
            ItemStack main = player.m_21205_();
            // Only starter blueprints are rotated from the hands; a non-starter blueprint held
            // directly is ignored. The off hand is tried only when the main hand holds no starter
            // blueprint.
            if (main.m_41720_() instanceof PrefabBlueprintItem && PrefabBlueprintItem.isStarter(main)) {
                if (rotateIfReady(main, player) && msg.origin != null) {
                    refreshStarterPreview(player, main, msg.origin);
                }
                return;
            }

            ItemStack off = player.m_21206_();
            if (off.m_41720_() instanceof PrefabBlueprintItem && PrefabBlueprintItem.isStarter(off)) {
                if (rotateIfReady(off, player) && msg.origin != null) {
                    refreshStarterPreview(player, off, msg.origin);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void refreshPreviewAtOrigin(ServerPlayer player, ItemStack staff, ItemStack blueprint, BlockPos origin) {
        ServerLevel world = player.m_284548_();
        // Repeats the EMPTY/DEPLOYED check, so the method gives up on its own for those states.
        if (PrefabBlueprintItem.getState(blueprint) == PrefabBlueprintItem.BlueprintState.EMPTY
                || PrefabBlueprintItem.getState(blueprint) == PrefabBlueprintItem.BlueprintState.DEPLOYED) return;

        CompoundTag nbt = AuthoritativeStructureResolver.resolve(world, blueprint);
        // A null resolved NBT is allowed when a manifest preview exists, and nbt is then passed on
        // as null.
        if (nbt == null && !AuthoritativeStructureResolver.hasManifestPreview(world, blueprint)) return;

        // The argument-less PacketPrefabPreviewData goes out before the new preview data, on the
        // same channel to the same player.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
            new PacketPrefabPreviewData());
        PacketPrefabToolAction.sendPreviewDataAtOrigin(player, world, blueprint, staff, nbt, origin);
    }

    private static void refreshStarterPreview(ServerPlayer player, ItemStack blueprint, BlockPos origin) {
        ServerLevel world = player.m_284548_();
        String templateName = PrefabBlueprintItem.getTemplateName(blueprint);
        if (templateName.isEmpty()) return;

        StructureTemplate template = PrefabTemplateManager.loadStarterTemplate(templateName);
        if (template == null) return;

        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
            new PacketPrefabPreviewData());
        CompoundTag nbt = template.m_74618_(new CompoundTag());
        // The blueprint is held directly with no staff involved, so ItemStack.f_41583_ is passed
        // as the staff argument.
        PacketPrefabToolAction.sendPreviewDataAtOrigin(player, world, blueprint, ItemStack.f_41583_, nbt, origin);
    }

    /**
     * Returns true only after actually turning the blueprint, and the callers use this to decide
     * whether to refresh the preview. EMPTY and DEPLOYED blueprints are left untouched and give
     * false.
     */
    private static boolean rotateIfReady(ItemStack blueprint, ServerPlayer player) {
        PrefabBlueprintItem.BlueprintState state = PrefabBlueprintItem.getState(blueprint);
        if (state == PrefabBlueprintItem.BlueprintState.EMPTY
                || state == PrefabBlueprintItem.BlueprintState.DEPLOYED) return false;
        PrefabBlueprintItem.rotateFacing(blueprint);
        player.f_36095_.m_38946_();
        return true;
    }

    /**
     * The main hand wins when both hands hold a staff. With neither, ItemStack.f_41583_ is
     * returned for the caller's m_41619_ check.
     */
    private static ItemStack findStaff(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof VoidShapingStaff) return main;
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof VoidShapingStaff) return off;
        return ItemStack.f_41583_;
    }
}
