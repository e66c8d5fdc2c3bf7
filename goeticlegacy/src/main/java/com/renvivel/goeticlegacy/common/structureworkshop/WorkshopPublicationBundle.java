/*
 * Produces the data-pack form of an approved structure. Each template is copied, its LootTable
 * references are rebound from the approved loot profile to the conventional one for the published
 * id, and each piece is renamed under the published namespace and rehashed inside a version-3
 * definition. The second compile runs the core one first, then rebinds each random-room candidate
 * and fallback project the same way under rooms/ paths of the root. All rooms share one template
 * map, which is validated at the end. The records hold immutable copies of their template maps,
 * and fingerprint hashes a definition's JSON encoding.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.mojang.serialization.JsonOps;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitter;
import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTableProfile;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopPublicationSettings;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopRoomComposition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/// Approved editor project compiled with its final published namespace and loot profile.
public record WorkshopPublicationBundle(
		CompiledStructureDefinition definition,
		Map<ResourceLocation, CompoundTag> templates
) {
	/**
	 * Copies the map so later changes by the caller can't alter the bundle; Map.copyOf also
	 * rejects null keys and values.
	 */
	public WorkshopPublicationBundle {
		templates = Map.copyOf(templates);
	}

	public static WorkshopPublicationBundle compile(
			CompiledStructureDefinition approved,
			WorkshopPublicationSettings settings,
			Map<Integer, CompoundTag> approvedTemplates
	) throws IOException {
		// Validation runs before any template is copied or renamed.
		StructureDataPackPublisher.validateBundle(approved, approvedTemplates);
		LootTableProfile oldProfile = approved.lootProfile().orElse(null);
		// A conventional profile is made only when the approved definition already has one;
		// without it, loot tables are left as they are and the result has no profile.
		LootTableProfile newProfile = oldProfile == null
				? null
				: LootTableProfile.conventional(settings.structureId());
		Map<String, String> replacements = lootReplacements(oldProfile, newProfile);
		Map<ResourceLocation, CompoundTag> templates = new LinkedHashMap<>();
		List<CompiledStructureDefinition.Piece> pieces = new ArrayList<>();
		List<StructureSplitter.SplitPiece> splitPieces = new ArrayList<>();
		for (CompiledStructureDefinition.Piece piece : approved.pieces()) {
			// Each template is copied so the caller's approved templates keep their original loot
			// paths.
			CompoundTag output = approvedTemplates.get(piece.index()).m_6426_();
			if (!replacements.isEmpty()) {
				replaceLootTables(output, replacements);
			}
			// The hash is taken after loot rebinding, so it describes the published content.
			String hash = CanonicalStructureSnapshot.capture(output).contentHash();
			// With structure id mymod:crypt and piece index 7, the template becomes
			// mymod:crypt/piece_0007; the ROOT locale keeps the padded digits ASCII.
			net.minecraft.resources.ResourceLocation template = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
					settings.structureId().m_135827_(),
					settings.structureId().m_135815_() + "/piece_"
							+ String.format(java.util.Locale.ROOT, "%04d", piece.index()));
			pieces.add(new CompiledStructureDefinition.Piece(piece.index(), template, piece.origin(), piece.size(), hash));
			templates.put(template, output);
			splitPieces.add(new StructureSplitter.SplitPiece(piece.index(), piece.origin(), piece.size(), output, 0, 0, 0));
		}
		// The verifier's hash, rebuilt from the rebound templates at their original origins,
		// becomes the definition's resolved content hash.
		String resolvedHash = com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitVerifier.reconstructedHash(
				new StructureSplitter.SplitResult(approved.size(), splitPieces));
		// Id, placement, fixed Y and rotations come from the publication settings, while size,
		// anchor and marker data stay those of the approved definition.
		CompiledStructureDefinition definition = new CompiledStructureDefinition(
				3,
				settings.structureId(),
				approved.size(),
				approved.anchor(),
				settings.placement(),
				settings.fixedY(),
				settings.rotations(),
				pieces,
				approved.markerSchemaVersion(),
				Optional.ofNullable(newProfile),
				approved.resolvedMarkerCount(),
				resolvedHash);
		return new WorkshopPublicationBundle(definition, templates);
	}

	public static WorkshopPublicationBundle compile(
			CompiledStructureDefinition approved,
			WorkshopPublicationSettings settings,
			Map<Integer, CompoundTag> approvedTemplates,
			WorkshopRoomComposition composition,
			Map<UUID, Source> roomSources
	) throws IOException {
		// The core bundle fixes the root id and the target loot profile that every room is rebound
		// to.
		WorkshopPublicationBundle core = compile(approved, settings, approvedTemplates);
		// Every room's templates are added to this one shared map, so path collisions between
		// rooms are caught in rebindRoom.
		Map<ResourceLocation, CompoundTag> templates = new LinkedHashMap<>(core.templates());
		List<RandomRoomDefinition.Slot> slots = new ArrayList<>();
		LootTableProfile targetLoot = core.definition().lootProfile().orElse(null);
		for (WorkshopRoomComposition.Slot slot : composition.slots()) {
			List<RandomRoomDefinition.Room> alternatives = new ArrayList<>();
			for (WorkshopRoomComposition.Candidate candidate : slot.alternatives()) {
				Source source = requireSource(roomSources, candidate.projectId(), slot.id());
				alternatives.add(rebindRoom(core.definition().id(), slot.id(), source, candidate.weight(),
						candidate.uniqueKey(), targetLoot, templates, false));
			}
			Source fallbackSource = requireSource(roomSources, slot.fallbackProject(), slot.id());
			// Fallbacks always get weight 1 and no unique key.
			RandomRoomDefinition.Room fallback = rebindRoom(core.definition().id(), slot.id(), fallbackSource, 1,
					Optional.empty(), targetLoot, templates, true);
			slots.add(new RandomRoomDefinition.Slot(slot.id(), slot.anchor(), slot.rotation(), slot.emptyWeight(),
					alternatives, fallback));
		}
		CompiledStructureDefinition base = core.definition();
		// The core definition is rebuilt with the slots attached; all other fields carry over
		// unchanged.
		CompiledStructureDefinition definition = new CompiledStructureDefinition(
				3, base.id(), base.size(), base.anchor(), base.placement(),
				base.fixedY(), base.rotations(), base.pieces(), base.markerSchemaVersion(), base.lootProfile(),
				base.resolvedMarkerCount(), base.resolvedContentHash(), slots);
		// Checks the full set of templates, root and rooms together, against the final definition.
		StructureDataPackPublisher.validateTemplates(definition, templates);
		return new WorkshopPublicationBundle(definition, templates);
	}

	/**
	 * Requires that the project is present, matches its key, has no random rooms of its own and
	 * passes bundle validation; each failure is an IOException naming the project.
	 */
	private static Source requireSource(Map<UUID, Source> sources, UUID projectId, String slot) throws IOException {
		Source source = sources.get(projectId);
		if (source == null) {
			throw new IOException("room project " + projectId + " is unavailable for slot " + slot);
		}
		if (!source.projectId().equals(projectId)) {
			throw new IOException("room source identity mismatch: " + projectId);
		}
		if (!source.definition().randomRoomSlots().isEmpty()) {
			throw new IOException("nested random rooms are not supported: " + projectId);
		}
		StructureDataPackPublisher.validateBundle(source.definition(), source.templates());
		return source;
	}

	private static RandomRoomDefinition.Room rebindRoom(
			ResourceLocation rootId,
			String slot,
			Source source,
			int weight,
			Optional<String> uniqueKey,
			LootTableProfile targetLoot,
			Map<ResourceLocation, CompoundTag> outputs,
			boolean fallback
	) {
		LootTableProfile sourceLoot = source.definition().lootProfile().orElse(null);
		// Loot in the room is mapped from the room's own profile to the root's; if either profile
		// is absent, the room's templates keep their loot tables.
		Map<String, String> replacements = lootReplacements(sourceLoot, targetLoot);
		// The role uses the first 12 hex digits of the project UUID without dashes, so option
		// project 123e4567-e89b-12d3-a456-426614174000 gives option_123e4567e89b, and under root
		// path crypt and slot hall the prefix is crypt/rooms/hall/option_123e4567e89b.
		String role = (fallback ? "fallback_" : "option_")
				+ source.projectId().toString().replace("-", "").substring(0, 12);
		String prefix = rootId.m_135815_() + "/rooms/" + slot + "/" + role;
		List<CompiledStructureDefinition.Piece> pieces = new ArrayList<>();
		for (CompiledStructureDefinition.Piece piece : source.definition().pieces()) {
			CompoundTag output = source.templates().get(piece.index()).m_6426_();
			if (!replacements.isEmpty()) {
				replaceLootTables(output, replacements);
			}
			String hash = CanonicalStructureSnapshot.capture(output).contentHash();
			ResourceLocation template = ResourceLocation.fromNamespaceAndPath(rootId.m_135827_(),
					prefix + "/piece_" + String.format(java.util.Locale.ROOT, "%04d", piece.index()));
			CompiledStructureDefinition.Piece rebound = new CompiledStructureDefinition.Piece(
					piece.index(), template, piece.origin(), piece.size(), hash);
			pieces.add(rebound);
			// The same project offered twice in one slot maps to the same paths; this is accepted
			// when the template content is equal, and differing content at one path fails.
			CompoundTag existing = outputs.putIfAbsent(template, output);
			if (existing != null && !existing.equals(output)) {
				throw new IllegalArgumentException("room template path collision: " + template);
			}
		}
		// The room id is the prefix itself in the root namespace; size and anchor come from the
		// room's own definition.
		return new RandomRoomDefinition.Room(
				ResourceLocation.fromNamespaceAndPath(rootId.m_135827_(), prefix),
				weight, uniqueKey, source.definition().size(), source.definition().anchor(), pieces);
	}

	/**
	 * Maps each tier's old table id string to the new one; if two old tiers share an id, the later
	 * tier's mapping wins.
	 */
	private static Map<String, String> lootReplacements(LootTableProfile oldProfile, LootTableProfile newProfile) {
		if (oldProfile == null || newProfile == null) {
			return Map.of();
		}
		Map<String, String> replacements = new HashMap<>();
		replacements.put(oldProfile.tier1().toString(), newProfile.tier1().toString());
		replacements.put(oldProfile.tier2().toString(), newProfile.tier2().toString());
		replacements.put(oldProfile.tier3().toString(), newProfile.tier3().toString());
		return replacements;
	}

	/**
	 * Walks the whole tag tree and rewrites every string LootTable value that exactly matches a
	 * key; unmatched values and non-string LootTable entries are left alone.
	 */
	private static void replaceLootTables(Tag tag, Map<String, String> replacements) {
		if (tag instanceof CompoundTag compound) {
			// 8 = string tag
			if (compound.m_128425_("LootTable", 8)) {
				String replacement = replacements.get(compound.m_128461_("LootTable"));
				if (replacement != null) {
					compound.m_128359_("LootTable", replacement);
				}
			}
			// Iterates over a copy of the key set while child tags are modified in place.
			for (String key : List.copyOf(compound.m_128431_())) {
				Tag child = compound.m_128423_(key);
				if (child != null) {
					replaceLootTables(child, replacements);
				}
			}
		} else if (tag instanceof ListTag list) {
			for (Tag child : list) {
				replaceLootTables(child, replacements);
			}
		}
	}

	/**
	 * Hashes the JSON text of the definition with SHA-256; an encoding error is thrown as an
	 * IllegalArgumentException carrying the codec's message.
	 */
	public static String fingerprint(CompiledStructureDefinition definition) {
		String encoded = CompiledStructureDefinition.CODEC.encodeStart(JsonOps.INSTANCE, definition)
				.getOrThrow(false, message -> {
					throw new IllegalArgumentException(message);
				}).toString();
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(encoded.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 unavailable", impossible);
		}
	}

	public record Source(UUID projectId, CompiledStructureDefinition definition, Map<Integer, CompoundTag> templates) {
		/**
		 * Project id and definition must be non-null, and the template map is copied.
		 */
		public Source {
			java.util.Objects.requireNonNull(projectId, "projectId");
			java.util.Objects.requireNonNull(definition, "definition");
			templates = Map.copyOf(templates);
		}
	}
}
