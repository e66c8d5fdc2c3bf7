// Stand-in for Forge's net.minecraftforge.network.PlayMessages (host type; the spawn message of entities that carry extra spawn data).
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public class PlayMessages {
    /**
     * Forge's entity spawn: type, id, UUID, place, facing, head yaw and motion (as the vanilla add
     * packet has them) and the spawn data the entity writes; the client makes its copy from them
     * and hands it the spawn data to read.
     */
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final ClientboundAddEntityPacket spawn;
        private final FriendlyByteBuf spawnData = new FriendlyByteBuf(Unpooled.buffer());

        public SpawnEntity(Entity entity) {
            this.spawn = new ClientboundAddEntityPacket(entity);
            if (entity instanceof IEntityAdditionalSpawnData data) {
                data.writeSpawnData(spawnData);
            }
        }

        @Override
        public void m_5797_(ClientGamePacketListener listener) {
            Minecraft minecraft = Minecraft.m_91087_();
            Entity entity = spawn.type().m_20615_(minecraft.f_91073_);
            if (entity == null) {
                return;
            }
            entity.m_7678_(spawn.x(), spawn.y(), spawn.z(), spawn.yRot(), spawn.xRot());
            entity.m_5616_(spawn.yHeadRot());
            entity.m_5618_(spawn.yHeadRot());
            entity.m_20234_(spawn.id());
            entity.m_20084_(spawn.uuid());
            if (entity instanceof IEntityAdditionalSpawnData data) {
                data.readSpawnData(spawnData);
            }
            minecraft.connection.putEntity(entity);
            entity.m_6001_(spawn.motion().f_82479_, spawn.motion().f_82480_, spawn.motion().f_82481_);
        }
    }
}
