/*
 * Its @Before hook throws, so showsProfile never runs and JUnit reports it failed with the hook's
 * message.
 */
package com.example;

import org.junit.Before;
import org.junit.Test;

public class FailingHookTest {
    @Before
    public void login() {
        throw new IllegalStateException("login screen missing");
    }

    @Test
    public void showsProfile() {
    }
}
