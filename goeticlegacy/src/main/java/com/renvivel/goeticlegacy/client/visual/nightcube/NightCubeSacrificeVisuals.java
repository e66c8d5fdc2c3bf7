/*
 * Drives client-side Night Cube sacrifice visuals at dark altars, with at most one instance per
 * altar position. Packets reach receive, which filters and deduplicates START by operation id and
 * applies heartbeat, commit and cancel only to the matching instance. The client tick then checks
 * each instance against the altar's first slot, advances its fragments, plays sounds at fixed ages
 * and drops it once it ends. All state is static and tied to one client level, and it is wiped
 * whenever that level changes. The query methods report whether an altar or pedestal stack is
 * currently taken over by an instance.
 */
package com.renvivel.goeticlegacy.client.visual.nightcube;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeTiming;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSacrificeVisual;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NightCubeSacrificeVisuals {
    /**
     * Insertion-ordered map keyed by altar position, so a new START at the same altar replaces the
     * old entry instead of adding a second one.
     */
    private static final Map<BlockPos, Instance> INSTANCES = new LinkedHashMap<>();
    /**
     * Operation id to the client tick it was accepted at, so a repeated START is ignored.
     * Insertion order lets the oldest id be evicted first.
     */
    private static final Map<UUID, Long> CONSUMED = new LinkedHashMap<>();
    private static ClientLevel owner;

    private NightCubeSacrificeVisuals() {
    }

    static Collection<Instance> instances() {
        return INSTANCES.values();
    }

    /**
     * Any change of level, including to null, retires and clears everything before owner is
     * updated, so no instance outlives the level it was built for.
     */
    private static void world(ClientLevel level) {
        if (owner != level) {
            INSTANCES.values().forEach(NightCubeSacrificeVisuals::retire);
            INSTANCES.clear();
            CONSUMED.clear();
            owner = level;
            NightCubeSacrificeWorldRenderer.clearCapture();
        }
    }

    public static void receive(PacketNightCubeSacrificeVisual packet) {
        var minecraft = Minecraft.m_91087_();
        world(minecraft.f_91073_);
        // A packet for another dimension, or one that arrives with no level or player, is dropped
        // after the reset above.
        if (owner == null || minecraft.f_91074_ == null || !owner.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        long now = owner.m_46467_();
        Instance current = INSTANCES.get(packet.altar());
        if (packet.kind() == PacketNightCubeSacrificeVisual.Kind.START) {
            // START is rejected for a reused id, for 32 live instances, for an altar more than 64
            // blocks away (squared distance against 64*64), for an unloaded altar chunk, for a
            // cube that is not a NightCubeItem, or for a packet over 20 ticks older than the
            // client's game time.
            if (CONSUMED.containsKey(packet.operationId())
                    || INSTANCES.size() >= 32
                    || minecraft.f_91074_.m_20238_(packet.altar().m_252807_()) > 64D * 64D
                    || !owner.m_46805_(packet.altar())
                    || !(packet.cube().m_41720_() instanceof NightCubeItem)
                    || now - packet.serverTick() > 20L) {
                return;
            }
            CONSUMED.put(packet.operationId(), now);
            // Keep only the most recent operation ids
            while (CONSUMED.size() > 256) {
                CONSUMED.remove(CONSUMED.keySet().iterator().next());
            }
            if (current != null) {
                // Only the finish particle is released here; the put below overwrites the map
                // entry.
                retire(current);
            }
            INSTANCES.put(packet.altar(), new Instance(packet, now));
            owner.m_245747_(packet.altar(), SoundEvents.f_144243_, SoundSource.BLOCKS, 0.3F, 0.5F, false);
            return;
        }
        // Non-START packets count only for the operation now shown at that altar, so late packets
        // from a replaced operation do nothing.
        if (current == null || !current.id.equals(packet.operationId())) {
            return;
        }
        switch (packet.kind()) {
            case HEARTBEAT -> current.lease = now;
            case COMMIT -> {
                // Commit applies once. Clamping to now keeps age from jumping ahead: with start
                // 1000, a computed tail of 1100 and a commit at 1150, the tail starts at 1150.
                if (current.commitTick < 0L && packet.cube().m_41720_() instanceof NightCubeItem) {
                    current.committedCube = packet.cube();
                    current.commitTick = now;
					current.lease = now;
					current.tailStart = Math.max(now, current.start + NightCubeSacrificeTiming.tailStart(current.recipeSeconds));
				}
			}
			case CANCEL -> {
				retire(current);
				INSTANCES.remove(packet.altar());
			}
			default -> {
			}
		}
	}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
		}
		var minecraft = Minecraft.m_91087_();
        world(minecraft.f_91073_);
        if (owner == null) {
            return;
        }
        long now = owner.m_46467_();
        // Ids older than 1200 ticks are forgotten even if the 256 cap was never reached.
        CONSUMED.values().removeIf(tick -> now - tick > 1_200L);
        INSTANCES.values().removeIf(instance -> {
            if (!owner.m_46805_(instance.altar) || minecraft.f_91074_ == null
                    || minecraft.f_91074_.m_20238_(instance.altar.m_252807_()) > 64D * 64D) {
                return retire(instance);
            }
            if (!(owner.m_7702_(instance.altar) instanceof DarkAltarBlockEntity altar)) {
                return retire(instance);
            }
			ItemStack stack = altar.itemStackHandler
					.map(handler -> handler.getStackInSlot(0))
					.orElse(ItemStack.f_41583_);
			// A different block entity at the same position means the altar was replaced, so the
			// visual stops.
			if (instance.carrier != null && instance.carrier != altar) {
				return retire(instance);
			}
			if (instance.carrier == null && instance.bound(stack, now)) {
				instance.carrier = altar;
			}
			// The altar stack gets a 10-tick grace after start to become bound before the instance
			// is dropped.
			if (!instance.bound(stack, now) && now - instance.start > 10L) {
                return retire(instance);
			}
			// Before commit, 60 ticks without a heartbeat end the visual; after commit the lease
			// is no longer checked.
			if (instance.commitTick < 0L && now - instance.lease > 60L) {
				return retire(instance);
			}
			// If the commit never set a tail start, the tail begins once the 148-tick hold is
			// reached.
			if (instance.commitTick >= 0L && instance.tailStart < 0L && now - instance.start >= 148.0F) {
				instance.tailStart = instance.start + NightCubeSacrificeTiming.tailStart(instance.recipeSeconds);
			}
			float age = instance.age(now, 0F);
            instance.fragments.advance(age);
            // Each sound plays once, on the tick where age first crosses its mark, by comparing
            // against the previous tick's age.
            if (instance.previousAge < 16.0F && age >= 16.0F) {
                owner.m_245747_(instance.altar, SoundEvents.f_11859_, SoundSource.BLOCKS, 0.25F, 0.6F, false);
            }
            if (instance.previousAge < 154.0F && age >= 154.0F) {
                owner.m_245747_(instance.altar, SoundEvents.f_12376_, SoundSource.BLOCKS, 0.4F, 0.55F, false);
            }
            if (instance.previousAge < 240.0F && age >= 240.0F) {
                owner.m_245747_(instance.altar, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.25F, 0.6F, false);
            }
            // The finish particle and sound appear only for committed operations, and finishPlayed
            // stops them from repeating.
            if (instance.commitTick >= 0L && !instance.finishPlayed && age >= 260.0F) {
                instance.finishPlayed = true;
                Vec3 center = instance.altar.m_252807_();
                instance.finishRay = minecraft.f_91061_.m_107370_(
                        ModParticles.STRETCHED_GOD_RAY.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                        0.5607843137254902D, 0.9019607843137255D, 0.8745098039215686D);
                owner.m_245747_(instance.altar, ModSounds.ALTAR_FINISH.get(), SoundSource.BLOCKS, 1F, 0.8F + owner.f_46441_.m_188501_() * 0.4F, false);
            }
			instance.previousAge = age;
			// The short-circuit calls retire only when age reaches 280, and retire's true result
			// then removes the entry.
			return age >= 280.0F && retire(instance);
        });
    }

    /**
     * Always returns true so it can serve as the removal result inside removeIf.
     */
    private static boolean retire(Instance instance) {
        if (instance.finishRay != null) {
            instance.finishRay.m_107274_();
            instance.finishRay = null;
        }
        return true;
	}

    /**
     * Ownership ends at age 270, ten ticks before the instance is removed at 280.
     */
    public static boolean ownsAltar(DarkAltarBlockEntity altar) {
        return validCarrier(altar)
                && INSTANCES.get(altar.m_58899_()).age(owner.m_46467_(), 0F) < 270.0F;
    }

    static boolean validCarrier(DarkAltarBlockEntity altar) {
        // Fails for altars in another level, when the relic shader is absent, or while a mirror
        // reflection is being captured.
        if (altar.m_58904_() != owner || NightCubeSacrificeShaders.relic == null || MirrorReflectionRenderer.isCapturing()) {
            return false;
        }
		Instance instance = INSTANCES.get(altar.m_58899_());
		return instance != null && (instance.carrier == null || instance.carrier == altar)
				&& instance.bound(altar.itemStackHandler
						.map(handler -> handler.getStackInSlot(0))
						.orElse(ItemStack.f_41583_), owner.m_46467_());
	}

    public static boolean hidesStaleOffering(BlockPos pos, ItemStack stack) {
        if (owner == null) {
            return false;
        }
        for (Instance instance : INSTANCES.values()) {
            // Within 10 ticks of start, a pedestal stack whose count and contents still equal the
            // pre-sacrifice snapshot is reported, so the old offering can be hidden.
            if (instance.pedestal.equals(pos)
                    && owner.m_46467_() - instance.start < 10L
                    && stack.m_41613_() == instance.pedestalCountBefore
                    && ItemStack.m_150942_(stack, instance.originalOffering)) {
                return true;
            }
        }
        return false;
    }

    static final class Instance {
        final UUID id;
        final BlockPos altar;
        final BlockPos pedestal;
        final ItemStack cube;
        final ItemStack offering;
        final ItemStack originalOffering;
        final long start;
        final NightCubeSacrificeFragments fragments;
        Particle finishRay;
        boolean finishPlayed;
        final float initialYaw;
        final int pedestalCountBefore;
        final int recipeSeconds;
        ItemStack committedCube = ItemStack.f_41583_;
        DarkAltarBlockEntity carrier;
        long lease;
        long tailStart = -1L;
        long commitTick = -1L;
        float previousAge = -1F;

        Instance(PacketNightCubeSacrificeVisual packet, long now) {
            this.id = packet.operationId();
            this.altar = packet.altar();
            this.pedestal = packet.pedestal();
            this.cube = packet.cube();
            this.originalOffering = packet.offering();
            // A copy of the offering with a count of one.
            this.offering = originalOffering.m_255036_(1);
            this.pedestalCountBefore = packet.pedestalCountBefore();
            this.recipeSeconds = packet.recipeSeconds();
            this.start = packet.serverTick();
            this.lease = now;
            // Derived from the start tick: start 1000 gives 1000 % 360 = 280, so the yaw is 840.
            initialYaw = (3 * (start % 360L));
            fragments = new NightCubeSacrificeFragments(altar, pedestal, id.getLeastSignificantBits(), initialYaw);
            if (owner.m_7702_(altar) instanceof DarkAltarBlockEntity altarEntity) {
                carrier = altarEntity;
            }
		}

        // Elapsed time is held at 148 ticks until the tail phase begins
        float age(long now, float partial) {
			// With start 1000, tailStart 1200 and now 1250 this gives 148 + 50 = 198.
			float elapsed = now - start + partial;
			if (tailStart >= 0L) {
				return Math.min(148.0F, elapsed)
						+ Math.max(0F, now - tailStart + partial);
			}
			return Math.min(148.0F, elapsed);
        }

        /**
         * The stack must be a single item that equals the committed cube, or the original cube
         * before commit and for 10 ticks after it.
         */
        boolean bound(ItemStack stack, long now) {
            return stack.m_41613_() == 1
                    && (ItemStack.m_150942_(stack, committedCube)
                    || ((commitTick < 0L || now - commitTick < 10L)
                    && ItemStack.m_150942_(stack, cube)));
        }
    }
}
