/*
 * Four tests with one outcome each: addsNumbers passes, comparesNames fails, ignoredTest is
 * ignored, and needsDevice is skipped by a violated assumption.
 */
package com.example;

import static org.junit.Assert.assertEquals;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.internal.AssumptionViolatedException;

public class SampleTest {
    @Test
    public void addsNumbers() {
        assertEquals(4, 2 + 2);
    }

    @Test
    public void comparesNames() {
        // Fails with the message "names differ", which the plug-in test expects to see reported.
        assertEquals("names differ", "espresso", "latte");
    }

    @Ignore("not ready")
    @Test
    public void ignoredTest() {
    }

    @Test
    public void needsDevice() {
        throw new AssumptionViolatedException("no device here");
    }

    /**
     * The class-extraction test expects this nested interface to be listed as com.example.Checked.
     */
    interface Checked {
    }
}
