/*
 * Epic sword on NihilToolTier that adds entity reach to its main-hand modifiers and, on a
 * main-hand m_7203_, calls NihilSwordInput.launch. m_7203_ first decides whether left-click wave
 * mode is on. It reads ClientConfig when f_46443_ is true and NihilSwordInput.leftClickEnabled for
 * a ServerPlayer. In that mode, or when the off hand has priority, it steps aside. Otherwise
 * canLaunch gates the use, and for a ServerPlayer launch must also succeed. The tooltip adds edge
 * and domain lines plus whichever wave line matches the client setting.
 */
package com.renvivel.goeticlegacy.common.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.client.visual.nihilsword.NihilSwordRenderer;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordInput;
import com.renvivel.goeticlegacy.common.item.nihiltools.NihilToolTier;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;

public final class NihilSwordItem extends SwordItem {
    /**
     * A fixed UUID, so the reach modifier has the same identity every time the map is built.
     */
    private static final UUID ENTITY_REACH_UUID = UUID.fromString("ba35e128-d389-4a04-a6ec-8c25420307cb");
    /**
     * Built on the first main-hand request and reused afterwards; other slots never touch it.
     */
    private Multimap<Attribute, AttributeModifier> mainHandModifiers;

    public NihilSwordItem() {
        super(NihilToolTier.INSTANCE, 5, -2.4F, new Item.Properties().m_41497_(Rarity.EPIC));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) {
            return super.m_7167_(slot);
        }
        // The cached map copies the parent's main-hand modifiers, which come from the 5 and -2.4F
        // given to the constructor plus the tier, and adds 1.5 reach with ADDITION. For example, a
        // reach of 3.0 becomes 4.5.
        if (this.mainHandModifiers == null) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> modifiers = ImmutableMultimap.builder();
            modifiers.putAll(super.m_7167_(slot));
            modifiers.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(
                    ENTITY_REACH_UUID, "Void sword reach", 1.5D, AttributeModifier.Operation.ADDITION));
            this.mainHandModifiers = modifiers.build();
        }
        return this.mainHandModifiers;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_sword.edge"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_sword.domain"));
        // With a null level, or when f_46443_ is false, the plain wave line is shown, because only
        // the client config is consulted here.
        boolean leftClick = level != null && level.f_46443_ && ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.get();
        tooltip.add(Component.m_237115_(leftClick
                ? "tooltip.goeticlegacy.nihil_sword.wave_left"
                : "tooltip.goeticlegacy.nihil_sword.wave"));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Each side reads its own source: ClientConfig when f_46443_ is true, otherwise the
        // per-player NihilSwordInput value. A player that is not a ServerPlayer counts as false
        // there.
        boolean leftClick = level.f_46443_
                ? ClientConfig.NIHIL_SWORD_LEFT_CLICK_WAVE.get()
                : player instanceof ServerPlayer server && NihilSwordInput.leftClickEnabled(server);
        // These cases return m_19098_ without calling canLaunch or launch.
        if (hand != InteractionHand.MAIN_HAND || leftClick || NihilSwordInput.offhandHasPriority(player)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!NihilSwordInput.canLaunch(player)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // For a non-ServerPlayer the instanceof fails and canLaunch alone decides. A ServerPlayer
        // also needs launch(server, false) to return true.
        if (player instanceof ServerPlayer server && !NihilSwordInput.launch(server, false)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(NihilSwordRenderer.extension());
    }
}
