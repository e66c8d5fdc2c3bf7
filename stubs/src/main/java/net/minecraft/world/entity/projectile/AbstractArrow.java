// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow (host type; only what the mod uses).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0D;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        m_5602_(shooter);
    }

    public double m_36789_() {
        return baseDamage;
    }

    public void m_36781_(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void m_36745_(LivingEntity shooter, float velocity) {
        m_36781_(velocity * 2.0F);
    }

    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }

    /**
     * Hurts the entity hit by its base damage times its speed, rounded up, as an arrow from its owner
     * (itself without one); an arrow that does damage is discarded.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        // Unlike Minecraft's arrow, this adds no critical or piercing bonus, fire or knockback,
        // and an arrow whose hit does no damage flies on instead of bouncing back.
        int damage = Mth.m_14165_(Mth.m_14008_((float) m_20184_().m_82553_() * baseDamage, 0.0D, Integer.MAX_VALUE));
        Entity owner = m_19749_();
        if (result.m_82443_().m_6469_(m_269291_().m_269418_(this, owner == null ? this : owner), damage)) {
            m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft's arrow, a block hit never sticks this arrow in the ground; it moves on
        // by its full motion.
        moveAndHit(0.05F, m_20069_() ? 0.6F : 0.99F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128347_("damage", baseDamage);
        tag.m_128344_("pickup", (byte) f_36705_.ordinal());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128425_("damage", 99)) {
            baseDamage = tag.m_128459_("damage");
        }
        int pickup = tag.m_128445_("pickup");
        f_36705_ = pickup >= 0 && pickup < Pickup.values().length ? Pickup.values()[pickup] : Pickup.DISALLOWED;
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
