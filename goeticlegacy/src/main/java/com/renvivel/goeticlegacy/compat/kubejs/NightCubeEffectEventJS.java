/*
 * Carries one night cube effect phase to scripts. It holds the player, the cube and content
 * stacks, the content's ID, a slot number, a phase of enter, tick or exit set by NightCubeEvents,
 * a reason string and a revision number. All fields are fixed at construction and exposed through
 * getters.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import dev.latvian.mods.kubejs.event.EventJS;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class NightCubeEffectEventJS extends EventJS {
    private final Player player;
    private final ItemStack cube;
    private final ItemStack content;
    private final ResourceLocation contentId;
    private final int slot;
    private final String phase;
    private final String reason;
    private final long revision;

    public NightCubeEffectEventJS(
            Player player, ItemStack cube, ItemStack content, ResourceLocation contentId,
            int slot, String phase, String reason, long revision) {
        this.player = player;
        // The constructor and both stack getters pass the stacks through m_41777_, so scripts
        // never receive the stored stack fields themselves.
        this.cube = cube.m_41777_();
        this.content = content.m_41777_();
        this.contentId = contentId;
        this.slot = slot;
        this.phase = phase;
        this.reason = reason;
        this.revision = revision;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Returns the same player as getPlayer under a second name.
     */
    public Player getEntity() {
        return player;
    }

    public ItemStack getCube() {
        return cube.m_41777_();
    }

    public ItemStack getContent() {
        return content.m_41777_();
    }

    public ResourceLocation getContentId() {
        return contentId;
    }

    public int getSlot() {
        return slot;
    }

    public String getPhase() {
        return phase;
    }

    public String getReason() {
        return reason;
    }

    public long getRevision() {
        return revision;
    }

    /**
     * The three phase checks compare against the exact strings that NightCubeEvents passes, so any
     * other phase value makes all three return false.
     */
    public boolean isEnter() {
        return "enter".equals(phase);
    }

    public boolean isTick() {
        return "tick".equals(phase);
    }

    public boolean isExit() {
        return "exit".equals(phase);
    }
}
