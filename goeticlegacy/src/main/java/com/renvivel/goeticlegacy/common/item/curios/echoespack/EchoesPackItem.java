/*
 * Defines a single-per-player curio pack item whose stack carries a UUID string in its tag,
 * linking it to stored contents and to its glint. Equipping it on the server assigns that UUID and
 * adds a permanent +1 modifier to the "belt" slot stack handler; unequipping removes the modifier
 * by the same fixed key. Using it on the server binds the player to the stack's handler, opens a
 * menu whose open buffer carries the serialized contents, then sends a UUID-keyed sync packet to
 * that player. The full tag is shared to clients so glint and tooltip can be computed there.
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
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class EchoesPackItem extends Item implements ICurioItem {
    
    public static final int SLOT_COUNT = 21;
    /**
     * Fixed key for the belt-slot modifier; it must stay constant so the containsKey check in
     * onEquip and removeModifier in onUnequip refer to the same modifier.
     */
    private static final UUID BELT_SLOT_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    public static final String UUID_TAG = "EchoesPackUuid";
    
    public EchoesPackItem() {
        super(new Item.Properties().m_41497_(Rarity.UNCOMMON).setNoRepair().m_41487_(1));
    }
    
    /** Identity tag; drives glint and links the stack to its stored contents. */
    @Nullable
    public static String getPackUuid(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Returns null when the stack has no tag or the tag lacks UUID_TAG, e.g. a pack that was
        // never equipped.
        return tag != null && tag.m_128441_(UUID_TAG) ? tag.m_128461_(UUID_TAG) : null;
    }

    /**
     * Idempotent: only the first call writes a random UUID into the stack tag; later calls return
     * that stored value.
     */
    public static String getOrCreateUuid(ItemStack stack) {
        String uuid = getPackUuid(stack);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            stack.m_41784_().m_128359_(UUID_TAG, uuid);
        }
        return uuid;
    }
    
    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        if (context.entity() instanceof Player player) {
            Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
            if (curios.isPresent()) {
                ICuriosItemHandler inv = curios.get();
                // Scans every equipped curio slot; a pack found in another slot blocks equipping,
                // so at most one pack is worn at a time.
                for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                    ItemStack s = inv.getEquippedCurios().getStackInSlot(i);
                    // Reference comparison lets the stack being checked pass even if it already
                    // sits in a slot.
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
        if (context.entity() instanceof Player player) {
            // Skips all work when the level's f_46443_ flag is set, so the UUID and modifier are
            // only changed on the other side.
            if (player.m_9236_().f_46443_) return;
            getOrCreateUuid(stack);
            
            CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
                handler.getStacksHandler("belt").ifPresent(beltHandler -> {
                    // Guards against adding a second modifier with the same UUID if onEquip runs
                    // again while the bonus is already present.
                    if (!beltHandler.getModifiers().containsKey(BELT_SLOT_UUID)) {
                        beltHandler.addPermanentModifier(new AttributeModifier(
                            BELT_SLOT_UUID,
                            "echoes_pack_belt_bonus",
                            1.0,
                            AttributeModifier.Operation.ADDITION
                        ));
                    }
                    // Runs even when the modifier already existed, so the belt handler re-applies
                    // its slot count.
                    beltHandler.update();
                });
            });
        }
    }
    
    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        if (context.entity() instanceof Player player) {
            if (player.m_9236_().f_46443_) return;
            
            CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
                handler.getStacksHandler("belt").ifPresent(beltHandler -> {
                    // Safe to remove unconditionally because canEquip allows only one pack, so no
                    // other pack depends on this modifier.
                    beltHandler.removeModifier(BELT_SLOT_UUID);
                    beltHandler.update();
                });
            });
        }
    }
    
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);
        
        if (!level.f_46443_) {
            EchoesPackItemHandler handler = EchoesPackItemHandler.get(heldStack);
            // No handler for the stack means no menu opens and the use passes.
            if (handler == null) {
                return InteractionResultHolder.m_19100_(heldStack);
            }
            
            // Binding happens before the menu provider is built so the container sees the bound
            // handler.
            handler.bindPlayer(player);
            
            SimpleMenuProvider provider = new SimpleMenuProvider((id, inv, p) -> 
                new EchoesPackContainer(id, inv, handler, heldStack),
                m_7626_(heldStack));
            
            // The extra buffer carries the contents' NBT so the client-side container can be built
            // with the same data.
            NetworkHooks.openScreen((ServerPlayer) player, provider, buf -> buf.m_130079_(handler.serializeNBT()));
            
            // sync contents to the opening player
            String uuid = getPackUuid(heldStack);
            // A pack without a UUID has no key for the sync packet, so only the menu buffer
            // delivers its contents.
            if (uuid != null) {
                ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                    new PacketSyncEchoesPackContents(uuid, handler.serializeNBT())
                );
            }
        }
        
        return InteractionResultHolder.m_19090_(heldStack);
    }
    
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Use never equips the pack; right-click always goes to the menu path above.
        return false;
    }
    
    @Override
    public @Nullable ICapabilityProvider initCapabilities(@Nonnull ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own capability sized to SLOT_COUNT, i.e. 21 slots.
        return new EchoesPackItemCapability(stack, SLOT_COUNT);
    }
    
    // client needs tag to compute glint
    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        // Sends an empty tag rather than null so clients always receive a tag, even before a UUID
        // exists.
        return stack.m_41783_() != null ? stack.m_41783_() : new CompoundTag();
    }
    
    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        // A null share tag clears the client stack's tag, so a removed UUID also removes the
        // glint.
        if (nbt == null) {
            stack.m_41751_(null);
        } else {
            stack.m_41751_(nbt);
        }
    }

    // glint decided client-side by the pack UUID
    @Override
    public boolean m_5812_(ItemStack stack) {
        // Always false off the client; on the client a null UUID is passed through to
        // ClientDistUtil.
        return FMLEnvironment.dist.isClient() && ClientDistUtil.hasEchoesPackGlint(getPackUuid(stack));
    }

    // tooltip w/ current open keybind
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Off the client there is no keybind to query, so the literal "C" is shown instead.
        Component openKey = (FMLEnvironment.dist.isClient() ? ClientDistUtil.getEchoesPackKeyName().m_6881_() : Component.m_237113_("C"))
                .m_130940_(ChatFormatting.GOLD);
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line1"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.echoes_pack.desc.line2"));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.echoes_pack.desc.line3", openKey));
    }
}
