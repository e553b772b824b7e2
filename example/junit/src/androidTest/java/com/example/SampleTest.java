package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Ignore;
import org.junit.Test;

public class SampleTest {
    @Test
    public void addsNumbers() {
        assertEquals(4, 2 + 2);
    }

    @Test
    public void comparesNames() {
        assertEquals("names differ", "espresso", "latte");
    }

    @Ignore("not ready")
    @Test
    public void ignoredTest() {
    }

    @Test
    public void needsDevice() {
        assumeTrue("no device here", false);
    }

    interface Checked {
    }
}
