/*
 * Runs the static register() method of every night-cube content class from one init call: twelve
 * books, then thirteen scrolls, then thirteen spellstones. Each class's own register does its
 * work; init only fixes the order and makes sure each class is reached. The class keeps no state
 * and makes no checks, so a caller that runs init twice calls every register() twice.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.content.nightcube.book.AnimalGuidebookContent;
import com.renvivel.goeticlegacy.content.nightcube.book.BlackBookContent;
import com.renvivel.goeticlegacy.content.nightcube.book.FalseJusticeContent;
import com.renvivel.goeticlegacy.content.nightcube.book.HunterGuidebookContent;
import com.renvivel.goeticlegacy.content.nightcube.book.OdeToLivingContent;
import com.renvivel.goeticlegacy.content.nightcube.book.SanguinaryHandbookContent;
import com.renvivel.goeticlegacy.content.nightcube.book.SpiderSpecimenBookContent;
import com.renvivel.goeticlegacy.content.nightcube.book.TheAcknowledgmentContent;
import com.renvivel.goeticlegacy.content.nightcube.book.TheBlessContent;
import com.renvivel.goeticlegacy.content.nightcube.book.TheInfinitumContent;
import com.renvivel.goeticlegacy.content.nightcube.book.TheTwistContent;
import com.renvivel.goeticlegacy.content.nightcube.book.WitchesBrewContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.AvariceScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.BlessingScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.CosmicScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.CursedScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.CursedXPScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.EscapeScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.FabulousScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.HeavenScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.NightScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.ThunderScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.UnholyScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.ViolenceScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.scroll.XpScrollContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.AngleBlessingContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.BlazingCoreContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.EnigmaticItemContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.EtheriumCoreContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.EyeOfNebulaContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.ForgottenIceContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.GolemHeartContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.IllusionLanternContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.LostEngineContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.OceanStoneContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.RevivalLeafContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.TheCubeContent;
import com.renvivel.goeticlegacy.content.nightcube.spellstone.VoidPearlContent;

public class ModContents {

    /**
     * The calls run one after another in the listed order, so an exception thrown by one
     * register() stops every call after it.
     */
    public static void init() {

        // First group: the twelve classes from the nightcube.book package.
        FalseJusticeContent.register();

        TheTwistContent.register();

        TheBlessContent.register();

        HunterGuidebookContent.register();

        AnimalGuidebookContent.register();

        SanguinaryHandbookContent.register();

        OdeToLivingContent.register();

        TheInfinitumContent.register();

        WitchesBrewContent.register();

        BlackBookContent.register();

        TheAcknowledgmentContent.register();

        // Last of the book group; scroll classes follow.
        SpiderSpecimenBookContent.register();

        // Second group: the thirteen classes from the nightcube.scroll package.
        NightScrollContent.register();

        CosmicScrollContent.register();

        AvariceScrollContent.register();

        ThunderScrollContent.register();

        XpScrollContent.register();

        EscapeScrollContent.register();

        HeavenScrollContent.register();

        CursedScrollContent.register();

        FabulousScrollContent.register();

        CursedXPScrollContent.register();

        ViolenceScrollContent.register();

        BlessingScrollContent.register();

        // Last of the scroll group.
        UnholyScrollContent.register();

        // Third group: the thirteen classes from the nightcube.spellstone package, which ends
        // init.
        BlazingCoreContent.register();

        AngleBlessingContent.register();

        GolemHeartContent.register();

        IllusionLanternContent.register();

        EyeOfNebulaContent.register();

        TheCubeContent.register();

        EnigmaticItemContent.register();

        EtheriumCoreContent.register();

        OceanStoneContent.register();

        VoidPearlContent.register();

        RevivalLeafContent.register();

        LostEngineContent.register();

        ForgottenIceContent.register();
    }

}
