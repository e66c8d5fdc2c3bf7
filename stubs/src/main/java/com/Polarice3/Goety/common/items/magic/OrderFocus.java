// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.OrderFocus (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.magic.ISpell;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class OrderFocus extends MagicFocus {
    public static final String SERVANTS = "Servants";
    public static final String SERVANTS_CLIENT = "ServantsClient";

    public OrderFocus(ISpell spell) {
        super(spell);
    }

    private static ListTag list(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128425_(key, 9)) {
            tag.m_128365_(key, new ListTag());
        }
        return tag.m_128437_(key, 10);
    }

    public static List<LivingEntity> getServants(ItemStack stack) {
        List<LivingEntity> servants = new ArrayList<>();
        if (!stack.m_41782_()) {
            return servants;
        }
        ListTag ids = stack.m_41783_().m_128437_(SERVANTS, 10);
        for (int i = 0; i < ids.size(); i++) {
            CompoundTag entry = ids.m_128728_(i);
            Entity entity = entry.m_128403_("UUID") ? findEntity(entry.m_128342_("UUID")) : null;
            if (entity instanceof LivingEntity living) {
                servants.add(living);
            }
        }
        return servants;
    }

    public static void setServants(ItemStack stack, Player player, LivingEntity servant) {
        ListTag ids = list(stack, SERVANTS);
        for (int i = 0; i < ids.size(); i++) {
            if (servant.m_20148_().equals(ids.m_128728_(i).m_128342_("UUID"))) {
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("UUID", servant.m_20148_());
        ids.add(entry);
        CompoundTag client = new CompoundTag();
        client.m_128405_("Id", servant.m_19879_());
        list(stack, SERVANTS_CLIENT).add(client);
    }

    public static void removeServant(ItemStack stack, Entity servant, Level level) {
        ListTag ids = list(stack, SERVANTS);
        ids.removeIf(entry -> entry instanceof CompoundTag compound && servant.m_20148_().equals(compound.m_128342_("UUID")));
    }

    public static void removeServantClient(ItemStack stack, int id, Level level) {
        ListTag ids = list(stack, SERVANTS_CLIENT);
        ids.removeIf(entry -> entry instanceof CompoundTag compound && compound.m_128451_("Id") == id);
    }
}
