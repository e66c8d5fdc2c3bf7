// Stand-in for net.minecraft.client.player.RemotePlayer (host type; another player as this client sees it).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

/** A player the server tells this client of, moved by what the server sends. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
