/* Host stand-in for Minecraft's Mth (see README): only what the mod calls. */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** sin. */
    public static float m_14031_(float a) {
        // Exact Math.sin, unlike vanilla, which reads a 65536-entry lookup table, so results can
        // differ slightly; the same holds for cos below.
        return (float) Math.sin(a);
    }

    /** cos. */
    public static float m_14089_(float a) {
        return (float) Math.cos(a);
    }

    /** clamp(float). */
    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** lerp(double). */
    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** lerp(float). */
    public static float m_14179_(float t, float a, float b) {
        return a + t * (b - a);
    }

    /** wrapDegrees: into [-180, 180). */
    public static float m_14177_(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** frac: the part above the floor. */
    public static float m_14187_(float v) {
        return v - (float) Math.floor(v);
    }

    /** hsvToRgb: hue, saturation, value in 0..1 to 0xRRGGBB. */
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6f) % 6;
        float f = hue * 6f - (float) Math.floor(hue * 6f);
        float p = value * (1f - saturation);
        float q = value * (1f - f * saturation);
        float t = value * (1f - (1f - f) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return ((int) (r * 255f) & 0xFF) << 16 | ((int) (g * 255f) & 0xFF) << 8 | (int) (b * 255f) & 0xFF;
    }
}
