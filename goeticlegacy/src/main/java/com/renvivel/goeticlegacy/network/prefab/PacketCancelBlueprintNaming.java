/*
 * Server handler that aborts the naming of a captured blueprint and returns the blueprint in the
 * staff's slot to the EMPTY state. It finds a VoidShapingStaff held by the sender and reads slot 0
 * of its blueprint handler. If that slot holds a PrefabBlueprintItem, the capture the blueprint
 * refers to is deleted first, and then the embedded structure, the state and the display name are
 * cleared. The packet has no payload, so encode writes nothing and decode builds a fresh instance.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.structure.CaptureManager;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketCancelBlueprintNaming {

    public static void encode(PacketCancelBlueprintNaming msg, FriendlyByteBuf buf) {
        // No fields
    }

    public static PacketCancelBlueprintNaming decode(FriendlyByteBuf buf) {
        return new PacketCancelBlueprintNaming();
    }

    public static void handle(PacketCancelBlueprintNaming msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack staff = player.m_21205_();
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                staff = player.m_21206_();
                if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;
            }

            // If the staff has no blueprint handler, or slot 0 holds something other than a
            // blueprint, nothing is changed and the dirty flag is left as it was.
            VoidShapingStaff.BlueprintSlotHandler h = VoidShapingStaff.BlueprintSlotHandler.get(staff);
            if (h == null) return;

            ItemStack blueprint = h.getStackInSlot(0);
            if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) return;

            // Discard the stale capture
            String staleCaptureId = PrefabBlueprintItem.getCaptureId(blueprint);
            // An empty capture id means no stored capture is linked, so the delete call is
            // skipped.
            if (!staleCaptureId.isEmpty()) {
                CaptureManager.deleteCapture(staleCaptureId);
            }

            // Reset the blueprint back to EMPTY
            PrefabBlueprintItem.clearEmbeddedStructure(blueprint);
            PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.EMPTY);
            PrefabBlueprintItem.setDisplayName(blueprint, null);

            net.minecraft.nbt.CompoundTag tag = staff.m_41784_();
            // The flag is flipped on the staff stack, not on the blueprint, so the staff's own tag
            // changes whenever its slot contents are reset.
            tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
        });
        ctx.get().setPacketHandled(true);
    }
}
