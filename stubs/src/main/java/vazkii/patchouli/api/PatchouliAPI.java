// Stand-in for Patchouli's vazkii.patchouli.api.PatchouliAPI (other mod's API; only what the mod uses).
package vazkii.patchouli.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Entry point of the book mod's API. No books are loaded in the stand-in. */
public class PatchouliAPI {
    private static final IPatchouliAPI INSTANCE = new IPatchouliAPI() {
        @Override
        public ItemStack getBookStack(ResourceLocation book) {
            return ItemStack.f_41583_;
        }
    };

    public static IPatchouliAPI get() {
        return INSTANCE;
    }

    public interface IPatchouliAPI {
        /** The item stack of the given book, or the empty stack when there is no such book. */
        ItemStack getBookStack(ResourceLocation book);
    }
}
