package com.renvivel.goeticlegacy.mixin.entity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.NihilSwordItem;
import com.renvivel.goeticlegacy.common.item.nihiltools.NihilToolAudio;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilCombatAudio;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the six sound calls in the player attack method: attack sounds are muted while
 * holding a void sword and swapped for void sounds on marked players, and for a held Nihil
 * tool's own hit sound.
 */
@Mixin(Player.class)
public abstract class VoidPlayerAttackSoundMixin {
    /**
     * require and allow are both 6, so mixin application fails unless the attack method holds
     * exactly six such playSound calls.
     */
    @WrapOperation(
            method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/player/Player;"
                            + "DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V"),
            require = 6,
            allow = 6
    )
    private void voidAudio$attack(Level level, Player excluded, double x, double y, double z,
                                   SoundEvent sound, SoundSource category, float volume,
                                   float pitch, Operation<Void> original) {
        Player player = (Player) (Object) this;
        SoundEvent replacement = sound;
        // Sounds that are not player attack sounds pass through unchanged.
        if (NihilCombatAudio.playerAttack(sound)) {
            // A held void sword mutes every attack sound, even on marked players, because this
            // check comes before the mark check.
            if (player.m_21205_().m_41720_() instanceof NihilSwordItem) return;
            if (NihilMarkHelper.isMarked(player)) {
                // Marked players lose this sound entirely. f_12315_ becomes the void swing, and
                // every other attack sound becomes the mark attack sound.
                if (sound == SoundEvents.f_12314_) return;
                replacement = sound == SoundEvents.f_12315_
                        ? ModSounds.NIHIL_SWORD_SWING.get() : ModSounds.NIHIL_MARK_ATTACK.get();
            }
            // A held Nihil tool plays its own hit sound instead.
            replacement = NihilToolAudio.impact(player.m_21205_(), replacement);
        }
        original.call(level, excluded, x, y, z, replacement, category, volume, pitch);
    }
}
