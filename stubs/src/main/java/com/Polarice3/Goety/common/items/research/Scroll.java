// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.research.Scroll (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.research;

import com.Polarice3.Goety.common.research.Research;
import net.minecraft.world.item.Item;

/** A scroll that teaches one research. */
public class Scroll extends Item {
    private final Research research;

    public Scroll(Research research) {
        super(new Item.Properties().m_41487_(1));
        this.research = research;
    }

    public Research getResearch() {
        return this.research;
    }
}
