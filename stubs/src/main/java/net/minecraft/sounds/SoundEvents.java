// Stand-in for net.minecraft.sounds.SoundEvents (host/library type; only what the mod uses).
// The built-in sound events the mod names, registered in BuiltInRegistries.SOUND_EVENT under stand-in
// ids made from their field names (the ones the mod uses as holders are registry holders).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers each listed sound in the built-in sound registry under minecraft: followed by its
 * field name, and hands back the registered event or, for the holder fields, its registry holder;
 * the game's own class registers these sounds under their vanilla sound ids instead.
 */
public class SoundEvents {
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11673_ = register("f_11673_");
    public static final SoundEvent f_11678_ = register("f_11678_");
    public static final SoundEvent f_11679_ = register("f_11679_");
    public static final SoundEvent f_11686_ = register("f_11686_");
    public static final SoundEvent f_11688_ = register("f_11688_");
    public static final SoundEvent f_11699_ = register("f_11699_");
    public static final SoundEvent f_11700_ = register("f_11700_");
    public static final SoundEvent f_11705_ = register("f_11705_");
    public static final SoundEvent f_11710_ = register("f_11710_");
    public static final SoundEvent f_11713_ = register("f_11713_");
    public static final SoundEvent f_11726_ = register("f_11726_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11737_ = register("f_11737_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_11745_ = register("f_11745_");
    public static final SoundEvent f_11746_ = register("f_11746_");
    public static final SoundEvent f_11771_ = register("f_11771_");
    public static final SoundEvent f_11850_ = register("f_11850_");
    public static final SoundEvent f_11851_ = register("f_11851_");
    public static final SoundEvent f_11852_ = register("f_11852_");
    public static final SoundEvent f_11857_ = register("f_11857_");
    public static final SoundEvent f_11859_ = register("f_11859_");
    public static final SoundEvent f_11868_ = register("f_11868_");
    public static final SoundEvent f_11871_ = register("f_11871_");
    public static final SoundEvent f_11886_ = register("f_11886_");
    public static final SoundEvent f_11887_ = register("f_11887_");
    public static final SoundEvent f_11897_ = register("f_11897_");
    public static final SoundEvent f_11911_ = register("f_11911_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11923_ = register("f_11923_");
    public static final SoundEvent f_11928_ = register("f_11928_");
    public static final SoundEvent f_11937_ = register("f_11937_");
    public static final SoundEvent f_11955_ = register("f_11955_");
    public static final SoundEvent f_11958_ = register("f_11958_");
    public static final SoundEvent f_11977_ = register("f_11977_");
    public static final SoundEvent f_11986_ = register("f_11986_");
    public static final SoundEvent f_12009_ = register("f_12009_");
    public static final SoundEvent f_12019_ = register("f_12019_");
    public static final SoundEvent f_12052_ = register("f_12052_");
    public static final SoundEvent f_12057_ = register("f_12057_");
    public static final Holder.Reference<SoundEvent> f_12210_ = registerForHolder("f_12210_");
    public static final SoundEvent f_12288_ = register("f_12288_");
    public static final SoundEvent f_12313_ = register("f_12313_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12315_ = register("f_12315_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12317_ = register("f_12317_");
    public static final SoundEvent f_12318_ = register("f_12318_");
    public static final SoundEvent f_12323_ = register("f_12323_");
    public static final SoundEvent f_12347_ = register("f_12347_");
    public static final Holder.Reference<SoundEvent> f_12355_ = registerForHolder("f_12355_");
    public static final SoundEvent f_12357_ = register("f_12357_");
    public static final SoundEvent f_12363_ = register("f_12363_");
    public static final SoundEvent f_12376_ = register("f_12376_");
    public static final Holder.Reference<SoundEvent> f_12377_ = registerForHolder("f_12377_");
    public static final SoundEvent f_12382_ = register("f_12382_");
    public static final SoundEvent f_12404_ = register("f_12404_");
    public static final SoundEvent f_12406_ = register("f_12406_");
    public static final SoundEvent f_12446_ = register("f_12446_");
    public static final SoundEvent f_12447_ = register("f_12447_");
    public static final Holder.Reference<SoundEvent> f_12490_ = registerForHolder("f_12490_");
    public static final SoundEvent f_12496_ = register("f_12496_");
    public static final SoundEvent f_12499_ = register("f_12499_");
    public static final SoundEvent f_12500_ = register("f_12500_");
    public static final SoundEvent f_12501_ = register("f_12501_");
    public static final SoundEvent f_12502_ = register("f_12502_");
    public static final SoundEvent f_12513_ = register("f_12513_");
    public static final SoundEvent f_12520_ = register("f_12520_");
    public static final SoundEvent f_12594_ = register("f_12594_");
    public static final SoundEvent f_12619_ = register("f_12619_");
    public static final SoundEvent f_144052_ = register("f_144052_");
    public static final SoundEvent f_144059_ = register("f_144059_");
    public static final SoundEvent f_144060_ = register("f_144060_");
    public static final SoundEvent f_144103_ = register("f_144103_");
    public static final SoundEvent f_144105_ = register("f_144105_");
    public static final SoundEvent f_144106_ = register("f_144106_");
    public static final SoundEvent f_144108_ = register("f_144108_");
    public static final SoundEvent f_144110_ = register("f_144110_");
    public static final SoundEvent f_144113_ = register("f_144113_");
    public static final SoundEvent f_144119_ = register("f_144119_");
    public static final SoundEvent f_144120_ = register("f_144120_");
    public static final SoundEvent f_144242_ = register("f_144242_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_144245_ = register("f_144245_");
    public static final SoundEvent f_184215_ = register("f_184215_");
    public static final SoundEvent f_215740_ = register("f_215740_");
    public static final SoundEvent f_215762_ = register("f_215762_");
    public static final SoundEvent f_215771_ = register("f_215771_");
    public static final SoundEvent f_271165_ = register("f_271165_");
    public static final SoundEvent f_276532_ = register("f_276532_");
    public static final SoundEvent BOOK_PAGE_TURN = f_11713_;

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        SoundEvent event = register(name);
        return BuiltInRegistries.f_256894_.m_203636_(ResourceKey.m_135785_(Registries.SOUND_EVENT, event.m_11660_())).orElseThrow();
    }

    private static SoundEvent register(String name) {
        SoundEvent event = SoundEvent.m_262824_(new ResourceLocation(name));
        return BuiltInRegistries.f_256894_.register(event.m_11660_(), event);
    }
}
