// Stand-in for Forge's net.minecraftforge.entity.IEntityAdditionalSpawnData (host type; extra data sent with an entity's spawn).
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf additionalData);
}
