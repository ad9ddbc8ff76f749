/*
 * Checks the ends of the crossfade curves and the reveal wait: a release at 5 ms seen at 2 ms
 * waits 3, and one already past waits 0.
 */
package br.com.soldador.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DissolveTest {

    @Test
    public void fadeStartsFullEndsClearAndRevealWaitIsNeverNegative() {
        assertEquals(1f, Dissolve.outgoing(0f), 0f);
        assertEquals(0f, Dissolve.outgoing(1f), 0f);
        assertEquals(0f, Dissolve.shade(0f), 0f);
        assertEquals(0f, Dissolve.shade(1f), 0f);
        // Progress past 1 is clamped.
        assertEquals(0f, Dissolve.outgoing(1.5f), 0f);
        assertEquals(3L, Dissolve.revealDelayMs(5_000_000L, 2_000_000L));
        assertEquals(0L, Dissolve.revealDelayMs(1_000_000L, 9_000_000L));
    }
}
