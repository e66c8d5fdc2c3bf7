/*
 * Deletes the on-disk sidecar files of a deployment or retraction under data/goeticlegacy/prefab
 * in the world folder, removing at most a caller-given number of files per call. Both entry points
 * pass one shared counter through the helpers in a fixed order. Once it reaches zero, every later
 * step returns at once and the remaining files wait for the next call.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Budget-bounded deletion of prefab operation sidecar files. The public methods
 * return true while deletion budget remains after all sidecars were visited.
 */
public final class PrefabProcessRetirement {
	private PrefabProcessRetirement() {
	}

	/**
	 * E.g. budget 3 with five matching chunk task files deletes three and returns false; a second
	 * call deletes the other two and returns true if nothing else matches.
	 */
	public static boolean deploymentSidecars(Path world, UUID operation, UUID settlement,
			int budget) throws IOException {
		if (budget < 1) {
			throw new IllegalArgumentException("retirement budget");
		}
		int[] left = { budget };
		deletePrefix(world.resolve("data/goeticlegacy/prefab/chunk_tasks"), operation + "-", left);
		deletePrefix(world.resolve("data/goeticlegacy/prefab/scope_baselines"), operation + "-", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/clear_area"), operation + ".nbt", left);
		deleteTree(world.resolve("data/goeticlegacy/prefab/clear_area").resolve(operation.toString()), left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/deployment_stops"), operation + ".nbt", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/deployment_pauses"), operation + ".nbt", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/settlements"), settlement + ".nbt", left);
		// Using up exactly the budget returns false even when nothing is left, so the next call
		// finds no files and reports true.
		return left[0] > 0;
	}

	public static boolean retractionSidecars(Path world, UUID retraction, UUID settlement,
			int budget) throws IOException {
		if (budget < 1) {
			throw new IllegalArgumentException("retirement budget");
		}
		int[] left = { budget };
		deletePrefix(world.resolve("data/goeticlegacy/prefab/capture_tasks"), retraction + "-", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/retraction_results"), retraction + ".nbt", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/retraction_costs"), retraction + ".nbt", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/deployment_stops"), retraction + ".nbt", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/deployment_pauses"), retraction + ".nbt", left);
		deleteExact(world.resolve("data/goeticlegacy/prefab/settlements"), settlement + ".nbt", left);
		return left[0] > 0;
	}

	/**
	 * Only an actual deletion costs budget; a missing file or directory costs nothing, but a
	 * non-directory at the directory path throws.
	 */
	private static void deleteExact(Path directory, String name, int[] left) throws IOException {
		if (left[0] == 0) {
			return;
		}
		if (Files.exists(directory) && !Files.isDirectory(directory)) {
			throw new IOException("retirement path is not a directory: " + directory);
		}
		if (Files.deleteIfExists(directory.resolve(name))) {
			left[0]--;
		}
	}

	/**
	 * The budget is checked before each matching file, so a large directory is split across calls.
	 */
	private static void deletePrefix(Path directory, String prefix, int[] left) throws IOException {
		if (left[0] == 0) {
			return;
		}
		if (Files.notExists(directory)) {
			return;
		}
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory, prefix + "*.nbt")) {
			for (Path path : paths) {
				if (left[0] == 0) {
					return;
				}
				if (Files.deleteIfExists(path)) {
					left[0]--;
				}
			}
		}
	}

	/**
	 * Only files cost budget; each directory is removed after its contents only while budget
	 * remains, since an exhausted budget may leave entries behind.
	 */
	private static void deleteTree(Path directory, int[] left) throws IOException {
		if (left[0] == 0) {
			return;
		}
		if (!Files.exists(directory)) {
			return;
		}
		if (!Files.isDirectory(directory)) {
			throw new IOException("retirement path is not a directory: " + directory);
		}
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory)) {
			for (Path path : paths) {
				if (left[0] == 0) {
					return;
				}
				if (Files.isDirectory(path)) {
					deleteTree(path, left);
				} else if (Files.deleteIfExists(path)) {
					left[0]--;
				}
			}
		}
		if (left[0] > 0) {
			Files.deleteIfExists(directory);
		}
	}
}
