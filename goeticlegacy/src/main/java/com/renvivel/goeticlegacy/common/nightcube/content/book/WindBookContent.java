/*
 * Makes the wind book night cube content with two effects. Damage of the single checked type dealt
 * to the holder is cancelled, and particles are drawn on the server. Damage dealt by the holder or
 * by one of their servants gets a multiplier that grows with how far the attacker stands above the
 * target, up to a configured maximum at a threshold height. Radius enchantment levels on the book
 * lower that threshold, and Potency levels raise the maximum. The tooltip reuses the same formulas
 * to show the effective threshold and maximum.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.utils.ServerParticleUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class WindBookContent implements INightCubeContent {

    public static final WindBookContent INSTANCE = new WindBookContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_book");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(getItemId());
    }

    /**
     * The content id and the item id come from different sources; matches compares against
     * getItemId, the registered item's id.
     */
    @Override public ResourceLocation getContentId() { return ITEM_ID; }

    @Override public ResourceLocation getItemId() { return ModItems.WIND_BOOK.getId(); }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Damage of any other type passes through unchanged.
        if (!event.getSource().m_276093_(DamageTypes.f_268671_)) return;

        // The event is cancelled on either side; only the particles need the server level.
        event.setCanceled(true);

        if (player.m_9236_() instanceof ServerLevel level) {
            ServerParticleUtil.circularParticles(level, ParticleTypes.f_123796_, player, 1.5f);
            level.m_8767_(ParticleTypes.f_123759_,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    6, 0.4, 0.1, 0.4, 0.05);
            level.m_8767_(ParticleTypes.f_123783_,
                    player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(),
                    4, 0.3, 0.3, 0.3, 0.03);
        }
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        applyHeightBonus(player, target, event, stack);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The bonus is measured from the damage source's entity, so a hit without a living source
        // entity gets no bonus.
        if (event.getSource().m_7639_() instanceof LivingEntity servant) {
            LivingEntity target = event.getEntity();
            applyHeightBonus(servant, target, event, stack);
        }
    }

    private static void applyHeightBonus(LivingEntity attacker, LivingEntity target,
                                         LivingHurtEvent event, ItemStack stack) {
        // Heights in different dimensions are not compared, so such hits get no bonus.
        if (attacker.m_9236_().m_46472_() != target.m_9236_().m_46472_()) return;
        double heightDiff = attacker.m_20186_() - target.m_20186_();
        // Only an attacker strictly above the target gets a bonus.
        if (heightDiff <= 0) return;

        int potencyLevel = stack.getEnchantmentLevel(ModEnchantments.POTENCY.get());
        int radiusLevel = stack.getEnchantmentLevel(ModEnchantments.RADIUS.get());

        int threshold = Config.WIND_BOOK_CONTENT.heightThreshold.get() - (radiusLevel * 2);
        // Each Radius level lowers the threshold by 2 blocks, never below 1, which also keeps the
        // division below from dividing by zero. Example: a config value of 10 with Radius 2 gives
        // 6.
        threshold = Math.max(1, threshold);

        // Example: with a threshold of 6, an attacker 3 blocks higher gives ratio 0.5, and one 9
        // blocks higher gives 1.0 because of the cap.
        double ratio = Math.min(heightDiff / threshold, 1.0);
        // Each Potency level adds 0.25 to the maximum bonus.
        double maxBonus = Config.WIND_BOOK_CONTENT.maxHeightBonus.get() + potencyLevel * 0.25;
        double bonus = ratio * maxBonus;

        if (bonus > 0) {
            // Example: ratio 0.5 and a maximum of 1.0 give a bonus of 0.5, so a 10-damage hit
            // becomes 15.
            event.setAmount(event.getAmount() * (float) (1.0 + bonus));
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The levels are read from the book stack itself, as in applyHeightBonus, so the tooltip
        // matches the bonus actually applied.
        int potencyLevel = stack.getEnchantmentLevel(ModEnchantments.POTENCY.get());
        int radiusLevel = stack.getEnchantmentLevel(ModEnchantments.RADIUS.get());

        int threshold = Config.WIND_BOOK_CONTENT.heightThreshold.get() - (radiusLevel * 2);
        threshold = Math.max(1, threshold);

        double maxBonus = Config.WIND_BOOK_CONTENT.maxHeightBonus.get() + potencyLevel * 0.25;

        // The threshold shown is the value after the Radius reduction, and a maximum of 1.0 is
        // shown as +100%.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.wind_book.title"),
                Component.m_237110_("nightcube.book.wind_book.line_nc1",
                        Component.m_237113_(String.valueOf(threshold)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.wind_book.line_nc2",
                        Component.m_237113_("+" + String.format("%.0f%%", maxBonus * 100))
                                .m_130940_(ChatFormatting.GOLD))
        );
    }
}
