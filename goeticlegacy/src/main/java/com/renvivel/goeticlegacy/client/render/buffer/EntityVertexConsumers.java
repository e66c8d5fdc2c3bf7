/*
 * Builds VertexConsumer wrappers for entity rendering: compatible adapts a single consumer, and
 * tee copies every vertex call into a second observer consumer. When the VertexBufferWriter class
 * is on the classpath, both return a Writer, so bulk push calls are decoded from memory into
 * per-vertex calls. A tee whose target accepts raw batches instead passes the batch straight to it
 * and decodes only for the observer. Without that class, compatible returns the target unchanged
 * and tee returns a plain Forwarding.
 */
package com.renvivel.goeticlegacy.client.render.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Objects;
import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.api.vertex.attributes.CommonVertexAttribute;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class EntityVertexConsumers {
    /**
     * Checked once at class initialization; Writer is only constructed when this is true.
     */
    private static final boolean HAS_WRITER = hasWriterApi();

    private EntityVertexConsumers() {
    }

    /**
     * Targets that already accept intrinsic batches are returned as they are by Writer.adapt.
     * Others are wrapped, so a push is decoded into individual calls.
     */
    public static VertexConsumer compatible(VertexConsumer target) {
        Objects.requireNonNull(target);
        return HAS_WRITER ? Writer.adapt(target) : target;
    }

    /**
     * Null arguments are rejected before anything is returned. Inside the Writer, forwarding is
     * the fallback decode target, while target and observer are kept separately for the raw-batch
     * path.
     */
    public static VertexConsumer tee(
            VertexConsumer target,
            VertexConsumer observer,
            Consumer<RuntimeException> observerFailure
    ) {
        VertexConsumer forwarding = new Forwarding(Objects.requireNonNull(target), Objects.requireNonNull(observer));
        Objects.requireNonNull(observerFailure);
        return HAS_WRITER
                ? new Writer(forwarding, target, observer, observerFailure)
                : forwarding;
    }

    /**
     * Calls the delegate first, then the observer, so an exception from the delegate skips the
     * observer for that call. Chained methods return this rather than the delegate's result, so
     * later chained calls still reach both consumers.
     */
    private static final class Forwarding implements VertexConsumer {
        private final VertexConsumer delegate;
        private final VertexConsumer observer;

        Forwarding(VertexConsumer delegate, VertexConsumer observer) {
            this.delegate = delegate;
            this.observer = observer;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            observer.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            delegate.m_6122_(red, green, blue, alpha);
            observer.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            observer.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            observer.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            observer.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            observer.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
            observer.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            delegate.m_7404_(red, green, blue, alpha);
            observer.m_7404_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
            observer.m_141991_();
        }
    }

    /**
     * Looks the class up without initializing it; only ClassNotFoundException counts as absent.
     */
    private static boolean hasWriterApi() {
        try {
            Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter",
                    false,
                    EntityVertexConsumers.class.getClassLoader()
            );
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    /**
     * In the single-consumer form only target is set and the batch fields are null, so push always
     * decodes into target.
     */
    private static final class Writer implements VertexConsumer, VertexBufferWriter {
        private final VertexConsumer target;
        private final VertexConsumer batchDelegate;
        private final VertexConsumer batchObserver;
        private final Consumer<RuntimeException> observerFailure;

        static VertexConsumer adapt(VertexConsumer target) {
            if (target instanceof VertexBufferWriter writer && writer.canUseIntrinsics()) {
                return target;
            }
            return new Writer(target);
        }

        Writer(VertexConsumer target) {
            this(target, null, null, null);
        }

        Writer(
                VertexConsumer target,
                VertexConsumer batchDelegate,
                VertexConsumer batchObserver,
                Consumer<RuntimeException> observerFailure
        ) {
            this.target = target;
            this.batchDelegate = batchDelegate;
            this.batchObserver = batchObserver;
            this.observerFailure = observerFailure;
        }

        @Override
        public void push(MemoryStack stack, long pointer, int count, VertexFormatDescription format) {
            // Fast path: the observer gets decoded vertices, the delegate receives the raw batch.
            if (batchDelegate instanceof VertexBufferWriter writer && writer.canUseIntrinsics()) {
                // An observer decode failure is handed to observerFailure, and the raw batch still
                // reaches the delegate afterwards.
                try {
                    decode(batchObserver, pointer, count, format);
                } catch (RuntimeException observer) {
                    observerFailure.accept(observer);
                }
                writer.push(stack, pointer, count, format);
                return;
            }
            // Fallback: decode into target, which for a tee is the Forwarding feeding both
            // consumers. Here a decode exception propagates to the caller instead of going to
            // observerFailure.
            decode(target, pointer, count, format);
        }

        /**
         * Rejects negative counts, non-simple formats and non-positive strides, then records each
         * attribute's byte offset, with -1 when absent. A present attribute must end within the
         * stride: a 4-byte attribute at offset 28 of a 32-byte stride passes, but at offset 29 it
         * fails. POSITION is required, and a null pointer is allowed only when count is 0.
         */
        private static void decode(VertexConsumer target, long pointer, int count, VertexFormatDescription format) {
            if (count < 0 || format == null || !format.isSimpleFormat() || format.stride() <= 0) {
                throw new IllegalArgumentException("Unsupported entity observer vertex format");
            }
            CommonVertexAttribute[] attributes = CommonVertexAttribute.values();
            int[] offsets = new int[attributes.length];
            for (int attributeIndex = 0; attributeIndex < attributes.length; attributeIndex++) {
                CommonVertexAttribute attribute = attributes[attributeIndex];
                offsets[attributeIndex] = format.containsElement(attribute)
                        ? format.getElementOffset(attribute)
                        : -1;
                if (offsets[attributeIndex] < -1
                        || offsets[attributeIndex] >= 0
                            && (long) offsets[attributeIndex] + attribute.getByteLength() > format.stride()) {
                    throw new IllegalArgumentException("Invalid entity observer vertex offset");
                }
            }
            if (offsets[CommonVertexAttribute.POSITION.ordinal()] < 0 || count > 0 && pointer == 0L) {
                throw new IllegalArgumentException("Entity observer requires vertex positions");
            }
            // Visit attributes in the order they appear within a vertex.
            int[] indices = new int[attributes.length];
            // Insertion sort of attribute indices by offset; absent attributes (offset -1) sort
            // first and are skipped below. Offsets 12, 0 and -1 for indices 0, 1 and 2 give the
            // visiting order 2, 1, 0.
            for (int index = 0; index < indices.length; index++) {
                indices[index] = index;
                for (int cursor = index;
                        cursor > 0 && offsets[indices[cursor]] < offsets[indices[cursor - 1]];
                        cursor--) {
                    int previous = indices[cursor - 1];
                    indices[cursor - 1] = indices[cursor];
                    indices[cursor] = previous;
                }
            }
            for (int vertex = 0; vertex < count; vertex++) {
                // Widened to long before multiplying; with stride 32, vertex 3 starts at pointer +
                // 96.
                long vertexPointer = pointer + (long) vertex * format.stride();
                for (int attributeIndex : indices) {
                    if (offsets[attributeIndex] < 0) {
                        continue;
                    }
                    long attributePointer = vertexPointer + offsets[attributeIndex];
                    switch (attributes[attributeIndex]) {
                        case POSITION -> target.m_5483_(
                                MemoryUtil.memGetFloat(attributePointer),
                                MemoryUtil.memGetFloat(attributePointer + Float.BYTES),
                                MemoryUtil.memGetFloat(attributePointer + Float.BYTES * 2L)
                        );
                        // Each byte is masked to unsigned, so a stored -1 becomes 255.
                        case COLOR -> target.m_6122_(
                                MemoryUtil.memGetByte(attributePointer) & 0xFF,
                                MemoryUtil.memGetByte(attributePointer + 1L) & 0xFF,
                                MemoryUtil.memGetByte(attributePointer + 2L) & 0xFF,
                                MemoryUtil.memGetByte(attributePointer + 3L) & 0xFF
                        );
                        case TEXTURE -> target.m_7421_(
                                MemoryUtil.memGetFloat(attributePointer),
                                MemoryUtil.memGetFloat(attributePointer + Float.BYTES)
                        );
                        // Each short is masked to 0..65535, so a stored -1 becomes 65535.
                        case OVERLAY -> target.m_7122_(
                                MemoryUtil.memGetShort(attributePointer) & 0xFFFF,
                                MemoryUtil.memGetShort(attributePointer + Short.BYTES) & 0xFFFF
                        );
                        case LIGHT -> target.m_7120_(
                                MemoryUtil.memGetShort(attributePointer) & 0xFFFF,
                                MemoryUtil.memGetShort(attributePointer + Short.BYTES) & 0xFFFF
                        );
                        case NORMAL -> target.m_5601_(
                                normal(attributePointer),
                                normal(attributePointer + 1L),
                                normal(attributePointer + 2L)
                        );
                        // Any other attribute kind is read past without a call.
                        default -> {
                        }
                    }
                }
                // m_5752_ ends each vertex after all its present attributes are sent.
                target.m_5752_();
            }
        }

        /**
         * Scales a signed byte by 127: 127 gives 1.0, 64 gives about 0.504, and -128 gives about
         * -1.008, which the clamp raises to -1.0.
         */
        private static float normal(long pointer) {
            return Math.max(-1.0F, MemoryUtil.memGetByte(pointer) / 127.0F);
        }

        /**
         * Per-call methods pass straight to target and return this, so chained calls stay on the
         * wrapper.
         */
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            target.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            target.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            target.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            target.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            target.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            target.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            target.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            target.m_7404_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            target.m_141991_();
        }
    }
}
