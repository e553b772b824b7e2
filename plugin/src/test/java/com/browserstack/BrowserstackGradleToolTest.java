/*
 * Drives the sample projects through AndroidHost and asserts on the captured console output by
 * counting regex matches: the run start, each test's start and finish, hooks, parameterized
 * runners and Cucumber events. The remaining tests call single helpers directly: class extraction,
 * version comparison, framework detection and string escaping. Every sample run uses a fresh
 * device class loader, so listener state from one run does not carry into the next.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;

import org.gradle.api.Project;
import org.junit.Test;

public class BrowserstackGradleToolTest {
    /**
     * Resolved against the working folder, which has to be the plugin module for this path to
     * reach the sample.
     */
    private static final File JUNIT_SAMPLE = new File("../example/junit");

    private static String run(File sample, String junitVersion) throws Exception {
        // Both streams go to one buffer, so output on either is counted; the originals are
        // restored in finally even when the run throws, and the log is then echoed to the real
        // output.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        System.setErr(System.out);
        try {
            AndroidHost.run(sample, junitVersion);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        out.print(log);
        return log.toString();
    }

    private static int count(String log, String regex) {
        // Counts non-overlapping matches; since "." does not cross line ends, each pattern is
        // confined to a single log line.
        Matcher matcher = Pattern.compile(regex).matcher(log);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    @Test
    public void registersTaskForEachVariantAndWiresTheOneWithAndroidTest() throws Exception {
        Project project = AndroidHost.evaluate(JUNIT_SAMPLE);
        // Only the debug variant's task gets an output; the release task's output stays unset.
        assertTrue(((ModifyClassesTask) project.getTasks().getByName("debugModifyClasses")).getOutput().isPresent());
        assertFalse(((ModifyClassesTask) project.getTasks().getByName("releaseModifyClasses")).getOutput().isPresent());
    }

    @Test
    public void patchedJunitRunReportsRunAndEachTestOnce() throws Exception {
        String log = run(JUNIT_SAMPLE, "4.13.2");
        assertEquals(1, count(log, "Run started: .*frameworkVersion=4\\.13\\.2, frameworkName=junit4, isCucumber=false"));
        // The class map arrives as JSON that maps each class to a relative path with forward
        // slashes.
        assertTrue(log.contains("\"com.example.SampleTest\":\"src/androidTest/java/com/example/SampleTest.java\""));
        // A branch key appears only when getVersionControlDataString found a git work tree for the
        // sample.
        assertTrue(log.contains("\"branch\":"));
        // Eight tests in all: four in SampleTest, plus showsProfile, isConnected, isEven[0] and
        // isEven[1], each started and finished once.
        assertEquals(8, count(log, "Test started: "));
        assertEquals(8, count(log, "Test finished: "));
        assertEquals(1, count(log, "Test finished: \\{result=passed, name=addsNumbers"));
        assertEquals(1, count(log, "Test finished: \\{result=failed, name=comparesNames.*message=names differ"));
        assertEquals(1, count(log, "Test finished: \\{result=skipped, name=ignoredTest"));
        // The assumption failure is reported as skipped and keeps its message, whereas the plain
        // ignore above has no message.
        assertEquals(1, count(log, "Test finished: \\{result=skipped, name=needsDevice.*message=no device here"));
        assertEquals(1, count(log, "Run finished"));
    }

    @Test
    public void hooksReportStartAndFinishOnceAndTheirFailure() throws Exception {
        String log = run(JUNIT_SAMPLE, "4.13.2");
        // Each HookTest hook gives one start and one finish; the finish pattern ends in a space
        // and a newline because hookEvent leaves the error part empty.
        for (String hook : List.of("BEFORE_ALL com.example.HookTest.connect", "BEFORE_EACH com.example.HookTest.openScreen",
                "AFTER_EACH com.example.HookTest.closeScreen", "AFTER_ALL com.example.HookTest.disconnect")) {
            assertEquals(1, count(log, "hookStart: " + hook));
            assertEquals(1, count(log, "hookFinish: " + hook + " \n"));
        }
        // The throwing @Before still reports a finish with its message, and the test it guards is
        // reported failed.
        assertEquals(1, count(log, "hookFinish: BEFORE_EACH com.example.FailingHookTest.login failed: login screen missing"));
        assertEquals(1, count(log, "Test finished: \\{result=failed, name=showsProfile"));
        // 4 HookTest hooks × 2 events, plus login's start and finish, give 10.
        assertEquals(10, count(log, "hook(Start|Finish): "));
    }

    @Test
    public void parameterizedRunnersAreReportedBeforeAndFrom410() throws Exception {
        // JUnit 4.9 takes the getChildren branch of getPatchForParameterizedTest and 4.13.2 takes
        // the $_ branch; both must report the same runners and tests.
        for (String junitVersion : List.of("4.9", "4.13.2")) {
            String log = run(JUNIT_SAMPLE, junitVersion);
            assertEquals(1, count(log, "Parameterized runner: \\[0\\]"));
            assertEquals(1, count(log, "Parameterized runner: \\[1\\]"));
            assertEquals(1, count(log, "Test finished: \\{result=passed, name=isEven\\[1\\]"));
        }
    }

    @Test
    public void classThatFailsToPatchIsWrittenUnpatched() throws Exception {
        // With JUnit 4.5 patching fails, and the run must log the error and still run the tests
        // from the unpatched classes.
        String log = run(JUNIT_SAMPLE, "4.5");
        assertTrue(log.contains("Error while patching"));
        assertTrue(log.contains("Tests run: 6"));
    }

    @Test
    public void patchedCucumberRunReportsFeatureScenariosStepsAndHooks() throws Exception {
        String log = run(new File("../example/cucumber"), "4.13.2");
        // The version comes from cucumber-core-4.8.1.jar, which outranks the JUnit jar in
        // framework detection.
        assertEquals(1, count(log, "Run started: .*frameworkVersion=4\\.8\\.1, frameworkName=cucumber, isCucumber=true"));
        // featureFiles holds the JSON from getFeatureFileList, and uri is the classpath location
        // of the copied resource.
        assertEquals(1, count(log, "Feature started: \\{featureName=Cart, featureFiles=\\[\"src/androidTest/resources/features/cart.feature\"], uri=classpath:features/cart.feature"));
        assertEquals(1, count(log, "Scenario started: \\{scenario=Adding items"));
        assertEquals(1, count(log, "Scenario finished: \\{scenario=Adding items.*status=passed"));
        assertEquals(1, count(log, "Scenario finished: \\{scenario=Miscounting items, message=items in cart.*status=failed"));
        // Five passing steps and one failing step across the two scenarios; the failing Then step
        // carries the assertion message "items in cart".
        assertEquals(5, count(log, "Step finished: .*status=passed"));
        assertEquals(1, count(log, "Step finished: .*step=the cart holds 3 items, message=items in cart.*status=failed"));
        // openShop runs before each of the two scenarios.
        assertEquals(2, count(log, "Hook started: .*CartSteps.openShop"));
        assertEquals(2, count(log, "Hook finished: .*hookType=before, status=passed"));
        // A Cucumber session must produce no JUnit test lines.
        assertEquals(0, count(log, "Test (started|finished): "));
        assertEquals(1, count(log, "Run finished"));
    }

    @Test
    public void extractsClassesOfSourceFile() {
        List<String> classes = ClassExtractor.extract("../example/junit/src/androidTest/java/com/example/SampleTest.java");
        // Both types declared in SampleTest.java are listed, the nested one under the package
        // name; a path with no file behind it gives an empty list.
        assertEquals(List.of("com.example.Checked", "com.example.SampleTest"), classes);
        assertTrue(ClassExtractor.extract("Missing.java").isEmpty());
    }

    @Test
    public void comparesVersionsByNumbers() {
        // Parts compare as numbers, so 4.9 is lower than 4.10, and equal versions are not lower.
        assertTrue(UtilityMethods.isComparableVersionSmall("4.9", "4.10"));
        assertTrue(UtilityMethods.isComparableVersionSmall("4.10", "4.13.2"));
        assertFalse(UtilityMethods.isComparableVersionSmall("4.13.2", "4.10"));
        assertFalse(UtilityMethods.isComparableVersionSmall("4.10", "4.10"));
    }

    @Test
    public void detectsFrameworkAfreshFromJars() throws Exception {
        File target = AndroidHost.TARGET;
        String junit = new File(target, "junit/junit-4.13.2.jar").getPath();
        String cucumber = new File(target, "cucumber/cucumber-core-4.8.1.jar").getPath();
        // With Cucumber listed first, the later JUnit jar does not take over; the second call with
        // JUnit alone shows the map is rebuilt on each call. The fully qualified name is needed
        // because the import refers to the other UtilityMethods.
        com.browserstack.UtilityMethods.insertRequiredClassPath(List.of(cucumber, junit), new ClassPool());
        assertTrue(com.browserstack.UtilityMethods.isCucumberSession());
        assertEquals("4.8.1", com.browserstack.UtilityMethods.getFrameworkDetail().get("frameworkVersion"));
        com.browserstack.UtilityMethods.insertRequiredClassPath(List.of(junit), new ClassPool());
        assertFalse(com.browserstack.UtilityMethods.isCucumberSession());
        assertEquals("junit4", com.browserstack.UtilityMethods.getFrameworkDetail().get("frameworkName"));
    }

    @Test
    public void escapesJsonForInsertedSource() {
        // The input {"path":"C:\tests"} becomes {\"path\":\"C:\\tests\"}.
        assertEquals("{\\\"path\\\":\\\"C:\\\\tests\\\"}", com.browserstack.UtilityMethods.sanitizeJsonString("{\"path\":\"C:\\tests\"}"));
    }
}
