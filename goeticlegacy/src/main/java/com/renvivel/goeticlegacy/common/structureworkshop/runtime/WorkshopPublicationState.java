/*
 * Holds one project's publication settings together with its most recent attempt and its most
 * recent successful receipt, as an immutable record whose with-style methods return changed
 * copies. The currentSuccess checks compare the receipt's stored revision, settings hash and
 * approval hash against live values, so any change to the project or the settings makes an older
 * receipt stale. The state round-trips through a versioned CompoundTag, with the attempt and
 * receipt written only when present. The approval fingerprint is a SHA-256 hex digest of the
 * project's approval fields, and it is what a receipt's approvalHash is compared against.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Durable project-owned publication facts. Success is current only when it points at the current
 * revision, settings fingerprint, and approval fingerprint. */
public record WorkshopPublicationState(UUID projectId, WorkshopPublicationSettings settings,
		@Nullable Attempt lastAttempt, @Nullable Receipt lastSuccess) {
	/**
	 * Written as FormatVersion. load rejects any other value, and that includes a tag with no
	 * version key, which reads back as zero.
	 */
	public static final int FORMAT = 1;

	/**
	 * Keeps the old receipt. Because currentSuccess compares the receipt's settings hash with the
	 * new settings' fingerprint, a change of settings makes an earlier success stale unless the
	 * fingerprint comes out the same.
	 */
	public WorkshopPublicationState withSettings(WorkshopPublicationSettings value) {
		return new WorkshopPublicationState(projectId, value, lastAttempt, lastSuccess);
	}

	/**
	 * Replaces only the attempt, so a failed attempt leaves an earlier successful receipt in place
	 * and still current.
	 */
	public WorkshopPublicationState attempted(Attempt value) {
		return new WorkshopPublicationState(projectId, settings, value, lastSuccess);
	}

	/**
	 * Sets the attempt and the receipt together, so the latest attempt is always the one that
	 * produced the new receipt.
	 */
	public WorkshopPublicationState published(Attempt attempt, Receipt receipt) {
		return new WorkshopPublicationState(projectId, settings, attempt, receipt);
	}

	/**
	 * Checks only the revision and the settings, not the approval. The project overload adds the
	 * approval check.
	 */
	public boolean currentSuccess(long revision) {
		return lastSuccess != null && lastSuccess.revision() == revision
				&& lastSuccess.settingsHash().equals(settings.fingerprint());
	}

	/**
	 * The first clause short-circuits on a null receipt before lastSuccess is dereferenced. The
	 * null-approval test makes an unapproved project return false rather than reach
	 * approvalFingerprint, which would throw.
	 */
	public boolean currentSuccess(StructureWorkshopProject project) {
		return currentSuccess(project.revision()) && project.approval() != null
				&& lastSuccess.approvalHash().equals(approvalFingerprint(project));
	}

	/**
	 * An absent attempt or receipt leaves its key out entirely, and load reads a missing key back
	 * as null.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("FormatVersion", FORMAT);
		tag.m_128362_("ProjectId", projectId);
		tag.m_128365_("Settings", settings.save());
		if (lastAttempt != null) tag.m_128365_("LastAttempt", lastAttempt.save());
		if (lastSuccess != null) tag.m_128365_("LastSuccess", lastSuccess.save());
		return tag;
	}

	/**
	 * Throws IllegalArgumentException on a version mismatch, and the nested loads throw the same
	 * way on an unknown action name.
	 */
	public static WorkshopPublicationState load(CompoundTag tag) {
		if (tag.m_128451_("FormatVersion") != FORMAT) {
			throw new IllegalArgumentException("publication state version");
		}
		return new WorkshopPublicationState(tag.m_128342_("ProjectId"),
				WorkshopPublicationSettings.load(tag.m_128469_("Settings")),
				tag.m_128425_("LastAttempt", 10) ? Attempt.load(tag.m_128469_("LastAttempt")) : null,
				tag.m_128425_("LastSuccess", 10) ? Receipt.load(tag.m_128469_("LastSuccess")) : null);
	}

	/**
	 * Joins the eight approval fields with newlines so that adjacent fields can't run together,
	 * then hashes the UTF-8 bytes. The result is 64 lowercase hex characters, and changing any
	 * single field changes it. Throws when the project has no approval.
	 */
	public static String approvalFingerprint(StructureWorkshopProject project) {
		StructureWorkshopProject.Approval approval = project.approval();
		if (approval == null) throw new IllegalStateException("current revision is not approved");
		String value = approval.revision() + "\n" + approval.sourceHash() + "\n"
				+ approval.resolvedHash() + "\n" + approval.manifestHash() + "\n"
				+ approval.definitionHash() + "\n" + approval.validationOperation() + "\n"
				+ approval.approvedBy() + "\n" + approval.approvedAt();
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform is required to provide SHA-256, so this branch is not expected
			// to run.
			throw new IllegalStateException("SHA-256 unavailable", impossible);
		}
	}

	/**
	 * Stored by constant name, so renaming a constant makes older saved attempts fail in valueOf.
	 */
	public enum Action { PRECHECK, PUBLISH, REPLACE, VERIFY_LOADED }

	/** The most recent publication attempt, successful or not. */
	public record Attempt(Action action, boolean successful, long revision, String settingsHash,
			String approvalHash, long timestamp, String message) {
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("Action", action.name());
			tag.m_128379_("Successful", successful);
			tag.m_128356_("Revision", revision);
			tag.m_128359_("SettingsHash", settingsHash);
			tag.m_128359_("ApprovalHash", approvalHash);
			tag.m_128356_("Timestamp", timestamp);
			// A null message is stored as an empty string and comes back as an empty string, not
			// as null.
			tag.m_128359_("Message", message == null ? "" : message);
			return tag;
		}

		static Attempt load(CompoundTag tag) {
			// Action.valueOf throws IllegalArgumentException when the stored name is missing or
			// unknown.
			return new Attempt(Action.valueOf(tag.m_128461_("Action")), tag.m_128471_("Successful"),
					tag.m_128454_("Revision"), tag.m_128461_("SettingsHash"),
					tag.m_128461_("ApprovalHash"), tag.m_128454_("Timestamp"),
					tag.m_128461_("Message"));
		}
	}

	/** Facts recorded for a successful publication, including the published content hash. */
	public record Receipt(long revision, String settingsHash, String approvalHash,
			String packName, int pieceCount, boolean replaced, String publishedContentHash,
			UUID publishedBy, long publishedAt) {
		/**
		 * The field names match Attempt's where the two overlap, and the revision, settings hash
		 * and approval hash are what currentSuccess reads.
		 */
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128356_("Revision", revision);
			tag.m_128359_("SettingsHash", settingsHash);
			tag.m_128359_("ApprovalHash", approvalHash);
			tag.m_128359_("PackName", packName);
			tag.m_128405_("PieceCount", pieceCount);
			tag.m_128379_("Replaced", replaced);
			tag.m_128359_("PublishedContentHash", publishedContentHash);
			tag.m_128362_("PublishedBy", publishedBy);
			tag.m_128356_("PublishedAt", publishedAt);
			return tag;
		}

		static Receipt load(CompoundTag tag) {
			return new Receipt(tag.m_128454_("Revision"), tag.m_128461_("SettingsHash"),
					tag.m_128461_("ApprovalHash"), tag.m_128461_("PackName"),
					tag.m_128451_("PieceCount"), tag.m_128471_("Replaced"),
					tag.m_128461_("PublishedContentHash"), tag.m_128342_("PublishedBy"),
					tag.m_128454_("PublishedAt"));
		}
	}
}
