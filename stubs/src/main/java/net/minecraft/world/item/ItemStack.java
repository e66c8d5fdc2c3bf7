// Stand-in for Minecraft's net.minecraft.world.item.ItemStack with Forge's stack hooks (host type; only what the mod uses).
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.text.DecimalFormat;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

public final class ItemStack implements ICapabilityProvider {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0, null);
    public static final ItemStack EMPTY = f_41583_;
    public static final DecimalFormat f_41584_ = new DecimalFormat("#.##");

    private final Item item;
    private int count;
    private CompoundTag tag;
    /** Saved capability data handed to the item's capability provider when it is first made. */
    private CompoundTag capNBT;
    private ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item, count, null);
    }

    public ItemStack(ItemLike item, int count, CompoundTag capNBT) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        this.capNBT = capNBT;
    }

    private ItemStack(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        this.item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) this.tag = saved.m_128469_("tag").m_6426_();
        if (saved.m_128425_("ForgeCaps", Tag.TAG_COMPOUND)) this.capNBT = saved.m_128469_("ForgeCaps");
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        // Any exception while reading the saved tag escapes here. Minecraft's method catches it,
        // logs it and returns the empty stack instead.
        return new ItemStack(saved);
    }

    public static ItemStack of(CompoundTag saved) {
        return m_41712_(saved);
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) this.count);
        if (this.tag != null) out.m_128365_("tag", this.tag.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null && !caps.m_128456_()) out.m_128365_("ForgeCaps", caps);
        return out;
    }

    public CompoundTag save(CompoundTag out) {
        return m_41739_(out);
    }

    // ----- item and count -----

    public boolean m_41619_() {
        return this == f_41583_ || this.item == null || this.item == Items.f_41852_ || this.count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : this.item;
    }

    public Item getItem() {
        return m_41720_();
    }

    public int m_41613_() {
        return m_41619_() ? 0 : this.count;
    }

    public int getCount() {
        return m_41613_();
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(this.count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return m_41720_().getMaxStackSize(this);
    }

    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_255036_(taken);
        m_41774_(taken);
        return split;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(this.item, this.count, serializeCaps());
        if (this.tag != null) copy.tag = this.tag.m_6426_();
        return copy;
    }

    public ItemStack copy() {
        return m_41777_();
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        return m_255036_(count);
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean is(Item other) {
        return m_150930_(other);
    }

    /** Whether the item is in the tag; an item the registry does not hold is in none. */
    public boolean m_204117_(TagKey<Item> key) {
        return BuiltInRegistries.f_257033_.m_7981_(m_41720_()) != null && m_41720_().m_204114_().m_203656_(key);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && Objects.equals(a.tag, b.tag) && a.areCapsCompatible(b);
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return m_150942_(a, b);
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    // ----- tag -----

    public boolean m_41782_() {
        return !m_41619_() && this.tag != null && !this.tag.m_128456_();
    }

    public boolean hasTag() {
        return m_41782_();
    }

    public CompoundTag m_41783_() {
        return this.tag;
    }

    public CompoundTag getTag() {
        return m_41783_();
    }

    public CompoundTag m_41784_() {
        if (this.tag == null) this.tag = new CompoundTag();
        return this.tag;
    }

    /** getBaseRepairCost: the prior work an anvil counts ("RepairCost"). */
    public int m_41610_() {
        return this.tag != null && this.tag.m_128425_("RepairCost", 3) ? this.tag.m_128451_("RepairCost") : 0;
    }

    public void m_41742_(int cost) {
        m_41784_().m_128405_("RepairCost", cost);
    }

    public CompoundTag getOrCreateTag() {
        return m_41784_();
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public void setTag(CompoundTag tag) {
        m_41751_(tag);
    }

    public CompoundTag m_41698_(String key) {
        if (this.tag == null || !this.tag.m_128425_(key, Tag.TAG_COMPOUND)) {
            CompoundTag element = new CompoundTag();
            m_41700_(key, element);
            return element;
        }
        return this.tag.m_128469_(key);
    }

    public CompoundTag m_41737_(String key) {
        return this.tag != null && this.tag.m_128425_(key, Tag.TAG_COMPOUND) ? this.tag.m_128469_(key) : null;
    }

    public void m_41700_(String key, Tag value) {
        m_41784_().m_128365_(key, value);
    }

    public void m_41749_(String key) {
        if (this.tag != null && this.tag.m_128441_(key)) {
            this.tag.m_128473_(key);
            if (this.tag.m_128456_()) this.tag = null;
        }
    }

    public void removeTagKey(String key) {
        m_41749_(key);
    }

    // ----- names -----

    public String m_41778_() {
        return m_41720_().m_5671_(this);
    }

    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            // A Name that fails to parse stays in the tag and may throw here. Minecraft catches
            // the error, removes such a Name and falls back to the item's own name.
            Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (name != null) return name;
        }
        return m_41720_().m_7626_(this);
    }

    public Component getHoverName() {
        return m_41786_();
    }

    /**
     * The lines of the item's tooltip: its name, the item's own lines, its attribute modifiers under each
     * equipment slot, then what the tooltip event's listeners make of them (the player may be null).
     */
    public java.util.List<Component> getTooltipLines(Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // Unlike Minecraft, the name is not colored by rarity or italicised when custom. No
        // enchantment, lore, durability or id lines are added, and hide flags are not honoured.
        // Only the name, the item's own lines and the modifiers reach the event.
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            Multimap<Attribute, AttributeModifier> modifiers = m_41638_(slot);
            if (modifiers.isEmpty()) continue;
            lines.add(Component.m_237119_());
            lines.add(Component.m_237115_("item.modifiers." + slot.m_20751_()).m_130940_(ChatFormatting.GRAY));
            for (var entry : modifiers.entries()) {
                addModifierLine(lines, player, entry.getKey(), entry.getValue());
            }
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    /**
     * A modifier's line: the item's base attack damage (with the stack's damage bonus) and speed are shown
     * as the player's totals; other amounts as added or taken (percent for multipliers); none for zero.
     */
    private void addModifierLine(java.util.List<Component> lines, Player player, Attribute attribute, AttributeModifier modifier) {
        double amount = modifier.m_22218_();
        Attribute base = player == null ? null : modifier.m_22209_() == Item.f_41374_ ? Attributes.f_22281_
                : modifier.m_22209_() == Item.f_41375_ ? Attributes.f_22283_ : null;
        if (base != null) amount += player.m_21051_(base).m_22115_();
        if (base == Attributes.f_22281_) amount += EnchantmentHelper.m_44833_(this, MobType.f_21640_);
        int op = modifier.m_22217_().m_22235_();
        double shown = op != 0 ? amount * 100 : attribute == Attributes.f_22278_ ? amount * 10 : amount;
        Component name = Component.m_237115_(attribute.m_22087_());
        if (base != null) {
            lines.add(Component.m_237113_(" ").m_7220_(Component.m_237110_("attribute.modifier.equals." + op,
                    f_41584_.format(shown), name)).m_130940_(ChatFormatting.DARK_GREEN));
        } else if (amount != 0) {
            lines.add(Component.m_237110_("attribute.modifier." + (amount > 0 ? "plus." : "take.") + op,
                    f_41584_.format(Math.abs(shown)), name).m_130940_(amount > 0 ? ChatFormatting.BLUE : ChatFormatting.RED));
        }
    }

    public ItemStack m_41714_(Component name) {
        if (name == null) {
            CompoundTag display = m_41737_("display");
            if (display != null) display.m_128473_("Name");
        } else {
            m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        }
        return this;
    }

    /** Hover name in square brackets, as shown in chat. */
    public Component m_41611_() {
        // Minecraft also italicises a custom name, colors the brackets by rarity and adds a hover
        // event that shows the item. This stub returns the plain bracketed text.
        return Component.m_237113_("[").m_7220_(m_41786_()).m_130946_("]");
    }

    public Rarity m_41791_() {
        return m_41720_().m_41460_(this);
    }

    public boolean m_41790_() {
        return m_41720_().m_5812_(this);
    }

    // ----- enchantments -----

    public ListTag m_41785_() {
        return this.tag != null ? this.tag.m_128437_("Enchantments", Tag.TAG_COMPOUND) : new ListTag();
    }

    public boolean m_41793_() {
        return this.tag != null && this.tag.m_128425_("Enchantments", Tag.TAG_LIST)
                && !this.tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty();
    }

    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_("Enchantments", Tag.TAG_LIST)) root.m_128365_("Enchantments", new ListTag());
        ListTag list = root.m_128437_("Enchantments", Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enchantment);
        entry.m_128359_("id", String.valueOf(id));
        entry.m_128376_("lvl", (short) level);
        list.add(entry);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return EnchantmentHelper.m_44843_(enchantment, this);
    }

    // ----- damage -----

    public boolean m_41763_() {
        return !m_41619_() && m_41720_().isDamageable(this);
    }

    public boolean m_41768_() {
        return m_41763_() && m_41720_().isDamaged(this);
    }

    public int m_41773_() {
        return m_41720_().getDamage(this);
    }

    public void m_41721_(int damage) {
        m_41720_().setDamage(this, damage);
    }

    public int m_41776_() {
        return m_41720_().getMaxDamage(this);
    }

    /** Adds damage; when the stack breaks, runs {@code onBroken} and takes one item off. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // Unlike Minecraft, damage is added on either side and to a creative player too.
        // Unbreaking never saves a point, and no broken-item stat is awarded.
        if (!m_41763_()) return;
        amount = m_41720_().damageItem(this, amount, entity, onBroken);
        if (amount <= 0) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ----- use -----

    public int m_41779_() {
        return m_41720_().m_8105_(this);
    }

    public int getUseDuration() {
        return m_41779_();
    }

    public UseAnim m_41780_() {
        return m_41720_().m_6164_(this);
    }

    public void m_41640_(LivingEntity target, Player attacker) {
        // The item's boolean answer is dropped here. Minecraft awards the item-used stat when that
        // answer is true.
        m_41720_().m_7579_(this, target, attacker);
    }

    /** interactLivingEntity: the stack's item is used on the living entity the player right-clicked. */
    public net.minecraft.world.InteractionResult m_41647_(Player player, LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return m_41720_().m_6880_(this, player, target, hand);
    }

    /** use: the stack's item is used from the player's hand. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_41682_(Level level, Player player,
            net.minecraft.world.InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** useOn: the stack is used on a block, on a server through Forge's placement hook. */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext context) {
        return context.m_43725_().f_46443_ ? m_41720_().m_6225_(context)
                : net.minecraftforge.common.ForgeHooks.onPlaceItemIntoWorld(context);
    }

    /** Forge: the item's answer to a click on a block before the block's use. */
    public net.minecraft.world.InteractionResult onItemUseFirst(net.minecraft.world.item.context.UseOnContext context) {
        return m_41720_().onItemUseFirst(this, context);
    }

    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (!m_41619_()) m_41720_().m_6883_(this, level, entity, slot, selected);
    }

    public void m_41678_(Level level, Player player, int amount) {
        // The amount is ignored here. Minecraft awards the crafted stat by that amount before
        // calling the item.
        m_41720_().m_7836_(this, level, player);
    }

    public void onCraftedBy(Level level, Player player, int amount) {
        m_41678_(level, player, amount);
    }

    /** The item's modifiers for the slot, as Forge's ItemAttributeModifierEvent leaves them. */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // The stack's own "AttributeModifiers" tag is never read. Minecraft uses those modifiers
        // in place of the item's defaults when the tag holds them.
        return net.minecraftforge.common.ForgeHooks.getAttributeModifiers(this, slot, m_41720_().getAttributeModifiers(slot, this));
    }

    /** getDestroySpeed: the item's dig speed on the block. */
    public float m_41691_(net.minecraft.world.level.block.state.BlockState state) {
        return m_41720_().m_8102_(this, state);
    }

    /** isCorrectToolForDrops: the item is the right tool for the block. */
    public boolean m_41735_(net.minecraft.world.level.block.state.BlockState state) {
        return m_41720_().m_8096_(state);
    }

    public boolean canPerformAction(ToolAction action) {
        return m_41720_().canPerformAction(this, action);
    }

    public boolean canDisableShield(ItemStack shield, LivingEntity entity, LivingEntity attacker) {
        return m_41720_().canDisableShield(this, shield, entity, attacker);
    }

    // ----- capabilities (Forge) -----

    private ICapabilityProvider capabilities() {
        // Capabilities are made on the first lookup, not when the stack is made or loaded as in
        // Forge. A stack whose capabilities are never looked up therefore saves its capNBT
        // unchanged.
        if (!this.capabilitiesMade && !m_41619_()) {
            this.capabilitiesMade = true;
            this.capabilities = this.item.initCapabilities(this, this.capNBT);
            if (this.capabilities instanceof INBTSerializable<?> serializable && this.capNBT != null) {
                @SuppressWarnings("unchecked")
                INBTSerializable<CompoundTag> typed = (INBTSerializable<CompoundTag>) serializable;
                typed.deserializeNBT(this.capNBT);
            }
        }
        return this.capabilities;
    }

    private CompoundTag serializeCaps() {
        ICapabilityProvider provider = this.capabilitiesMade ? this.capabilities : null;
        if (provider instanceof INBTSerializable<?> serializable && serializable.serializeNBT() instanceof CompoundTag saved) {
            return saved;
        }
        return this.capNBT;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        ICapabilityProvider provider = capabilities();
        return provider == null ? LazyOptional.empty() : provider.getCapability(cap, side);
    }

    public boolean areCapsCompatible(ItemStack other) {
        return Objects.equals(serializeCaps(), other.serializeCaps());
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }

    public enum TooltipPart {
        ENCHANTMENTS,
        MODIFIERS,
        UNBREAKABLE,
        CAN_DESTROY,
        CAN_PLACE,
        ADDITIONAL,
        DYE,
        UPGRADES;

        public int m_41809_() {
            return 1 << ordinal();
        }
    }
}
