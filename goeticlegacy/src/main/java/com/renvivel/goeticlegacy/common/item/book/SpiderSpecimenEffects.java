/*
 * Provides the Spider Specimen book's effects. Spiders stay neutral to book holders once the
 * player's max health, scaled by a threshold, reaches the spider's. The spider_specimen_book
 * correction adds Wild-school servant damage and resistance effects, and tick reconciles a Wild
 * spell-damage attribute modifier with that correction each time it is called, while remove takes
 * the modifier off. Config values are read on every call, so a changed setting takes effect at the
 * next query or tick.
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
     * A fixed UUID identifies the single modifier this class adds, so tick and remove can find and
     * replace it without stacking copies.
     */
    public static final UUID SPELL_MODIFIER =
            UUID.fromString("510f4bf7-9a84-4e0b-a9da-c1caeaa48c37");

    /**
     * The list is rebuilt on each call, so current config amounts are used. Both effects apply
     * only to the WILD school.
     */
    private static List<ServantSchoolEffect> correctedEffects() {
        return List.of(
                new ServantSchoolEffect(
                        DAMAGE,
                        Set.of(ServantSchool.WILD),
                        ServantSchoolEffect.Kind.DAMAGE,
                        Config.read(Config.BOOKS.spiderServantDamage)),
                new ServantSchoolEffect(
                        RESISTANCE,
                        Set.of(ServantSchool.WILD),
                        ServantSchoolEffect.Kind.RESISTANCE,
                        Config.read(Config.BOOKS.spiderServantResistance)));
    }

    private SpiderSpecimenEffects() {}

    /** True for spiders within the max-health threshold of a player holding a spider book. */
    public static boolean neutralTo(Mob mob, LivingEntity candidate) {
        // Non-spider mobs and non-player candidates give false. Example: with a threshold of 1.0,
        // a spider with 16 max health and a player with 20 gives 16 ≤ 20, and then hasSpiderBook
        // decides.
        if (mob instanceof Spider spider && candidate instanceof Player player) {
            return spider.m_21233_()
                            <= player.m_21233_() * Config.read(Config.BOOKS.spiderNeutralHealthThreshold)
                    && SpiderSpecimenBookItem.hasSpiderBook(player);
        }
        return false;
    }

    /** True when the owner has a Spider Specimen book with this correction enabled. */
    public static boolean corrected(Player owner) {
        // Unlike the Peeping book queries, this one has no passive-disabled check, only the
        // correction flag.
        return ItemEffectQuery.book(owner, stack -> stack.m_150930_(ModItems.SPIDER_SPECIMEN_BOOK.get()))
                .filter(context -> context.correctionEnabled(CORRECTION))
                .isPresent();
    }

    /** Wild servant school effects while this correction is enabled. */
    public static List<ServantSchoolEffect> servantEffects(ItemEffectContext context) {
        // An empty list when the correction is off means no Wild servant effects from this book.
        return context.correctionEnabled(CORRECTION) ? correctedEffects() : List.of();
    }

    /**
     * Keeps the additive Wild spell damage modifier in sync with the correction switch
     * and the configured amount.
     */
    public static void tick(Player owner) {
        // Attributes are only changed on the server side.
        if (owner.m_9236_().f_46443_) return;
        AttributeInstance attribute = owner.m_21051_(
                ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wild").get());
        // A player without this attribute has nothing to update.
        if (attribute == null) return;
        if (corrected(owner)) {
            AttributeModifier old = attribute.m_22111_(SPELL_MODIFIER);
            double amount = Config.read(Config.BOOKS.spiderSpellDamage);
            // The modifier is replaced only when it is missing or its amount or operation differs,
            // so an unchanged modifier is not removed and re-added on each call. The amount
            // comparison is exact, so any config change triggers a replace.
            if (old == null || old.m_22218_() != amount
                    || old.m_22217_() != AttributeModifier.Operation.ADDITION) {
                attribute.m_22120_(SPELL_MODIFIER);
                // A configured 0.0 leaves no modifier, so each later call sees old as null and
                // repeats the removal.
                if (amount != 0.0) {
                    attribute.m_22118_(new AttributeModifier(SPELL_MODIFIER,
                            "goeticlegacy:spider_specimen_book/wild_spell_damage",
                            amount,
                            AttributeModifier.Operation.ADDITION));
                }
            }
        } else {
            // Correction off or book gone: the modifier is removed, and removing an absent one
            // does nothing.
            attribute.m_22120_(SPELL_MODIFIER);
        }
    }

    /** Removes the Wild spell damage modifier. */
    public static void remove(Player owner) {
        // Same server-side guard as tick.
        if (owner.m_9236_().f_46443_) return;
        AttributeInstance attribute = owner.m_21051_(
                ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("wild").get());
        if (attribute != null) attribute.m_22120_(SPELL_MODIFIER);
    }
}
