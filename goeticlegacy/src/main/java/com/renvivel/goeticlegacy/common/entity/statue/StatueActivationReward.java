/*
 * Lists activation rewards; NONE is its only constant.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

public enum StatueActivationReward {
    NONE
}
