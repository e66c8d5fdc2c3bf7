// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment (host type; the host sets these fields).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; -Dfml.dist=CLIENT or the host may change it before loading the mod. */
    public static Dist dist = Dist.valueOf(System.getProperty("fml.dist", "DEDICATED_SERVER"));
    /** True outside a development environment; -Dfml.production=true or the host sets it. */
    public static boolean production = Boolean.getBoolean("fml.production");
}
