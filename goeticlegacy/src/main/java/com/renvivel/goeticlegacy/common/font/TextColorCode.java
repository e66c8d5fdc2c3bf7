/*
 * Lets a text color carry the formatting code character.
 */
package com.renvivel.goeticlegacy.common.font;

public interface TextColorCode {
    char goeticlegacy$getCode();
    void goeticlegacy$setCode(char c);
}
