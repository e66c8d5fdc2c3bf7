// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.Spell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.items.magic.DarkStaff;
import com.Polarice3.Goety.utils.MobUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Spell implements ISpell {
    @Override
    public int defaultSoulCost() {
        return 0;
    }

    @Override
    public int defaultCastDuration() {
        return 0;
    }

    @Override
    public int defaultSpellCooldown() {
        return 0;
    }

    @Override
    public SpellType getSpellType() {
        return SpellType.NONE;
    }

    /** Whether the staff is a staff of this spell's school. */
    public boolean rightStaff(ItemStack staff) {
        return staff.m_41720_() instanceof DarkStaff darkStaff && darkStaff.getSpellType() == this.getSpellType()
                && this.getSpellType() != SpellType.NONE;
    }

    public boolean isShifting(LivingEntity caster) {
        return caster.m_6047_() || caster.m_6144_();
    }

    public LivingEntity getTarget(LivingEntity caster) {
        return this.getTarget(caster, 16);
    }

    public LivingEntity getTarget(LivingEntity caster, int range) {
        if (caster instanceof Mob mob) {
            return mob.m_5448_();
        }
        Entity target = MobUtil.getSingleTarget(caster.m_9236_(), caster, range, 3.0D);
        return target instanceof LivingEntity living ? living : null;
    }

    public BlockHitResult blockResult(Level level, LivingEntity caster, double range) {
        Vec3 start = caster.m_146892_();
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(range));
        return level.m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
    }

    public HitResult rayTrace(Level level, LivingEntity caster, int range, double box) {
        Entity target = MobUtil.getSingleTarget(level, caster, range, box);
        if (target != null) {
            return new EntityHitResult(target);
        }
        return this.blockResult(level, caster, range);
    }

    public float projPitch(RandomSource random) {
        return 1.0F / (random.m_188501_() * 0.4F + 0.8F);
    }

    // Sound is not played by the stand-in.
    public void playSound(ServerLevel level, LivingEntity caster, SoundEvent sound, float volume, float pitch) {
    }

    public void playSound(ServerLevel level, LivingEntity caster, SoundEvent sound) {
        this.playSound(level, caster, sound, 1.0F, 1.0F);
    }

    /** Plays this spell's casting sound at the caster. */
    public void playSound(ServerLevel level, LivingEntity caster, float volume, float pitch) {
        this.playSound(level, caster, this.CastingSound(caster), volume, pitch);
    }
}
