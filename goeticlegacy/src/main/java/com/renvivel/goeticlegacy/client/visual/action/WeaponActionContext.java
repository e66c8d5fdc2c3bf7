package com.renvivel.goeticlegacy.client.visual.action;

/** Exposes the weapon-action snapshot attached to a render player. */
public interface WeaponActionContext { WeaponActionAnimationApi.Snapshot goeticlegacy$weaponActions(); }
