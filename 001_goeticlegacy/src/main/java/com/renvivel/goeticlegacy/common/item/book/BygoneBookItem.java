/*
 * Gives the holder of a passive book a flat magic damage bonus and stops some Nether mobs from
 * targeting them. onPassiveTick adds an attribute modifier under a fixed UUID only when none is
 * present, and onPassiveRemove deletes that same UUID, so the two hooks share one modifier
 * identity. onChangeTarget only acts on targeting events aimed at the player. It filters them by
 * mob type, by a health-value ratio read from config, and by whether the mob's m_21188_ is the
 * player. When a Summoned entity has a true owner, it is judged by that owner's type.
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
import net.minecraft.world.entity.ai.attributes.Attribute;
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

public class BygoneBookItem extends Item implements IPassiveBook {
    /**
     * The tick hook looks up this key and the remove hook deletes it, so both must use exactly
     * this value or removal will miss the modifier.
     */
    private static final UUID MAGIC_DAMAGE_UUID =
            UUID.fromString("c7a3d3f1-8e2b-4f6c-9a0d-5b1e3f7a2c9d");
    private static final String MODIFIER_NAME = "bygone_book_magic_damage";

    /**
     * Matched with isInstance, so subclasses of these types also count; any single match is
     * enough.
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
        AttributeInstance attr = player.m_21051_((Attribute) ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        // Without the attribute on this entity, the hook does nothing.
        if (attr == null) return;
        AttributeModifier modifier = attr.m_22111_(MAGIC_DAMAGE_UUID);
        // Adding only when absent keeps repeated ticks from stacking. The bonus is read once at
        // add time, so a config change shows only after a remove and re-add.
        if (modifier == null) {
            double bonus = Config.BYGONE_BOOK.magicDamageBonus.get();
            attr.m_22118_(new AttributeModifier(
                    MAGIC_DAMAGE_UUID, MODIFIER_NAME, bonus, AttributeModifier.Operation.ADDITION));
        }
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
        AttributeInstance attr = player.m_21051_((Attribute) ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (attr != null) {
            attr.m_22120_(MAGIC_DAMAGE_UUID);
        }
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
        // Mobs switching to anyone other than this player are left alone.
        if (event.getOriginalTarget() != player) return;

        LivingEntity attacker = event.getEntity();
        if (!isNetherMob(attacker)) return;

        double threshold = Config.BYGONE_BOOK.neutralHealthThreshold.get();
        // Example: with a threshold of 0.5 and a player m_21233_ of 20, an attacker at 12 keeps
        // its target and one at 8 continues to the checks below.
        if (attacker.m_21233_() > player.m_21233_() * threshold) return;

        // A mob whose m_21188_ is the player keeps targeting. Otherwise behaviour-driven targeting
        // is cancelled, and other target types get their new target cleared.
        if (attacker.m_21188_() != player) {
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
        // A summon is judged by its true owner, walking up the owner chain; a null owner ends the
        // walk with false.
        if (entity instanceof Summoned summoned) {
            LivingEntity owner = summoned.getTrueOwner();
            if (owner != null) {
                return isNetherMob(owner);
            }
        }
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // Level and flag are ignored; only the shared base text for this key is appended.
        BookScrollTooltipText.appendBase("antiquity_folio", tooltipComponents);
    }
}
