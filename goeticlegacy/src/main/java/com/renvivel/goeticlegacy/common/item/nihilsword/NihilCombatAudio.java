/*
 * Chooses sounds around Nihil combat. hurt() silences the hurt sound during an active sword hit
 * and otherwise picks armor or mark hurt sounds. Two predicates group fixed vanilla attack sounds.
 * ownedSound() takes over the sounds of marked living entities when the level flag f_46443_ is
 * false: vocal sounds become anger-vocal packets and attack sounds become the mark attack sound.
 */
package com.renvivel.goeticlegacy.common.item.nihilsword;

import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilEntityVocal;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class NihilCombatAudio {
    private NihilCombatAudio() {}

    public static SoundEvent hurt(LivingEntity target, DamageSource source, SoundEvent original) {
        // A null original stays null, so no replacement is ever invented.
        if (original == null) return null;
        // Hurt sounds of a hit currently resolved by the sword are suppressed.
        if (NihilSwordCombat.current(target, source) != null) return null;
        // The order matters. An active sword hit wins first, then a player wearing any Nihil armor
        // piece (at least one), then a marked non-mob.
        if (target instanceof Player player && NihilArmorItem.countPieces(player) > 0)
            return ModSounds.NIHIL_ARMOR_HURT.get();
        // Marked non-mob entities use the mark hurt sound instead of their own.
        if (!(target instanceof Mob) && NihilMarkHelper.isMarked(target))
            return ModSounds.NIHIL_MARK_HURT.get();
        return original;
    }

    public static boolean playerAttack(SoundEvent sound) {
        // Matches by identity against six fixed constants; genericMobAttack adds four more.
        return sound == SoundEvents.f_12316_ || sound == SoundEvents.f_12318_
                || sound == SoundEvents.f_12313_ || sound == SoundEvents.f_12317_
                || sound == SoundEvents.f_12314_ || sound == SoundEvents.f_12315_;
    }

    public static boolean genericMobAttack(SoundEvent sound) {
        return playerAttack(sound) || sound == SoundEvents.f_12057_
                || sound == SoundEvents.f_12357_ || sound == SoundEvents.f_11958_
                || sound == SoundEvents.f_12594_;
    }

    public static boolean ownedSound(Entity entity, SoundEvent sound, float volume, float pitch) {
        // Returns false, which leaves the sound alone, for unmarked or non-living entities.
        if (entity.m_9236_().f_46443_
                || !(entity instanceof LivingEntity living)
                || !NihilMarkHelper.isMarked(living)) return false;
        // Vocal sounds of a marked entity are sent as anger vocals; attack sounds
        // are replaced by the mark attack sound.
        if (sound == SoundEvents.f_11850_
                || sound == SoundEvents.f_11851_
                || sound == SoundEvents.f_12619_
                || sound == SoundEvents.f_12363_) {
            // Returns emit's result, so a vocal that emit rejects yields false.
            return NihilEntityVocals.emit(living, sound, volume, pitch,
                    PacketNihilEntityVocal.Kind.ANGER);
        }
        if (!genericMobAttack(sound)) return false;
        // f_12314_ still counts as owned and returns true, but no replacement is played for it.
        if (sound != SoundEvents.f_12314_)
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    ModSounds.NIHIL_MARK_ATTACK.get(), entity.m_5720_(), volume, pitch);
        return true;
    }
}
