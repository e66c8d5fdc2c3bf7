/*
 * Lights blocks around the local player's held lantern on the client. At the end of each client
 * tick it selects the brighter lantern in the two hands and places a source below the eyes. When
 * the emission changes or the player has moved far enough, it marks the eight sections around the
 * old and new positions for rebuild. Render hooks call lightLevelAt and the merge methods, which
 * read activeSource and raise block light linearly by distance. activeSource, litSections,
 * trackedLevel and lastMovementUpdateTick are shared static state, reset whenever the client level
 * changes.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LanternDynamicLightManager {
    /**
     * Light falls linearly from the source to zero at this distance in blocks.
     */
    static final double MAX_RADIUS = 7.75D;
    private static final double MAX_RADIUS_SQUARED = MAX_RADIUS * MAX_RADIUS;
    private static final double MOVE_THRESHOLD_SQUARED = 0.1D * 0.1D;
    /**
     * Four blocks, squared; a move at least this far refreshes at once.
     */
    private static final double TELEPORT_THRESHOLD_SQUARED = 16.0D;
    static final int MOVEMENT_UPDATE_INTERVAL_TICKS = 5;
    // Vertical offset of the held lantern below the player's eyes.
    private static final double LANTERN_DROP = 0.72D;
    /**
     * Replaced as a whole record, so a reader gets consistent coordinates and emission; volatile
     * publishes each new record to other threads.
     */
    private static volatile Source activeSource = Source.INACTIVE;
    private static ClientLevel trackedLevel;
    private static Set<SectionKey> litSections = Set.of();
    private static int lastMovementUpdateTick;

    private LanternDynamicLightManager() {
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        // A new or cleared level drops all state without a rebuild, because the old sections
        // belong to the previous level.
        if (trackedLevel != level) {
            activeSource = Source.INACTIVE;
            litSections = Set.of();
            trackedLevel = level;
            lastMovementUpdateTick = 0;
        }
        if (level == null || player == null
                || !ClientConfig.LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED.get()
                || Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            deactivate(level);
            return;
        }

        HeldLantern held = selectHeldLantern(player);
        if (held == null) {
            deactivate(level);
            return;
        }

        Vec3 position = lanternPosition(player);
        Source previous = activeSource;
        // With the same emission, only moves that pass shouldRefreshMovement rebuild. A different
        // emission always rebuilds, including the first lantern after INACTIVE's 0.
        if (previous.emission() == held.profile().emission()) {
            double distanceSquared = previous.distanceToSqr(position);
            if (!shouldRefreshMovement(distanceSquared, player.f_19797_, lastMovementUpdateTick)) {
                return;
            }
        }

        Source next = new Source(position.f_82479_, position.f_82480_, position.f_82481_, held.profile().emission());
        Set<SectionKey> nextSections = sectionsAround(next);
        activeSource = next;
        // Rebuilds the union of old and new sections, so light is removed where the source left
        // and added where it arrived.
        rebuild(level, litSections, nextSections);
        litSections = nextSections;
        lastMovementUpdateTick = player.f_19797_;
    }

    public static boolean isActive() {
        return activeSource.active();
    }

    /**
     * With no source the emission is 0, so every position gets 0.
     */
    public static double lightLevelAt(BlockPos pos) {
        Source source = activeSource;
        // Sample at the block centre.
        return radialLightLevel(source.x(), source.y(), source.z(), source.emission(),
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    public static int mergePackedLight(BlockPos pos, int packedLight) {
        return mergePackedLightLevel(lightLevelAt(pos), packedLight);
    }

    public static int mergePackedLight(BlockPos pos, int lightDataWord, int packedLight) {
        // When bit 30 of lightDataWord is set, the packed light is returned untouched.
        if ((lightDataWord >>> 30 & 1) != 0) {
            return packedLight;
        }
        return mergePackedLight(pos, packedLight);
    }

    public static int mergeBlockLight(BlockPos pos, int blockLight) {
        // Compares whole levels: the dynamic level is converted to an int through Mth before
        // taking the max.
        return Math.max(blockLight, Mth.m_14107_(lightLevelAt(pos)));
    }

    static double radialLightLevel(double sourceX, double sourceY, double sourceZ, int emission,
                                   double sampleX, double sampleY, double sampleZ) {
        if (emission <= 0) {
            return 0.0D;
        }

        double dx = sampleX - sourceX;
        double dy = sampleY - sourceY;
        double dz = sampleZ - sourceZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        if (distanceSquared > MAX_RADIUS_SQUARED) {
            return 0.0D;
        }
        // Example: emission 12 at 3.875 blocks, half of MAX_RADIUS, gives (1 - 0.5) * 12 = 6.
        return Mth.m_14008_((1.0D - Math.sqrt(distanceSquared) / MAX_RADIUS) * emission, 0.0D, 15.0D);
    }

    static int mergePackedLightLevel(double dynamicLight, int packedLight) {
        // Keep the sky light bits and raise only the block light.
        int vanillaBlockLight = packedLight >> 4 & 15;
        if (dynamicLight <= vanillaBlockLight) {
            return packedLight;
        }

        // Scaled by 16 and bounded to 0..240, so 6.0 becomes 96, which is level 6 in bits 4..7.
        // Bits 20 and above are kept from packedLight and the low 20 bits are replaced.
        int luminance = Mth.m_14045_((int) (dynamicLight * 16.0D), 0, 240);
        return packedLight & ~0x000FFFFF | luminance & 0x000FFFFF;
    }

    /**
     * Emission 1 only serves to build a Source; the section set depends on position alone.
     */
    static Set<SectionKey> sectionsAround(double x, double y, double z) {
        return sectionsAround(new Source(x, y, z, 1));
    }

    private static HeldLantern selectHeldLantern(LocalPlayer player) {
        LanternHeldLight.Profile main = LanternHeldLight.profile(player.m_21205_());
        LanternHeldLight.Profile off = LanternHeldLight.profile(player.m_21206_());
        if (main == null && off == null) {
            return null;
        }
        // The off hand wins only when strictly brighter, so two equal lanterns use the main hand.
        if (main == null || off != null && main.emission() < off.emission()) {
            return new HeldLantern(off);
        }
        return new HeldLantern(main);
    }

    private static Vec3 lanternPosition(LocalPlayer player) {
        return player.m_146892_().m_82520_(0.0D, -LANTERN_DROP, 0.0D);
    }

    /**
     * Example: a move of 0.05 blocks never refreshes, 5 blocks always refreshes, and 1 block
     * refreshes once 5 ticks have passed since the last update.
     */
    static boolean shouldRefreshMovement(double distanceSquared, int currentTick, int lastUpdateTick) {
        if (distanceSquared <= MOVE_THRESHOLD_SQUARED) {
            return false;
        }
        if (distanceSquared >= TELEPORT_THRESHOLD_SQUARED) {
            return true;
        }
        return currentTick - lastUpdateTick >= MOVEMENT_UPDATE_INTERVAL_TICKS;
    }

    private static Set<SectionKey> sectionsAround(Source source) {
        int blockX = Mth.m_14107_(source.x());
        int blockY = Mth.m_14107_(source.y());
        int blockZ = Mth.m_14107_(source.z());
        int sectionX = SectionPos.m_123171_(blockX);
        int sectionY = SectionPos.m_123171_(blockY);
        int sectionZ = SectionPos.m_123171_(blockZ);
        // On each axis the source's section is paired with its neighbour on the nearer side. An
        // in-section offset of 0..7 steps -1 and 8..15 steps +1, which gives a 2x2x2 block of
        // eight sections.
        int stepX = (blockX & 15) >= 8 ? 1 : -1;
        int stepY = (blockY & 15) >= 8 ? 1 : -1;
        int stepZ = (blockZ & 15) >= 8 ? 1 : -1;

        Set<SectionKey> sections = new HashSet<>(8);
        for (int x : new int[]{sectionX, sectionX + stepX}) {
            for (int y : new int[]{sectionY, sectionY + stepY}) {
                for (int z : new int[]{sectionZ, sectionZ + stepZ}) {
                    sections.add(new SectionKey(x, y, z));
                }
            }
        }
        return Set.copyOf(sections);
    }

    private static void deactivate(ClientLevel level) {
        // Nothing is lit, so no rebuild is needed.
        if (!activeSource.active() && litSections.isEmpty()) {
            return;
        }

        activeSource = Source.INACTIVE;
        // Sections are only rebuilt for the level they were lit in.
        if (level != null && level == trackedLevel) {
            rebuild(level, litSections, Set.of());
        }
        litSections = Set.of();
    }

    private static void rebuild(ClientLevel level, Set<SectionKey> oldSections, Set<SectionKey> newSections) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips when the client is now in another level or has no f_91060_.
        if (minecraft.f_91073_ != level || minecraft.f_91060_ == null) {
            return;
        }
        Set<SectionKey> dirty = new HashSet<>(oldSections);
        dirty.addAll(newSections);
        for (SectionKey section : dirty) {
            minecraft.f_91060_.m_109770_(section.x(), section.y(), section.z());
        }
    }

    private record HeldLantern(LanternHeldLight.Profile profile) {
    }

    private record Source(double x, double y, double z, int emission) {
        private static final Source INACTIVE = new Source(0.0D, 0.0D, 0.0D, 0);

        private boolean active() {
            return emission > 0;
        }

        private double distanceToSqr(Vec3 position) {
            double dx = position.f_82479_ - x;
            double dy = position.f_82480_ - y;
            double dz = position.f_82481_ - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Section coordinates, as passed to the rebuild call.
     */
    record SectionKey(int x, int y, int z) {
    }
}
