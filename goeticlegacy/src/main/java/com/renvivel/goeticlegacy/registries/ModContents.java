/*
 * Registers the NightCube content classes at startup by calling each class's static register()
 * method in a fixed order. There are four unconditional batches and a final batch that runs only
 * when Enigmatic Legacy is loaded. Nothing is stored or returned. The only shared state is the
 * logger, which writes one info message after each batch. Calls run one after another in source
 * order, so an exception thrown by any register() leaves init() at that point, and the remaining
 * registrations and log messages do not happen.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.nightcube.content.book.AnimalGuidebookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.BlackBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.BygoneBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.FalseJusticeContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.HunterGuidebookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.OdeToLivingContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.SanguinaryHandbookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.SpiderSpecimenBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.TheAcknowledgmentContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.TheBlessContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.TheInfinitumContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.TheTwistContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.VizierBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.VoidTomeContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.WindBookContent;
import com.renvivel.goeticlegacy.common.nightcube.content.book.WitchesBrewContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.AvariceScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.BlessingScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.CosmicScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.CursedScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.CursedXPScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.EscapeScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.ExplorerScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.FabulousScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.FadingScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.HeavenScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.HunterScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.NightScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.SurvivorScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.ThunderScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.UnholyScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.ViolenceScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.XpScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.AngleBlessingContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.BlazingCoreContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.EnigmaticItemContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.EtheriumCoreContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.EyeOfNebulaContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.ForgottenIceContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.GolemHeartContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.IllusionLanternContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.LostEngineContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.OceanStoneContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.RevivalLeafContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.SculkHeartContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.TheCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.VoidPearlContent;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers every NightCube content entry at startup. The entries are grouped by which other mods'
 * items they reference.
 */
public class ModContents {
    /**
     * A single static SLF4J logger named after this class. Where its info messages appear, and
     * whether they appear at all, depends on the logging backend and level configured at runtime.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ModContents.class);

    /**
     * Call this after the referenced items exist. Calling it more than once would run every
     * register() call again.
     */
    public static void init() {
        // Core NightCube contents — no external mod item references.
        SculkHeartContent.register();
        // This group references only this mod and vanilla content, so it is always registered.
        SpiderSpecimenBookContent.register();
        // Each of these calls is independent and takes no arguments. Moving or removing one
        // affects only its own content entry and the position of any exception it throws.
        WindBookContent.register();
        BygoneBookContent.register();
        VizierBookContent.register();
        BlessingScrollContent.register();
        BlackBookContent.register();
        WitchesBrewContent.register();
        // From here on, classes are referenced by fully qualified name instead of by import. This
        // changes only how they are written: they run in the same sequence as the imported classes
        // around them.
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.NamelessScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.GalesScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.OceanScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.FrostScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.IllagerScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.NetherScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.KnotScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.GolemScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.ForbiddenScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.BriarScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.GoldenScrollContent.register();
        // A book-package class sits between scroll-package classes here. Grouping in this method
        // follows which items are referenced, not which package a class is in.
        com.renvivel.goeticlegacy.common.nightcube.content.book.GoldenBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.RampagingScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.scroll.TransfixScrollContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.DivinationBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.PatriarchBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.PeepingBookContent.register();
        com.renvivel.goeticlegacy.common.nightcube.content.book.GodfatherBookContent.register();
        // This message is logged only after all 26 calls in the group have returned normally:
        // SculkHeartContent, SpiderSpecimenBookContent, and the 24 calls above it. Unlike the
        // later batch messages, it reports no count.
        LOGGER.info("Registered base NightCube contents (no external dependencies).");

        // Contents referencing Enigmatic Legacy items.
        TheTwistContent.register();
        // Everything in this group is registered unconditionally, even though it references
        // Enigmatic Legacy items. Whatever handling is needed when that mod is absent is left to
        // each content class.
        HunterGuidebookContent.register();
        // Guidebooks, scrolls and spellstones are mixed within this batch. Their relative order
        // has no effect beyond the sequence in which the calls run.
        AnimalGuidebookContent.register();
        TheAcknowledgmentContent.register();
        AvariceScrollContent.register();
        XpScrollContent.register();
        EscapeScrollContent.register();
        HeavenScrollContent.register();
        CursedScrollContent.register();
        FabulousScrollContent.register();
        UnholyScrollContent.register();
        // From here to the end of the batch, the calls come from the spellstone package, after the
        // book and scroll classes of the same batch.
        EnigmaticItemContent.register();
        GolemHeartContent.register();
        AngleBlessingContent.register();
        BlazingCoreContent.register();
        OceanStoneContent.register();
        VoidPearlContent.register();
        EyeOfNebulaContent.register();
        // This is the last call of the batch. TheTwistContent plus the 18 calls from
        // HunterGuidebookContent through this line make the 19 that the following message states.
        TheCubeContent.register();
        // The count in this message is a fixed string and is not computed from the calls above.
        // Update it when this group changes.
        LOGGER.info("Registered EL-item-referencing NightCube contents (19).");

        // Contents referencing Enigmatic Addons items.
        FalseJusticeContent.register();
        // This group is also unconditional. The log count below is hardcoded in the same way.
        SanguinaryHandbookContent.register();
        // Books, scrolls and then spellstones follow in that order, the same arrangement as the
        // Enigmatic Legacy batch above.
        OdeToLivingContent.register();
        VoidTomeContent.register();
        NightScrollContent.register();
        ThunderScrollContent.register();
        ViolenceScrollContent.register();
        CursedXPScrollContent.register();
        FadingScrollContent.register();
        HunterScrollContent.register();
        ExplorerScrollContent.register();
        SurvivorScrollContent.register();
        // The three spellstone-package classes from here to the end of the batch close this group
        // after its book and scroll classes.
        IllusionLanternContent.register();
        ForgottenIceContent.register();
        RevivalLeafContent.register();
        // The message only runs if every call since FalseJusticeContent returned without throwing.
        LOGGER.info("Registered Addons-item-referencing NightCube contents (12).");

        // Contents guarded by Enigmatic Addons helper checks.
        TheBlessContent.register();
        // In this group, each class performs its own Enigmatic Addons checks and is called
        // unconditionally here.
        LostEngineContent.register();
        // Scroll and spellstone classes share this batch because grouping here depends on the
        // guard each class applies itself, not on item type.
        CosmicScrollContent.register();
        EtheriumCoreContent.register();
        // This batch has four calls: TheBlessContent, LostEngineContent, CosmicScrollContent and
        // EtheriumCoreContent, which matches the number in the message.
        LOGGER.info("Registered Addons-helper-guarded NightCube contents (4).");

        // Registered only when Enigmatic Legacy is loaded.
        if (EnigmaticLegacyHelper.isLoaded()) {
            // This is the only registration whose call is decided inside init(). isLoaded() is
            // evaluated once per init() call, so when it returns false,
            // TheInfinitumContent.register() does not run during that call. In contrast, the
            // Enigmatic Legacy batch above runs regardless of this condition.
            TheInfinitumContent.register();
            // This is logged right after the register() call returns, so it confirms the call
            // completed, not only that the mod was detected.
            LOGGER.info("Registered EL-dependent TheInfinitum content.");
        } else {
            // The skip is reported at info level, the same level as the success messages, so a
            // missing Enigmatic Legacy shows up in normal logs and is not treated as a warning or
            // error.
            LOGGER.info("Enigmatic Legacy not installed, skipping TheInfinitumContent.");
        }
    }
}
