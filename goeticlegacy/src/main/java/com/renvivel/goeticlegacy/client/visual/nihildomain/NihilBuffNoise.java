/*
 * Plays a looping background sound for the local player while NihilMarkVisuals.activeForDeath is
 * true for them. The client tick handler keeps at most one Bed in the static field. It starts a
 * Bed when none is held, drops it once it has stopped or the sound manager stops reporting it, and
 * clears it when the player is missing, dead or a different player object. Each Bed moves its own
 * volume with its owner's state and stops itself once fully faded out.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilMarkVisuals;
import com.renvivel.goeticlegacy.registries.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilBuffNoise {
   /**
    * The single tracked instance; null when no background sound is playing or queued.
    */
   private static Bed bed;

   private NihilBuffNoise() {}

   /**
    * Stops the bed, hands it to the sound manager's stop call, then forgets it; does nothing when
    * no bed is held.
    */
   public static void clear() {
      if (bed != null) {
         bed.finish();
         Minecraft.m_91087_().m_91106_().m_120399_(bed);
         bed = null;
      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         Minecraft minecraft = Minecraft.m_91087_();
         LocalPlayer self = minecraft.f_91074_;
         // A bed owned by an earlier player object counts as stale, so a new player object sends
         // control to clear instead.
         if (self != null && self.m_6084_() && (bed == null || bed.owner == self)) {
            // Drop a finished bed, or one the sound engine silently stopped playing
            if (bed != null && (bed.m_7801_() || bed.ticks > 10 && !minecraft.m_91106_().m_120403_(bed))) {
               bed = null;
            }

            if (bed == null && NihilMarkVisuals.activeForDeath(self)) {
               bed = new Bed(self);
               minecraft.m_91106_().m_120367_(bed);
            }

         } else {
            clear();
         }
      }
   }

   private static final class Bed extends AbstractTickableSoundInstance {
      private final LocalPlayer owner;
      private float fade;
      private int ticks;

      Bed(LocalPlayer owner) {
         super(ModSounds.NIHIL_BUFF_BACKGROUND.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
         this.owner = owner;
         this.f_119578_ = true;
         this.f_119579_ = 0;
         this.f_119582_ = true;
         this.f_119580_ = SoundInstance.Attenuation.NONE;
         // Starts almost silent; each tick then derives the volume from fade.
         this.f_119573_ = 0.001F;
      }

      void finish() {
         this.m_119609_();
      }

      public void m_7788_() {
         ++this.ticks;
         Minecraft m = Minecraft.m_91087_();
         // Stops at once if the client's player or level no longer matches the owner, or the owner
         // is dead.
         if (m.f_91074_ == this.owner && m.f_91073_ == this.owner.m_9236_() && this.owner.m_6084_()) {
            boolean active = NihilMarkVisuals.activeForDeath(this.owner);
            // Fade in over 13 ticks, out over 17 ticks
            this.fade = active ? Math.min(1.0F, this.fade + 0.07692308F) : Math.max(0.0F, this.fade - 0.05882353F);
            // Smoothstep easing of fade: 0.25 gives 0.0625 × 2.5 = 0.15625, while 0.5 stays 0.5.
            float smooth = this.fade * this.fade * (3.0F - 2.0F * this.fade);
            // Domain strength lowers the volume by up to 52%: with smooth at 1 and strength at 1
            // the volume is 0.48.
            this.f_119573_ = smooth * (1.0F - 0.52F * NihilDomainVisuals.strength(this.owner, 0.0F));
            if (!active && this.fade <= 0.0F) {
               this.m_119609_();
            }

         } else {
            this.m_119609_();
         }
      }
   }
}
