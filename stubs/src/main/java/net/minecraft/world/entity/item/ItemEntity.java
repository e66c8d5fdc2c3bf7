// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (host type; only what the mod uses).
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    // Registered under its id in the entity type registry, as the game registers its types.
    private static final EntityType<ItemEntity> ITEM_TYPE = Registry.m_122965_(BuiltInRegistries.f_256780_,
            new ResourceLocation("minecraft:item"), EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new,
                    net.minecraft.world.entity.MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("minecraft:item"));

    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(ITEM_TYPE, level);
        m_6034_(x, y, z);
        m_146922_(m_217043_().m_188501_() * 360.0F);
        m_20334_(m_217043_().m_188500_() * 0.2D - 0.1D, 0.2D, m_217043_().m_188500_() * 0.2D - 0.1D);
        this.item = stack;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        m_20334_(dx, dy, dz);
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32060_() {
        this.pickupDelay = 10;
    }

    public void m_32010_(int delay) {
        this.pickupDelay = delay;
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
    }

    /**
     * A player touching the item on the server picks it up once its delay is over, unless the
     * pickup event is cancelled: what fits goes into the inventory (all of it when a listener
     * allowed the pickup), listeners are told what was taken, and an emptied item is gone.
     */
    @Override
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0) {
            return;
        }
        int hook = net.minecraftforge.event.ForgeEventFactory.onItemPickup(this, player);
        if (hook < 0) {
            return;
        }
        ItemStack copy = item.m_41777_();
        if (hook == 1 || item.m_41619_() || player.m_150109_().m_36054_(item)) {
            copy.m_41764_(copy.m_41613_() - item.m_41613_());
            net.minecraftforge.event.ForgeEventFactory.firePlayerItemPickupEvent(player, this, copy);
            if (item.m_41619_()) {
                m_146870_();
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        if (thrower != null) {
            tag.m_128362_("Thrower", thrower);
        }
        if (!item.m_41619_()) {
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pickupDelay = tag.m_128448_("PickupDelay");
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) {
            m_146870_();
        }
    }
}
