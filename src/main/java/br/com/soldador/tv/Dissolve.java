/*
 * The crossfade's arithmetic: the held frame's alpha, the shade's alpha over the same 160 ms, and
 * the wait until a video frame's release time. No Android calls.
 */
package br.com.soldador.tv;

final class Dissolve {

    /**
     * Peak alpha of the shade, reached halfway through the dissolve.
     */
    private static final float SHADE_PEAK = 0.35f;

    private Dissolve() {
    }

    private static float clamp(float progress) {
        return Math.max(0f, Math.min(1f, progress));
    }

    /**
     * 1 at the start, 0 at the end.
     */
    static float outgoing(float progress) {
        return 1f - clamp(progress);
    }

    /**
     * Rises from 0 to SHADE_PEAK at half way and back to 0 at the end, the alpha MainActivity
     * leaves the shade at.
     */
    static float shade(float progress) {
        return SHADE_PEAK * (1f - Math.abs(2f * clamp(progress) - 1f));
    }

    /**
     * Whole milliseconds until the release time; a time already past gives 0.
     */
    static long revealDelayMs(long releaseTimeNanos, long nowNanos) {
        return Math.max(0L, (releaseTimeNanos - nowNanos) / 1_000_000L);
    }
}
