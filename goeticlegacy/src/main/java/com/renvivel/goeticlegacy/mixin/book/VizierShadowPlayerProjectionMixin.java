/*
 * Stores a timed shadow projection on each Player, fed through goeticlegacy$receiveShadow, and
 * reports whether it is still showing. receiveShadow keeps only the newest revision and records
 * the dimension, hand, flight flag and an end time. The two query methods check that stored state
 * against the player's current condition on every call.
 */
package com.renvivel.goeticlegacy.mixin.book;

import com.renvivel.goeticlegacy.common.item.book.VizierBookItem;
import com.renvivel.goeticlegacy.common.item.book.VizierShadowProjection;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Player.class)
public abstract class VizierShadowPlayerProjectionMixin implements VizierShadowProjection {
    /**
     * Starting at Long.MIN_VALUE lets any higher first revision through. A revision equal to or
     * below the stored one is dropped, so late or repeated updates cannot roll the state back.
     */
    @Unique private long goeticlegacy$shadowRevision = Long.MIN_VALUE;
    @Unique private long goeticlegacy$shadowUntil;
    @Unique private InteractionHand goeticlegacy$shadowHand = InteractionHand.MAIN_HAND;
    @Unique private ResourceLocation goeticlegacy$shadowDimension;
    @Unique private boolean goeticlegacy$shadowFlight;

    @Override
    public void goeticlegacy$receiveShadow(long revision, ResourceLocation dimension,
                                           int remainingTicks, InteractionHand hand, boolean flightEnabled) {
        Player self = (Player) (Object) this;
        if (!self.m_9236_().f_46443_ || revision <= this.goeticlegacy$shadowRevision) return;
        this.goeticlegacy$shadowRevision = revision;
        this.goeticlegacy$shadowDimension = dimension;
        this.goeticlegacy$shadowHand = hand;
        this.goeticlegacy$shadowFlight = flightEnabled;
        // remainingTicks is clamped to 0..600. For example, 900 sets the end 600 past the current
        // m_46467_, and -5 sets it equal, which the strict < check already treats as expired.
        this.goeticlegacy$shadowUntil = self.m_9236_().m_46467_()
            + Math.max(0, Math.min(600, remainingTicks));
    }

    @Override
    public boolean goeticlegacy$hasShadowProjection() {
        Player self = (Player) (Object) this;
        // Every condition must hold. The level key must equal the stored dimension, which is null
        // until the first update and so fails. The stack in the stored hand must hold a
        // VizierBookItem.
        return self.m_9236_().f_46443_
            && self.m_6084_()
            && !self.m_5833_()
            && !self.m_20159_()
            && !self.m_5803_()
            && self.m_9236_().m_46467_() < this.goeticlegacy$shadowUntil
            && self.m_9236_().m_46472_().m_135782_().equals(this.goeticlegacy$shadowDimension)
            && self.m_21120_(this.goeticlegacy$shadowHand).m_41720_() instanceof VizierBookItem;
    }

    @Override
    public boolean goeticlegacy$hasShadowFlightProjection() {
        return this.goeticlegacy$shadowFlight && this.goeticlegacy$hasShadowProjection();
    }
}
