// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.MagicFocus (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MagicFocus extends Item implements IFocus {
    protected final ISpell spell;
    /** The soul cost the focus shows in its tooltip; set by the focus before the tooltip is built. */
    protected int soulCost;

    public MagicFocus(ISpell spell) {
        super(new Item.Properties().m_41487_(1));
        this.spell = spell;
    }

    @Override
    public ISpell getSpell() {
        return this.spell;
    }

    /** Looks an entity up by id in every level of the running server, or null. */
    protected static Entity findEntity(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (id == null || server == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }
}
