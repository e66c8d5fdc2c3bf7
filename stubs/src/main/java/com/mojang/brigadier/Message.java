// Stand-in for com.mojang.brigadier.Message (library type; a text shown to the user).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
