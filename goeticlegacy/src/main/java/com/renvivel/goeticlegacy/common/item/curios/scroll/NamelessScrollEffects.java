/*
 * Stops a mob from switching its target to a server player who wears a nameless scroll, so
 * qualifying undead enemies stay neutral unless provoked. Every failed check returns early and
 * leaves the event as it was.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NamelessScrollEffects {
    private NamelessScrollEffects() {}

    private static final List<TagKey<EntityType<?>>> BOSSES = List.of(
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("goety", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("goety", "mini_bosses")));

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getOriginalTarget() instanceof ServerPlayer player)) return;
        // The filter compares the attacker's m_21233_ with the player's value times
        // namelessNeutralityHealthRatio; with a ratio of 0.5 and a player at 20, an attacker at up
        // to 10 still qualifies.
        LivingEntity attacker = event.getEntity();
        // Only weaker, non-boss undead enemies are kept neutral.
        if (attacker.m_9236_() != player.m_9236_() || !(attacker instanceof Enemy)
                || attacker.m_6336_() != MobType.f_21641_
                || attacker.m_21233_() > player.m_21233_()
                * Config.read(Config.SCROLLS.namelessNeutralityHealthRatio)
                || BOSSES.stream().anyMatch(tag -> attacker.m_6095_().m_204039_(tag))) return;
        // These are the provocation exceptions: a mob whose m_21188_ is this player, or a
        // NeutralMob whose m_21674_ check passes for the player, keeps its target.
        if (attacker.m_21188_() == player) return;
        if (attacker instanceof NeutralMob neutral && neutral.m_21674_(player)) return;
        // Unlike the other handlers, this check accepts any nameless scroll in the slot, without
        // checking schoolItemEnabled.
        if (ItemEffectQuery.curio(player, NamelessScrollItem.SLOT, stack -> stack.m_41720_() instanceof NamelessScrollItem)
                .isEmpty()) return;
        // Behavior-driven targeting is cancelled outright, while other target types go ahead with
        // the new target cleared to null.
        if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) {
            event.setCanceled(true);
        } else {
            event.setNewTarget(null);
        }
    }
}
