// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBossEventPacket (host type; a boss bar shown, changed or taken off, server to client).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

/** The bar's id, what happened to it and the bar's values as they were then. */
public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    public enum Operation {
        ADD, REMOVE, UPDATE_PROGRESS, UPDATE_NAME, UPDATE_STYLE, UPDATE_PROPERTIES
    }

    private final UUID id;
    private final Operation operation;
    private final Component name;
    private final float progress;
    private final BossEvent.BossBarColor color;
    private final BossEvent.BossBarOverlay overlay;
    private final boolean darkenScreen;

    private ClientboundBossEventPacket(UUID id, Operation operation, BossEvent event) {
        this.id = id;
        this.operation = operation;
        // In this stub, every operation copies all of the bar's values, and a removal carries null
        // and zero. Minecraft's packet holds only the values its operation needs.
        this.name = event == null ? null : event.m_18861_();
        this.progress = event == null ? 0.0F : event.m_142717_();
        this.color = event == null ? null : event.m_18862_();
        this.overlay = event == null ? null : event.m_18863_();
        // Only the darken-screen flag is kept here, whereas Minecraft's packet also carries the
        // boss music and world fog flags.
        this.darkenScreen = event != null && event.m_18864_();
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.m_18860_(), Operation.ADD, event);
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, Operation.REMOVE, null);
    }

    public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.m_18860_(), Operation.UPDATE_PROGRESS, event);
    }

    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.m_18860_(), Operation.UPDATE_NAME, event);
    }

    public static ClientboundBossEventPacket createUpdateStylePacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.m_18860_(), Operation.UPDATE_STYLE, event);
    }

    public static ClientboundBossEventPacket createUpdatePropertiesPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.m_18860_(), Operation.UPDATE_PROPERTIES, event);
    }

    public UUID id() {
        return id;
    }

    public Operation operation() {
        return operation;
    }

    public Component name() {
        return name;
    }

    public float progress() {
        return progress;
    }

    public BossEvent.BossBarColor color() {
        return color;
    }

    public BossEvent.BossBarOverlay overlay() {
        return overlay;
    }

    public boolean darkenScreen() {
        return darkenScreen;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleBossUpdate(this);
    }
}
