/*
 * Turns bounded, pre-encoded NBT payloads into blobs on one worker thread, with each payload keyed
 * by operation id and task index. A caller freezes a tag into bytes, submits it under a key, polls
 * until the state is READY or FAILED, then consumes the result to free the slot. Admission is
 * limited by both key count and total bytes. cancelOperation and close mark entries orphaned:
 * finished ones are freed at once, and unfinished ones are freed by the worker when it completes.
 * The instance monitor guards all state, but the worker holds it only before and after publishing,
 * never during.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Publishes bounded frozen NBT payloads as Blobs on a dedicated worker thread. */
public final class PendingBlobPreparation implements AutoCloseable {
	/**
	 * This per-payload cap is enforced both when freezing and when submitting.
	 */
	public static final int MAX_ITEM_BYTES = 1024 * 1024;
	private static final int MAX_KEYS = 8;
	private static final long MAX_BYTES = 8L * 1024 * 1024;

	@FunctionalInterface
	interface Publisher {
		StructureRef.Blob publish(byte[] frozen) throws IOException;
	}

	public record Key(UUID operationId, int taskIndex) {
		public Key {
			Objects.requireNonNull(operationId, "operationId");
			if (taskIndex < 0) throw new IllegalArgumentException("negative taskIndex");
		}
	}

	public enum State { ABSENT, WAITING, READY, FAILED, ORPHANED }
	public record Result(State state, StructureRef.Blob blob, IOException error) {}
	public record Snapshot(long submitted, long ready, long failed, long cancelled, int occupied, int peak, long bytes, long peakBytes, boolean closed, boolean terminated) {}

	private final Map<Key, Entry> entries = new HashMap<>();
	private final Publisher publisher;
	private final ExecutorService worker;
	private final int maxKeys;
	private final long maxBytes;
	private long submitted, ready, failed, cancelled, bytes, peakBytes;
	private int peak;
	private boolean closed;

