// Stand-in for the Goety mod's com.Polarice3.Goety.init.ModKeybindings (other mod; only what this add-on uses).
package com.Polarice3.Goety.init;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

/** Goety's key mappings, made and registered when the client registers key mappings; unbound by default. */
public class ModKeybindings {
    public static KeyMapping[] keyBindings;

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        keyBindings = new KeyMapping[]{
                new KeyMapping("key.goety.wand_circle", -1, "key.goety.category"),
                new KeyMapping("key.goety.wand_slot", -1, "key.goety.category"),
                new KeyMapping("key.goety.bag", -1, "key.goety.category")
        };
        for (KeyMapping key : keyBindings) {
            event.register(key);
        }
    }

    public static KeyMapping wandCircle() {
        return keyBindings == null ? null : keyBindings[0];
    }

    public static KeyMapping wandSlot() {
        return keyBindings == null ? null : keyBindings[1];
    }
}
