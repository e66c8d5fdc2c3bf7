/*
 * Chooses and schedules the local player's hurt sounds. hurt picks a replacement sound from the
 * armor piece count or the mark, plays ordinary damage at once, and queues the two tracked damage
 * types 2 ticks ahead. contact records its tick and empties the queue, so it cancels queued sounds
 * and drops any tracked hurt within the next 2 ticks. The client tick advances a private counter
 * only while a level is loaded and the game is unpaused, and plays entries as they fall due. A
 * change of level or a logout resets everything.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilMarkVisuals;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilLocalHurtAudio {
    private record Pending(SoundEvent sound, float volume, float pitch, long due) {
    }

    /**
     * The queue holds at most 4 entries, oldest first. Because every entry is due exactly 2 ticks
     * after it was queued, due ticks stay in order.
     */
    private static final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private static ClientLevel world;
    /**
     * This is a private counter, not level time, and it is reset to 0 whenever the level changes.
     */
    private static long tick;
    /**
     * Starting at -100 keeps the first tracked hurt out of the contact window, since 0 - (-100) =
     * 100 is greater than 2.
     */
    private static long lastContact = -100L;

    private NihilLocalHurtAudio() {
    }

    private static void ensureWorld() {
        if (world != Minecraft.m_91087_().f_91073_) {
            clear();
            world = Minecraft.m_91087_().f_91073_;
        }
    }

    public static boolean hurt(LivingEntity target, DamageSource source, SoundEvent sound, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false and does nothing for any target other than the local player, and true
        // otherwise.
        if (target != mc.f_91074_) return false;
        ensureWorld();
        // Armor takes priority over the mark. The sound passed in is used only when neither
        // applies.
        SoundEvent selected = NihilArmorItem.countPieces(target) > 0
                ? ModSounds.NIHIL_ARMOR_HURT_SELF.get()
                : NihilMarkVisuals.isMarked(target) ? ModSounds.NIHIL_MARK_HURT.get() : sound;
        boolean candidate = source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(ModDamageTypes.NIHIL_SWORD_TRUE);
        if (!candidate) {
            target.m_5496_(selected, volume, pitch);
        } else if (tick - lastContact <= 2L) {
            // Dropped: a contact just happened, which plays its own sound.
        } else {
            // When the queue is full, the oldest entry is played early to make room.
            if (pending.size() >= 4) play(pending.removeFirst());
            pending.addLast(new Pending(selected, volume, pitch, tick + 2L));
        }
        return true;
    }

    public static void contact(Entity target) {
        if (target == null || target != Minecraft.m_91087_().f_91074_) return;
        ensureWorld();
        lastContact = tick;
        pending.clear();
    }

    private static void play(Pending voice) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Queued sounds are skipped if the player has died or moved to another level since they
        // were queued.
        if (player != null && player.m_6084_() && player.m_9236_() == world) {
            player.m_5496_(voice.sound, voice.volume, voice.pitch);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ensureWorld();
        // Pausing freezes the counter, so queued delays do not run out while paused.
        if (world == null || Minecraft.m_91087_().m_91104_()) return;
        tick++;
        while (!pending.isEmpty() && pending.peekFirst().due <= tick) play(pending.removeFirst());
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
