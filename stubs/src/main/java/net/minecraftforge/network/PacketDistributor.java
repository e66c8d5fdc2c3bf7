// Stand-in for Forge's net.minecraftforge.network.PacketDistributor (host type; names where a message goes).
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER", NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>("DIMENSION", NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>("NEAR", NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("ALL", NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>("SERVER", NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>("TRACKING_ENTITY", NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>("TRACKING_ENTITY_AND_SELF", NetworkDirection.PLAY_TO_CLIENT);
    /**
     * Only these distributors exist here; Forge also has NMLIST, which sends to a given list of
     * connections.
     */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>("TRACKING_CHUNK", NetworkDirection.PLAY_TO_CLIENT);

    private final String name;
    private final NetworkDirection direction;

    private PacketDistributor(String name, NetworkDirection direction) {
        this.name = name;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    public String getName() {
        return name;
    }

    /** A distributor with its argument (the player, point, entity, chunk or dimension). */
    public static class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object argument;

        /**
         * The target only keeps the distributor and its argument, and reaches tests one player at
         * a time. Forge's target instead holds a consumer that sends the packet to the connections
         * the distributor picks, and it has a send method, which this stub lacks.
         */
        PacketTarget(PacketDistributor<?> distributor, Object argument) {
            this.distributor = distributor;
            this.argument = argument;
        }

        public Object getArgument() {
            return argument;
        }

        public NetworkDirection getDirection() {
            return distributor.direction;
        }

        /** Host: whether the message goes to the player's client, as the distributor picks its players. */
        public boolean reaches(ServerPlayer player) {
            return switch (distributor.name) {
                case "PLAYER" -> ((ServerPlayer) argument).m_20148_().equals(player.m_20148_());
                case "DIMENSION" -> player.m_9236_().m_46472_().equals(argument);
                case "NEAR" -> {
                    TargetPoint point = (TargetPoint) argument;
                    yield point.excluded != player && point.dim.equals(player.m_9236_().m_46472_())
                            && player.m_20275_(point.x, point.y, point.z) < point.r2 * point.r2;
                }
                case "ALL" -> true;
                case "TRACKING_ENTITY", "TRACKING_ENTITY_AND_SELF" -> {
                    Entity entity = (Entity) argument;
                    yield distributor == TRACKING_ENTITY_AND_SELF && entity.m_20148_().equals(player.m_20148_())
                            || entity.m_9236_() == player.m_9236_()
                            && player.m_284548_().m_7726_().f_8325_.seenBy(entity, player);
                }
                case "TRACKING_CHUNK" -> {
                    LevelChunk chunk = (LevelChunk) argument;
                    yield chunk.m_62953_() == player.m_9236_()
                            && player.m_284548_().m_7726_().f_8325_.sentTo(chunk.m_7697_(), player);
                }
                default -> false;
            };
        }
    }

    /** A sphere in a dimension (r2 is its radius, which the host squares); players inside (other than the excluded one) receive the message. */
    public static class TargetPoint {
        public final ServerPlayer excluded;
        public final double x;
        public final double y;
        public final double z;
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            TargetPoint point = new TargetPoint(x, y, z, r2, dim);
            return () -> point;
        }
    }
}
