// Stand-in for net.minecraft.util.FastColor (host/library type; only what the mod uses).
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        private static int m_13655_(int color) {
            return color >>> 24;
        }

        private static int m_13665_(int color) {
            return color >> 16 & 0xFF;
        }

        private static int m_13667_(int color) {
            return color >> 8 & 0xFF;
        }

        private static int m_13669_(int color) {
            return color & 0xFF;
        }

        public static int m_13660_(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        public static int m_269105_(float delta, int from, int to) {
            int a = Mth.m_269140_(delta, m_13655_(from), m_13655_(to));
            int r = Mth.m_269140_(delta, m_13665_(from), m_13665_(to));
            int g = Mth.m_269140_(delta, m_13667_(from), m_13667_(to));
            int b = Mth.m_269140_(delta, m_13669_(from), m_13669_(to));
            return m_13660_(a, r, g, b);
        }
    }
}
