/*
 * Moves part of the damage a player is about to take onto the player's living Goety servants
 * within a configured radius. onPlayerHurt lowers the event amount by the share ratio. It then
 * deals the removed part, split evenly, to each nearby servant with a servant-redirect damage
 * source. isServantRedirect lets the hurt hooks skip sources of that type. The tooltip shows the
 * radius from the same config.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ServantRedirectedDamageSource;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** 动物指南盒子内容：将玩家即将受到的伤害分摊给附近的召唤物。比例 = 召唤物数量 / (召唤物数量 + 常数 K)，可在配置中调整距离和 K 值。 */
public class AnimalGuidebookContent implements INightCubeContent {

    public static final AnimalGuidebookContent INSTANCE = new AnimalGuidebookContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "animal_guidebook");
    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() { return ITEM_ID; }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    // 本功能不要求诅咒状态
    @Override
    public boolean requireCursed() { return false; }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 防止递归：伤害来自重定向源时跳过
        if (isServantRedirect(event.getSource())) return;
        // 虚空伤害和 /kill 伤害不进行重定向
        String msgId = event.getSource().m_19385_();
        if ("outOfWorld".equals(msgId) || "genericKill".equals(msgId)) return;

        double maxRadius = Config.ANIMAL_GUIDEBOOK.maxRadius.get();
        // A servant counts only if it passes m_6084_ and its m_20270_ to the player is at most
        // maxRadius; if none remain, the event is left untouched.
        List<LivingEntity> servants = GoetyServantHelper.getServants(player).stream()
                .filter(s -> s.m_6084_() && s.m_20270_(player) <= maxRadius)
                .toList();
        if (servants.isEmpty()) return;

        // 根据召唤物数量计算伤害分摊比例
        // 公式：比例 = 召唤物数量 / (召唤物数量 + 常数 K)
        int servantCount = servants.size();
        double K = Config.ANIMAL_GUIDEBOOK.ratioDivisor.get();
        // Worked example: 3 servants and a K of 2 give 3 / 5 = 0.6, so 10 damage becomes 4 for the
        // player and 6 redirected, 2 to each servant. A K of 0 gives a ratio of 1, so the player
        // takes nothing.
        double ratio = servantCount / (servantCount + K);
        float originalDamage = event.getAmount();
        float redirectedDamage = (float)(originalDamage * ratio);
        // The player's amount is lowered before the side check below, so the reduction applies
        // whether or not the servants are then hit.
        event.setAmount(originalDamage - redirectedDamage);

        // 均分给每个召唤物
        if (redirectedDamage > 0 && !player.m_9236_().f_46443_) {
            float perServant = redirectedDamage / servantCount;
            RegistryAccess registryAccess = player.m_9236_().m_9598_();
            DamageSource redirectSource = ServantRedirectedDamageSource.create(registryAccess);
            for (LivingEntity servant : servants) {
                servant.m_6469_(redirectSource, perServant);
            }
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 防止递归：重定向自身传播的伤害不做处理
        if (isServantRedirect(event.getSource())) return;
    }

    /** 判断伤害源是否为仆从重定向 */
    private boolean isServantRedirect(DamageSource source) {
        // Builds a key for goeticlegacy:servant_redirect on each call and tests the source's
        // damage type against it; sources of any other type return false.
        return source.m_269150_().m_203565_(
                ResourceKey.m_135785_(
                        Registries.f_268580_,
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "servant_redirect")
                )
        );
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // intValue truncates, so a radius of 12.9 is shown as 12, while the filter in onPlayerHurt
        // still uses the full 12.9.
        int dist = Config.ANIMAL_GUIDEBOOK.maxRadius.get().intValue();
        tooltip.add(
                NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.animal_guidebook.title"),
                Component.m_237115_("nightcube.book.animal_guidebook.line1"),
                Component.m_237115_("nightcube.book.animal_guidebook.line2"),
                Component.m_237110_("nightcube.book.animal_guidebook.line3",
                        Component.m_237113_(dist + "").m_130940_(ChatFormatting.GOLD))
        );
    }
}
