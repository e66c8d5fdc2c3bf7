package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles the Black Book's passive effect: a soul regen modifier while an enabled
 * Goety Black Book is found on the player, and a soul regen ratio modifier when
 * that book's correction is enabled.
 *
 * The desired state is computed every server tick, but the modifiers are only
 * removed or added when the desired amount differs from the current one.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BlackBookPassiveHandler {
    // Patchouli guide book item; the Black Book is one of its book variants
    private static final ResourceLocation BLACK_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    // Patchouli stores the book ID in the ItemStack NBT tag: {"patchouli:book": "goety:black_book"}
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    /**
     * This must match the value in GuideBookPassiveToggleHandler, or the toggle and this passive
     * would disagree on which book is the Black Book.
     */
    private static final String GOETY_BLACK_BOOK = "goety:black_book";

    /**
     * Fixed UUIDs let reconcile find and replace the same modifier every tick instead of stacking
     * a new one.
     */
    private static final UUID BLACK_BOOK_SOUL_REGEN_UUID = UUID.fromString("8eb9fa9d-1116-42f4-8bdf-580cb7bb7fd9");
    private static final UUID BLACK_BOOK_SOUL_RATIO_UUID = UUID.fromString("760ec3b0-770d-468c-bce1-07dd4d2f973d");

    /**
     * The correction id uses the same string as the book id.
     */
    private static final ResourceLocation CORRECTION = ResourceLocation.parse("goety:black_book");

    private static boolean isGoetyBlackBook(ItemStack stack){
        if (stack.m_41619_()) return false;
        if (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(BLACK_BOOK_ID)) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        String book = tag.m_128461_(PATCHOULI_BOOK_TAG);
        return GOETY_BLACK_BOOK.equals(book);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event){
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        if(player.m_9236_().f_46443_) return;

        // The config value is read once and captured in the predicate. When it is disabled, no
        // book matches, so both amounts become 0 and both modifiers are removed.
        final boolean enabled = Config.read(Config.BOOKS.blackBookEnablePassive);

        // Look up an active Black Book on the player.
        Optional<ItemEffectContext> book = ItemEffectQuery.book(player,
                stack -> enabled && isGoetyBlackBook(stack) && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));

        AttributeInstance soulRegen = player.m_21051_(ModAttributes.SOUL_REGEN.get());
        double soulRegenAmount = book.isPresent()
                ? Config.read(Config.BOOKS.blackBookPassiveSoulRegen)
                : 0.0;
        reconcile(soulRegen, BLACK_BOOK_SOUL_REGEN_UUID, "black_book_passive_soul_regen", soulRegenAmount);

        // The ratio applies only when the book that was found also has this correction enabled. A
        // book whose passive is disabled never supplies it.
        boolean ratioActive = book.filter(context -> context.correctionEnabled(CORRECTION)).isPresent();
        AttributeInstance ratio = player.m_21051_(ModAttributes.SOUL_REGEN_RATIO.get());
        double ratioAmount = ratioActive
                ? Config.read(Config.BOOKS.blackBookSoulRegenRatio)
                : 0.0;
        reconcile(ratio, BLACK_BOOK_SOUL_RATIO_UUID, "goeticlegacy:black_book/soul_regen_ratio", ratioAmount);
    }

    /**
     * Ensures the modifier with the given UUID exists iff the amount is non-zero, with
     * that amount. Removes and rebuilds it if the value has changed.
     */
    private static void reconcile(AttributeInstance attribute, UUID id, String name, double amount) {
        // Does nothing when the player lacks the attribute.
        if (attribute == null) return;
        AttributeModifier existing = attribute.m_22111_(id);
        // The double comparison is exact, so any config change rebuilds the modifier. For example,
        // going from 2.0 to 2.5 removes the old modifier and adds 2.5 in the same tick.
        if (existing != null && (amount == 0.0 || existing.m_22218_() != amount)) {
            attribute.m_22120_(id);
            existing = null;
        }
        if (amount != 0.0 && existing == null) {
            attribute.m_22118_(new AttributeModifier(
                    id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }
}
