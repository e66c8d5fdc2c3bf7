// Stand-in for Minecraft's net.minecraft.world.item.Item with Forge's item hooks (host type; only what the mod uses).
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Overridable methods the mod overrides under both names (SRG and readable) exist twice: the SRG one is
 * the entry the host calls and hands on to the readable one, which holds the plain default body.
 */
public class Item implements ItemLike {
    protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID BASE_ATTACK_DAMAGE_UUID = f_41374_;
    protected static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    protected static final UUID BASE_ATTACK_SPEED_UUID = f_41375_;

    private final int maxStackSize;
    private final int maxDamage;
    private final boolean fireResistant;
    private final Item craftingRemainingItem;
    private final Rarity rarity;
    private final boolean canRepair;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.fireResistant = properties.fireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.rarity = properties.rarity;
        this.canRepair = properties.canRepair;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** The registry entry of this item (the registry binds its key and tags). */
    public Holder.Reference<Item> m_204114_() {
        // This stub takes the holder from Forge's item registry, so an item that is not yet
        // registered makes it throw. Vanilla builds the holder when the item is made and returns
        // it even before registration.
        return ForgeRegistries.ITEMS.getDelegateOrThrow(this);
    }

    public String m_5524_() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? "item.unregistered" : "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    public int m_41459_() {
        return this.maxStackSize;
    }

    public int getMaxStackSize(ItemStack stack) {
        return m_41459_();
    }

    public int getMaxDamage(ItemStack stack) {
        return this.maxDamage;
    }

    public boolean isDamageable(ItemStack stack) {
        return this.maxDamage > 0;
    }

    public int getDamage(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : Math.max(0, tag.m_128451_("Damage"));
    }

    public void setDamage(ItemStack stack, int damage) {
        stack.m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public boolean isDamaged(ItemStack stack) {
        return getDamage(stack) > 0;
    }

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        return amount;
    }

    public boolean isRepairable(ItemStack stack) {
        return this.canRepair && isDamageable(stack);
    }

    public boolean m_41475_() {
        return this.fireResistant;
    }

    public Item m_41469_() {
        return this.craftingRemainingItem;
    }

    public boolean m_142095_() {
        return true;
    }

    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) return this.rarity;
        return switch (this.rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> this.rarity;
        };
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    public boolean m_8120_(ItemStack stack) {
        return m_41459_() == 1 && this.maxDamage > 0;
    }

    public int m_6473_() {
        return getEnchantmentValue();
    }

    public int getEnchantmentValue() {
        return 0;
    }

    public int getEnchantmentValue(ItemStack stack) {
        return m_6473_();
    }

    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment.f_44672_.m_7454_(stack.m_41720_());
    }

    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return isValidRepairItem(stack, repair);
    }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        return false;
    }

    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    public int m_142158_(ItemStack stack) {
        int max = stack.m_41776_();
        return max <= 0 ? 0 : Math.round(13.0F - stack.m_41773_() * 13.0F / max);
    }

    public int m_142159_(ItemStack stack) {
        int max = stack.m_41776_();
        float health = max <= 0 ? 0.0F : Math.max(0.0F, (max - (float) stack.m_41773_()) / max);
        return java.awt.Color.HSBtoRGB(health / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    public Optional<TooltipComponent> m_142422_(ItemStack stack) {
        return Optional.empty();
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        appendHoverText(stack, level, tooltip, flag);
    }

    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return use(level, player, hand);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // This stub always passes, because it gives items no food properties. In vanilla an edible
        // item starts being eaten here, and its use duration (32 ticks, or 16 for fast food),
        // eating animation and eating result come from those same properties.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    /** getDestroySpeed: how fast the item digs the block (a digger item its tier's speed on its blocks). */
    public float m_8102_(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return 1.0F;
    }

    /** isCorrectToolForDrops: whether the item harvests a block that needs the right tool. */
    public boolean m_8096_(net.minecraft.world.level.block.state.BlockState state) {
        return false;
    }

    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return false;
    }

    public boolean canDisableShield(ItemStack stack, ItemStack shield, LivingEntity entity, LivingEntity attacker) {
        return this instanceof AxeItem;
    }

    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        return false;
    }

    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return false;
    }

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        return stack;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void m_7836_(ItemStack stack, Level level, Player player) {
    }

    public int m_8105_(ItemStack stack) {
        return getUseDuration(stack);
    }

    public int getUseDuration(ItemStack stack) {
        return 0;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return getUseAnimation(stack);
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {
        onUseTick(level, user, stack, remaining);
    }

    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
    }

    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) {
        releaseUsing(stack, level, user, remaining);
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
    }

    public void onStopUsing(ItemStack stack, LivingEntity user, int remaining) {
    }

    /** Sound played while drinking; none in this stand-in. */
    public SoundEvent m_6023_() {
        return null;
    }

    /** Sound played while eating; none in this stand-in. */
    public SoundEvent m_6061_() {
        return null;
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return getDefaultAttributeModifiers(slot);
    }

    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return m_7167_(slot);
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        return null;
    }

    public CompoundTag getShareTag(ItemStack stack) {
        return stack.m_41783_();
    }

    public void readShareTag(ItemStack stack, CompoundTag nbt) {
        stack.m_41751_(nbt);
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.m_41728_(oldStack, newStack);
    }

    /** Client rendering extensions; nothing is drawn in this stand-in. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    protected static BlockHitResult m_41435_(Level level, Player player, ClipContext.Fluid fluid) {
        float pitch = player.m_146909_();
        float yaw = player.m_146908_();
        Vec3 eye = player.m_146892_();
        // The ray always reaches 5 blocks from the eye along the look direction. Forge's version
        // reaches only as far as the player's block reach.
        Vec3 end = eye.m_82549_(Vec3.m_82498_(pitch, yaw).m_82490_(5.0D));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? super.toString() : key.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        boolean canRepair = true;

        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties stacksTo(int size) {
            return m_41487_(size);
        }

        public Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        public Properties durability(int durability) {
            return m_41503_(durability);
        }

        public Properties m_41499_(int durability) {
            return this.maxDamage == 0 ? m_41503_(durability) : this;
        }

        public Properties m_41495_(Item remainder) {
            this.craftingRemainingItem = remainder;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return m_41497_(rarity);
        }

        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        public Properties setNoRepair() {
            this.canRepair = false;
            return this;
        }
    }
}
