/*
 * Makes a single-stack Curios accessory whose contents are keyed by a random string UUID in the
 * stack's tag under UUID_TAG, rather than stored in the item. Only one pack may be equipped at a
 * time, and equipping adds a belt-slot bonus that unequipping removes. Using the item binds its
 * EchoesPackItemHandler capability to the player and opens EchoesPackContainer with the handler's
 * NBT in the open buffer. It also sends that NBT in a sync packet. The foil and tooltip read the
 * stored count back from EchoesPackClientCache by UUID.
 */
package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackClientCache;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncEchoesPackContents;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class EchoesPackItem extends Item implements ICurioItem {
    /**
     * This is the size passed to the capability. The menu shows twenty of these slots, and the
     * tooltip's fixed maximum is also twenty.
     */
    public static final int SLOT_COUNT = 21;
    /**
     * onEquip checks for this fixed id to avoid adding a second bonus, and onUnequip removes the
     * bonus by the same id.
     */
    private static final UUID BELT_SLOT_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");

    public static final String UUID_TAG = "EchoesPackUuid";

    public EchoesPackItem() {
        super(new Properties().m_41497_(Rarity.UNCOMMON).setNoRepair().m_41487_(1));
    }


    /**
     * Returns null when the stack has no tag or no UUID_TAG entry, and never creates one.
     */
    @Nullable
    public static String getPackUuid(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return (tag != null && tag.m_128441_(UUID_TAG)) ? tag.m_128461_(UUID_TAG) : null;
    }
    /**
     * Assigns a random UUID only on the first call and stores it in the stack's tag, so every
     * later call returns the same key.
     */
    public static String getOrCreateUuid(ItemStack stack) {
        String uuid = getPackUuid(stack);
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString();
            stack.m_41784_().m_128359_(UUID_TAG, uuid);
        }
        return uuid;
    }


    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Refuses if a different pack stack is already equipped. The reference check s != stack
        // lets the stack under test pass its own slot. Non-players, and players without a Curios
        // inventory, may always equip.
        if (context.entity() instanceof Player player) {
            Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
            if (curios.isPresent()) {
                ICuriosItemHandler inv = curios.get();
                for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                    ItemStack s = inv.getEquippedCurios().getStackInSlot(i);
                    if (s.m_41720_() instanceof EchoesPackItem && s != stack) return false;
                }
            }
        }
        return true;
    }


    @Override
    public void onEquip(SlotContext context, ItemStack prevStack, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        // The UUID and modifier work runs only where f_46443_ is false.
        if (player.m_9236_().f_46443_) return;

        // 服务端补一次 UUID，确保绑定稳定可用
        getOrCreateUuid(stack);

        CuriosApi.getCuriosInventory(player).ifPresent(curiosHandler -> {
            curiosHandler.getStacksHandler("belt").ifPresent(beltHandler -> {
                // The bonus of +1 is added only when absent, so repeated equips keep exactly one
                // modifier. update() still runs either way to recompute the belt slots.
                if (!beltHandler.getModifiers().containsKey(BELT_SLOT_UUID)) {
                    beltHandler.addPermanentModifier(
                            new AttributeModifier(BELT_SLOT_UUID, "echoes_pack_belt_bonus", 1.0,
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

        CuriosApi.getCuriosInventory(player).ifPresent(curiosHandler -> {
            curiosHandler.getStacksHandler("belt").ifPresent(beltHandler -> {
                // Undoes onEquip by the fixed id, then recomputes the belt slots.
                beltHandler.removeModifier(BELT_SLOT_UUID);
                beltHandler.update();
            });
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);

        // The ServerPlayer casts below depend on this early return.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(heldStack);
        }

        EchoesPackItemHandler handler = EchoesPackItemHandler.get(heldStack);
        // If the capability is not an EchoesPackItemHandler, nothing opens and a different result
        // holder is returned.
        if (handler == null) return InteractionResultHolder.m_19100_(heldStack);

        // 记录虚拟所有者并首次绑定
        handler.bindPlayer(player);

        // bindPlayer has already ensured a UUID and reloaded the slots from the player's
        // persistent data, so the menu sees the current contents.
        SimpleMenuProvider provider = new SimpleMenuProvider(
                (id, inv, p) -> new EchoesPackContainer(id, inv, handler, heldStack),
                m_7626_(heldStack)
        );

        // createClientSide reads this same compound back to build the client menu.
        NetworkHooks.openScreen((ServerPlayer) player, provider, buf -> buf.m_130079_(handler.serializeNBT()));

        // 打开时再同步一次内容
        String uuid = getPackUuid(heldStack);
        if (uuid != null) {
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                    new PacketSyncEchoesPackContents(uuid, handler.serializeNBT())
            );
        }

        return InteractionResultHolder.m_19090_(heldStack);
    }


    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(@Nonnull ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own handler of SLOT_COUNT slots tied to that stack. The nbt argument
        // is unused because the contents live in player data.
        return new EchoesPackItemCapability(stack, SLOT_COUNT);
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        // Sends the whole tag, including UUID_TAG, or an empty compound when the stack has none,
        // so the client can find the pack in its cache.
        return stack.m_41783_() != null ? stack.m_41783_() : new CompoundTag();
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        if (nbt == null) stack.m_41751_(null);
        else stack.m_41751_(nbt);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return EchoesPackClientCache.getCount(getPackUuid(stack)) > 0;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line1"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line2"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line3"));

        // The count is whatever was last synced to the client cache, shown as count/20 in gold.
        int count = EchoesPackClientCache.getCount(EchoesPackItem.getPackUuid(stack));

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.content")
                .m_7220_(Component.m_237113_(String.valueOf(count)).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("/").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(String.valueOf(20)).m_130940_(ChatFormatting.GOLD)));
    }
}
