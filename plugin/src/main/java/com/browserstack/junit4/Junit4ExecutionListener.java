/*
 * Logs the JUnit 4 test, hook and parameterized-runner events that the inserted code hands over,
 * keeping each test to one start line and one finish line. Two concurrent sets remember which
 * display names have been logged; they are static and never cleared, so within one class loader
 * each name is reported once.
 */
package com.browserstack.junit4;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.Runner;

/**
 * Run time: receives the events of the patched JUnit 4 and reports each test once.
 */
public class Junit4ExecutionListener {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(Junit4ExecutionListener.class);
    private static final Set<Object> startedTests = ConcurrentHashMap.newKeySet();
    private static final Set<Object> finishedTests = ConcurrentHashMap.newKeySet();

    public static void testStarted(HashMap data) {
        // add returns false for a name already seen, so a second start of the same test logs
        // nothing.
        if (startedTests.add(data.get("name"))) {
            logger.info("Test started: " + data);
        }
    }

    /** The first finish of a test wins: failures, assumptions and ignores come before JUnit's testFinished. */
    public static void testFinished(HashMap data) {
        // A finish that carries no result counts as passed; e.g. a failing test first arrives with
        // result failed and is logged, and JUnit's later plain finish turns into passed but is
        // dropped because its name is already in the set.
        data.putIfAbsent("result", "passed");
        if (finishedTests.add(data.get("name"))) {
            logger.info("Test finished: " + data);
        }
    }

    public static void hookEvent(String event, Method method, Throwable error) {
        // Built on each call; a method with none of the four annotations, such as a @Test method,
        // logs nothing, and a method with several logs once per annotation.
        Map<Class, String> hookTypes = Map.of(Before.class, "BEFORE_EACH", After.class, "AFTER_EACH",
                BeforeClass.class, "BEFORE_ALL", AfterClass.class, "AFTER_ALL");
        for (Map.Entry<Class, String> hookType : hookTypes.entrySet()) {
            if (method.isAnnotationPresent(hookType.getKey())) {
                // With no error the last field is empty and leaves a trailing space, e.g.
                // "hookStart: BEFORE_ALL com.example.HookTest.connect ".
                logger.info(String.format("%s: %s %s.%s %s", event, hookType.getValue(), method.getDeclaringClass().getName(),
                        method.getName(), error == null ? "" : "failed: " + error.getMessage()));
            }
        }
    }

    public static void parameterizedRunners(List runners) {
        for (Object runner : runners) {
            // Every element must be a JUnit Runner or the cast throws; the display names look like
            // [0] and [1].
            logger.info("Parameterized runner: " + ((Runner) runner).getDescription().getDisplayName());
        }
    }
}
