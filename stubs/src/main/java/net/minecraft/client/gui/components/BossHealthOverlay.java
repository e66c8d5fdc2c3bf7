// Stand-in for net.minecraft.client.gui.components.BossHealthOverlay (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/** The boss bars on the HUD, in the order the server showed them; the host says whether one asks for world fog. */
public class BossHealthOverlay {
    private static final ResourceLocation BARS_LOCATION = new ResourceLocation("textures/gui/bars.png");
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();
    private boolean createWorldFog;

    /** update: a bar the server shows is kept, one it takes off goes, a change is applied to the bar. */
    public void update(ClientboundBossEventPacket packet) {
        LerpingBossEvent event = events.get(packet.id());
        switch (packet.operation()) {
            case ADD -> events.put(packet.id(), new LerpingBossEvent(packet.id(), packet.name(), packet.progress(),
                    packet.color(), packet.overlay(), packet.darkenScreen()));
            case REMOVE -> events.remove(packet.id());
            case UPDATE_PROGRESS -> event.m_142711_(packet.progress());
            case UPDATE_NAME -> event.m_6456_(packet.name());
            case UPDATE_STYLE -> {
                event.m_6451_(packet.color());
                event.m_5648_(packet.overlay());
            }
            case UPDATE_PROPERTIES -> event.m_7003_(packet.darkenScreen());
        }
    }

    /**
     * render: from 12 pixels down, each bar 91 pixels left of the middle after Forge's BossEventProgress
     * (cancelled: not drawn), its bar and its name above it; the event's increment places the next, and no bar
     * starts below the top third.
     */
    public void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            int x = graphics.m_280182_() / 2 - 91;
            CustomizeGuiOverlayEvent.BossEventProgress progress = new CustomizeGuiOverlayEvent.BossEventProgress(
                    minecraft.m_91268_(), graphics, minecraft.m_91296_(), event, x, y, 10 + minecraft.f_91062_.f_92710_);
            if (!MinecraftForge.EVENT_BUS.post(progress)) {
                graphics.m_280218_(BARS_LOCATION, x, y, 0, event.m_18862_().ordinal() * 10, 182, 5);
                graphics.m_280218_(BARS_LOCATION, x, y, 0, event.m_18862_().ordinal() * 10 + 5,
                        (int) (event.m_142717_() * 183.0F), 5);
                graphics.m_280430_(minecraft.f_91062_, event.m_18861_(),
                        graphics.m_280182_() / 2 - minecraft.f_91062_.m_92852_(event.m_18861_()) / 2, y - 9, 0xFFFFFF);
            }
            y += progress.getIncrement();
            if (y >= graphics.m_280206_() / 3) {
                break;
            }
        }
    }

    /** reset: every bar goes (the client left its world). */
    public void reset() {
        events.clear();
    }

    public void setCreateWorldFog(boolean createWorldFog) {
        this.createWorldFog = createWorldFog;
    }

    public boolean m_93715_() {
        return createWorldFog;
    }
}
