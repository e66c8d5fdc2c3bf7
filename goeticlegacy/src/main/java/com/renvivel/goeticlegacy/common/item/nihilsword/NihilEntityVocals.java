/*
 * Sends one vocal sound of a marked entity to clients tracking it as a PacketNihilEntityVocal. The
 * packet holds the level, entity id and UUID, position, sound location, source, volume, pitch, a
 * fresh random seed and the kind. It returns true only when the packet was sent.
 */
package com.renvivel.goeticlegacy.common.item.nihilsword;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilEntityVocal;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class NihilEntityVocals {
    private NihilEntityVocals() {}

    public static boolean emit(
            LivingEntity entity, SoundEvent sound, float volume, float pitch, PacketNihilEntityVocal.Kind kind) {
        // Volume must be finite and within 0 to 16; pitch must be finite, above 0 and at most 8. A
        // null sound, an unmarked entity or either entity flag set also rejects.
        if (entity.m_9236_().f_46443_
                || entity.m_20067_()
                || sound == null
                || !NihilMarkHelper.isMarked(entity)
                || !Float.isFinite(volume)
                || volume < 0.0F
                || volume > 16.0F
                || !Float.isFinite(pitch)
                || pitch <= 0.0F
                || pitch > 8.0F) return false;
        Vec3 pos = entity.m_20182_();
        // The position must be finite, with |x| and |z| up to 32,000,000 and |y| up to 20,000,000;
        // an x of 32,000,001 rejects the call.
        if (!Double.isFinite(pos.f_82479_)
                || !Double.isFinite(pos.f_82480_)
                || !Double.isFinite(pos.f_82481_)
                || Math.abs(pos.f_82479_) > 32_000_000
                || Math.abs(pos.f_82481_) > 32_000_000
                || Math.abs(pos.f_82480_) > 20_000_000) return false;
        ModNetwork.INSTANCE.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PacketNihilEntityVocal(entity.m_9236_().m_46472_().m_135782_(), entity.m_19879_(),
                        entity.m_20148_(), pos, sound.m_11660_(), entity.m_5720_(), volume, pitch,
                        ThreadLocalRandom.current().nextLong(), kind));
        return true;
    }
}
