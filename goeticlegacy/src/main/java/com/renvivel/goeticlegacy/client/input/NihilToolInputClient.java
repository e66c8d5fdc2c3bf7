/*
 * Plays a swing sound on this client when the local player swings at empty air holding an item
 * that NihilToolAudio accepts as a tool. It does nothing unless a player and level exist and no
 * screen is open.
 */
package com.renvivel.goeticlegacy.client.input;

import com.renvivel.goeticlegacy.common.item.nihiltools.NihilToolAudio;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilToolInputClient {
    private NihilToolInputClient() {
    }

    @SubscribeEvent
    public static void miss(PlayerInteractEvent.LeftClickEmpty event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null
                || event.getEntity() != minecraft.f_91074_ || minecraft.f_91074_.m_5833_()
                || !NihilToolAudio.isTool(minecraft.f_91074_.m_21205_())) {
            return;
        }
        // Volume 0.7 and a fixed pitch of 1.0, unlike the sword handler's randomized pitch.
        minecraft.f_91073_.m_7785_(minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20186_(), minecraft.f_91074_.m_20189_(),
                NihilToolAudio.swing(), SoundSource.PLAYERS, 0.7F, 1.0F, false);
    }
}
