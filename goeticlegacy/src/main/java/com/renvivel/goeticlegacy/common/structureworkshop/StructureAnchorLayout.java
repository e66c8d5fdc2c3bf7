/*
 * Maps block positions through quarter-turn rotations so that a whole compiled structure and its
 * pieces line up around an anchor point. transformNormalized rotates a point inside a box and
 * shifts it back to non-negative coordinates. The box-min helpers find where a rotated box begins,
 * once inside the whole structure and once under the template's own rotation around zero.
 * templatePosition combines these to get the position to hand a template. compose adds two
 * rotations modulo four quarter turns.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Pure anchor and rotation mapping for compiled structures. */
public final class StructureAnchorLayout {
	private StructureAnchorLayout() {
	}

	/** Rotates a position inside a box of wholeSize so the result stays inside the rotated, non-negative box. */
	public static BlockPos transformNormalized(final BlockPos source, final Vec3i wholeSize, final Rotation rotation) {
		// With a whole size of x 4 and z 6, CLOCKWISE_90 sends 1,y,2 to 6-1-2=3,y,1, which lies in
		// the rotated 6-by-4 footprint. y never changes.
		return switch (rotation) {
			case NONE -> source;
			case CLOCKWISE_90 -> new BlockPos(wholeSize.m_123343_() - 1 - source.m_123343_(), source.m_123342_(), source.m_123341_());
			case CLOCKWISE_180 -> new BlockPos(
				wholeSize.m_123341_() - 1 - source.m_123341_(),
				source.m_123342_(),
				wholeSize.m_123343_() - 1 - source.m_123343_()
			);
			case COUNTERCLOCKWISE_90 -> new BlockPos(source.m_123343_(), source.m_123342_(), wholeSize.m_123341_() - 1 - source.m_123341_());
		};
	}

	/** Template placement position of a piece of the given definition. */
	public static BlockPos templatePosition(
		final CompiledStructureDefinition definition,
		final CompiledStructureDefinition.Piece piece,
		final BlockPos worldAnchor,
		final Rotation rotation
	) {
		return templatePosition(definition.size(), definition.anchor(), piece, worldAnchor, rotation);
	}

	/** Template position at which the piece's template-rotated box lands where the rotated whole structure puts it. */
	public static BlockPos templatePosition(
		final Vec3i wholeSize,
		final BlockPos anchor,
		final CompiledStructureDefinition.Piece piece,
		final BlockPos worldAnchor,
		final Rotation rotation
	) {
		// Subtracting the rotated anchor from worldAnchor gives the world position of the rotated
		// structure's minimum corner.
		final BlockPos rotatedAnchor = transformNormalized(
			anchor,
			wholeSize,
			rotation
		);
		final BlockPos desiredPieceMin = transformNormalizedBoxMin(piece.origin(), piece.size(), wholeSize, rotation);
		// The template's own transform around the zero pivot can give negative coordinates, so its
		// box minimum is subtracted. This makes the template's rotated box start at
		// desiredPieceMin and not be offset from it.
		final BlockPos localRotatedMin = rawRotatedBoxMin(piece.size(), rotation);
		return worldAnchor.m_121996_(rotatedAnchor).m_121955_(desiredPieceMin).m_121996_(localRotatedMin);
	}

	/** World position of a slot anchor when the root's anchor is placed at worldAnchor with rootRotation. */
	public static BlockPos attachedAnchor(
		final Vec3i rootSize,
		final BlockPos rootAnchor,
		final BlockPos slotAnchor,
		final BlockPos worldAnchor,
		final Rotation rootRotation
	) {
		// Works the same way as templatePosition: it finds the rotated root's minimum corner, then
		// adds the slot anchor rotated in the same root box.
		return worldAnchor.m_121996_(transformNormalized(rootAnchor, rootSize, rootRotation))
			.m_121955_(transformNormalized(slotAnchor, rootSize, rootRotation));
	}

	public static Rotation compose(final Rotation outer, final Rotation inner) {
		// Quarter turns are added and masked to four; CLOCKWISE_180 with COUNTERCLOCKWISE_90 gives
		// 2+3=5, and 5 & 3 is 1, which is CLOCKWISE_90.
		return switch ((quarterTurns(outer) + quarterTurns(inner)) & 3) {
			case 1 -> Rotation.CLOCKWISE_90;
			case 2 -> Rotation.CLOCKWISE_180;
			case 3 -> Rotation.COUNTERCLOCKWISE_90;
			default -> Rotation.NONE;
		};
	}

	/**
	 * Rotating a box moves its minimum to a different corner, so all four horizontal corners are
	 * transformed and the smallest x and z are kept. Only the y of origin is used, because
	 * rotation leaves y unchanged.
	 */
	public static BlockPos transformNormalizedBoxMin(final BlockPos origin, final Vec3i size, final Vec3i wholeSize, final Rotation rotation) {
		BlockPos min = null;
		for (final int x : new int[] { origin.m_123341_(), origin.m_123341_() + size.m_123341_() - 1 }) {
			for (final int z : new int[] { origin.m_123343_(), origin.m_123343_() + size.m_123343_() - 1 }) {
				final BlockPos value = transformNormalized(
					new BlockPos(x, origin.m_123342_(), z),
					wholeSize,
					rotation
				);
				min = min == null
					? value
					: new BlockPos(
						Math.min(min.m_123341_(), value.m_123341_()),
						origin.m_123342_(),
						Math.min(min.m_123343_(), value.m_123343_())
					);
			}
		}
		return min;
	}

	/**
	 * Same corner scan as transformNormalizedBoxMin, but it uses the template's rotation about
	 * zero for a box starting at 0,0,0, with y fixed at 0.
	 */
	private static BlockPos rawRotatedBoxMin(final Vec3i size, final Rotation rotation) {
		BlockPos min = null;
		for (final int x : new int[] { 0, size.m_123341_() - 1 }) {
			for (final int z : new int[] { 0, size.m_123343_() - 1 }) {
				final BlockPos value = StructureTemplate.m_74593_(
					new BlockPos(x, 0, z),
					Mirror.NONE,
					rotation,
					BlockPos.f_121853_
				);
				min = min == null
					? value
					: new BlockPos(
						Math.min(min.m_123341_(), value.m_123341_()),
						0,
						Math.min(min.m_123343_(), value.m_123343_())
					);
			}
		}
		return min;
	}

	private static int quarterTurns(final Rotation rotation) {
		return switch (rotation) {
			case NONE -> 0;
			case CLOCKWISE_90 -> 1;
			case CLOCKWISE_180 -> 2;
			case COUNTERCLOCKWISE_90 -> 3;
		};
	}
}
