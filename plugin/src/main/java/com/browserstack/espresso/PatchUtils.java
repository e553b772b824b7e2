/*
 * Builds Java source text for Javassist to insert: one block gathers the build's framework,
 * project and git values into a map and reports the run start, and the rest are guarded blocks for
 * Cucumber 4's event bus. Each event block checks the type of the sent event ($1) and, for step
 * events, the kind of test step. Several blocks can therefore sit in the same send method, and
 * each fires only for its own event. Every event block fills a fresh map and ends with a call on
 * CucumberListener.
 */
package com.browserstack.espresso;

import com.browserstack.UtilityMethods;

import java.util.HashMap;

/**
 * Javassist source for the run start and for Cucumber 4's events sent through LocalEventBus.send.
 */
public class PatchUtils {
    private static final String LISTENER = "com.browserstack.espresso.CucumberListener.";
    /**
     * Expects variables d and e to be declared already by eventPatch; adds the lower-case status,
     * and adds message only when the result carries an error.
     */
    private static final String RESULT = "d.put(\"status\", e.result.getStatus().lowerCaseName());\n"
            + "if (e.result.getError() != null) { d.put(\"message\", e.result.getError().getMessage()); }\n";

    public static String getPatchForSuiteStart(HashMap<String, String> frameworkDetail, String isCucumber, String projectDir,
                                               String classNameFilePathMap, String vcsInfo) {
        // The braces make the inserted code a single block statement; missing framework keys
        // become empty strings.
        return "{ java.util.HashMap data = new java.util.HashMap();\n"
                + put("frameworkName", frameworkDetail.getOrDefault("frameworkName", ""))
                + put("frameworkVersion", frameworkDetail.getOrDefault("frameworkVersion", ""))
                + put("isCucumber", isCucumber)
                + put("projectDir", UtilityMethods.sanitizeJsonString(projectDir))
                + put("classNameFilePathMap", classNameFilePathMap)
                + put("vcsInfo", vcsInfo)
                + "com.browserstack.utils.EspressoUtils.espressoExecutionStarted(data); }\n";
    }

    /**
     * The literal is pasted between double quotes as it is, so a value holding a quote or
     * backslash must be escaped first, as projectDir is through sanitizeJsonString; e.g.
     * put("isCucumber", "false") yields data.put("isCucumber", "false");
     */
    private static String put(String key, String literal) {
        return "data.put(\"" + key + "\", \"" + literal + "\");\n";
    }

    /** In CucumberFeature.sendTestSourceRead; the caller adds the feature files and calls featureStarted. */
    public static String getFeatureStartedPatch() {
        // $0 is the object the patched method runs on; the map is left in the variable data for
        // the lines the caller appends.
        return "java.util.HashMap data = new java.util.HashMap();\n"
                + "data.put(\"featureName\", $0.getName());\ndata.put(\"uri\", $0.getUri().toString());\n";
    }

    public static String getScenarioStartedPatch() {
        return eventPatch("TestCaseStarted", "", "scenarioStarted", "");
    }

    public static String getScenarioFinishedPatch() {
        return eventPatch("TestCaseFinished", "", "scenarioFinished", RESULT);
    }

    public static String getStepFinishedPatch() {
        return eventPatch("TestStepFinished", "cucumber.api.PickleStepTestStep", "stepFinished",
                "d.put(\"step\", ((cucumber.api.PickleStepTestStep) e.testStep).getStepText());\n" + RESULT);
    }

    public static String getPatchForHookStarted() {
        return eventPatch("TestStepStarted", "cucumber.api.HookTestStep", "hookStarted", "");
    }

    public static String getPatchForHookFinished() {
        return eventPatch("TestStepFinished", "cucumber.api.HookTestStep", "hookFinished", RESULT);
    }

    private static String eventPatch(String event, String stepType, String listenerMethod, String puts) {
        String type = "cucumber.api.event." + event;
        // An empty stepType adds no test-step check, which the scenario events use.
        String condition = stepType.isEmpty() ? "" : " && ((" + type + ") $1).testStep instanceof " + stepType;
        // Only hook blocks also record the hook type and the code location.
        String hook = stepType.equals("cucumber.api.HookTestStep")
                ? "d.put(\"hookType\", ((cucumber.api.HookTestStep) e.testStep).getHookType().toString());\n"
                + "d.put(\"location\", e.testStep.getCodeLocation());\n" : "";
        // For getPatchForHookStarted this yields: if ($1 instanceof
        // cucumber.api.event.TestStepStarted && ((cucumber.api.event.TestStepStarted) $1).testStep
        // instanceof cucumber.api.HookTestStep) { ...cast to e, fill d with scenario, uri,
        // hookType and location, then call
        // com.browserstack.espresso.CucumberListener.hookStarted(d); }.
        return "if ($1 instanceof " + type + condition + ") {\n" + type + " e = (" + type + ") $1;\n"
                + "java.util.HashMap d = new java.util.HashMap();\n"
                + "d.put(\"scenario\", e.getTestCase().getName());\nd.put(\"uri\", e.getTestCase().getUri());\n"
                + hook + puts + LISTENER + listenerMethod + "(d);\n}\n";
    }
}
