/*
 * Decides what the local player hears when hurt, counting its own ticks per client level. hurt
 * swaps in a void armor or void mark sound and plays non-void damage at once. Void damage is
 * instead queued DELAY ticks ahead. contact, called from VoidDomainSounds.attack, records the tick
 * and empties the queue, so the hit sound stands in for the hurt sound. The tick handler plays
 * entries as they fall due, and ensureWorld resets all state when the client level changes.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

import com.renvivel.goeticlegacy.client.visual.voidmark.VoidMarkVisuals;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;
import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chooses the local player's hurt sound. Void hits are queued for a short delay and dropped
 * when a contact sound for the local player arrives shortly before them.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidLocalHurtAudio {
    /**
     * The wait before a queued void hurt sound plays, and also the window after a contact in which
     * new void hurts are dropped outright.
     */
    private static final long DELAY = 2L;

    private record Pending(SoundEvent sound, float volume, float pitch, long due) {
    }

    /**
     * Stays ordered by due tick because every entry is due at the current tick plus the same
     * DELAY.
     */
    private static final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private static ClientLevel world;
    private static long tick;
    /**
     * Starts far in the past so the first void hurt after a reset never counts as following a
     * contact.
     */
    private static long lastContact = -100L;

    private VoidLocalHurtAudio() {
    }

    /**
     * Any change of client level, including to null, wipes the queue and counters so nothing plays
     * into another world.
     */
    private static void ensureWorld() {
        if (world != Minecraft.m_91087_().f_91073_) {
            clear();
            world = Minecraft.m_91087_().f_91073_;
        }
    }

    /** @return true when the vanilla hurt sound has been consumed by this arbiter. */
    public static boolean hurt(LivingEntity target, DamageSource source, SoundEvent sound,
            float volume, float pitch) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (target != minecraft.f_91074_) {
            return false;
        }
        ensureWorld();
        // Void armor takes precedence over the mark, and with neither the passed-in sound is kept.
        SoundEvent self = VoidArmorItem.countPieces(target) > 0
                ? ModSounds.VOID_ARMOR_HURT_SELF.get()
                : VoidMarkVisuals.isMarked(target)
                        ? ModSounds.VOID_MARK_HURT.get()
                        : sound;
        boolean candidate = source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(ModDamageTypes.VOID_SWORD_TRUE);
        // Non-void damage plays straight away and is still reported as consumed.
        if (!candidate) {
            target.m_5496_(self, volume, pitch);
            return true;
        }
        // For example, with a contact at tick 10, hurts at ticks 10 to 12 are dropped and one at
        // tick 13 is queued for 15. The queue holds at most 4 entries, and the oldest plays early
        // to make room.
        if (tick - lastContact > DELAY) {
            if (pending.size() >= 4) {
                play(pending.removeFirst());
            }
            pending.addLast(new Pending(self, volume, pitch, tick + DELAY));
        }
        return true;
    }

    public static void contact(Entity target) {
        if (target != null && target == Minecraft.m_91087_().f_91074_) {
            ensureWorld();
            lastContact = tick;
            pending.clear();
        }
    }

    private static void play(Pending event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Skipped when there is no player, the player fails m_6084_, or the player is now in a
        // level other than the one the entry was queued in.
        if (player != null && player.m_6084_() && player.m_9236_() == world) {
            player.m_5496_(event.sound, event.volume, event.pitch);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ensureWorld();
        if (world == null || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        tick++;
        while (!pending.isEmpty() && pending.peekFirst().due <= tick) {
            play(pending.removeFirst());
        }
    }

    public static void clear() {
        pending.clear();
        world = null;
        tick = 0L;
        lastContact = -100L;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
