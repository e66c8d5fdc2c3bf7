// Stand-in for Minecraft's net.minecraft.world.entity.Mob (host type; only what the mod uses).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected MoveControl f_21342_;
    protected MoveControl moveControl;
    private final MoveControl defaultMoveControl;
    protected LookControl f_21365_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    protected int xpReward;
    private final Sensing sensing;
    private final BodyRotationControl bodyRotationControl;
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
            EquipmentSlot.HEAD};
    private static final EquipmentSlot[] HAND_SLOTS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    private static final float DEFAULT_DROP_CHANCE = 0.085F;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.defaultMoveControl = new MoveControl(this);
        this.f_21342_ = defaultMoveControl;
        this.moveControl = defaultMoveControl;
        this.f_21365_ = new LookControl(this);
        this.f_21344_ = m_6037_(level);
        this.sensing = new Sensing(this);
        this.bodyRotationControl = m_7560_();
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    /**
     * The server's thinking step: the target and goal selectors pick and run their goals, then the
     * navigation follows its path and the move control turns the wanted position into walking.
     */
    @Override
    protected void m_6140_() {
        // Minecraft's step also ticks sensing, the look control and the jump control, and runs the
        // custom server step. This stub ticks none of these.
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_21566_().m_8126_();
    }

    /** A mob without AI neither thinks nor moves by itself. */
    @Override
    public boolean m_6109_() {
        return super.m_6109_() && !noAi;
    }

    /** A mob walks forward at the speed it is given. */
    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return m_21552_();
    }

    protected void m_8099_() {
        registerGoals();
    }

    protected void registerGoals() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this);
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public LookControl getLookControl() {
        return m_21563_();
    }

    // f_21342_ and moveControl are one field under two names: whichever a subclass replaced is the one in use.
    public MoveControl m_21566_() {
        return f_21342_ != defaultMoveControl ? f_21342_ : moveControl;
    }

    public MoveControl getMoveControl() {
        return m_21566_();
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public PathNavigation getNavigation() {
        return m_21573_();
    }

    public Sensing m_21574_() {
        return sensing;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public LivingEntity getTarget() {
        return m_5448_();
    }

    /** setTarget: Forge's change-target event may cancel the change or give another target. */
    public void m_6710_(LivingEntity target) {
        var event = net.minecraftforge.common.ForgeHooks.onLivingChangeTarget(this, target,
                net.minecraftforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!event.isCanceled()) {
            this.target = event.getNewTarget();
        }
    }

    public void setTarget(LivingEntity target) {
        m_6710_(target);
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21532_() {
        return persistenceRequired;
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void setPersistenceRequired() {
        m_21530_();
    }

    public boolean m_5545_(net.minecraft.world.level.LevelAccessor level, MobSpawnType spawnType) {
        return true;
    }

    /**
     * Empty in this stub. Minecraft's version may give the mob random armor, with odds that rise
     * with the difficulty.
     */
    protected void m_213946_(net.minecraft.util.RandomSource random, DifficultyInstance difficulty) {
    }

    public void m_21391_(Entity target, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        double dy = (target instanceof LivingEntity living ? living.m_20188_() : target.m_20186_() + target.m_20206_() / 2.0D)
                - m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, horizontal) * (180.0D / Math.PI)));
        m_146926_(rotlerp(m_146909_(), pitch, maxXRotIncrease));
        m_146922_(rotlerp(m_146908_(), yaw, maxYRotIncrease));
    }

    private static float rotlerp(float current, float target, float maxChange) {
        float delta = target - current;
        delta %= 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return current + Math.max(-maxChange, Math.min(maxChange, delta));
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /**
     * dropCustomDeathLoot: each piece of equipment drops (and leaves its slot) when a roll less the looting
     * level's hundredths is below its drop chance (not one with the curse of vanishing); only a chance over 1 (a
     * sure drop) needs no recent hit by a player, and a piece dropped by chance comes off worn by a random amount.
     */
    @Override
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean recentlyHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            float chance = dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE);
            boolean sure = chance > 1.0F;
            if (stack.m_41619_() || !(recentlyHit || sure) || net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(
                    net.minecraft.world.item.enchantment.Enchantments.f_44963_, stack) > 0
                    || Math.max(m_217043_().m_188501_() - looting * 0.01F, 0.0F) >= chance) {
                continue;
            }
            if (!sure && stack.m_41763_()) {
                int max = stack.m_41776_();
                stack.m_41721_(max - m_217043_().m_188503_(1 + m_217043_().m_188503_(Math.max(max - 3, 1))));
            }
            m_19983_(stack);
            m_8061_(slot, ItemStack.f_41583_);
        }
    }

    /** getExperienceReward: the mob's experience reward. */
    @Override
    public int m_213860_() {
        // Minecraft adds a random bonus for each equipped piece that is not a sure drop, when the
        // base reward is above zero. This stub returns the base reward unchanged.
        return f_21364_;
    }

    public int m_8085_() {
        return 75;
    }

    public int m_8132_() {
        return 40;
    }

    /**
     * Returns the group data untouched. Minecraft's version also adds a random follow-range bonus
     * and may make the mob left-handed.
     */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                  SpawnGroupData groupData, CompoundTag dataTag) {
        return groupData;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Minecraft first handles a lead held by the player, and lead, name-tag and spawn-egg use.
        // This stub goes straight to m_6071_.
        if (!m_6084_()) {
            return InteractionResult.PASS;
        }
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Only the attack-damage attribute counts here. Minecraft also adds enchantment damage, attack
     * knockback and fire aspect, and can disable a player's shield.
     */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) {
            m_21335_(target);
        }
        return hurt;
    }

    /**
     * convertTo: a new mob of the type takes this one's place (its position and turn, custom name, AI,
     * persistence and invulnerability; with keepEquipment its loot pick-up and its equipment, which leaves this
     * one, with the drop chances), joins the level, and this one is discarded. Null when this one
     * is removed or the type makes no mob.
     */
    public <T extends Mob> T m_21406_(EntityType<T> type, boolean keepEquipment) {
        // Minecraft also carries over whether the mob is a baby; this stub does not.
        if (m_213877_()) {
            return null;
        }
        T mob = type.m_20615_(m_9236_());
        if (mob == null) {
            return null;
        }
        mob.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_());
        if (m_8077_()) {
            mob.m_6593_(m_7770_());
            mob.m_20340_(m_20145_());
        }
        mob.m_21557_(noAi);
        if (persistenceRequired) {
            mob.m_21530_();
        }
        mob.m_20331_(m_20147_());
        if (keepEquipment) {
            mob.m_21553_(canPickUpLoot);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = m_6844_(slot);
                if (!stack.m_41619_()) {
                    mob.m_8061_(slot, stack.m_41777_());
                    mob.m_21409_(slot, dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE));
                    stack.m_41764_(0);
                }
            }
        }
        m_9236_().m_7967_(mob);
        m_146870_();
        return mob;
    }

    /**
     * Minecraft also writes LeftHanded, Leash and DeathLootTable entries; this stub writes none of
     * them.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128365_("ArmorItems", saveItems(ARMOR_SLOTS));
        tag.m_128365_("HandItems", saveItems(HAND_SLOTS));
        tag.m_128365_("ArmorDropChances", saveChances(ARMOR_SLOTS));
        tag.m_128365_("HandDropChances", saveChances(HAND_SLOTS));
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) {
            tag.m_128379_("NoAI", true);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128425_("CanPickUpLoot", 1)) {
            canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        }
        loadItems(tag, "ArmorItems", ARMOR_SLOTS);
        loadItems(tag, "HandItems", HAND_SLOTS);
        loadChances(tag, "ArmorDropChances", ARMOR_SLOTS);
        loadChances(tag, "HandDropChances", HAND_SLOTS);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }

    private ListTag saveItems(EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) {
            CompoundTag itemTag = new CompoundTag();
            ItemStack stack = m_6844_(slot);
            if (!stack.m_41619_()) {
                stack.m_41739_(itemTag);
            }
            list.add(itemTag);
        }
        return list;
    }

    private ListTag saveChances(EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) {
            list.add(FloatTag.m_128566_(dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE)));
        }
        return list;
    }

    private void loadItems(CompoundTag tag, String key, EquipmentSlot[] slots) {
        if (tag.m_128425_(key, 9)) {
            ListTag list = tag.m_128437_(key, 10);
            for (int i = 0; i < slots.length && i < list.size(); i++) {
                m_8061_(slots[i], ItemStack.m_41712_(list.m_128728_(i)));
            }
        }
    }

    private void loadChances(CompoundTag tag, String key, EquipmentSlot[] slots) {
        if (tag.m_128425_(key, 9)) {
            ListTag list = tag.m_128437_(key, 5);
            for (int i = 0; i < slots.length && i < list.size(); i++) {
                dropChances.put(slots[i], list.m_128775_(i));
            }
        }
    }
}
