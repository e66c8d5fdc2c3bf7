/*
 * States a soul settlement record can hold: pending, applied, refunded.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public enum SoulSettlementState { PENDING, APPLIED, REFUNDED }
