/*
 * Makes a wearable Curios item that doubles as a 21-slot pack. On equip it gives the stack a
 * random id string stored under UUID_TAG and adds a permanent +1 modifier to the wearer's "belt"
 * slot handler, which onUnequip removes again. Using the item (m_7203_) fetches the
 * EchoesPackItemHandler for the held stack and binds the player. It then opens an
 * EchoesPackContainer screen with the handler's serialized NBT and sends a
 * PacketSyncEchoesPackContents keyed by that id. Storage comes from EchoesPackItemCapability, and
 * the glint depends on ClientDistUtil's answer for the same id.
 */
package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncEchoesPackContents;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class EchoesPackItem extends Item implements ICurioItem {
    /**
     * Slot count handed to EchoesPackItemCapability for every stack this item creates.
     */
    public static final int SLOT_COUNT = 21;
    /**
     * Fixed id lets onEquip detect its own modifier with containsKey and lets onUnequip remove it;
     * since the modifier is permanent, the value must not change.
     */
    private static final UUID BELT_SLOT_UUID =
            UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");

    public static final String UUID_TAG = "EchoesPackUuid";

    public EchoesPackItem() {
        super(new Properties()
                .m_41497_(Rarity.UNCOMMON)
                .setNoRepair()
                .m_41487_(1));
    }

    /**
     * Read-only lookup that never creates an id; null when the stack has no tag, so callers such
     * as m_7203_ and the glint check must accept null.
     */
    @Nullable
    public static String getPackUuid(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(UUID_TAG) ? tag.m_128461_(UUID_TAG) : null;
    }

    /**
     * Assigns a fresh random id only once, so repeated calls on the same stack return the stored
     * value; onEquip calls this.
     */
    public static String getOrCreateUuid(ItemStack stack) {
        String uuid = getPackUuid(stack);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            stack.m_41784_().m_128359_(UUID_TAG, uuid);
        }
        return uuid;
    }

    /**
     * Refuses when any equipped curio slot holds another EchoesPackItem stack; the reference test
     * s != stack keeps the checked stack itself from blocking. Non-players and players without a
     * curios inventory may always equip.
     */
    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        if (context.entity() instanceof Player player) {
            Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
            if (curios.isPresent()) {
                ICuriosItemHandler inv = curios.get();
                for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                    ItemStack s = inv.getEquippedCurios().getStackInSlot(i);
                    if (s.m_41720_() instanceof EchoesPackItem && s != stack) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onEquip(SlotContext context, ItemStack prevStack, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        // The rest of this method, including id creation, runs only when this level flag is false,
        // the same guard m_7203_ uses before casting to ServerPlayer.
        if (player.m_9236_().f_46443_) return;
        getOrCreateUuid(stack);
        // Wearing the pack grants one extra belt slot
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            handler.getStacksHandler("belt").ifPresent(beltHandler -> {
                // Same UUID on every equip, so re-equipping does not stack a second +1; update()
                // still runs either way.
                if (!beltHandler.getModifiers().containsKey(BELT_SLOT_UUID)) {
                    beltHandler.addPermanentModifier(new AttributeModifier(
                            BELT_SLOT_UUID, "echoes_pack_belt_bonus", 1.0,
                            AttributeModifier.Operation.ADDITION));
                }
                beltHandler.update();
            });
        });
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            handler.getStacksHandler("belt").ifPresent(beltHandler -> {
                // Removal is keyed only by BELT_SLOT_UUID, which is safe to do unconditionally
                // because canEquip allows just one pack at a time.
                beltHandler.removeModifier(BELT_SLOT_UUID);
                beltHandler.update();
            });
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The block below casts the player to ServerPlayer, so it must only run where f_46443_ is
        // false.
        ItemStack heldStack = player.m_21120_(hand);
        if (!level.f_46443_) {
            EchoesPackItemHandler handler = EchoesPackItemHandler.get(heldStack);
            // No handler for this stack means no screen and no packet, only the m_19100_ result.
            if (handler == null) return InteractionResultHolder.m_19100_(heldStack);
            // Binding happens before the menu factory runs, since the container receives this same
            // handler.
            handler.bindPlayer(player);
            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new EchoesPackContainer(id, inv, handler, heldStack),
                    m_7626_(heldStack));
            // The handler's NBT goes into the open-screen buffer; the extra sync packet below is
            // skipped when the stack has no id yet, because use never creates one.
            NetworkHooks.openScreen((ServerPlayer) player, provider,
                    buf -> buf.m_130079_(handler.serializeNBT()));
            String uuid = getPackUuid(heldStack);
            if (uuid != null) {
                ModNetwork.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                        new PacketSyncEchoesPackContents(uuid, handler.serializeNBT()));
            }
        }
        // Both sides end with the m_19090_ result for the held stack.
        return InteractionResultHolder.m_19090_(heldStack);
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Using the item opens the pack instead of equipping it.
        return false;
    }

    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(@Nonnull ItemStack stack, @Nullable CompoundTag nbt) {
        // A new capability per stack, always sized SLOT_COUNT; the nbt argument is not read.
        return new EchoesPackItemCapability(stack, SLOT_COUNT);
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        // Sends an empty tag rather than null when the stack has none.
        return stack.m_41783_() != null ? stack.m_41783_() : new CompoundTag();
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        if (nbt == null) {
            // A null incoming tag clears the stack's tag.
            stack.m_41751_(null);
        } else {
            stack.m_41751_(nbt);
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // The dist check keeps the ClientDistUtil call off dedicated servers; a stack without an
        // id passes null to it.
        return FMLEnvironment.dist.isClient()
                && ClientDistUtil.hasEchoesPackGlint(getPackUuid(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Three fixed translation keys are appended after the base tooltip.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line1"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line2"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line3"));
    }
}
