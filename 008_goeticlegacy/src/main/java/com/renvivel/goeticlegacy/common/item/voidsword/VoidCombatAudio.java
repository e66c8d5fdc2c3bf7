/*
 * Chooses which sounds combat plays around void marks, void armor and void sword hits. hurt
 * returns null to silence the hurt sound while a void sword hit on that entity with that exact
 * source is being applied, then prefers a void armor sound for players wearing any void armor
 * piece, then a void mark sound for marked entities, and otherwise keeps the given sound.
 * ownedSound lets a marked living entity swap any attack sound that genericMobAttack recognises
 * for the void mark attack sound.
 */
package com.renvivel.goeticlegacy.common.item.voidsword;

import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.utils.VoidMarkHelper;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class VoidCombatAudio {
    private VoidCombatAudio() {
    }

    public static SoundEvent hurt(LivingEntity entity, DamageSource source, SoundEvent original) {
        // A null input gives a null result; a sound that was not going to play is never replaced.
        if (original == null) {
            return null;
        }
        // This test comes first, so silencing during a sword hit wins over the armor and mark
        // replacements.
        if (VoidSwordCombat.current(entity, source) != null) {
            return null;
        }
        if (entity instanceof Player && VoidArmorItem.countPieces(entity) > 0) {
            return ModSounds.VOID_ARMOR_HURT.get();
        }
        if (VoidMarkHelper.isMarked(entity)) {
            return ModSounds.VOID_MARK_HURT.get();
        }
        return original;
    }

    public static boolean playerAttack(SoundEvent sound) {
        return sound == SoundEvents.f_12316_
                || sound == SoundEvents.f_12318_
                || sound == SoundEvents.f_12313_
                || sound == SoundEvents.f_12317_
                || sound == SoundEvents.f_12314_
                || sound == SoundEvents.f_12315_;
    }

    public static boolean genericMobAttack(SoundEvent sound) {
        return playerAttack(sound)
                || sound == SoundEvents.f_12057_
                || sound == SoundEvents.f_12357_
                || sound == SoundEvents.f_11958_
                || sound == SoundEvents.f_12594_;
    }

    public static boolean ownedSound(Entity entity, SoundEvent sound, float volume, float pitch) {
        // Returns false when the level flag is set, the entity is not living, or it carries no
        // void mark.
        if (entity.m_9236_().f_46443_
                || !(entity instanceof LivingEntity living)
                || !VoidMarkHelper.isMarked(living)) {
            return false;
        }
        if (!genericMobAttack(sound)) {
            return false;
        }
        // One matched sound plays no replacement, yet the method still returns true for it.
        if (sound != SoundEvents.f_12314_) {
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(),
                    entity.m_20189_(), ModSounds.VOID_MARK_ATTACK.get(), entity.m_5720_(), volume, pitch);
        }
        return true;
    }
}
