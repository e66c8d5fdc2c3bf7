// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (host type; only what the mod uses).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    /** The living flags a server sends the clients: 1 while the entity uses an item, 2 when it uses it in the off hand. */
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> f_20909_ =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135027_);
    private final AttributeMap attributes;
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final Brain<?> brain = new Brain<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** The stacks last seen in the equipment slots, as copies (the game's last hand and armour stacks). */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;

    public float f_20883_;
    public float yBodyRot;
    private float syncedYBodyRot;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public int deathTime;
    private int syncedDeathTime;
    public float f_20920_;
    public float f_20921_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    protected boolean f_20890_;
    /** Jumping: set, the entity jumps whenever it is on the ground and its jump delay is over. */
    protected boolean f_20899_;
    protected boolean dead;
    protected int lerpSteps;
    protected float f_20898_;
    protected Player f_20888_;
    protected int f_20889_;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    public int f_20936_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private float speed;
    private int noJumpDelay;
    private boolean discardFriction;
    private boolean fallFlying;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22301_(type)
                ? DefaultAttributes.m_22297_(type) : m_21183_().m_22265_();
        this.attributes = new AttributeMap(supplier);
        this.health = m_21233_();
        this.f_20885_ = m_146908_();
        this.f_20883_ = m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_);
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    // ---- attributes and health -----------------------------------------------------------

    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return m_21051_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        return m_21133_(attribute);
    }

    public float m_21223_() {
        return health;
    }

    public float getHealth() {
        return m_21223_();
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public void setHealth(float health) {
        m_21153_(health);
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float getMaxHealth() {
        return m_21233_();
    }

    public void m_5634_(float amount) {
        // Forge: the heal event may change or cancel the amount.
        var event = new net.minecraftforge.event.entity.living.LivingHealEvent(this, amount);
        amount = net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
        if (amount <= 0.0F) {
            return;
        }
        float current = m_21223_();
        if (current > 0.0F) {
            m_21153_(current + amount);
        }
    }

    public void heal(float amount) {
        m_5634_(amount);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    public float m_6103_() {
        return absorptionAmount;
    }

    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    public MobType getMobType() {
        return m_6336_();
    }

    public boolean m_6162_() {
        return false;
    }


    // ---- effects -------------------------------------------------------------------------

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return m_21220_();
    }

    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return activeEffects;
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return m_21124_(effect);
    }

    /** Forge asks its Applicable event first; an ALLOW or DENY result decides. */
    public boolean m_7301_(MobEffectInstance instance) {
        var event = new net.minecraftforge.event.entity.living.MobEffectEvent.Applicable(this, instance);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) {
            return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        }
        return true;
    }

    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance) {
        return m_7292_(instance);
    }

    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) {
            return false;
        }
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            m_147190_(instance, source);
            return true;
        }
        if (old.m_19558_(instance)) {
            m_141973_(old, true, source);
            return true;
        }
        return false;
    }

    public void m_147215_(MobEffectInstance instance, Entity source) {
        if (m_7301_(instance)) {
            MobEffectInstance old = activeEffects.put(instance.m_19544_(), instance);
            if (old == null) {
                m_147190_(instance, source);
            } else {
                m_141973_(instance, true, source);
            }
        }
    }

    public MobEffectInstance m_6234_(MobEffect effect) {
        return activeEffects.remove(effect);
    }

    /** Forge posts a cancellable Remove event first. */
    public boolean m_21195_(MobEffect effect) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.MobEffectEvent.Remove(this, effect, activeEffects.get(effect)))) {
            return false;
        }
        MobEffectInstance removed = m_6234_(effect);
        if (removed != null) {
            m_7285_(removed);
            return true;
        }
        return false;
    }

    public boolean removeEffect(MobEffect effect) {
        return m_21195_(effect);
    }

    protected void m_147190_(MobEffectInstance instance, Entity source) {
        instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
    }

    protected void m_141973_(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply) {
            instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance instance) {
        instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
    }

    protected void m_21217_() {
        Iterator<MobEffect> it = activeEffects.keySet().iterator();
        List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance instance = activeEffects.get(effect);
            // An effect runs out on the server; the client keeps it until the server's removal reaches it.
            if (!instance.m_19552_(this, () -> {
            }) && !m_9236_().f_46443_) {
                it.remove();
                expired.add(instance);
            }
        }
        for (MobEffectInstance instance : expired) {
            // Forge: the Expired event is posted as an effect runs out on the server.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.living.MobEffectEvent.Expired(this, instance));
            m_7285_(instance);
        }
    }

    // ---- equipment and held items --------------------------------------------------------

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public Iterable<ItemStack> m_6167_() {
        return List.of(m_6844_(EquipmentSlot.MAINHAND), m_6844_(EquipmentSlot.OFFHAND));
    }

    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST),
                m_6844_(EquipmentSlot.HEAD));
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return m_21120_(hand);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack getOffhandItem() {
        return m_21206_();
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public static EquipmentSlot m_147233_(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem armor) {
            return armor.m_266204_().m_266308_();
        }
        return EquipmentSlot.MAINHAND;
    }

    // ---- using items and swinging --------------------------------------------------------

    @Override
    protected void defineSynchedData() {
        super.defineSynchedData();
        f_19804_.m_135372_(f_20909_, (byte) 0);
    }

    public boolean m_6117_() {
        return !f_20935_.m_41619_() && f_20936_ > 0;
    }

    public boolean isUsingItem() {
        return m_6117_();
    }

    public ItemStack m_21211_() {
        return f_20935_;
    }

    public ItemStack getUseItem() {
        return m_21211_();
    }

    public int m_21212_() {
        return f_20936_;
    }

    public int m_21252_() {
        return m_6117_() ? f_20935_.m_41779_() - f_20936_ : 0;
    }

    public InteractionHand m_7655_() {
        return usedItemHand;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            // Forge: the Start event may change the duration; cancelling it starts no use.
            var event = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            f_20935_ = stack;
            f_20936_ = event.getDuration();
            usedItemHand = hand;
            if (!m_9236_().f_46443_) {
                f_19804_.m_135381_(f_20909_, (byte) (hand == InteractionHand.OFF_HAND ? 3 : 1));
            }
        }
    }

    public void startUsingItem(InteractionHand hand) {
        m_6672_(hand);
    }

    public void m_5810_() {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(f_20909_, (byte) 0);
        }
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
    }

    /** releaseUsingItem: the item is released unless Forge's LivingEntityUseItemEvent.Stop, posted first, is cancelled. */
    public void m_21253_() {
        if (!f_20935_.m_41619_() && !net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, f_20935_, m_21212_()))) {
            f_20935_.m_41720_().m_5551_(f_20935_, m_9236_(), this, m_21212_());
        }
        m_5810_();
    }

    /** The use ran its course: the item finishes (released instead if the hand no longer holds it). */
    private void completeUsingItem(ItemStack using) {
        if (m_21120_(usedItemHand) != using) {
            m_21253_();
            return;
        }
        ItemStack result = using.m_41720_().m_5922_(using, m_9236_(), this);
        if (result != using) {
            m_21008_(usedItemHand, result);
        }
        m_5810_();
    }

    public boolean m_21209_() {
        return false;
    }

    public boolean m_21255_() {
        return fallFlying;
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        if (!f_20911_ || f_20913_ >= m_21304_() / 2 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    /** A swing lasts 6 ticks, less with haste, more with mining fatigue. */
    private int m_21304_() {
        return m_21023_(MobEffects.f_19598_) ? 6 - (1 + m_21124_(MobEffects.f_19598_).m_19564_())
                : m_21023_(MobEffects.f_19599_) ? 6 + (1 + m_21124_(MobEffects.f_19599_).m_19564_()) * 2 : 6;
    }

    /** updateSwingTime: a swing runs its course, then ends. */
    protected void m_21203_() {
        int duration = m_21304_();
        if (f_20911_) {
            if (++f_20913_ >= duration) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = (float) f_20913_ / duration;
    }

    public float m_21324_(float partialTick) {
        float delta = f_20921_ - f_20920_;
        if (delta < 0.0F) {
            delta++;
        }
        return f_20920_ + delta * partialTick;
    }

    // ---- combat --------------------------------------------------------------------------

    public CombatTracker m_21231_() {
        return combatTracker;
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public void m_6598_(Player player) {
        this.f_20888_ = player;
        this.f_20889_ = f_19797_;
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    public void m_21335_(Entity target) {
        this.lastHurtMob = target instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = f_19797_;
    }

    public boolean m_6779_(LivingEntity target) {
        return target.m_142065_();
    }

    public boolean m_142066_() {
        return canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !m_5833_() && m_6084_();
    }

    public boolean m_142065_() {
        return !m_20147_() && m_142066_();
    }

    public boolean hasLineOfSight(Entity other) {
        return m_142582_(other);
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0D) {
            return false;
        }
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Forge: the attack event first (players through their own hook); cancelling it stops the hurt.
        if (!(this instanceof Player ? net.minecraftforge.common.ForgeHooks.onPlayerAttack(this, source, amount)
                : net.minecraftforge.common.ForgeHooks.onLivingAttack(this, source, amount))) {
            return false;
        }
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) {
            return false;
        }
        syncInvulnerableTime();
        boolean fullHit = true;
        if (f_19802_ > 10) {
            if (amount <= f_20898_) {
                return false;
            }
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fullHit = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        syncInvulnerableTime();
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            m_6703_(living);
        }
        if (attacker instanceof Player player) {
            f_20889_ = 100;
            f_20888_ = player;
        }
        if (fullHit) {
            m_5834_();
        }
        if (m_21224_() && !checkTotemDeathProtection(source)) {
            m_6667_(source);
        }
        return true;
    }

    /**
     * A landing: Forge's LivingFallEvent (cancelled: nothing happens; its distance and damage multiplier are used),
     * then the fall hurts by the distance past 3 blocks, less the jump boost's level, times the multiplier, rounded up.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        net.minecraftforge.event.entity.living.LivingFallEvent event =
                new net.minecraftforge.event.entity.living.LivingFallEvent(this, fallDistance, multiplier);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        MobEffectInstance jump = m_21124_(net.minecraft.world.effect.MobEffects.f_19603_);
        int damage = net.minecraft.util.Mth.m_14167_((event.getDistance() - 3.0F - (jump == null ? 0 : jump.m_19564_() + 1))
                * event.getDamageMultiplier());
        return damage > 0 && m_6469_(source, damage);
    }

    /**
     * randomTeleport: from the spot, down to the first block that blocks motion below it; the entity moves
     * there when it has room there and no liquid, else it stays where it was (false). A mob stops its path.
     */
    public boolean m_20984_(double x, double y, double z, boolean broadcast) {
        double oldX = m_20185_(), oldY = m_20186_(), oldZ = m_20189_();
        Level level = m_9236_();
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        boolean ground = false;
        boolean moved = false;
        if (level.m_46805_(pos)) {
            while (!ground && pos.m_123342_() > level.m_141937_()) {
                BlockPos below = pos.m_7495_();
                if (level.m_8055_(below).m_280296_()) {
                    ground = true;
                } else {
                    y--;
                    pos = below;
                }
            }
            if (ground) {
                m_6021_(x, y, z);
                moved = level.m_45786_(this) && !level.m_46855_(m_20191_());
            }
        }
        if (!moved) {
            m_6021_(oldX, oldY, oldZ);
            return false;
        }
        if (broadcast) {
            level.m_7605_(this, (byte) 46);
        }
        if (this instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        return true;
    }

    /** On a climbable block the entity falls no further. */
    @Override
    protected void checkFallDamage(double dy, boolean onGround) {
        super.checkFallDamage(dy, onGround);
        if (m_6147_()) {
            m_183634_();
        }
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return;
        }
        // Forge: the hurt event may change or cancel the amount before absorption, the damage
        // event the amount that reaches health.
        amount = net.minecraftforge.common.ForgeHooks.onLivingHurt(this, source, amount);
        if (amount <= 0.0F) {
            return;
        }
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float absorbed = Math.min(amount, m_6103_());
        m_7911_(m_6103_() - absorbed);
        float remaining = net.minecraftforge.common.ForgeHooks.onLivingDamage(this, source, amount - absorbed);
        if (remaining != 0.0F) {
            m_21231_().m_289194_(source, remaining);
            m_21153_(m_21223_() - remaining);
        }
    }

    /**
     * A totem of undying in either hand saves the entity from death (not from sources that bypass
     * invulnerability): it is used up, health is set to 1, effects are cleared and the totem's
     * regeneration, absorption and fire resistance are given.
     */
    private boolean checkTotemDeathProtection(DamageSource source) {
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            return false;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = m_21120_(hand);
            if (held.m_150930_(net.minecraft.world.item.Items.f_42747_)) {
                held.m_41774_(1);
                m_21153_(1.0F);
                for (MobEffect effect : List.copyOf(activeEffects.keySet())) {
                    m_21195_(effect);
                }
                m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19605_, 900, 1));
                m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19617_, 100, 1));
                m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19607_, 800, 0));
                return true;
            }
        }
        return false;
    }

    public void m_6667_(DamageSource source) {
        die(source);
    }

    public void die(DamageSource source) {
        // Forge: a cancelled death event keeps the entity alive.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source))) {
            return;
        }
        if (m_213877_() || f_20890_) {
            return;
        }
        f_20890_ = true;
        dead = true;
        if (m_9236_() instanceof ServerLevel) {
            m_6668_(source);
        }
        m_20124_(Pose.STANDING);
    }

    /**
     * The death drops as Forge makes them: the looting level, the loot table's roll and the entity's own
     * death loot (unless the doMobLoot rule is off), then the drops event; drops it does not cancel land in the level.
     */
    protected void m_6668_(DamageSource source) {
        int looting = net.minecraftforge.common.ForgeHooks.getLootingLevel(this, source.m_7639_(), source);
        captureDrops(new ArrayList<>());
        boolean recentlyHit = f_20889_ > 0;
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) {
            m_7625_(source, recentlyHit);
            m_7472_(source, looting, recentlyHit);
        }
        m_21226_();
        Collection<ItemEntity> drops = captureDrops(null);
        if (!net.minecraftforge.common.ForgeHooks.onLivingDrops(this, source, drops, looting, recentlyHit)) {
            drops.forEach(drop -> m_9236_().m_7967_(drop));
        }
    }

    /** dropCustomDeathLoot: what the entity drops on death beside its loot table; none here. */
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    /**
     * dropExperience: an entity a player hit recently, that drops experience (the doMobLoot rule on), drops its
     * reward as experience orbs after Forge's LivingExperienceDropEvent (cancelled: none; else its amount).
     */
    protected void m_21226_() {
        if (f_20889_ > 0 && m_6149_() && m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) {
            var event = new net.minecraftforge.event.entity.living.LivingExperienceDropEvent(this, f_20888_, m_213860_());
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
                net.minecraft.world.entity.ExperienceOrb.m_147082_((ServerLevel) m_9236_(), m_20182_(), event.getDroppedExperience());
            }
        }
    }

    /** shouldDropExperience: all but the young. */
    protected boolean m_6149_() {
        return !m_6162_();
    }

    /** getExperienceReward: none but what a mob gives. */
    public int m_213860_() {
        return 0;
    }

    public ResourceLocation m_5743_() {
        return m_6095_().m_20677_();
    }

    /** Rolls the entity's loot table with the entity loot parameters; the player who last hit it counts when it was hit recently. */
    protected void m_7625_(DamageSource source, boolean hitByPlayer) {
        ServerLevel level = (ServerLevel) m_9236_();
        LootTable table = level.m_7654_().m_278653_().m_278676_(m_5743_());
        LootParams.Builder builder = new LootParams.Builder(level).m_287286_(LootContextParams.f_81455_, this)
                .m_287286_(LootContextParams.f_81460_, m_20182_()).m_287286_(LootContextParams.f_81457_, source)
                .m_287289_(LootContextParams.f_81458_, source.m_7639_()).m_287289_(LootContextParams.f_81459_, source.m_7640_());
        if (hitByPlayer && f_20888_ != null) {
            builder = builder.m_287286_(LootContextParams.LAST_DAMAGE_PLAYER, f_20888_).m_287239_(f_20888_.m_36336_());
        }
        table.m_287195_(builder.m_287235_(LootContextParamSets.f_81415_)).forEach(this::m_19983_);
    }

    protected void m_6153_() {
        tickDeath();
    }

    protected void tickDeath() {
        syncDeathTime();
        f_20919_++;
        deathTime = syncedDeathTime = f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    /** Knockback, after Forge's LivingKnockBackEvent: cancelled, none; else its strength and direction. */
    public void m_147240_(double strength, double x, double z) {
        var event = new net.minecraftforge.event.entity.living.LivingKnockBackEvent(this, (float) strength, x, z);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength > 0.0D) {
            f_19812_ = true;
            Vec3 motion = m_20184_();
            double length = Math.sqrt(x * x + z * z);
            Vec3 push = length == 0.0D ? Vec3.f_82478_ : new Vec3(x / length * strength, 0.0D, z / length * strength);
            m_20334_(motion.f_82479_ / 2.0D - push.f_82479_,
                    m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                    motion.f_82481_ / 2.0D - push.f_82481_);
        }
    }

    public boolean m_21254_() {
        return m_6117_() && f_20935_.m_41720_() instanceof net.minecraft.world.item.ShieldItem;
    }

    protected void m_6728_(LivingEntity attacker) {
        attacker.m_147240_(0.5D, attacker.m_20185_() - m_20185_(), attacker.m_20189_() - m_20189_());
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    /**
     * Unless the source bypasses armor, the worn armor is worn down by the hit and takes its share: the armor value,
     * less the damage over 2 + toughness / 4 (at least a fifth of it, at most 20), takes 1/25 each.
     */
    protected float m_21161_(DamageSource source, float amount) {
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268490_)) {
            return amount;
        }
        hurtArmor(source, amount);
        float armor = (float) m_21133_(Attributes.f_22284_);
        float toughness = (float) m_21133_(Attributes.f_22285_);
        float effective = Math.min(20.0F, Math.max(armor / 5.0F, armor - amount / (2.0F + toughness / 4.0F)));
        return amount * (1.0F - effective / 25.0F);
    }

    /** Wears the armor down by a hit; a plain living entity's armor is not worn. */
    protected void hurtArmor(DamageSource source, float amount) {
    }

    /**
     * Unless the source bypasses effects: Resistance takes a fifth off per level (unless it bypasses resistance), then,
     * unless it bypasses enchantments, the armor's protection (at most 20) takes 1/25 per point.
     */
    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268437_)) {
            return amount;
        }
        MobEffectInstance resistance = m_21124_(net.minecraft.world.effect.MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268630_)) {
            amount = Math.max(0.0F, amount * (1.0F - (resistance.m_19564_() + 1) * 0.2F));
        }
        if (amount <= 0.0F || source.m_269533_(net.minecraft.tags.DamageTypeTags.BYPASSES_ENCHANTMENTS)) {
            return amount;
        }
        int protection = net.minecraft.world.item.enchantment.EnchantmentHelper.getDamageProtection(m_6168_(), source);
        return amount * (1.0F - Math.min(20, protection) / 25.0F);
    }

    /** True while blocking with a shield and the source lies in front of this entity. */
    public boolean m_21275_(DamageSource source) {
        Vec3 from = source.m_7270_();
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_276146_) || !m_21254_() || from == null) {
            return false;
        }
        Vec3 view = m_20252_(1.0F);
        Vec3 toSource = from.m_82546_(m_20182_()).m_82541_();
        return toSource.f_82479_ * view.f_82479_ + toSource.f_82481_ * view.f_82481_ > 0.0D;
    }

    /** Wears the held shield; a plain living entity has none to wear. */
    protected void m_7909_(float amount) {
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    protected float m_6100_() {
        float spread = (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F;
        return m_6162_() ? spread + 1.5F : spread + 1.0F;
    }

    /** Plays the hurt sound; sound does nothing in the stand-in. */
    protected void m_6677_(DamageSource source) {
    }

    public void m_21166_(EquipmentSlot slot) {
    }

    public void m_21190_(InteractionHand hand) {
    }

    // ---- movement and rotation -----------------------------------------------------------

    public float m_6113_() {
        return speed;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    public void m_21564_(float zza) {
        this.f_20902_ = zza;
    }

    public void m_21570_(float xxa) {
        this.f_20900_ = xxa;
    }

    public void m_7023_(Vec3 input) {
        travel(input);
    }

    /**
     * Walking and falling, where this side moves the entity: the input pushes it along its facing
     * (harder on the ground, less on slippery blocks), it moves by its motion, then gravity pulls
     * and drag and the ground's friction slow it.
     */
    public void travel(Vec3 input) {
        if (!m_6109_()) {
            return;
        }
        BlockPos below = m_20099_();
        boolean grounded = m_20096_();
        float friction = grounded ? m_9236_().m_8055_(below).getFriction(m_9236_(), below, this) : 1.0F;
        float inertia = grounded ? friction * 0.91F : 0.91F;
        m_19920_(grounded ? m_6113_() * (0.21600002F / (friction * friction * friction)) : 0.02F, input);
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        Vec3 motion = m_20184_();
        double dy = motion.f_82480_;
        if (!m_20068_()) {
            var gravity = m_21051_(net.minecraftforge.common.ForgeMod.ENTITY_GRAVITY.get());
            dy -= gravity == null ? 0.08D : gravity.m_22135_();
        }
        if (m_147223_()) {
            m_20334_(motion.f_82479_, dy, motion.f_82481_);
        } else {
            m_20334_(motion.f_82479_ * inertia, dy * 0.98F, motion.f_82481_ * inertia);
        }
    }

    /**
     * jumpFromGround: the entity leaves the ground at 0.42 blocks a tick upwards, a tenth more for each level of
     * jump boost; a sprinting jump also pushes it 0.2 along its facing.
     */
    protected void m_6135_() {
        MobEffectInstance boost = m_21124_(MobEffects.f_19603_);
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, 0.42D + (boost == null ? 0.0D : 0.1D * (boost.m_19564_() + 1)), motion.f_82481_);
        if (m_20142_()) {
            float yaw = m_146908_() * ((float) Math.PI / 180.0F);
            m_20256_(m_20184_().m_82520_(-Math.sin(yaw) * 0.2D, 0.0D, Math.cos(yaw) * 0.2D));
        }
        f_19812_ = true;
    }

    public boolean m_147223_() {
        return discardFriction;
    }

    /** Climbing: the block at the feet is a ladder (Forge's isLadder: the climbable tag); never for spectators. */
    public boolean m_6147_() {
        return !m_5833_() && m_9236_().m_8055_(m_20183_()).m_204336_(net.minecraft.tags.BlockTags.f_13082_);
    }

    public float m_20998_(float partialTick) {
        return 0.0F;
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
        this.yBodyRot = this.syncedYBodyRot = yBodyRot;
    }

    public Vec3 m_204034_(Item item) {
        HumanoidArm arm = m_21205_().m_150930_(item) ? m_5737_() : m_5737_().m_20828_();
        return m_20171_(0.0F, f_20883_ + (arm == HumanoidArm.RIGHT ? 80.0F : -80.0F)).m_82490_(0.5D);
    }

    public void m_267651_(boolean flying) {
        float dx = (float) (m_20185_() - f_19854_);
        float dy = flying ? (float) (m_20186_() - f_19855_) : 0.0F;
        float dz = (float) (m_20189_() - f_19856_);
        float distance = Math.min((float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F);
        f_267362_.m_267566_(distance, 0.4F);
    }

    public void calculateEntityAnimation(boolean flying) {
        m_267651_(flying);
    }

    @Override
    public boolean isPickable() {
        return !m_213877_();
    }

    @Override
    public boolean isPushable() {
        return m_6084_() && !m_5833_() && !m_6147_();
    }

    /** A client's copy of a living entity also turns its head and body the way the server's faces. */
    @Override
    public void m_141965_(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        m_5616_(packet.yHeadRot());
        m_5618_(packet.yHeadRot());
    }

    // ---- ticking -------------------------------------------------------------------------

    @Override
    public void tick() {
        // Forge: a cancelled living tick event skips the whole tick.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.tick();
        if (!m_9236_().f_46443_) {
            detectEquipmentUpdates();
        }
        m_8107_();
    }

    /**
     * On the server, each equipment slot whose stack no longer matches the one last seen there is reported
     * (Forge's LivingEquipmentChangeEvent: the slot, the old stack, the new) and the old stack's modifiers for
     * the slot come off this entity's attributes and the new one's go on; then the changed slots go to the
     * players that see this entity.
     */
    private void detectEquipmentUpdates() {
        List<com.mojang.datafixers.util.Pair<EquipmentSlot, ItemStack>> changed = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack stack = m_6844_(slot);
            if (!ItemStack.m_41728_(stack, last)) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                        new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, last, stack));
                changed.add(com.mojang.datafixers.util.Pair.of(slot, stack));
                if (!last.m_41619_()) {
                    m_21204_().m_22161_(last.m_41638_(slot));
                }
                if (!stack.m_41619_()) {
                    m_21204_().m_22178_(stack.m_41638_(slot));
                }
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        for (var change : changed) {
            lastEquipment.put(change.getFirst(), change.getSecond().m_41777_());
        }
        ((ServerLevel) m_9236_()).m_7726_().m_8394_(this,
                new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(m_19879_(), changed));
    }

    // yBodyRot/f_20883_ and deathTime/f_20919_ are one field under two names: the one written last wins.
    private void syncYBodyRot() {
        if (yBodyRot != syncedYBodyRot) {
            f_20883_ = yBodyRot;
        }
        yBodyRot = syncedYBodyRot = f_20883_;
    }

    private void syncDeathTime() {
        if (deathTime != syncedDeathTime) {
            f_20919_ = deathTime;
        }
        deathTime = syncedDeathTime = f_20919_;
    }

    @Override
    public void m_6075_() {
        f_20920_ = f_20921_;
        syncYBodyRot();
        syncDeathTime();
        super.m_6075_();
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (f_19802_ > 0) {
            f_19802_--;
        }
        syncInvulnerableTime();
        if (m_21224_() && m_9236_() != null) {
            m_6153_();
        }
        if (f_20889_ > 0) {
            f_20889_--;
        } else {
            f_20888_ = null;
        }
        m_21217_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    public void m_8107_() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        // The held item ticks with the ticks left; when they run out the server finishes the use.
        if (m_6117_()) {
            ItemStack using = f_20935_;
            using.m_41720_().m_5929_(m_9236_(), this, using, f_20936_);
            if (--f_20936_ == 0) {
                if (m_9236_().f_46443_) {
                    m_5810_();
                } else {
                    completeUsingItem(using);
                }
            }
        }
        if (m_21224_()) {
            f_20900_ = 0.0F;
            f_20902_ = 0.0F;
            f_20899_ = false;
        } else if (m_6109_()) {
            m_6140_();
        }
        if (!f_20899_) {
            noJumpDelay = 0;
        } else if (m_20096_() && noJumpDelay == 0) {
            m_6135_();
            noJumpDelay = 10;
        }
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    /** setJumping: the entity jumps from the ground in its living tick while this is set. */
    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    /** The server's thinking step of an entity that thinks for itself; a plain living entity has none. */
    protected void m_6140_() {
    }

    // ---- saving --------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        addAdditionalSaveData(tag);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128405_("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) {
                effects.add(instance.m_19555_(new CompoundTag()));
            }
            tag.m_128365_("ActiveEffects", effects);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        readAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9)) {
            attributes.m_22168_(tag.m_128437_("Attributes", 10));
        }
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (instance != null) {
                    activeEffects.put(instance.m_19544_(), instance);
                }
            }
        }
        if (tag.m_128425_("Health", 99)) {
            m_21153_(tag.m_128457_("Health"));
        }
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
        lastHurtByMobTimestamp = tag.m_128451_("HurtByTimestamp");
    }
}
