/*
 * Stops certain hostile mobs from targeting a player who wears any NamelessScrollItem in the
 * scroll slot. The handler first drops mobs that are not an Enemy of MobType.f_21641_, are too
 * strong, or are tagged as bosses. It also drops mobs whose m_21188_ is the player, or NeutralMobs
 * whose m_21674_ holds for the player. Only then does it query the curio slot. Depending on the
 * kind of target change, it cancels the event or sets the new target to null.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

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
    private NamelessScrollEffects() {
    }

    /**
     * Covers the forge bosses tag and Goety's bosses and mini_bosses tags; a mob in any of them
     * keeps targeting normally.
     */
    private static final List<TagKey<EntityType<?>>> BOSSES = List.of(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses")), TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("goety", "bosses")), TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("goety", "mini_bosses")));

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getOriginalTarget() instanceof ServerPlayer player)) {
            return;
        }
        // Example: with the player's m_21233_ at 20, an attacker with up to 50 passes the strength
        // check, while one with 50.5 keeps its target.
        LivingEntity attacker = event.getEntity();
        // Only weaker, unprovoked undead enemies ignore the scroll bearer
        if (attacker.m_9236_() != player.m_9236_() || !(attacker instanceof Enemy) || attacker.m_6336_() != MobType.f_21641_ || attacker.m_21233_() > player.m_21233_() * 2.5D || BOSSES.stream().anyMatch(tag -> attacker.m_6095_().m_204039_(tag)) || attacker.m_21188_() == player || attacker instanceof NeutralMob neutral && neutral.m_21674_(player)) {
            return;
        }
        // Checked after the cheaper mob filters. Any NamelessScrollItem counts, without the school
        // item or correction checks that armor issuing needs.
        if (ItemEffectQuery.curio(player, NamelessScrollItem.SLOT, stack -> stack.m_41720_() instanceof NamelessScrollItem).isEmpty()) {
            return;
        }

        // BEHAVIOR_TARGET changes are cancelled outright. Other target types are left uncancelled
        // but get a null new target instead.
        if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) {
            event.setCanceled(true);
        } else {
            event.setNewTarget(null);
        }
    }
}
