/*
 * Grants a player attribute bonus from Golden Books that hold passive books. At the end of each
 * server player tick, every stack in the inventory, the ender chest and, when Enigmatic Addons is
 * loaded, its book bag is checked as a possible carrier. Each carrier scores the number of
 * distinct enabled passive books it stores. Only the best single carrier counts, and its score is
 * scaled by config values. apply keeps one fixed-UUID modifier in step with that amount, and
 * logout sets it to zero so it is removed.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsBookBagHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenBookLuck {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "golden_book");
    /**
     * A fixed UUID lets apply find, replace or remove the same modifier on every tick.
     */
    private static final UUID MODIFIER = UUID.fromString("559969a0-5014-482d-87d4-3fc60c695601");
    private static final TagKey<Item> COMPATIBLE_PASSIVES = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("goeticlegacy", "golden_book_compatible_passives"));

    private GoldenBookLuck() {}

    /**
     * Decides whether one stored book counts toward the bonus. The order of checks matters: a book
     * switched off with the passive toggle is excluded before the IPassiveBook and guide-book
     * shortcut, and other books must also carry the compatible-passives tag.
     */
    static boolean enabledPassive(final ServerPlayer player, final ItemStack stack) {
        if (!GoldenBookPassives.storedBook(stack) || GuideBookPassiveToggleHandler.isPassiveDisabled(stack)) {
            return false;
        }
        if (stack.m_41720_() instanceof IPassiveBook || GuideBookPassiveToggleHandler.isTargetGuideBook(stack)) {
            return true;
        }
        if (!stack.m_204117_(COMPATIBLE_PASSIVES)) return false;

        final ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        final boolean enabled;
        switch (id.m_135827_()) {
            case "enigmaticlegacy" -> {
                // An Enigmatic Legacy book disabled in that mod's own config never counts,
                // whatever its path.
                if (!EnigmaticLegacyHelper.isItemEnabledInLegacy(id)) {
                    enabled = false;
                    break;
                }
                enabled = switch (id.m_135815_()) {
                    case "the_acknowledgment" -> EnigmaticAddonsHelper.isLoaded();
                    // These three paths also need Enigmatic Addons; two of them also depend on the
                    // player's current cursed or worthy state, so the bonus can change between
                    // ticks without any change to the items.
                    case "the_twist" -> EnigmaticAddonsHelper.isLoaded() && EnigmaticLegacyHelper.isCursed(player);
                    case "the_infinitum" -> EnigmaticAddonsHelper.isLoaded() && EnigmaticLegacyHelper.isWorthy(player);
                    default -> true;
                };
            }
            case "enigmaticaddons" -> enabled = EnigmaticAddonsHelper.hasEnabledBookPassive(
                    player, stack.m_41720_(), id.m_135815_());
            default -> enabled = true;
        }
        return enabled;
    }

    /** Number of distinct enabled passive books stored in the carrier. */
    private static int bonus(final ServerPlayer player, final ItemStack carrier) {
        if (!GoldenBookPassives.carrier(carrier)) return 0;

        // Keys are collected into a set, so two copies of the same book in one carrier count once.
        final HashSet<GoldenBookPassives.BookKey> distinct = new HashSet<>();
        for (final ItemStack book : GoldenBookPassives.contents(player, carrier)) {
            if (enabledPassive(player, book)) {
                distinct.add(GoldenBookPassives.key(book));
            }
        }
        return distinct.size();
    }

    /** Reads the luck settings from the config on each call. */
    public static double scaledBonus(final int distinctPassives) {
        return scaledBonus(distinctPassives,
                Config.read(Config.BOOKS.goldenBookLuckPerPassive),
                Config.read(Config.BOOKS.goldenBookMaxLuckBonus));
    }

    public static double scaledBonus(final int distinctPassives,
                                     final double luckPerPassive,
                                     final double maxBonus) {
        // A zero or negative count, a non-positive rate or a non-finite rate (NaN or infinity)
        // gives no bonus.
        if (distinctPassives <= 0 || luckPerPassive <= 0 || !Double.isFinite(luckPerPassive)) return 0.0;
        double total = distinctPassives * luckPerPassive;
        // A non-positive or non-finite cap means no cap. For example, 3 passives at 0.5 each is
        // 1.5, which a cap of 1.0 lowers to 1.0.
        if (maxBonus > 0 && Double.isFinite(maxBonus)) total = Math.min(total, maxBonus);
        return total;
    }

    private static double highest(final ServerPlayer player) {
        // When item effects are unavailable or the night-cube correction is inactive, the result
        // is 0, which removes any modifier already applied.
        if (!ItemEffectQuery.available(player) || !NightCubeApi.isActive(player, CORRECTION)) {
            return 0.0;
        }

        // Takes the maximum over carriers, not the sum: carriers scoring 2 and 3 give 3.
        int max = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            max = Math.max(max, bonus(player, player.m_150109_().m_8020_(i)));
        }
        final PlayerEnderChestContainer ender = player.m_36327_();
        for (int i = 0; i < ender.m_6643_(); i++) {
            max = Math.max(max, bonus(player, ender.m_8020_(i)));
        }
        if (EnigmaticAddonsHelper.isLoaded()) {
            for (final ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) {
                max = Math.max(max, bonus(player, stack));
            }
        }
        return scaledBonus(max);
    }

    private static void apply(final ServerPlayer player, final double amount) {
        final AttributeInstance attribute = player.m_21051_(Attributes.f_22286_);
        if (attribute == null) return;

        final AttributeModifier previous = attribute.m_22111_(MODIFIER);
        // Skips the work when the amount has not changed, so the steady state costs no attribute
        // update per tick.
        if (previous != null && previous.m_22218_() == amount) return;
        if (previous != null) attribute.m_22120_(MODIFIER);
        // Removing first and adding only a positive amount means a result of 0 leaves no modifier
        // at all.
        if (amount > 0) {
            attribute.m_22118_(new AttributeModifier(MODIFIER, "golden_book_luck",
                    amount, AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent event) {
        // Runs once per tick on the END phase, and only for server players, because the bonus
        // depends on server-side state.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            apply(player, highest(player));
        }
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) apply(player, 0.0);
    }
}
