/*
 * Gives the holder a flat bonus on a magic damage attribute and stops nether mobs, and summons
 * owned by them, from picking the holder as a target. The passive hooks split the work:
 * onPassiveTick adds the attribute modifier if it is missing, onPassiveRemove takes it off by the
 * same UUID, and onChangeTarget decides whether a targeting event should be blocked.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Bygone Book item which grants a configurable magic damage bonus and makes nether mobs neutral.
 */
public class BygoneBookItem extends Item implements IPassiveBook {
    /**
     * Fixed UUID that ties the modifier added on tick to the one removed on passive removal;
     * changing it would leave modifiers already on players unremovable.
     */
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("c7a3d3f1-8e2b-4f6c-9a0d-5b1e3f7a2c9d");
    private static final String MODIFIER_NAME = "bygone_book_magic_damage";

    // Nether mob types that will be neutralized when their max health is within the threshold
    private static final Set<Class<? extends LivingEntity>> NETHER_MOBS = Set.of(
            Blaze.class,
            Ghast.class,
            MagmaCube.class,
            ZombifiedPiglin.class,
            Piglin.class,
            PiglinBrute.class,
            Hoglin.class,
            Zoglin.class,
            WitherSkeleton.class,
            WitherBoss.class
    );

    public BygoneBookItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public void onPassiveTick(Player player, ItemStack stack) {
        AttributeInstance attr = player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (attr == null) return;

        AttributeModifier modifier = attr.m_22111_(MAGIC_DAMAGE_UUID);

        // Adding only when no modifier with this UUID exists stops the bonus from stacking on
        // every tick. A config change takes effect only after removal and re-add.
        if (modifier == null) {
            double bonus = Config.BYGONE_BOOK.magicDamageBonus.get();
            attr.m_22118_(new AttributeModifier(MAGIC_DAMAGE_UUID, MODIFIER_NAME, bonus, AttributeModifier.Operation.ADDITION));
        }

    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
        AttributeInstance attr = player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (attr != null) attr.m_22120_(MAGIC_DAMAGE_UUID);
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
        // Only events whose original target is this player are considered; targeting of other
        // entities is left alone.
        if (event.getOriginalTarget() != player) return;

        LivingEntity attacker = event.getEntity();
        if (!isNetherMob(attacker)) return;

        double threshold = Config.BYGONE_BOOK.neutralHealthThreshold.get();
        // Mobs stronger than the scaled player are not neutralized. For example, with 20 player
        // max health and a threshold of 2.0, attackers with up to 40 max health are calmed, while
        // a 300 health attacker is not.
        if (attacker.m_21233_() > player.m_21233_() * threshold) return;

        // If the attacker's last attacker is this player, the targeting goes through, so the mob
        // can still fight back after being hit.
        if (attacker.m_21188_() != player) {
            // Behavior targets are cancelled outright; other target types are allowed through but
            // with the new target cleared to null.
            if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) {
                event.setCanceled(true);
            } else {
                event.setNewTarget(null);
            }
        }
    }

    private static boolean isNetherMob(LivingEntity entity) {
        for (Class<?> clazz : NETHER_MOBS) {
            if (clazz.isInstance(entity)) return true;
        }
        // Summons count as nether mobs when their true owner does, checked recursively, so a
        // summon owned by a summon owned by a Blaze also qualifies. A null owner gives false.
        if (entity instanceof Summoned summoned) {
            LivingEntity owner = summoned.getTrueOwner();
            return owner != null && isNetherMob(owner);
        }
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        // The bonus is shown as a rounded percent, so 0.25 reads as "25%".
        double magicDmg = Config.BYGONE_BOOK.magicDamageBonus.get();
        list.add(Component.m_237115_("tooltip.bygone_book.title"));
        list.add(Component.m_237115_("tooltip.bygone_book.line1"));
        list.add(Component.m_237110_("tooltip.bygone_book.line2",
                Component.m_237113_(Math.round(magicDmg * 100) + "%").m_130940_(ChatFormatting.GOLD)));
    }
}
