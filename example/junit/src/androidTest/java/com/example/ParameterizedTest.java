/*
 * Runs isEven once per row that numbers returns, which gives two tests, isEven[0] and isEven[1].
 */
package com.example;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class ParameterizedTest {
    private final int number;

    /**
     * The Parameterized runner calls this constructor once per row with that row's single value, 2
     * and then 4.
     */
    public ParameterizedTest(int number) {
        this.number = number;
    }

    @Parameters
    public static Collection<Object[]> numbers() {
        // Each inner array is one row of constructor arguments; both values are even, so both
        // tests pass.
        return Arrays.asList(new Object[][]{{2}, {4}});
    }

    @Test
    public void isEven() {
        assertEquals(0, number % 2);
    }
}
