/*
 * Immutable binding from a blueprint id to an optional 64-character hex design id and a PENDING,
 * MATERIALIZED or REVIEW state. Its tag form uses the keys Blueprint, Design and State.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record ConstructionCarrierRecord(UUID blueprintId, String designId, State state) {
    public enum State {
        PENDING,
        MATERIALIZED,
        REVIEW
    }

    public ConstructionCarrierRecord {
        Objects.requireNonNull(blueprintId);
        Objects.requireNonNull(designId);
        Objects.requireNonNull(state);
        // The design id is either empty or 64 lowercase hex characters, and PENDING needs a
        // non-empty one. MATERIALIZED with an empty id is allowed.
        if ((!designId.isEmpty() && !designId.matches("[a-f0-9]{64}"))
                || state == State.PENDING && designId.isEmpty()) {
            throw new IllegalArgumentException("Invalid construction carrier design binding");
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Blueprint", blueprintId);
        tag.m_128359_("Design", designId);
        tag.m_128359_("State", state.name());
        return tag;
    }

    public static ConstructionCarrierRecord load(CompoundTag tag) {
        // Missing keys or wrong types throw, and an unknown state name throws from valueOf.
        if (!tag.m_128403_("Blueprint") || !tag.m_128425_("Design", 8)
                || !tag.m_128425_("State", 8)) {
            throw new IllegalArgumentException("Invalid construction carrier header");
        }
        return new ConstructionCarrierRecord(tag.m_128342_("Blueprint"), tag.m_128461_("Design"),
                State.valueOf(tag.m_128461_("State")));
    }
}
