/*
 * Logs each Cucumber event map that the code built by PatchUtils hands over, under a fixed label
 * per event; the plug-in test counts these labels in the console output.
 */
package com.browserstack.espresso;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.HashMap;

/**
 * Run time: receives the events of the patched Cucumber 4.
 */
public class CucumberListener {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CucumberListener.class);

    /**
     * Besides the feature name and uri, this map carries featureFiles, which the caller of the
     * inserted code adds.
     */
    public static void featureStarted(HashMap data) {
        logger.info("Feature started: " + data);
    }

    public static void scenarioStarted(HashMap data) {
        logger.info("Scenario started: " + data);
    }

    public static void scenarioFinished(HashMap data) {
        logger.info("Scenario finished: " + data);
    }

    public static void stepFinished(HashMap data) {
        logger.info("Step finished: " + data);
    }

    public static void hookStarted(HashMap data) {
        logger.info("Hook started: " + data);
    }

    public static void hookFinished(HashMap data) {
        logger.info("Hook finished: " + data);
    }
}
