// Stand-in for net.minecraft.client.renderer.MultiBufferSource (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    default VertexConsumer getBuffer(RenderType type) {
        return m_6299_(type);
    }

    static BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(Map.of(), builder);
    }

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
        return new BufferSource(builder, fixedBuffers);
    }

    /**
     * Hands out a builder per render type (its fixed one, or the shared one) and, on endBatch,
     * ends it through the type.
     */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;
        private final Map<RenderType, BufferBuilder> fixedBuffers;
        private final Map<RenderType, BufferBuilder> active = new LinkedHashMap<>();
        private RenderType sharedOwner;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = new LinkedHashMap<>(fixedBuffers);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = fixedBuffers.get(type);
            if (builder == null) {
                if (sharedOwner != null && sharedOwner != type) {
                    m_109912_(sharedOwner);
                }
                builder = this.builder;
                sharedOwner = type;
            }
            if (!active.containsKey(type)) {
                if (!builder.m_85732_()) {
                    builder.m_166779_(type.m_173186_(), type.m_110508_());
                }
                active.put(type, builder);
            }
            return builder;
        }

        public void m_109911_() {
            for (RenderType type : new ArrayList<>(active.keySet())) {
                m_109912_(type);
            }
        }

        public void endBatch() {
            m_109911_();
        }

        public void m_109912_(RenderType type) {
            BufferBuilder builder = active.remove(type);
            if (type == sharedOwner) {
                sharedOwner = null;
            }
            if (builder != null) {
                type.m_276775_(builder, RenderSystem.getVertexSorting());
            }
        }
    }
}
