/*
 * Wind book content for the night cube. It is matched by item registry id and cancels every hurt
 * event on its holder whose source is one specific damage type, then shows particle bursts on the
 * server. It also scales up damage dealt by the holder, or by a servant, when attacking from
 * above. onTargetHurt and onServantTargetHurt both feed applyHeightBonus, which reads Potency and
 * Radius from the same stack. appendTooltip repeats that formula, so the threshold and maximum
 * bonus it shows match what combat applies.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.utils.ServerParticleUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class WindBookContent implements INightCubeContent {

    public static final WindBookContent INSTANCE = new WindBookContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_book");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Compares the registry key of the stack's item with ITEM_ID; a null key is rejected.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Only this one damage type is handled; every other hurt event on the player passes
        // through untouched.
        if (!event.getSource().m_276093_(DamageTypes.f_268671_)) return;

        // Cancelling comes before the side check, so the damage is blocked on either side while
        // particles are only spawned from a ServerLevel.
        event.setCanceled(true);
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        ServerParticleUtil.circularParticles(level, ParticleTypes.f_123796_, player, 1.5F);
        level.m_8767_(ParticleTypes.f_123759_,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                6, 0.4D, 0.1D, 0.4D, 0.05D);
        level.m_8767_(ParticleTypes.f_123783_,
                player.m_20185_(), player.m_20186_() + 0.3D, player.m_20189_(),
                4, 0.3D, 0.3D, 0.3D, 0.03D);
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        applyHeightBonus(player, target, event, stack);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The damage source's entity is taken as the attacker, so the bonus uses the servant's
        // position but the enchantments on the player's stack; a non-living source entity gets no
        // bonus.
        if (!(event.getSource().m_7639_() instanceof LivingEntity servant)) return;
        LivingEntity target = event.getEntity();
        applyHeightBonus(servant, target, event, stack);
    }

    private static void applyHeightBonus(LivingEntity attacker, LivingEntity target,
                                          LivingHurtEvent event, ItemStack stack) {
        // Attackers and targets in different dimensions are skipped, since comparing their heights
        // would mean nothing.
        if (attacker.m_9236_().m_46472_() != target.m_9236_().m_46472_()) return;
        double heightDiff = attacker.m_20186_() - target.m_20186_();
        // Only attackers strictly above the target gain a bonus; equal or lower height leaves the
        // damage unchanged.
        if (heightDiff <= 0) return;
        int potencyLevel = stack.getEnchantmentLevel((Enchantment) ModEnchantments.POTENCY.get());
        int radiusLevel = stack.getEnchantmentLevel((Enchantment) ModEnchantments.RADIUS.get());
        // Each Radius level lowers the height needed for the full bonus by 2, and Potency adds
        // 0.25 to the maximum; the floor of 1 keeps the divisor positive. Example: heightThreshold
        // 10 with Radius 2 gives 6, heightDiff 3 gives ratio 0.5, maxHeightBonus 0.5 with Potency
        // 2 gives 1.0, so bonus is 0.5 and 10 damage becomes 15.
        int threshold = Config.WIND_BOOK_CONTENT.heightThreshold.get() - radiusLevel * 2;
        threshold = Math.max(1, threshold);
        // The ratio is capped at 1, so standing higher than the threshold never exceeds the
        // maximum bonus.
        double ratio = Math.min(heightDiff / threshold, 1.0);
        double bonus = ratio * (Config.WIND_BOOK_CONTENT.maxHeightBonus.get() + potencyLevel * 0.25);
        if (bonus > 0) {
            event.setAmount(event.getAmount() * (float) (1.0 + bonus));
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int potencyLevel = stack.getEnchantmentLevel((Enchantment) ModEnchantments.POTENCY.get());
        int radiusLevel = stack.getEnchantmentLevel((Enchantment) ModEnchantments.RADIUS.get());
        // Same threshold and maximum as applyHeightBonus, so the tooltip states the values combat
        // uses; a maxBonus of 0.75 prints as "+75%".
        int threshold = Config.WIND_BOOK_CONTENT.heightThreshold.get() - radiusLevel * 2;
        threshold = Math.max(1, threshold);
        double maxBonus = Config.WIND_BOOK_CONTENT.maxHeightBonus.get() + potencyLevel * 0.25;

        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.wind_book.title"),
                Component.m_237110_("nightcube.book.wind_book.line_nc1",
                        Component.m_237113_(String.valueOf(threshold)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.wind_book.line_nc2",
                        Component.m_237113_("+" + String.format("%.0f%%", maxBonus * 100)).m_130940_(ChatFormatting.GOLD)));
    }
}
