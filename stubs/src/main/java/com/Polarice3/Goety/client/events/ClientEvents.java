// Stand-in for the Goety mod's com.Polarice3.Goety.client.events.ClientEvents (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.events;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

public class ClientEvents {
    /** Makes a layer model follow the player's body pose; posing is drawing only, which the stand-in does not do. */
    public <T extends LivingEntity> void followBodyRotations(T entity, PlayerModel<T> model) {
    }
}
