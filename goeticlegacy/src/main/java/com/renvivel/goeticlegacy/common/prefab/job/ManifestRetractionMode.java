/*
 * Retraction modes; the record forbids settlement and all-entity capture in encounter-owned mode.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum ManifestRetractionMode { CURRENT_WORLD, ENCOUNTER_OWNED_TOP_DOWN, WHOLE_BOX_CURRENT_WORLD }
