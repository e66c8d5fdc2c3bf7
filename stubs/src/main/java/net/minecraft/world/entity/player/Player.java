// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (host type; only what the mod uses).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    /** Forge posts the player tick events around the player's tick; the item cooldowns count down in it. */
    @Override
    public void tick() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        super.tick();
        m_36335_().m_41518_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = createItemCooldowns();
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;
    public final InventoryMenu inventoryMenu;
    /**
     * The open menu, one field in the game: the mod reads it under its SRG and its readable name,
     * so both names are here and they change only together, through setContainerMenu.
     */
    public AbstractContainerMenu f_36096_;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public float f_36099_;
    public float f_36100_;
    protected int f_36085_;
    private float exhaustion;
    private boolean sleeping;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        this.m_20084_(gameProfile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.inventoryMenu = this.f_36095_;
        setContainerMenu(this.f_36095_);
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22266_(Attributes.f_22283_)
                .m_22266_(Attributes.f_22286_)
                .m_22266_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get())
                .m_22266_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get());
    }

    /** Host: makes the menu the player's open menu (under both of its names). */
    public void setContainerMenu(AbstractContainerMenu menu) {
        this.f_36096_ = menu;
        this.containerMenu = menu;
    }

    /** Opens a menu: only the server's player does (ServerPlayer); here nothing opens. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return m_5893_(provider);
    }

    // ---- profile, inventories, abilities -------------------------------------------------

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Inventory getInventory() {
        return m_150109_();
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChestInventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return m_36327_();
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public Abilities getAbilities() {
        return m_150110_();
    }

    public void m_6885_() {
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** Host: the player's item cooldowns, made with the player (a server player's tell its client). */
    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    public boolean m_36326_() {
        return abilities.f_35938_;
    }

    public float m_36336_() {
        return (float) m_21133_(Attributes.f_22286_);
    }

    public boolean m_5803_() {
        return sleeping;
    }

    public boolean m_7099_(Player other) {
        return true;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }

    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        return abilities.f_35938_;
    }

    public void m_36222_(ResourceLocation stat, int amount) {
    }

    public void m_36246_(Stat<?> stat) {
    }

    public void awardStat(Stat<?> stat) {
        m_36246_(stat);
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.PLAYERS;
    }

    // ---- items ---------------------------------------------------------------------------

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** The worn armor pieces lose a quarter of the damage (at least 1) in durability; fire spares fire-resistant ones. */
    @Override
    protected void hurtArmor(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        int damage = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (slot.m_254934_() && stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem
                    && !(source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_) && stack.m_41720_().m_41475_())) {
                stack.m_41622_(damage, this, player -> player.m_21166_(slot));
            }
        }
    }

    public ItemEntity drop(ItemStack stack, boolean traceItem) {
        return m_36176_(stack, traceItem);
    }

    /** The player's drop of the stack: an item entity at its eyes, Forge's ItemTossEvent for it (cancelled: none), which then joins a server's level. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.item.ItemTossEvent(item, this))) {
            return null;
        }
        if (!m_9236_().f_46443_) {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    /** hasCorrectToolForDrops: the block needs no tool, or the held stack is the right tool for it. */
    public boolean m_36298_(net.minecraft.world.level.block.state.BlockState state) {
        return !state.m_60834_() || m_21205_().m_41735_(state);
    }

    /** canUseGameMasterBlocks: a creative player with op level 2. */
    public boolean m_36337_() {
        return abilities.f_35937_ && m_20310_(2);
    }

    /** Forge's dig speed: the held stack's destroy speed, a fifth off the ground, then as Forge's BreakSpeed leaves it. */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        float speed = m_21205_().m_41691_(state);
        return net.minecraftforge.event.ForgeEventFactory.getBreakSpeed(this, state, m_20096_() ? speed : speed / 5.0F, pos);
    }

    /** giveExperienceLevels: adds levels (takes them when negative), never below none. */
    public void m_6749_(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    /** A player's sound is the level's sound made by him: the others around hear it, his own client plays it itself. */
    @Override
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        m_9236_().m_6263_(this, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }

    // ---- combat and exhaustion -----------------------------------------------------------

    /**
     * A melee attack, as Forge's: AttackEntityEvent and the held item's onLeftClickEntity may stop
     * it; the damage is the attack damage scaled by the charge (0.2 + 0.8 × strength²) plus the
     * item's enchantment bonus scaled by the charge; a strong hit (charge over 0.9) while falling,
     * not on ground, climbing, in water, blind, riding or sprinting is a critical one, half again as
     * much (the mod listens to no critical hit event, so none is posted). A hit that lands knocks
     * the target back (the knockback enchantment, one more for a strong sprinting hit), hurts the
     * held item on the server (hurtEnemy) and exhausts the player; the attack strength resets once
     * the charge is read, before the hit.
     */
    public void m_5706_(Entity target) {
        if (!net.minecraftforge.common.ForgeHooks.onPlayerAttackTarget(this, target)
                || !target.m_6097_() || target.m_7313_(this)) {
            return;
        }
        float strength = m_36403_(0.5F);
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + strength * strength * 0.8F);
        float bonus = EnchantmentHelper.m_44833_(m_21205_(),
                target instanceof LivingEntity living ? living.m_6336_() : MobType.f_21640_) * strength;
        m_36334_();
        if (damage > 0.0F || bonus > 0.0F) {
            boolean strong = strength > 0.9F;
            int knockback = EnchantmentHelper.m_44894_(this) + (m_20142_() && strong ? 1 : 0);
            boolean critical = strong && f_19789_ > 0.0F && !m_20096_() && !m_6147_() && !m_20069_()
                    && !m_21023_(MobEffects.f_19610_) && !m_20159_() && target instanceof LivingEntity && !m_20142_();
            if (critical) {
                damage *= 1.5F;
            }
            if (target.m_6469_(m_269291_().m_269075_(this), damage + bonus)) {
                if (knockback > 0) {
                    float yaw = m_146908_() * ((float) Math.PI / 180.0F);
                    if (target instanceof LivingEntity living) {
                        living.m_147240_(knockback * 0.5F, Math.sin(yaw), -Math.cos(yaw));
                    } else {
                        target.m_5997_(-Math.sin(yaw) * knockback * 0.5F, 0.1D, Math.cos(yaw) * knockback * 0.5F);
                    }
                    m_20256_(m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
                    m_6858_(false);
                }
                m_21335_(target);
                Entity hurt = target instanceof net.minecraftforge.entity.PartEntity<?> part ? part.getParent() : target;
                ItemStack held = m_21205_();
                if (!m_9236_().f_46443_ && !held.m_41619_() && hurt instanceof LivingEntity living) {
                    ItemStack before = held.m_41777_();
                    held.m_41640_(living, this);
                    if (held.m_41619_()) {
                        net.minecraftforge.event.ForgeEventFactory.onPlayerDestroyItem(this, before,
                                net.minecraft.world.InteractionHand.MAIN_HAND);
                        m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    }
                }
                m_36399_(0.1F);
            }
        }
    }

    private float m_36333_() {
        return (float) (1.0D / m_21133_(Attributes.f_22283_) * 20.0D);
    }

    public float m_36403_(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (f_36085_ + partialTick) / m_36333_()));
    }

    public void m_36334_() {
        f_36085_ = 0;
    }

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().f_46443_) {
            this.exhaustion = Math.min(this.exhaustion + exhaustion, 40.0F);
        }
    }

    /** Entity reach: the reach attribute, three blocks more in creative mode. */
    public double getEntityReach() {
        double reach = m_21133_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get());
        return reach == 0.0D ? 0.0D : reach + (m_7500_() ? 3.0D : 0.0D);
    }

    /** Block reach: the reach attribute, half a block more in creative mode. */
    public double getBlockReach() {
        double reach = m_21133_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get());
        return reach == 0.0D ? 0.0D : reach + (m_7500_() ? 0.5D : 0.0D);
    }

    /** The entity is within the player's entity reach and the padding, from its eyes to the nearest point of its box. */
    public boolean canReach(Entity entity, double padding) {
        Vec3 eye = m_146892_();
        net.minecraft.world.phys.AABB box = entity.m_20191_();
        double dx = Math.max(box.f_82288_ - eye.f_82479_, Math.max(0.0D, eye.f_82479_ - box.f_82291_));
        double dy = Math.max(box.f_82289_ - eye.f_82480_, Math.max(0.0D, eye.f_82480_ - box.f_82292_));
        double dz = Math.max(box.f_82290_ - eye.f_82481_, Math.max(0.0D, eye.f_82481_ - box.f_82293_));
        double reach = getEntityReach() + padding;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    public boolean canReach(BlockPos pos, double padding) {
        double reach = getBlockReach() + padding;
        return m_146892_().m_82557_(Vec3.m_82512_(pos)) < reach * reach;
    }

    /** getProjectile: for a bow, an arrow in a hand (the off hand first), else the inventory's first; in creative a new one. */
    public ItemStack m_6298_(ItemStack weapon) {
        if (!(weapon.m_41720_() instanceof net.minecraft.world.item.BowItem)) {
            return ItemStack.f_41583_;
        }
        if (m_21206_().m_41720_() instanceof net.minecraft.world.item.ArrowItem) {
            return m_21206_();
        }
        if (m_21205_().m_41720_() instanceof net.minecraft.world.item.ArrowItem) {
            return m_21205_();
        }
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_41720_() instanceof net.minecraft.world.item.ArrowItem) {
                return inventory.m_8020_(slot);
            }
        }
        return abilities.f_35937_ ? new ItemStack(net.minecraft.world.item.Items.f_42412_) : ItemStack.f_41583_;
    }

    /**
     * interactOn, a right-click on the entity: a spectator's does nothing; Forge's EntityInteract (cancelled: its
     * result), the entity's own interaction, then the held item's with a living entity (a creative player keeps
     * the stack; a used-up one leaves the hand).
     */
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, net.minecraft.world.InteractionHand hand) {
        if (m_5833_()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraft.world.InteractionResult cancelled = net.minecraftforge.common.ForgeHooks.onInteractEntity(this, entity, hand);
        if (cancelled != null) {
            return cancelled;
        }
        ItemStack stack = m_21120_(hand);
        ItemStack copy = stack.m_41777_();
        net.minecraft.world.InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_()) {
            if (m_7500_() && stack == m_21120_(hand) && stack.m_41613_() < copy.m_41613_()) {
                stack.m_41764_(copy.m_41613_());
            }
            return result;
        }
        if (!stack.m_41619_() && entity instanceof LivingEntity living) {
            if (m_7500_()) {
                stack = copy;
            }
            result = stack.m_41647_(this, living, hand);
            if (result.m_19077_()) {
                if (stack.m_41619_() && !m_7500_()) {
                    net.minecraftforge.event.ForgeEventFactory.onPlayerDestroyItem(this, copy, hand);
                    m_21008_(hand, ItemStack.f_41583_);
                }
                return result;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** A flying player falls no further. */
    @Override
    protected void checkFallDamage(double dy, boolean onGround) {
        super.checkFallDamage(dy, onGround);
        if (abilities.f_35935_) {
            m_183634_();
        }
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        f_36085_++;
        f_36099_ = f_36100_;
    }

    /**
     * The player walks at the speed of its movement-speed attribute; a living player that is no spectator touches
     * the entities around it (its box widened a block, half a block up and down).
     */
    @Override
    public void m_8107_() {
        m_21203_();
        m_7910_((float) m_21133_(Attributes.f_22279_));
        super.m_8107_();
        if (m_21223_() > 0.0F && !m_5833_()) {
            net.minecraft.world.phys.AABB reach = m_20159_() && !m_20202_().m_213877_()
                    ? m_20191_().m_82367_(m_20202_().m_20191_()).m_82377_(1.0D, 0.0D, 1.0D)
                    : m_20191_().m_82377_(1.0D, 0.5D, 1.0D);
            for (Entity entity : m_9236_().m_45933_(this, reach)) {
                if (!entity.m_213877_()) {
                    entity.m_6123_(this);
                }
            }
        }
    }

    /** Another player is sent to a client as a player. */
    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return new net.minecraft.network.protocol.game.ClientboundAddPlayerPacket(this);
    }

    // ---- saving --------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", experienceLevel);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = inventory.selected = tag.m_128451_("SelectedItemSlot");
        experienceLevel = tag.m_128451_("XpLevel");
    }
}
