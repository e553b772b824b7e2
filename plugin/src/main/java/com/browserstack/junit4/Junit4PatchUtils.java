/*
 * Produces Java source strings that Javassist places into JUnit 4 classes, using its placeholders:
 * $0 for the target object, $1 for the first argument, $_ for the returned value and $e for the
 * caught exception. The test-event strings only declare and fill a map named data, while the hook
 * and parameterized strings call Junit4ExecutionListener themselves.
 */
package com.browserstack.junit4;

import com.browserstack.utils.UtilityMethods;

/**
 * Javassist source inserted into JUnit 4; patches that end in a listener call of their caller fill data.
 */
public class Junit4PatchUtils {
    private static final String LISTENER = "com.browserstack.junit4.Junit4ExecutionListener.";

    public static String getJunit4PatchForTest() {
        // Here $1 must be a JUnit Description.
        return getPatchForDescription("$1");
    }

    public static String getPatchForFailedTest() {
        return getPatchForFailure("failed");
    }

    public static String getPatchForAssumptionFailure() {
        return getPatchForFailure("skipped");
    }

    public static String getPatchForIgnoredTest() {
        return getJunit4PatchForTest() + "data.put(\"result\", \"skipped\");\n";
    }

    private static String getPatchForFailure(String result) {
        // Here $1 must offer getDescription() and getMessage(), as JUnit's Failure does;
        // assumption failures become skipped and all other failures become failed.
        return getPatchForDescription("$1.getDescription()")
                + "data.put(\"result\", \"" + result + "\");\ndata.put(\"message\", $1.getMessage());\n";
    }

    private static String getPatchForDescription(String description) {
        // For "$1" the first put reads data.put("name", $1.getDisplayName());
        return "java.util.HashMap data = new java.util.HashMap();\n"
                + "data.put(\"name\", " + description + ".getDisplayName());\n"
                + "data.put(\"className\", " + description + ".getClassName());\n"
                + "data.put(\"methodName\", " + description + ".getMethodName());\n";
    }

    /** In FrameworkMethod.invokeExplosively: event is hookStart or hookFinish. */
    public static String getEspressoHookPatchCode(String event) {
        return LISTENER + "hookEvent(\"" + event + "\", $0.getMethod(), null);";
    }

    public static String getEspressoHookFailCatchCode() {
        // A Javassist catch body must end in throw or return; rethrowing $e lets the failure reach
        // JUnit, so the test is still reported failed.
        return "{ " + LISTENER + "hookEvent(\"hookFinish\", $0.getMethod(), $e); throw $e; }";
    }

    /** Before 4.10 inserted after the Parameterized constructor, from 4.10 after createRunnersForParameters. */
    public static String getPatchForParameterizedTest(String junit4Version) {
        // "4.9" gives parameterizedRunners($0.getChildren()); and "4.13.2" gives
        // parameterizedRunners($_);
        boolean before410 = UtilityMethods.isComparableVersionSmall(junit4Version, "4.10");
        return LISTENER + "parameterizedRunners(" + (before410 ? "$0.getChildren()" : "$_") + ");";
    }
}
