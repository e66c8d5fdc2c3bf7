package com.renvivel.goeticlegacy.zz_h3tmp;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.Polarice3.Goety.api.items.magic.IFocus;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class ProbeTest {
    @Test
    void probe() {
        var level = TestGame.level();
        var player = TestGame.player(level, "a");
        for (var f : ForgeRegistries.ITEMS.getValues()) {
            if (!(f instanceof IFocus focus)) continue;
            try {
            var spell = focus.getSpell();
            if (spell == null) continue;
            System.out.println("F " + ForgeRegistries.ITEMS.getKey(f) + " dur=" + spell.castDuration(player, ItemStack.f_41583_) + " cost=" + spell.soulCost(player, ItemStack.f_41583_) + " charging=" + (spell instanceof com.Polarice3.Goety.api.magic.IChargingSpell) + " cond=" + spell.conditionsMet(level, player));
            } catch (Throwable t) { System.out.println("F " + f + " " + t); }
        }
        System.out.println("max=" + com.Polarice3.Goety.config.MainConfig.MaxArcaSouls.get());
    }
}
