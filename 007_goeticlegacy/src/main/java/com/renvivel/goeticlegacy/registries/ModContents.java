/*
 * Registers the night cube book and scroll content by calling each content class's static register
 * method once, in the written order. init keeps no state of its own, so whatever it sets up lives
 * in those classes.
 */
package com.renvivel.goeticlegacy.registries;

public final class ModContents {
    private ModContents() {}

    /**
     * There are twenty-five register calls, each written with the full class name instead of an
     * import. A new content class needs its own line here, or this method never registers it.
     */
    public static void init() {
        com.renvivel.goeticlegacy.common.nightcube.content.book.SpiderSpecimenBookContent.register();

        com.renvivel.goeticlegacy.common.nightcube.content.scroll.NamelessScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.GalesScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.OceanScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.ThunderScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.FrostScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.IllagerScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.NetherScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.KnotScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.GolemScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.ForbiddenScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.BriarScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.GoldenScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.GoldenBookContent.register();

        // The rampaging and transfix scrolls come after the golden book rather than with the other
        // scrolls. The calls run strictly top to bottom.
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.RampagingScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.TransfixScrollContent.register();

        com.renvivel.goeticlegacy.common.nightcube.content.book.DivinationBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.WindBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.PatriarchBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.PeepingBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.VizierBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.GodfatherBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.BlackBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.WitchesBrewContent.register();
        // The unholy scroll content is the last call, after all book entries.
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.UnholyScrollContent.register();
    }
}
