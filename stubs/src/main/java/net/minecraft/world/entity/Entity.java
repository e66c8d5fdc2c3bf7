// Stand-in for Minecraft's net.minecraft.world.entity.Entity (host type; only what the mod uses).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final RandomSource random = f_19796_;
    protected final SynchedEntityData f_19804_;
    protected final SynchedEntityData entityData;

    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double xo;
    public double yo;
    public double zo;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public double xOld;
    public double yOld;
    public double zOld;
    public float f_19859_;
    public float f_19860_;
    public float f_19787_;
    public float f_19867_;
    public float f_19789_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19794_;
    public boolean noPhysics;
    public boolean f_19811_;
    public int f_19797_;
    public int tickCount;
    public int f_19802_;
    public int invulnerableTime;
    private int syncedInvulnerableTime;

    private boolean onGround;
    private boolean inWater;
    private boolean inLava;
    private boolean invisible;
    private boolean silent;
    private java.util.Collection<ItemEntity> captureDrops;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean glowing;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private boolean addedToWorld;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private float maxUpStep = 0.6F;
    private boolean canUpdate = true;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.entityData = this.f_19804_;
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        // As in the game, the eye height is taken once the synched data is defined.
        this.eyeHeight = m_6431_(Pose.STANDING, dimensions);
        this.gatherCapabilities();
    }

    // ---- identity -------------------------------------------------------------------------

    public EntityType<?> m_6095_() {
        return type;
    }

    public EntityType<?> getType() {
        return m_6095_();
    }

    public int m_19879_() {
        return id;
    }

    /** The id a client's copy of an entity takes from the server's (the client's own player: from the login). */
    public void m_20234_(int id) {
        this.id = id;
    }

    public int getId() {
        return m_19879_();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public String m_20149_() {
        return uuid.toString();
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public void setUUID(UUID uuid) {
        m_20084_(uuid);
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    protected void m_284535_(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public MinecraftServer getServer() {
        return m_20194_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public RandomSource getRandom() {
        return m_217043_();
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    public DamageSources damageSources() {
        return m_269291_();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public Set<String> getTags() {
        return m_19880_();
    }

    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    // ---- position, motion, rotation ------------------------------------------------------

    public double m_20185_() {
        return x;
    }

    public double getX() {
        return m_20185_();
    }

    public double m_20186_() {
        return y;
    }

    public double getY() {
        return m_20186_();
    }

    public double m_20189_() {
        return z;
    }

    public double getZ() {
        return m_20189_();
    }

    public double m_20165_(double scale) {
        return x + bb.m_82362_() * scale;
    }

    public double m_20208_(double scale) {
        return m_20165_((2.0D * f_19796_.m_188500_() - 1.0D) * scale);
    }

    public double m_20227_(double scale) {
        return y + dimensions.f_20378_ * scale;
    }

    public double m_20187_() {
        return m_20227_(f_19796_.m_188500_());
    }

    public double m_20246_(double scale) {
        return z + bb.m_82385_() * scale;
    }

    public double m_20262_(double scale) {
        return m_20246_((2.0D * f_19796_.m_188500_() - 1.0D) * scale);
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public double getEyeY() {
        return m_20188_();
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public int m_146904_() {
        return m_20183_().m_123342_();
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 position() {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    protected BlockPos m_20099_() {
        return BlockPos.m_274561_(x, bb.f_82289_ - 0.5000001D, z);
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(m_20183_());
    }

    public Vec3 getPosition(float partialTick) {
        return m_20318_(partialTick);
    }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick,
                f_19856_ + (z - f_19856_) * partialTick);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public Vec3 m_20299_(float partialTick) {
        double px = f_19854_ + (x - f_19854_) * partialTick;
        double py = f_19855_ + (y - f_19855_) * partialTick + eyeHeight;
        double pz = f_19856_ + (z - f_19856_) * partialTick;
        return new Vec3(px, py, pz);
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(m_142242_());
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    public void m_20343_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_20248_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = this.yRot;
        f_19860_ = this.xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_20219_(Vec3 pos) {
        m_20248_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_20035_(BlockPos pos, float yRot, float xRot) {
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, xRot);
    }

    public void m_20248_(double x, double y, double z) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = xo = xOld = x;
        f_19855_ = f_19791_ = yo = yOld = y;
        f_19856_ = f_19792_ = zo = zOld = z;
    }

    /**
     * Moves the entity on either side and leaves passengers behind; Minecraft moves it only in a
     * server level and carries its passengers along.
     */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpTo(x, y, z, yRot, xRot, steps, teleport);
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
    }

    protected void m_19915_(float yRot, float xRot) {
        m_146922_(yRot % 360.0F);
        m_146926_(xRot % 360.0F);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void m_20334_(double dx, double dy, double dz) {
        m_20256_(new Vec3(dx, dy, dz));
    }

    /** Adds the input (at most length 1), scaled by the speed and turned to the entity's facing, to its motion. */
    public void m_19920_(float speed, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7D) {
            return;
        }
        Vec3 push = (length > 1.0D ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(yRot * (Math.PI / 180.0D));
        double cos = Math.cos(yRot * (Math.PI / 180.0D));
        m_20256_(deltaMovement.m_82520_(push.f_82479_ * cos - push.f_82481_ * sin, push.f_82480_,
                push.f_82481_ * cos + push.f_82479_ * sin));
    }

    public void m_5997_(double dx, double dy, double dz) {
        m_20256_(deltaMovement.m_82520_(dx, dy, dz));
        f_19812_ = true;
    }

    /**
     * Moves by the movement as far as the collision shapes of the blocks in the way let it (up or
     * down first, then the longer horizontal axis); without physics it moves the full amount. A
     * stopped axis loses its speed, and a downward move that is stopped puts the entity on the ground.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        // Unlike Minecraft, there is no stepping up by maxUpStep, no entity or world border
        // collisions, no stuck speed and no block speed factor.
        if (f_19794_ || noPhysics) {
            m_6034_(x + movement.f_82479_, y + movement.f_82480_, z + movement.f_82481_);
            return;
        }
        List<AABB> obstacles = new ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.m_186434_(this, bb.m_82369_(movement))) {
            obstacles.addAll(shape.m_83299_());
        }
        AABB box = bb;
        double dy = clip(obstacles, box, movement.f_82480_, 1);
        box = box.m_82386_(0.0D, dy, 0.0D);
        boolean xFirst = Math.abs(movement.f_82479_) >= Math.abs(movement.f_82481_);
        double dx = xFirst ? clip(obstacles, box, movement.f_82479_, 0) : 0.0D;
        box = box.m_82386_(dx, 0.0D, 0.0D);
        double dz = clip(obstacles, box, movement.f_82481_, 2);
        box = box.m_82386_(0.0D, 0.0D, dz);
        if (!xFirst) {
            dx = clip(obstacles, box, movement.f_82479_, 0);
        }
        if (dx * dx + dy * dy + dz * dz > 1.0E-7D) {
            m_6034_(x + dx, y + dy, z + dz);
        }
        boolean xStopped = dx != movement.f_82479_;
        boolean zStopped = dz != movement.f_82481_;
        f_19862_ = xStopped || zStopped;
        f_19863_ = dy != movement.f_82480_;
        onGround = f_19863_ && movement.f_82480_ < 0.0D;
        checkFallDamage(dy, onGround);
        Vec3 motion = deltaMovement;
        // A vertical stop always zeroes the y motion here; in Minecraft the block below decides,
        // so a slime block bounces.
        if (f_19862_ || f_19863_) {
            m_20334_(xStopped ? 0.0D : motion.f_82479_, f_19863_ ? 0.0D : motion.f_82480_, zStopped ? 0.0D : motion.f_82481_);
        }
    }

    /**
     * After a move: on the ground a fall lands (causeFallDamage, multiplier 1, a fall damage source) and the fall
     * distance resets; in the air a move down adds to it.
     */
    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (f_19789_ > 0.0F) {
                // Calls causeFallDamage itself with multiplier 1; in Minecraft the landed-on
                // block's fallOn decides, so hay bales and slime blocks change the damage.
                causeFallDamage(f_19789_, 1.0F, m_269291_().m_268989_());
            }
            m_183634_();
        } else if (dy < 0.0D) {
            f_19789_ -= (float) dy;
        }
    }

    /** How far the box may move along the axis (0 x, 1 y, 2 z) before it meets one of the obstacles. */
    private static double clip(List<AABB> obstacles, AABB box, double distance, int axis) {
        for (AABB obstacle : obstacles) {
            if (Math.abs(distance) < 1.0E-7D) {
                return 0.0D;
            }
            boolean overlapX = axis == 0 || obstacle.maxX > box.minX && obstacle.minX < box.maxX;
            boolean overlapY = axis == 1 || obstacle.maxY > box.minY && obstacle.minY < box.maxY;
            boolean overlapZ = axis == 2 || obstacle.maxZ > box.minZ && obstacle.minZ < box.maxZ;
            if (!overlapX || !overlapY || !overlapZ) {
                continue;
            }
            double boxMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double boxMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double obstacleMin = axis == 0 ? obstacle.minX : axis == 1 ? obstacle.minY : obstacle.minZ;
            double obstacleMax = axis == 0 ? obstacle.maxX : axis == 1 ? obstacle.maxY : obstacle.maxZ;
            if (distance > 0.0D && obstacleMin >= boxMax - 1.0E-7D) {
                distance = Math.min(distance, obstacleMin - boxMax);
            } else if (distance < 0.0D && obstacleMax <= boxMin + 1.0E-7D) {
                distance = Math.max(distance, obstacleMax - boxMin);
            }
        }
        return distance;
    }

    public void move(MoverType type, Vec3 movement) {
        m_6478_(type, movement);
    }

    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public float m_146909_() {
        return xRot;
    }

    public float getXRot() {
        return m_146909_();
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partialTick;
    }

    public float m_5686_(float partialTick) {
        return partialTick == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partialTick;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    public void m_19884_(double yaw, double pitch) {
        float dx = (float) pitch * 0.15F;
        float dy = (float) yaw * 0.15F;
        m_146926_(Math.max(-90.0F, Math.min(90.0F, xRot + dx)));
        m_146922_(yRot + dy);
        f_19860_ = Math.max(-90.0F, Math.min(90.0F, f_19860_ + dx));
        f_19859_ += dy;
    }

    public Vec3 m_20154_() {
        return m_20171_(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    public Vec3 m_20252_(float partialTick) {
        return m_20171_(m_5686_(partialTick), m_5675_(partialTick));
    }

    public Vec3 getViewVector(float partialTick) {
        return m_20252_(partialTick);
    }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -yRot * ((float) Math.PI / 180.0F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    // ---- size and bounds -----------------------------------------------------------------

    public AABB m_20191_() {
        return bb;
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    public void m_20011_(AABB bb) {
        this.bb = bb;
    }

    protected AABB m_142242_() {
        return dimensions.m_20384_(x, y, z);
    }

    public AABB m_6921_() {
        return getBoundingBoxForCulling();
    }

    public AABB getBoundingBoxForCulling() {
        return m_20191_();
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public void m_6210_() {
        // No Forge EntityEvent.Size is posted here, so listeners cannot change the size or eye
        // height as they can in Minecraft with Forge.
        dimensions = m_6972_(pose);
        eyeHeight = m_6431_(pose, dimensions);
        m_20011_(m_142242_());
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public float getBbHeight() {
        return m_20206_();
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public float m_6143_() {
        return 0.0F;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** maxUpStep: how high the entity steps up without jumping. */
    public float m_274421_() {
        return maxUpStep;
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    public boolean m_6000_(double camX, double camY, double camZ) {
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        return m_6783_(dx * dx + dy * dy + dz * dz);
    }

    public boolean m_6783_(double distanceSqr) {
        double size = m_20191_().m_82309_();
        if (Double.isNaN(size)) {
            size = 1.0D;
        }
        // No view scale: Minecraft also multiplies by the entity distance setting.
        size *= 64.0D;
        return distanceSqr < size * size;
    }

    // ---- distances -----------------------------------------------------------------------

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 from = m_20299_(partialTick);
        Vec3 to = from.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        return m_19907_(distance, partialTick, fluids);
    }

    // ---- flags and status ----------------------------------------------------------------

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean onGround() {
        return m_20096_();
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20069_() {
        return inWater;
    }

    public boolean m_20071_() {
        return inWater;
    }

    public boolean m_20072_() {
        return inWater;
    }

    public boolean m_20077_() {
        return inLava;
    }

    /** Whether the fluid at the eyes (its surface above them) is in the tag. */
    public boolean m_204029_(TagKey<Fluid> fluid) {
        // Worked out on each call; Minecraft reads the fluids its base tick stored at the eyes.
        double eyeY = m_20188_() - 0.11111111F;
        BlockPos pos = BlockPos.m_274561_(m_20185_(), eyeY, m_20189_());
        net.minecraft.world.level.material.FluidState state = m_9236_().m_6425_(pos);
        return pos.m_123342_() + state.m_76155_(m_9236_(), pos) > eyeY && state.m_205070_(fluid);
    }

    public boolean isInFluidType() {
        return inWater || inLava;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20067_() {
        return silent;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        m_20242_(noGravity);
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public boolean isShiftKeyDown() {
        return m_6144_();
    }

    /** Host: the sneak key state, as the player's input sets it. */
    public void m_20260_(boolean keyDown) {
        this.shiftKeyDown = keyDown;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public boolean m_5825_() {
        return type.m_20672_();
    }

    public boolean m_6060_() {
        // Only the local fire ticks count; on a client Minecraft also reads the synched on-fire
        // flag.
        return !m_5825_() && remainingFireTicks > 0;
    }

    public int m_20094_() {
        return remainingFireTicks;
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void m_20254_(int seconds) {
        // No fire protection reduction; Minecraft lowers the ticks for living entities by their
        // fire protection.
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) {
            m_7311_(ticks);
        }
    }

    public void setSecondsOnFire(int seconds) {
        m_20254_(seconds);
    }

    public void m_20095_() {
        m_7311_(0);
    }

    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        return isPickable();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean m_6094_() {
        return isPushable();
    }

    public boolean isPushable() {
        return false;
    }

    public boolean m_6097_() {
        return isAttackable();
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_271807_() {
        // Minecraft also requires the entity to be alive.
        return m_6087_();
    }

    public boolean m_6052_() {
        return false;
    }

    public boolean m_6072_() {
        return true;
    }

    public boolean m_142391_() {
        // Minecraft also skips passengers and a vehicle carrying exactly one player.
        return removalReason == null || removalReason.m_146966_();
    }

    public boolean m_7313_(Entity attacker) {
        return false;
    }

    public boolean m_6109_() {
        return level != null && !level.f_46443_;
    }

    public boolean isControlledByLocalInstance() {
        return m_6109_();
    }

    public void canUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public boolean canUpdate() {
        return canUpdate;
    }

    public boolean m_20310_(int permissionLevel) {
        return false;
    }

    protected MovementEmission m_142319_() {
        return MovementEmission.ALL;
    }

    // ---- names ---------------------------------------------------------------------------

    public Component m_5446_() {
        return customName != null ? customName : m_5677_();
    }

    public Component getName() {
        return m_5446_();
    }

    protected Component m_5677_() {
        return type.m_20676_();
    }

    public Component m_7755_() {
        // The plain name here; Minecraft formats it for the team and adds a hover event and the
        // UUID as insertion text.
        return m_5446_();
    }

    public Component getDisplayName() {
        return m_7755_();
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public Component m_7770_() {
        return customName;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public void m_213846_(Component message) {
    }

    /**
     * Ignored here; Minecraft sends the event to the level at the entity's position, where
     * listeners such as sculk sensors pick it up.
     */
    public void m_146850_(GameEvent event) {
    }

    public void gameEvent(GameEvent event) {
        m_146850_(event);
    }

    public Team m_5647_() {
        // Always null, so no entity is allied to another here; Minecraft looks up the scoreboard
        // team by name.
        return null;
    }

    public boolean m_7307_(Entity other) {
        return isAlliedTo(other);
    }

    public boolean isAlliedTo(Entity other) {
        return m_20031_(other.m_5647_());
    }

    public boolean m_20031_(Team team) {
        Team own = m_5647_();
        return own != null && own == team;
    }

    // ---- sound ---------------------------------------------------------------------------

    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    public SoundSource getSoundSource() {
        return m_5720_();
    }

    /** playSound: unless silent, the sound plays at the entity for those around it (the level's sound, none excluded). */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!m_20067_()) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        m_5496_(sound, volume, pitch);
    }

    // ---- damage --------------------------------------------------------------------------

    /** isInvulnerableTo: removed or invulnerable, or the damage is fire (the is_fire tag) and it is fire-immune. */
    public boolean m_6673_(DamageSource source) {
        // Invulnerability holds against every source here; in Minecraft sources tagged
        // bypasses_invulnerability and creative players get through.
        return m_213877_() || invulnerable || source.m_269533_(DamageTypeTags.f_268745_) && m_5825_();
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return hurt(source, amount);
    }

    public boolean hurt(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        m_5834_();
        return false;
    }

    protected void m_5834_() {
        f_19864_ = true;
    }

    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Passengers take nothing here; Minecraft passes the fall on to each passenger.
        return false;
    }

    // ---- interaction ---------------------------------------------------------------------

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** interactAt: a right-click at the point of the entity (relative to its position). */
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_6123_(Player player) {
    }

    /**
     * Does nothing here; in Minecraft two touching entities push each other apart unless they ride
     * together or one has no physics.
     */
    public void m_7334_(Entity other) {
    }

    protected void m_7324_(Entity other) {
        other.m_7334_(this);
    }

    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {
    }

    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {
    }

    public void m_7822_(byte eventId) {
    }

    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !m_20365_(other);
    }

    public ItemEntity m_19983_(ItemStack stack) {
        return m_5552_(stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return m_19983_(stack);
    }

    /** The item entity is added to the level, or (Forge) to the drops being captured. */
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) {
            return null;
        }
        // No default pickup delay is set; in Minecraft a drop waits 10 ticks before it can be
        // picked up.
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        if (captureDrops != null) captureDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    /** Forge: the drops being captured, or null while none are. */
    public java.util.Collection<ItemEntity> captureDrops() {
        return captureDrops;
    }

    /** Forge: captures drops into the given collection from now on (null stops); returns the previous one. */
    public java.util.Collection<ItemEntity> captureDrops(java.util.Collection<ItemEntity> value) {
        java.util.Collection<ItemEntity> previous = captureDrops;
        captureDrops = value;
        return previous;
    }

    // ---- riding --------------------------------------------------------------------------

    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public Stream<Entity> m_20199_() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::m_20199_));
    }

    public boolean m_20365_(Entity other) {
        return m_20201_() == other.m_20201_();
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) {
            return false;
        }
        for (Entity e = vehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        // Unlike Minecraft, besides force only the vehicle's room is checked (not the rider's
        // sneaking or boarding cooldown), the pose is not reset to standing and no riding trigger
        // fires.
        if (!force && !vehicle.m_7310_(this)) {
            return false;
        }
        // Forge: a cancelled EntityMountEvent keeps the entity off.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, true))) {
            return false;
        }
        if (m_20159_()) {
            m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    /** Stops riding, unless Forge's EntityMountEvent (dismounting) is cancelled. */
    public void m_8127_() {
        if (vehicle != null && !net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, false))) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.m_8127_();
        }
    }

    public double m_6048_() {
        return dimensions.f_20378_ * 0.75D;
    }

    public double m_6049_() {
        return 0.0D;
    }

    // ---- removal -------------------------------------------------------------------------

    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** Host: the entity is no longer removed (a player that changed dimension, back in a level). */
    public void unsetRemoved() {
        removalReason = null;
    }

    public void m_142687_(RemovalReason reason) {
        remove(reason);
    }

    public void remove(RemovalReason reason) {
        m_142467_(reason);
    }

    public void m_142467_(RemovalReason reason) {
        boolean leaving = removalReason == null && addedToWorld;
        if (removalReason == null) {
            removalReason = reason;
        }
        // Judged by the new reason even when an earlier one stays stored; Minecraft judges by the
        // stored reason.
        if (reason.m_146965_()) {
            m_8127_();
            invalidateCaps();
        }
        m_20153_();
        // The level lets go of the entity (killed, discarded, unloaded, changing dimension; on
        // either side) and Forge posts that it left.
        if (leaving) {
            onRemovedFromWorld();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.EntityLeaveLevelEvent(this, m_9236_()));
        }
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void discard() {
        m_146870_();
    }

    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    public void onAddedToWorld() {
        addedToWorld = true;
    }

    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    // ---- ticking -------------------------------------------------------------------------

    public void m_8119_() {
        tick();
    }

    public void tick() {
        m_6075_();
    }

    /**
     * Unlike Minecraft, there is no void damage, portal, swimming or freezing handling here, and
     * the old positions and tick count are updated here rather than by the level before the tick.
     */
    public void m_6075_() {
        f_19790_ = f_19854_ = xOld = xo = x;
        f_19791_ = f_19855_ = yOld = yo = y;
        f_19792_ = f_19856_ = zOld = zo = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19787_ = f_19867_;
        f_19797_++;
        tickCount = f_19797_;
        syncInvulnerableTime();
        updateInFluids();
        if (inWater) {
            m_183634_();
            m_20095_();
        }
        burn();
        checkInsideBlocks();
    }

    /**
     * A burning entity takes on_fire damage once a second (not in lava) until its fire ticks run out; a
     * fire-immune one loses them four at a time. In lava it is set burning for 15 seconds and hurt by lava,
     * unless it is fire-immune.
     */
    private void burn() {
        // Fire counts down and hurts on both sides here; Minecraft clears it on the client and
        // burns only on the server.
        if (remainingFireTicks > 0) {
            if (m_5825_()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0 && !inLava) {
                    m_6469_(m_269291_().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
        if (inLava && !m_5825_()) {
            m_20254_(15);
            // Fall distance is not halved in lava here, as Minecraft does each tick.
            m_6469_(m_269291_().lava(), 4.0F);
        }
    }

    /** The blocks its box is in act on it (their entityInside: fire burns it), as the game's moves check them. */
    private void checkInsideBlocks() {
        AABB box = m_20191_().m_82406_(1.0E-7D);
        for (BlockPos pos : BlockPos.m_121976_(net.minecraft.util.Mth.m_14107_(box.minX), net.minecraft.util.Mth.m_14107_(box.minY),
                net.minecraft.util.Mth.m_14107_(box.minZ), net.minecraft.util.Mth.m_14107_(box.maxX),
                net.minecraft.util.Mth.m_14107_(box.maxY), net.minecraft.util.Mth.m_14107_(box.maxZ))) {
            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            state.m_60734_().m_7892_(state, level, pos, this);
        }
    }

    /** In water or lava: that fluid in a block the box (shrunk by 0.001) reaches, risen to the box's bottom. */
    private void updateInFluids() {
        // Only sets the flags: no current pushes the entity, as the fluid's flow does in
        // Minecraft.
        AABB box = m_20191_().m_82406_(0.001D);
        inWater = inLava = false;
        for (BlockPos pos : BlockPos.m_121976_(net.minecraft.util.Mth.m_14107_(box.minX), net.minecraft.util.Mth.m_14107_(box.minY),
                net.minecraft.util.Mth.m_14107_(box.minZ), net.minecraft.util.Mth.m_14165_(box.maxX) - 1,
                net.minecraft.util.Mth.m_14165_(box.maxY) - 1, net.minecraft.util.Mth.m_14165_(box.maxZ) - 1)) {
            net.minecraft.world.level.material.FluidState fluid = level.m_6425_(pos);
            if (pos.m_123342_() + fluid.m_76155_(level, pos) >= box.minY) {
                inWater |= fluid.m_192917_(net.minecraft.world.level.material.Fluids.f_76193_);
                inLava |= fluid.m_192917_(net.minecraft.world.level.material.Fluids.f_76195_);
            }
        }
    }

    // invulnerableTime and f_19802_ are one field under two names: the one written last wins.
    void syncInvulnerableTime() {
        if (invulnerableTime != syncedInvulnerableTime) {
            f_19802_ = invulnerableTime;
        }
        invulnerableTime = syncedInvulnerableTime = f_19802_;
    }

    // ---- synched data --------------------------------------------------------------------

    protected void m_8097_() {
        defineSynchedData();
    }

    protected void defineSynchedData() {
    }

    public void m_7350_(EntityDataAccessor<?> accessor) {
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        m_7350_(accessor);
    }

    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    // ---- networking ----------------------------------------------------------------------

    /** getAddEntityPacket: what a client is sent to make its copy of this entity. */
    public Packet<ClientGamePacketListener> m_5654_() {
        // A default here; in Minecraft each entity class must supply its own packet.
        return new ClientboundAddEntityPacket(this);
    }

    /** recreateFromPacket: a client's new copy takes the server entity's id, UUID, place, facing and motion. */
    public void m_141965_(ClientboundAddEntityPacket packet) {
        m_20234_(packet.id());
        m_20084_(packet.uuid());
        m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        m_6001_(packet.motion().f_82479_, packet.motion().f_82480_, packet.motion().f_82481_);
    }

    /** lerpMotion: the motion a client is told. */
    public void m_6001_(double dx, double dy, double dz) {
        m_20334_(dx, dy, dz);
    }

    // ---- saving --------------------------------------------------------------------------

    protected void m_7378_(CompoundTag tag) {
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
        addAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public boolean m_20223_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) {
            return false;
        }
        String id = m_20078_();
        if (id == null) {
            return false;
        }
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    protected final String m_20078_() {
        return !type.m_20584_() || EntityType.m_20613_(type) == null ? null
                : EntityType.m_20613_(type).toString();
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        // Air, portal cooldown, frozen ticks and passengers are not saved here, unlike Minecraft.
        tag.m_128365_("Pos", m_20063_(x, y, z));
        tag.m_128365_("Motion", m_20063_(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) {
            // Saved as plain text and read back as a literal; Minecraft stores JSON text, so
            // styling survives.
            tag.m_128359_("CustomName", customName.getString());
        }
        if (customNameVisible) {
            tag.m_128379_("CustomNameVisible", true);
        }
        if (silent) {
            tag.m_128379_("Silent", true);
        }
        if (noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        if (glowing) {
            tag.m_128379_("Glowing", true);
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                list.add(StringTag.m_129297_(t));
            }
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        tag.m_128365_("ForgeCaps", serializeCaps());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        if (pos.size() == 3) {
            m_20248_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        }
        if (motion.size() == 3) {
            // Motion is taken as saved; Minecraft zeroes any component above 10 and rejects a
            // position that is not finite.
            m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        if (rotation.size() == 2) {
            m_146922_(rotation.m_128775_(0));
            m_146926_(rotation.m_128775_(1));
            f_19859_ = yRot;
            f_19860_ = xRot;
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        customName = tag.m_128425_("CustomName", 8) ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        tags.clear();
        ListTag tagList = tag.m_128437_("Tags", 8);
        for (int i = 0; i < tagList.size(); i++) {
            tags.add(tagList.m_128778_(i));
        }
        if (tag.m_128425_("ForgeData", 10)) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        if (tag.m_128425_("ForgeCaps", 10)) {
            deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
        m_7378_(tag);
    }

    protected ListTag m_20063_(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            list.add(DoubleTag.m_128500_(v));
        }
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_20149_() + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum MovementEmission {
        NONE,
        SOUNDS,
        EVENTS,
        ALL
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return destroy;
        }

        public boolean m_146966_() {
            return save;
        }
    }
}
