/*
 * Keeps one entity's death-effect state in its persistent data under a single compound tag, and
 * turns that state into per-frame animation values. observe and confirm record the state once when
 * the entity is seen dead; firstProjection and observe clear it again when it no longer applies.
 * frame derives the tick, jitter rate and dissolve amount from the stored start tick and seed.
 * admit caps how many calls per render frame may proceed, with the counter reset at the start of
 * each render tick. pose applies a sideways jitter from the same hash as frame.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilDeathVisuals {
    private static final String TAG = "goeticlegacy_nihil_visual_death";
    public static final int DURATION_TICKS = 12;
    private static final int MAX_RENDER_CALLS = 32;
    private static int renderCalls;

    private NihilDeathVisuals() {
    }

    /**
     * Does nothing unless the level's f_46443_ flag is set. It writes the tag only if absent, so
     * start and seed stay fixed for the whole death.
     */
    public static void confirm(LivingEntity entity) {
        if (!entity.m_9236_().f_46443_) {
            return;
        }
        CompoundTag parent = entity.getPersistentData();
        if (parent.m_128441_(TAG)) {
            return;
        }

        CompoundTag state = new CompoundTag();
        state.m_128379_("marked", NihilMarkVisuals.activeForDeath(entity));
        state.m_128379_("authorityKnown", NihilMarkVisuals.authorityKnown(entity));
        state.m_128405_("start", entity.f_19797_);
        state.m_128405_("seed", entity.m_20148_().hashCode());
        parent.m_128365_(TAG, state);
    }

    public static boolean latched(LivingEntity entity) {
        return entity.m_9236_().f_46443_ && entity.getPersistentData().m_128469_(TAG).m_128471_("marked");
    }

    /**
     * Drops a recorded state that is neither marked nor authorityKnown, so a later confirm can
     * record a fresh one. An absent tag reads as empty and is left alone.
     */
    public static void firstProjection(LivingEntity entity) {
        CompoundTag state = entity.getPersistentData().m_128469_(TAG);
        if (state.m_128456_() || state.m_128471_("marked") || state.m_128471_("authorityKnown")) {
            return;
        }
        entity.getPersistentData().m_128473_(TAG);
    }

    public static void observe(LivingEntity entity) {
        if (!entity.m_9236_().f_46443_) {
            return;
        }
        CompoundTag parent = entity.getPersistentData();
        // An entity that was seen dead but now has m_21224_ false and f_20919_ at most zero loses
        // its tag, so its next death starts a new record.
        if (!entity.m_21224_() && entity.f_20919_ <= 0) {
            if (parent.m_128469_(TAG).m_128471_("seenDead")) {
                parent.m_128473_(TAG);
            }
            return;
        }
        confirm(entity);
        CompoundTag data = parent.m_128469_(TAG);
        data.m_128379_("seenDead", true);
        parent.m_128365_(TAG, data);
    }

    public record Frame(boolean present, float tick, float burst, float dissolve, int seed) {
        public boolean finished() {
            return present && tick >= DURATION_TICKS;
        }
    }

    public static Frame frame(LivingEntity entity, float partial) {
        CompoundTag state = entity.getPersistentData().m_128469_(TAG);
        if (!state.m_128471_("marked")) {
            return new Frame(false, 0.0F, 0.0F, 0.0F, 0);
        }
        // Ticks since confirm plus the partial tick, clamped at zero.
        float age = Math.max(0.0F, entity.f_19797_ - state.m_128451_("start") + partial);
        int seed = state.m_128451_("seed");
        // step advances whenever age * 1.31 or age * 0.57 crosses a whole number; age 2 gives 2 +
        // 1 = 3. The hashed rate therefore changes at uneven intervals, and bits 8 to 15 of the
        // hash put it between 1.35 and 1.65.
        int step = (int) Math.floor(age * 1.31F) + (int) Math.floor(age * 0.57F);
        int noise = seed ^ step * 0x45D9F3B;
        noise ^= noise >>> 16;
        float rate = 1.35F + 0.30F * ((noise >>> 8) & 255) / 255.0F;
        // Dissolve stays 0 until age 1.2 and eases up to 1 at age 11.4. For example, age 6.3 gives
        // smooth(0.5) = 0.5.
        return new Frame(true, age, rate, smooth((age - 1.2F) / 10.2F), seed);
    }

    private static float smooth(float x) {
        x = Math.max(0.0F, Math.min(1.0F, x));
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Allows MAX_RENDER_CALLS calls per render frame across all entities. The entity whose call
     * exceeds the budget is marked suppressed and is refused for as long as its tag keeps that
     * flag.
     */
    public static boolean admit(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData().m_128469_(TAG);
        if (data.m_128471_("suppressed")) {
            return false;
        }
        if (++renderCalls <= MAX_RENDER_CALLS) {
            return true;
        }
        data.m_128379_("suppressed", true);
        entity.getPersistentData().m_128365_(TAG, data);
        return false;
    }

    public static void pose(PoseStack poses, LivingEntity entity, Frame frame) {
        // Uses the same step formula and hash as frame, but reads bits 0 to 7, mapped to [-1, 1]
        // (0 gives -1, 255 gives 1). That value is scaled by min(1, burst), m_20205_() and 0.11 to
        // give an x offset.
        float slot = (float) Math.floor(frame.tick() * 1.31F) + (float) Math.floor(frame.tick() * 0.57F);
        int hash = frame.seed() ^ (int) slot * 0x45D9F3B;
        hash ^= hash >>> 16;
        float uniform = (hash & 255) / 127.5F - 1.0F;
        poses.m_252880_(uniform * Math.min(1.0F, frame.burst()) * entity.m_20205_() * 0.11F, 0.0F, 0.0F);
    }

    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            renderCalls = 0;
        }
    }
}
