package com.renvivel.goeticlegacy.common.servant.effect;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;

/**
 * Published by a held passive book to grant servant school damage and resistance effects.
 */
public interface SchoolBookEffectProvider extends IPassiveBook, SchoolItemEffectProvider {
}
