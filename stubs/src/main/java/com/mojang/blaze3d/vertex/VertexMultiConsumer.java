// Stand-in for com.mojang.blaze3d.vertex.VertexMultiConsumer (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class VertexMultiConsumer {
    public static VertexConsumer m_86168_(VertexConsumer first, VertexConsumer second) {
        return new Double(first, second);
    }

    /** Sends every call to both consumers. */
    static class Double implements VertexConsumer {
        private final VertexConsumer first;
        private final VertexConsumer second;

        /**
         * Accepts the same consumer twice, while the game's constructor throws
         * IllegalArgumentException for that.
         */
        Double(VertexConsumer first, VertexConsumer second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            first.m_5483_(x, y, z);
            second.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            first.m_6122_(red, green, blue, alpha);
            second.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            first.m_7421_(u, v);
            second.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            first.m_7122_(u, v);
            second.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            first.m_7120_(u, v);
            second.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            first.m_5601_(x, y, z);
            second.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            first.m_5752_();
            second.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            first.m_7404_(red, green, blue, alpha);
            second.m_7404_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            first.m_141991_();
            second.m_141991_();
        }
    }
}
