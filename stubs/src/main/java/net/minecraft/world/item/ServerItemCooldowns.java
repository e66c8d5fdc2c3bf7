// Stand-in for Minecraft's net.minecraft.world.item.ServerItemCooldowns (host type; cooldowns owned by a server player).
package net.minecraft.world.item;

import net.minecraft.server.level.ServerPlayer;

public class ServerItemCooldowns extends ItemCooldowns {
    private final ServerPlayer player;

    public ServerItemCooldowns(ServerPlayer player) {
        this.player = player;
    }
}
