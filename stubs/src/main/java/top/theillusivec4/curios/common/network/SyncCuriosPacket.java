// Stand-in for Curios' inventory sync message (other mod; as its channel sends it on a player's connection to that player's client).
package top.theillusivec4.curios.common.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * An entity's curios as the server holds them when the message is made: each slot type with its slot
 * count modifiers, stacks and render flags. The client's copy of the entity (by id) takes them.
 */
public class SyncCuriosPacket implements Packet<ClientGamePacketListener> {
    private final FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());

    public SyncCuriosPacket(LivingEntity entity, Map<String, ICurioStacksHandler> curios) {
        data.m_130130_(entity.m_19879_());
        data.m_130130_(curios.size());
        curios.forEach((identifier, handler) -> {
            data.m_130070_(identifier);
            data.m_130130_(handler.getModifiers().size());
            for (AttributeModifier modifier : handler.getModifiers().values()) {
                data.m_130079_(modifier.m_22219_());
                data.writeBoolean(handler.getPermanentModifiers().contains(modifier));
            }
            data.m_130130_(handler.getSlots());
            for (int i = 0; i < handler.getSlots(); i++) {
                data.m_130055_(handler.getStacks().getStackInSlot(i));
                data.writeBoolean(handler.getRenders().get(i));
            }
        });
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        Entity entity = Minecraft.m_91087_().f_91073_.m_6815_(data.m_130242_());
        Optional<ICuriosItemHandler> inventory = entity instanceof LivingEntity living
                ? CuriosApi.getCuriosInventory(living).resolve() : Optional.empty();
        for (int types = data.m_130242_(); types > 0; types--) {
            String identifier = data.m_130277_();
            List<AttributeModifier> modifiers = new ArrayList<>();
            Set<AttributeModifier> permanent = new HashSet<>();
            for (int count = data.m_130242_(); count > 0; count--) {
                AttributeModifier modifier = AttributeModifier.m_22212_(data.m_130260_());
                modifiers.add(modifier);
                if (data.readBoolean()) permanent.add(modifier);
            }
            List<ItemStack> stacks = new ArrayList<>();
            List<Boolean> renders = new ArrayList<>();
            for (int slots = data.m_130242_(); slots > 0; slots--) {
                stacks.add(data.m_130267_());
                renders.add(data.readBoolean());
            }
            inventory.flatMap(curios -> curios.getStacksHandler(identifier)).ifPresent(handler -> {
                Set<UUID> kept = new HashSet<>();
                for (AttributeModifier modifier : modifiers) {
                    kept.add(modifier.m_22209_());
                    if (permanent.contains(modifier)) handler.addPermanentModifier(modifier);
                    else handler.addTransientModifier(modifier);
                }
                for (UUID uuid : List.copyOf(handler.getModifiers().keySet())) {
                    if (!kept.contains(uuid)) handler.removeModifier(uuid);
                }
                for (int i = 0; i < stacks.size() && i < handler.getSlots(); i++) {
                    handler.getStacks().setStackInSlot(i, stacks.get(i));
                    handler.getRenders().set(i, renders.get(i));
                }
            });
        }
    }
}
