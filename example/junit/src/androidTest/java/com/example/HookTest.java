/*
 * Runs each JUnit 4 hook kind once around a single test; the class-level hooks set and clear a
 * static flag that the test asserts.
 */
package com.example;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HookTest {
    private static boolean connected;

    @BeforeClass
    public static void connect() {
        connected = true;
    }

    /**
     * Empty hooks still run through JUnit, so each one still yields a start event and a finish
     * event.
     */
    @Before
    public void openScreen() {
    }

    @Test
    public void isConnected() {
        assertTrue(connected);
    }

    @After
    public void closeScreen() {
    }

    @AfterClass
    public static void disconnect() {
        connected = false;
    }
}
