/*
 * Wires the divination book into game events. A passive tick runs effect sharing, but only when
 * the book's CORRECTION flag is on. A SAPPED effect applied by a player with an active book also
 * places a vulnerability mark on the target. Each server tick prunes expired sharing cooldowns at
 * END phase, and server stop discards that server's cooldown map.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.VulnerabilityMarkHelper;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivinationBookEffects {
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "divination_book");
    public static final double MARK_DAMAGE_PER_LEVEL = 0.25D;

    private DivinationBookEffects() {
    }

    public static Optional<ItemEffectContext> context(Player player) {
        return ItemEffectQuery.book(player,
                stack -> stack.m_150930_(ModItems.DIVINATION_BOOK.get())
                        && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    public static void tick(Player player) {
        // Client players and ticks not divisible by 5 return early. shareRound repeats the same
        // modulo check, so changing the interval here alone does nothing.
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.f_19797_ % 5 != 0) {
            return;
        }
        // Sharing needs both a matching book and its CORRECTION flag; the mark hook below needs
        // only the book.
        if (context(serverPlayer).filter(context -> context.correctionEnabled(CORRECTION)).isPresent()) {
            DivinationEffectSharing.shareRound(serverPlayer);
        }
    }

    public static void onWeakeningEffect(LivingEntity applier, LivingEntity target,
                                         MobEffectInstance effect) {
        // Only a ServerPlayer applying SAPPED with an active book triggers a mark, which takes the
        // effect's m_19557_ and m_19564_ values.
        if (applier instanceof ServerPlayer player
                && effect.m_19544_() == GoetyEffects.SAPPED.get()
                && !context(player).isEmpty()) {
            VulnerabilityMarkHelper.applyMark(target, effect.m_19557_(), effect.m_19564_());
        }
    }

    @SubscribeEvent
    public static void effectAdded(MobEffectEvent.Added event) {
        // Effects with no source or a non-living source are ignored.
        if (event.getEffectSource() instanceof LivingEntity applier) {
            onWeakeningEffect(applier, event.getEntity(), event.getEffectInstance());
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // The tick event fires for both phases, so pruning is limited to END to run once per tick.
        if (event.phase == TickEvent.Phase.END) {
            DivinationEffectSharing.prune(event.getServer());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops the stopping server's cooldowns so the map does not hold onto that server.
        DivinationEffectSharing.stopped(event.getServer());
    }
}
