/*
 * Contract for a sound channel that can take a Tears End filter, in portal or ordinary mode, and
 * drop it again.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

public interface TearsEndChannelAccess {
    void goeticlegacy$attachTearsEndFilter(boolean portal);

    void goeticlegacy$clearTearsEndFilter();
}
