/*
 * Passive book that adds a magic damage bonus to the player while active. It also makes listed
 * nether mobs, and servants summoned by them, drop the player as a target, unless the mob is too
 * strong or the player hurt it last. The modifier is added on tick and removed on passive removal
 * under one fixed UUID, so the two calls pair up. Targeting runs through onChangeTarget, which
 * uses isNetherMob and a health threshold read from config on each call.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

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
 * 远古的手记。被动：提高玩家的魔法伤害；最大生命值不超过阈值的地狱生物
 * （及其召唤物）对玩家保持中立，除非玩家先攻击了它们。
 */
public class BygoneBookItem extends Item implements IPassiveBook {

    /**
     * Fixed so onPassiveRemove can find and remove exactly the modifier that onPassiveTick added.
     */
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("c7a3d3f1-8e2b-4f6c-9a0d-5b1e3f7a2c9d");
    private static final String MODIFIER_NAME = "bygone_book_magic_damage";

    /**
     * Matched with isInstance, so subclasses of these types also count.
     */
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
        if (attr == null) {
            return;
        }
        AttributeModifier existing = attr.m_22111_(MAGIC_DAMAGE_UUID);
        // Added only when absent, so repeated ticks do not stack it. The bonus is read from config
        // only at that moment, so a changed value applies only after the modifier is removed and
        // re-added.
        if (existing == null) {
            double bonus = Config.read(Config.BOOKS.antiquityMagicDamageBonus);
            attr.m_22118_(new AttributeModifier(
                    MAGIC_DAMAGE_UUID,
                    MODIFIER_NAME,
                    bonus,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
        AttributeInstance attr = player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (attr != null) {
            attr.m_22120_(MAGIC_DAMAGE_UUID);
        }
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
        // Only retargets aimed at this player are touched.
        if (event.getOriginalTarget() != player) {
            return;
        }
        LivingEntity attacker = event.getEntity();
        if (!isNetherMob(attacker)) {
            return;
        }
        double threshold = Config.read(Config.BOOKS.antiquityNeutralHealthThreshold);
        // Example: with a threshold of 2 and a player at 20 max health, mobs with up to 40 max
        // health are kept neutral, and stronger ones may still attack.
        if (attacker.m_21233_() > player.m_21233_() * threshold) {
            return;
        }
        // A mob whose last attacker was this player keeps its target, so neutrality ends once the
        // player strikes it.
        if (attacker.m_21188_() != player) {
            // Behavior-driven retargets are cancelled outright. Other kinds go ahead but with no
            // target.
            if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) {
                event.setCanceled(true);
            } else {
                event.setNewTarget(null);
            }
        }
    }

    private static boolean isNetherMob(LivingEntity entity) {
        for (Class<?> clazz : NETHER_MOBS) {
            if (clazz.isInstance(entity)) {
                return true;
            }
        }
        // A summoned servant counts if its true owner does, checked recursively up the owner
        // chain. A missing owner means no match.
        if (entity instanceof Summoned summoned) {
            LivingEntity owner = summoned.getTrueOwner();
            return owner != null && isNetherMob(owner);
        }
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("antiquity_folio", tooltip);
    }
}
