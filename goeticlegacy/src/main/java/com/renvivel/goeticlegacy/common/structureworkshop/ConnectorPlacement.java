/*
 * Computes where a child module must sit so that one of its connectors meets an open parent
 * connector. The child connector's local position and facing are rotated with the module, and the
 * rotated facing is checked against the parent's. The module origin is then derived from the
 * connector's world cell and the rotated local offset.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;

/**
 * Pure placement helpers for aligning a new module to an open connector.
 */
public final class ConnectorPlacement {
	private ConnectorPlacement() {
	}

	public static BlockPos rotatedPosition(BlockPos local, Vec3i moduleSize, Rotation rotation) {
		return StructureAnchorLayout.transformNormalized(local, moduleSize, rotation);
	}

	public static Direction rotatedFacing(Direction local, Rotation rotation) {
		return rotation.m_55954_(local);
	}

	public static Result align(
		BlockPos parentWorld,
		Direction parentFacing,
		WorkshopConnector child,
		Vec3i childSize,
		Rotation rotation
	) {
		// Throws when the rotated child facing does not oppose the parent's facing; alignments
		// only calls this for rotations that already pass the same test.
		Direction childFacing = rotatedFacing(child.facing(), rotation);
		if (childFacing != parentFacing.m_122424_()) {
			throw new IllegalArgumentException("connector facings do not oppose");
		}
		BlockPos childConnector = parentWorld.m_121945_(parentFacing);
		BlockPos local = rotatedPosition(child.position(), childSize, rotation);
		return new Result(
			childConnector.m_121996_(local),
			rotation,
			childConnector,
			rotatedFacing(child.facing(), rotation)
		);
	}

	public static List<Result> alignments(
		BlockPos parentWorld,
		Direction parentFacing,
		WorkshopConnector child,
		Vec3i childSize
	) {
		var results = new ArrayList<Result>();
		// Tries every Rotation value and keeps each one whose rotated child facing opposes the
		// parent, so the returned list may be empty.
		for (Rotation rotation : Rotation.values()) {
			Direction face = rotatedFacing(child.facing(), rotation);
			if (face == parentFacing.m_122424_()) {
				results.add(align(parentWorld, parentFacing, child, childSize, rotation));
			}
		}
		return List.copyOf(results);
	}

	public record Result(
		BlockPos moduleOrigin,
		Rotation rotation,
		BlockPos connectorWorld,
		Direction connectorFacing
	) {
	}
}
