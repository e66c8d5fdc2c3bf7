/*
 * Event that hands the client a list of loot table names received from the server.
 */
package com.renvivel.goeticlegacy.network.trial;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public final class TrialCatalogEvent extends Event { public final List<String> lootTables; public TrialCatalogEvent(List<String> lootTables) { this.lootTables = lootTables; } }
