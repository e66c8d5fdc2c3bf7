/*
 * Holds the spider specimen book's effects: a spider-neutrality test, a pair of wild-school
 * servant effects gated by correction, and a wild spell-damage attribute modifier that is kept in
 * step on each tick. Every correction check reads the CORRECTION key from the book's
 * ItemEffectContext, so servantEffects, corrected and tick agree on whether correction is on. tick
 * adds the modifier at most once and removes it as soon as correction is off, and remove strips it
 * when the passive ends. Both tick and remove return early when the owner's level has f_46443_
 * set.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;

public final class SpiderSpecimenEffects {
    public static final ResourceLocation CORRECTION =
        new ResourceLocation("goeticlegacy", "spider_specimen_book");
    public static final ResourceLocation DAMAGE =
        new ResourceLocation("goeticlegacy", "spider_specimen_book/wild_servant_damage");
    public static final ResourceLocation RESISTANCE =
        new ResourceLocation("goeticlegacy", "spider_specimen_book/wild_servant_resistance");
    /**
     * A fixed id, so that tick can see whether the modifier is already present and remove strips
     * exactly the same modifier.
     */
    public static final UUID SPELL_MODIFIER = UUID.fromString("510f4bf7-9a84-4e0b-a9da-c1caeaa48c37");

    /**
     * Shared list returned while correction is on. Wild servants get a DAMAGE effect of 0.5 and a
     * RESISTANCE effect of 0.25, and the ServantSchoolEffect consumer decides how those amounts
     * are applied.
     */
    private static final List<ServantSchoolEffect> CORRECTED = List.of(
        new ServantSchoolEffect(
            DAMAGE,
            Set.of(ServantSchool.WILD),
            ServantSchoolEffect.Kind.DAMAGE,
            0.5
        ),
        new ServantSchoolEffect(
            RESISTANCE,
            Set.of(ServantSchool.WILD),
            ServantSchoolEffect.Kind.RESISTANCE,
            0.25
        )
    );

    private SpiderSpecimenEffects() {
    }

    /**
     * Only a Spider facing a Player can be neutral. The spider's m_21233_ value must be at most
     * the player's value times the configured neutralHealthThreshold; for example 16 against 20 ×
     * 0.8 = 16 passes. The book lookup comes last, so it is skipped when the comparison fails.
     */
    public static boolean neutralTo(Mob mob, LivingEntity candidate) {
        if (mob instanceof Spider spider && candidate instanceof Player player) {
            return spider.m_21233_() <= player.m_21233_()
                * Config.SPIDER_SPECIMEN_BOOK.neutralHealthThreshold.get()
                && SpiderSpecimenBookItem.hasSpiderBook(player);
        }
        return false;
    }

    public static boolean corrected(Player owner) {
        return ItemEffectQuery.book(owner, stack -> stack.m_150930_(ModItems.SPIDER_SPECIMEN_BOOK.get()))
            .filter(context -> context.correctionEnabled(CORRECTION))
            .isPresent();
    }

    public static List<ServantSchoolEffect> servantEffects(ItemEffectContext context) {
        // Returns an empty list rather than null when correction is off.
        return context.correctionEnabled(CORRECTION) ? CORRECTED : List.of();
    }

    public static void tick(Player owner) {
        if (owner.m_9236_().f_46443_) {
            return;
        }
        // The attribute is looked up under the "wild" key of SPELL_SCHOOL_DAMAGE_MULTIPLIERS. A
        // player without that attribute gets no change.
        AttributeInstance attribute = owner.m_21051_(
            ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wild").get()
        );
        if (attribute == null) {
            return;
        }
        if (corrected(owner)) {
            // Checking for the existing modifier first stops repeated ticks from stacking it, so
            // the flat 0.5 ADDITION is present once.
            if (attribute.m_22111_(SPELL_MODIFIER) == null) {
                attribute.m_22118_(new AttributeModifier(
                    SPELL_MODIFIER,
                    "goeticlegacy:spider_specimen_book/wild_spell_damage",
                    0.5,
                    AttributeModifier.Operation.ADDITION
                ));
            }
        } else {
            // This runs on every tick while correction is off, so switching correction off strips
            // the bonus on the next tick even though the passive stays in place.
            attribute.m_22120_(SPELL_MODIFIER);
        }
    }

    public static void remove(Player owner) {
        if (owner.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance attribute = owner.m_21051_(
            ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wild").get()
        );
        if (attribute != null) {
            attribute.m_22120_(SPELL_MODIFIER);
        }
    }
}
