/*
 * Interface with get and set access to one stored char code.
 */
package com.renvivel.goeticlegacy.client.font;

public interface TextColorCode {
    char goeticlegacy$getCode();

    void goeticlegacy$setCode(char code);
}
