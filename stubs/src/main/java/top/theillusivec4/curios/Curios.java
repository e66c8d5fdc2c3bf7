// Stand-in for the Curios mod's main class top.theillusivec4.curios.Curios (other mod; only what this add-on's curios run through).
package top.theillusivec4.curios;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import top.theillusivec4.curios.common.event.CuriosEventHandler;

/** Constructed by Forge: Curios' game event handler goes on the Forge bus (worn curios tick and change, equip from use). */
@Mod(Curios.MODID)
public class Curios {
    public static final String MODID = "curios";

    public Curios(FMLJavaModLoadingContext context) {
        MinecraftForge.EVENT_BUS.register(new CuriosEventHandler());
    }
}
