/*
 * Plays a soul's ambient sound at the packet origin, but only when the level, appearance and
 * ambient data exist, the owner is found and passes its checks, its source is still present, and
 * the sound id is registered. Any runtime failure is swallowed and logged once, until clear()
 * re-arms the warning.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulAmbient;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.LoggerFactory;

final class LanternSoulIdle {
    /**
     * Unlike the ghost renderer's flag, this one only silences the log, and later calls keep
     * trying to play.
     */
    private static boolean reported;

    private LanternSoulIdle() {
    }

    static void play(PacketLanternSoulVisual packet) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || packet.appearance() == null || packet.appearance().ambient() == null) return;
            Player owner = mc.f_91073_.m_46003_(packet.player());
            if (owner == null || !owner.m_6084_() || owner.m_213877_()
                    || !LanternSoulVisualState.sourcePresent(owner, packet)) return;
            LanternSoulAmbient ambient = packet.appearance().ambient();
            // An ambient id that is not in the registry plays nothing.
            if (!ForgeRegistries.SOUND_EVENTS.containsKey(ambient.event())) return;
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(ambient.event());
            if (sound == null) return;
            mc.f_91073_.m_7785_(packet.origin().f_82479_, packet.origin().f_82480_, packet.origin().f_82481_, sound,
                    ambient.category(), ambient.volume(), ambient.pitch(), false);
        } catch (RuntimeException failure) {
            if (!reported) {
                LoggerFactory.getLogger(LanternSoulIdle.class).warn("Skipped optional soul idle", failure);
            }
            reported = true;
        }
    }

    static void clear() {
        reported = false;
    }
}
