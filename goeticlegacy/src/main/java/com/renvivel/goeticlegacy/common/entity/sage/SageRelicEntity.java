/*
 * A floating, undamageable pickup entity for a single relic item, which plays a short pickup
 * animation before it disappears. The item, a float offset, the pickup age and the collecting
 * player's entity id are synced to clients. The server alone counts down the pickup delay, grants
 * the item on touch and advances the age. A touch with enough inventory room claims the relic: the
 * item goes into the inventory, `PICKUP_AGE` starts at 0, and the entity is removed eleven server
 * ticks later.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class SageRelicEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.m_135353_(SageRelicEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Float> OFFSET =
            SynchedEntityData.m_135353_(SageRelicEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> PICKUP_AGE =
            SynchedEntityData.m_135353_(SageRelicEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PICKUP_TARGET =
            SynchedEntityData.m_135353_(SageRelicEntity.class, EntityDataSerializers.f_135028_);
    /**
     * A `PICKUP_AGE` of -1 means unclaimed; values from 0 up to this count measure the animation.
     */
    public static final int PICKUP_ANIMATION_TICKS = 11;

    /**
     * The number of ticks after spawn or load before any player may collect the relic. It is not
     * synced, and only the server reads or changes it.
     */
    private int pickupDelay = 20;

    public SageRelicEntity(EntityType<? extends SageRelicEntity> type, Level level) {
        super(type, level);
        // Gravity is turned off here and again after loading, so the relic stays where it was
        // placed.
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(ITEM, ItemStack.f_41583_);
        f_19804_.m_135372_(OFFSET, 0.0F);
        f_19804_.m_135372_(PICKUP_AGE, -1);
        f_19804_.m_135372_(PICKUP_TARGET, -1);
    }

    public ItemStack item() {
        // Returns a copy, so the inventory insert in the touch handler shrinks the copy and not
        // the synced stack.
        return f_19804_.m_135370_(ITEM).m_41777_();
    }

    public float offset() {
        return f_19804_.m_135370_(OFFSET);
    }

    public boolean pickupClaimed() {
        return f_19804_.m_135370_(PICKUP_AGE) >= 0;
    }

    public float pickupProgress(float partial) {
        // Adds the partial tick for smooth rendering. For example, age 5 with partial 0.5 gives
        // 5.5 / 11 = 0.5, and the result is capped at 1.
        return pickupClaimed()
                ? Math.min(1.0F, (f_19804_.m_135370_(PICKUP_AGE) + partial) / PICKUP_ANIMATION_TICKS)
                : 0.0F;
    }

    public int pickupTarget() {
        return f_19804_.m_135370_(PICKUP_TARGET);
    }

    public void initialize(ItemStack stack, float offset) {
        // Only one item of the given stack is kept, whatever the stack's count.
        f_19804_.m_135381_(ITEM, stack.m_255036_(1));
        f_19804_.m_135381_(OFFSET, offset);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Motion is zeroed every tick, so the entity never drifts.
        m_20256_(Vec3.f_82478_);
        if (!m_9236_().f_46443_ && pickupDelay > 0) {
            pickupDelay--;
        }
        if (!m_9236_().f_46443_ && pickupClaimed()) {
            int age = f_19804_.m_135370_(PICKUP_AGE) + 1;
            f_19804_.m_135381_(PICKUP_AGE, age);
            // Because the age starts at 0 on claim, the relic is discarded on the eleventh server
            // tick after the claim.
            if (age >= PICKUP_ANIMATION_TICKS) {
                m_146870_();
            }
        }
    }

    @Override
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0 || pickupClaimed() || !m_6084_() || player.m_5833_()) {
            return;
        }
        ItemStack stack = item();
        // Only the two relic items map to an advancement criterion; any other item gets null and
        // awards nothing.
        String relicCriterion = stack.m_150930_(ModItems.SAGE_CORE.get())
                ? "sage_core"
                : stack.m_150930_(ModItems.GEOMANCY_AMETHYST.get()) ? "geomancy_amethyst" : null;
        // Scans the main inventory for an empty slot, or a matching stack below its maximum size,
        // before trying the insert.
        boolean room = player.m_150109_().f_35974_.stream().anyMatch(slot -> slot.m_41619_()
                || (ItemStack.m_150942_(slot, stack) && slot.m_41613_() < slot.m_41741_()));
        // The insert shrinks the copied stack, so an empty stack afterwards means the whole item
        // fit. A partial insert does not claim the relic.
        if (!stack.m_41619_() && room && player.m_150109_().m_36054_(stack) && stack.m_41619_()) {
            f_19804_.m_135381_(PICKUP_TARGET, player.m_19879_());
            f_19804_.m_135381_(PICKUP_AGE, 0);
            if (relicCriterion != null && player instanceof ServerPlayer serverPlayer) {
                AdvancementUtil.award(serverPlayer, "sage_stone", relicCriterion);
            }
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12019_,
                    SoundSource.PLAYERS, 0.2F, 1.1F);
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Every damage source is ignored, so damage can never destroy the relic.
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Item", item().m_41739_(new CompoundTag()));
        tag.m_128350_("Offset", offset());
        tag.m_128405_("PickupDelay", pickupDelay);
        // Only a claimed relic writes the flag; an absent flag loads as unclaimed.
        if (pickupClaimed()) {
            tag.m_128379_("Claimed", true);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_("Item"));
        // A stack saved as the geomancy core is replaced by a sage core that keeps a copy of the
        // old stack's tag.
        if (stack.m_150930_(ModItems.GEOMANCY_CORE.get())) {
            ItemStack migrated = new ItemStack(ModItems.SAGE_CORE.get());
            if (stack.m_41782_()) {
                migrated.m_41751_(stack.m_41783_().m_6426_());
            }
            stack = migrated;
        }
        // An empty item leaves the default empty stack and zero offset in place.
        if (!stack.m_41619_()) {
            initialize(stack, Math.max(-1.0F, Math.min(1.0F, tag.m_128457_("Offset"))));
        }
        // A relic saved mid-animation loads with its age already at the end. Its first server tick
        // raises the age to 12 and discards it.
        f_19804_.m_135381_(PICKUP_AGE, tag.m_128471_("Claimed") ? PICKUP_ANIMATION_TICKS : -1);
        // The saved target is dropped, since entity ids are not kept across a reload.
        f_19804_.m_135381_(PICKUP_TARGET, -1);
        // The delay is clamped to 0..20, so a stored value can neither go negative nor exceed the
        // spawn delay.
        pickupDelay = Math.max(0, Math.min(20, tag.m_128451_("PickupDelay")));
        m_20242_(true);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
