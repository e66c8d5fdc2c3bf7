/*
 * A worn night cube's active ability is fired on the server at the client's request, and a visual
 * effect is sent back. The request packet carries no data. On the server thread, handle looks for
 * a cube only in the Curios slot type "goeticlegacy". It returns early if the cube's item fails
 * the cooldown check. Otherwise it calls triggerActiveAbility and sends
 * PacketNightCubeActiveEffect with the player's entity id to that same player.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;

public class PacketNightCubeActive
{
    public static void sendToServer()
    {
        ModNetwork.INSTANCE.sendToServer(new PacketNightCubeActive());
    }

    public static void encode(PacketNightCubeActive msg, FriendlyByteBuf buf)
    {
    }

    public static PacketNightCubeActive decode(FriendlyByteBuf buf)
    {
        return new PacketNightCubeActive();
    }

    public static void handle(PacketNightCubeActive msg, Supplier<NetworkEvent.Context> ctx)
    {
        ctx.get().enqueueWork(() ->
        {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Find NightCube in the "goeticlegacy" slot only
            ItemStack cubeStack = findNightCubeInGoeticLegacySlot(player);
            // A cube worn in any other Curios slot type yields f_41583_ here, so the request does
            // nothing.
            if (cubeStack.m_41619_()) return;

            Item held = cubeStack.m_41720_();

            // The finder only returns stacks whose item is a NightCubeItem, and the empty case was
            // rejected above. So this test mainly binds the typed cube for the ability call.
            if (held instanceof NightCubeItem cube)
            {
                // Check cooldown using item-specific cooldown
                if (player.m_36335_().m_41519_(
                        cubeStack.m_41720_())) return;

                // Trigger active ability
                cube.triggerActiveAbility(player.m_9236_(), player, cubeStack);

                // Send particle effect client-side
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new PacketNightCubeActiveEffect(player.m_19879_()));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Finds a NightCubeItem specifically in Curios slot "goeticlegacy".
     */
    private static ItemStack findNightCubeInGoeticLegacySlot(ServerPlayer player)
    {
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    var slotHandler = inv.getCurios().get("goeticlegacy");
                    if (slotHandler == null) return ItemStack.f_41583_;

                    var stackHandler = slotHandler.getStacks();
                    for (int i = 0; i < stackHandler.getSlots(); i++)
                    {
                        ItemStack stack = stackHandler.getStackInSlot(i);
                        if (stack.m_41720_() instanceof NightCubeItem) {
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }
}