	public PendingBlobPreparation(StructureBlobStore blobs) {
		// The worker thread is non-daemon, so queued publications keep the JVM running until they
		// finish or close() waits them out.
		this(publisher(blobs), MAX_KEYS, MAX_BYTES, Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, "prefab-pending-blob");
			thread.setDaemon(false);
			return thread;
		}));
	}

	PendingBlobPreparation(Publisher publisher, int maxKeys, long maxBytes, ExecutorService worker) {
		this.publisher = Objects.requireNonNull(publisher, "publisher");
		this.worker = Objects.requireNonNull(worker, "worker");
		if (maxKeys < 1 || maxBytes < 1) throw new IllegalArgumentException("invalid capacity");
		this.maxKeys = maxKeys;
		this.maxBytes = maxBytes;
	}

	private static Publisher publisher(StructureBlobStore blobs) {
		Objects.requireNonNull(blobs, "blobs");
		// The frozen bytes are decoded back into a tag before storing. A null result, or any byte
		// left over after the tag, is rejected.
		return frozen -> {
			try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(frozen))) {
				CompoundTag decoded = NbtIo.m_128928_(input);
				if (decoded == null || input.read() != -1) throw new IOException("invalid frozen pending NBT");
				return blobs.put(decoded);
			}
		};
	}

	/** Encodes the tag into at most MAX_ITEM_BYTES bytes; returns null when it does not fit. */
	public static byte[] freeze(CompoundTag tag) throws IOException {
		// Other IOExceptions from encoding propagate; only CapacityExceeded becomes null.
		Objects.requireNonNull(tag, "tag");
		BoundedOutput buffer = new BoundedOutput();
		try (DataOutputStream output = new DataOutputStream(buffer)) {
			NbtIo.m_128941_(tag, output);
			return buffer.toByteArray();
		} catch (CapacityExceeded excess) {
			return null;
		} catch (RuntimeException failure) {
			throw new IOException("Could not encode pending NBT", failure);
		}
	}

	public synchronized boolean submit(Key key, byte[] exclusive) throws IOException {
		if (closed) throw new IOException("Pending Blob preparation is closed");
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(exclusive, "exclusive");
		// A duplicate key returns false and leaves the existing entry alone.
		if (entries.containsKey(key)) return false;
		// The byte check subtracts to avoid overflow. For example, with an 8 MiB limit and 7.5 MiB
		// in use, 524,288 bytes remain, so a 614,400-byte payload is refused.
		if (exclusive.length > MAX_ITEM_BYTES || entries.size() >= maxKeys || exclusive.length > maxBytes - bytes) return false;
		Entry entry = new Entry(exclusive);
		// The entry is registered before execute, so the worker always finds it in the map.
		entries.put(key, entry); bytes += entry.size; submitted++;
		try {
			worker.execute(() -> prepare(key, entry));
		} catch (RejectedExecutionException rejected) {
			// A rejected task undoes the reservation and the submitted count before throwing.
			release(key, entry); submitted--;
			throw new IOException("Pending Blob worker rejected submission", rejected);
		}
		peak = Math.max(peak, entries.size()); peakBytes = Math.max(peakBytes, bytes);
		return true;
	}

	public synchronized Result poll(Key key) {
		Entry entry = entries.get(Objects.requireNonNull(key, "key"));
		// A key that was never submitted, or was already consumed or released, reads as ABSENT.
		return entry == null ? new Result(State.ABSENT, null, null) : result(entry);
	}

	/** Removes a completed entry, so the same key can be submitted again. */
	public synchronized Result consume(Key key) {
		Entry entry = entries.get(Objects.requireNonNull(key, "key"));
		// WAITING and ORPHANED entries cannot be consumed and throw instead.
		if (entry == null || !entry.finished || entry.orphaned) throw new IllegalStateException("Pending Blob result is not consumable");
		Result result = result(entry);
		release(key, entry);
		return result;
	}

	/** Marks an operation's results orphaned; unfinished ones still occupy capacity until the worker finishes them. */
	public synchronized void cancelOperation(java.util.UUID operationId) {
		Objects.requireNonNull(operationId, "operationId");
		for (var iterator = entries.entrySet().iterator(); iterator.hasNext();) {
			var indexed = iterator.next();
			if (!indexed.getKey().operationId().equals(operationId)) continue;
			Entry entry = indexed.getValue();
			// Each entry adds to cancelled at most once.
			if (!entry.orphaned) { entry.orphaned = true; cancelled++; }
			// Unfinished entries stay counted in bytes and key slots until prepare releases them.
			if (entry.finished) { bytes -= entry.size; iterator.remove(); }
		}
	}

	public synchronized Snapshot snapshot() {
		return new Snapshot(submitted, ready, failed, cancelled, entries.size(), peak, bytes, peakBytes, closed, worker.isTerminated());
	}

	private void prepare(Key key, Entry entry) {
		synchronized (this) {
			// An entry orphaned before the worker reached it is released without publishing.
			if (entry.orphaned) { release(key, entry); return; }
		}
		StructureRef.Blob blob = null;
		// The error is preset so that an Error escaping publish still ends, in finally, as a
		// FAILED entry rather than looking successful.
		IOException error = new IOException("Pending Blob publisher did not complete");
		try {
			// Publishing runs outside the lock, so poll and submit are not blocked during the slow
			// store write.
			blob = Objects.requireNonNull(publisher.publish(entry.frozen), "published blob");
			error = null;
		} catch (IOException failure) {
			error = failure;
		} catch (RuntimeException unexpected) {
			error = new IOException("Pending Blob publication failed", unexpected);
		} finally {
			synchronized (this) {
				// The payload bytes are dropped to free memory; the saved size still drives byte
				// accounting.
				entry.frozen = null; entry.finished = true;
				// An entry cancelled during publishing is freed and its result discarded.
				if (entry.orphaned) release(key, entry);
				else { entry.blob = blob; entry.error = error; if (error == null) ready++; else failed++; }
			}
		}
	}

	private Result result(Entry entry) {
		// Orphaned is checked first, so a cancelled entry reports ORPHANED even after it finishes.
		if (entry.orphaned) return new Result(State.ORPHANED, null, null);
		if (!entry.finished) return new Result(State.WAITING, null, null);
		return entry.error == null ? new Result(State.READY, entry.blob, null) : new Result(State.FAILED, null, entry.error);
	}

	private void release(Key key, Entry entry) { entries.remove(key); bytes -= entry.size; }

	@Override
	public void close() {
		synchronized (this) {
			// Setting closed first makes later submits fail; the loop then applies
			// cancelOperation's marking to every key.
			closed = true;
			for (var iterator = entries.values().iterator(); iterator.hasNext();) {
				Entry entry = iterator.next();
				if (!entry.orphaned) { entry.orphaned = true; cancelled++; }
				if (entry.finished) { bytes -= entry.size; iterator.remove(); }
			}
		}
		// shutdown still runs queued prepare tasks, and those release their orphaned entries.
		worker.shutdown();
		boolean interrupted = false;
		try {
			// The wait retries after each interrupt until the worker ends, then the interrupt flag
			// is restored.
			while (true) try {
				if (worker.awaitTermination(1, java.util.concurrent.TimeUnit.DAYS)) break;
			} catch (InterruptedException retry) { interrupted = true; }
		} finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
	}

	private static final class Entry {
		private byte[] frozen;
		/**
		 * The size is kept separately because frozen is cleared once publishing finishes.
		 */
		private final int size;
		private boolean orphaned, finished;
		private StructureRef.Blob blob;
		private IOException error;
		private Entry(byte[] frozen) { this.frozen = frozen; this.size = frozen.length; }
	}

	/**
	 * A private IOException subtype lets freeze tell overflow apart from real encoding errors.
	 */
	private static final class CapacityExceeded extends IOException {}

	private static final class BoundedOutput extends OutputStream {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		@Override public void write(int value) throws IOException { reserve(1); buffer.write(value); }
		@Override public void write(byte[] source, int offset, int length) throws IOException {
			java.util.Objects.checkFromIndexSize(offset, length, source.length);
			reserve(length);
			buffer.write(source, offset, length);
		}
		private void reserve(int length) throws CapacityExceeded {
			// The subtraction form avoids int overflow. For example, with 1,048,570 bytes
			// buffered, a 10-byte write exceeds the 6 bytes left and throws.
			if (length > MAX_ITEM_BYTES - buffer.size()) throw new CapacityExceeded();
		}
		private byte[] toByteArray() { return buffer.toByteArray(); }
	}
}
