/*
 * Four static callbacks, one for each phase of a spell's life for a server player; only onCasting
 * also receives castTime.
 */
package com.renvivel.goeticlegacy.api.goety;

import com.Polarice3.Goety.api.magic.ISpell;

import net.minecraft.server.level.ServerPlayer;

/**
 * Goety 法术的钩子，目前均为空实现。
 */
public class GoetySpellHooks {

    public static void onStart(ServerPlayer player, ISpell spell) {}

    public static void onCast(ServerPlayer player, ISpell spell) {}

    public static void onStop(ServerPlayer player, ISpell spell) {}

    public static void onCasting(ServerPlayer player, ISpell spell, int castTime) {}
}
