/*
 * Runs the static register method of each night cube book and scroll content class, one after
 * another, from a single init call. Unlike the other registry holders, it takes no event bus and
 * builds no deferred register. Every call runs at the moment init is invoked, in the order
 * written.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.nightcube.content.book.BlackBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.DivinationBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.GodfatherBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.PatriarchBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.PeepingBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.SpiderSpecimenBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.VizierBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.WindBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.WitchesBrewContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.BriarScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.ForbiddenScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.FrostScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.GalesScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.GoldenScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.GolemScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.IllagerScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.KnotScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.NamelessScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.NetherScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.OceanScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.RampagingScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.ThunderScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.TransfixScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.UnholyScrollContent;

/**
 * Holds only static code; the private constructor keeps it from being instantiated.
 */
public final class ModContents {

    private ModContents() {
    }

    /**
     * Twenty-four classes are listed, and they are not grouped by kind. The spider specimen book
     * comes first and the unholy scroll comes last, apart from the other books and scrolls. A
     * content class that is not named here never has its register called from this method. Calling
     * init a second time calls each register again.
     */
    public static void init() {
        SpiderSpecimenBookContent.register();
        NamelessScrollContent.register();
        GalesScrollContent.register();
        OceanScrollContent.register();
        ThunderScrollContent.register();
        FrostScrollContent.register();
        IllagerScrollContent.register();
        NetherScrollContent.register();
        KnotScrollContent.register();
        GolemScrollContent.register();
        ForbiddenScrollContent.register();
        BriarScrollContent.register();
        GoldenScrollContent.register();
        RampagingScrollContent.register();
        TransfixScrollContent.register();
        DivinationBookContent.register();
        WindBookContent.register();
        PatriarchBookContent.register();
        PeepingBookContent.register();
        VizierBookContent.register();
        GodfatherBookContent.register();
        BlackBookContent.register();
        WitchesBrewContent.register();
        UnholyScrollContent.register();
    }
}
