package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.espresso.PatchUtils;
import com.browserstack.junit4.Junit4PatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.EspressoUtils;

import java.util.HashMap;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * The AndroidClassTransformer class is responsible for transforming Android classes during the build process.
 * It modifies the bytecode of specific classes to add instrumentation code for test automation purposes.
 */

public class AndroidClassTransformer {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AndroidClassTransformer.class);

    /**
     * Transforms the given CtClass by adding instrumentation code based on the class name and detected test framework.
     *
     * @param ctClass   The CtClass to be transformed.
     * @param className The name of the class being transformed.
     * @throws CannotCompileException If the transformation fails to compile.
     */
    public static void transformer(CtClass ctClass, String className) throws CannotCompileException, NotFoundException {
        // className is the jar entry name, slash-separated with the .class suffix, exactly as
        // listed in Constants.TRANSFORM_CLASSES_SET.
        logger.info("Transforming class: " + className);
        // Suite start and finish are patched for both frameworks. The branch below needs
        // insertRequiredClassPath to have run first, because isCucumberSession reads the framework
        // it detected. If no framework jar matched, the JUnit 4 patches apply.
        transformTestSuiteStartAndFinish(ctClass, className);

        if (UtilityMethods.isCucumberSession()) {
            transformCucumberTestEvents(ctClass, className);
            transformCucumberHookEvents(ctClass, className);
        } else {
            transformJunit4TestEvents(ctClass, className);
            transformJunit4HookEvents(ctClass, className);
        }
    }

    /**
     * Transforms Cucumber hook events in the given class by adding instrumentation code.
     *
     * @param ctClass   The CtClass representing the class to be transformed.
     * @param className The name of the class being transformed.
     * @throws CannotCompileException If the transformation fails to compile.
     */
    public static void transformCucumberHookEvents(CtClass ctClass, String className) throws CannotCompileException {
        CtMethod[] ctMethods = ctClass.getDeclaredMethods();

        // Both hook patches go into the same send method. Each checks the event and step type, so
        // at most one of them fires per event.
        if (className.equals("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("send")) {
                    StringBuilder codeToInsert = new StringBuilder();
                    codeToInsert.append(PatchUtils.getPatchForHookStarted()).append(PatchUtils.getPatchForHookFinished());
                    // Javassist puts each insertBefore ahead of code inserted earlier. transformer
                    // calls this after transformCucumberTestEvents, so these hook checks run
                    // before the scenario and step checks in send.
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }
    }

    /**
     * Transforms Cucumber test events in the given class by adding instrumentation code.
     *
     * @param ctClass   The CtClass representing the class to be transformed.
     * @param className The name of the class being transformed.
     * @throws CannotCompileException If the transformation fails to compile.
     */
    public static void transformCucumberTestEvents(CtClass ctClass, String className) throws CannotCompileException {
        CtMethod[] ctMethods = ctClass.getDeclaredMethods();

        if (className.equals("cucumber/runtime/model/CucumberFeature.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("sendTestSourceRead")) {
                    // This is escaped because the JSON list ends up inside a string literal of the
                    // inserted source.
                    String featureFiles = UtilityMethods.sanitizeJsonString(UtilityMethods.getFeatureFileList());
                    StringBuilder codeToInsert = new StringBuilder();
                    // The lines appended here use the variable data declared by
                    // getFeatureStartedPatch, so that name must stay the same in both places.
                    codeToInsert.append(PatchUtils.getFeatureStartedPatch())
                            .append(String.format("data.put(\"featureFiles\", \"%s\");\n", featureFiles))
                            .append("com.browserstack.espresso.CucumberListener.featureStarted(data);\n");

                    method.insertBefore(codeToInsert.toString());
                }
            }
        }

        // The three patches test for different event classes or step types, so one send call
        // reports at most one of them.
        if (className.equals("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("send")) {
                    StringBuilder codeToInsert = new StringBuilder();
                    codeToInsert.append(PatchUtils.getScenarioStartedPatch());
                    codeToInsert.append(PatchUtils.getStepFinishedPatch());
                    codeToInsert.append(PatchUtils.getScenarioFinishedPatch());
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }
    }

    /**
     * Transforms the test suite start and finish events in the given class by adding instrumentation code.
     *
     * @param ctClass   The CtClass representing the class to be transformed.
     * @param className The name of the class being transformed.
     * @throws CannotCompileException If the transformation fails to compile.
     */

    public static void transformTestSuiteStartAndFinish(CtClass ctClass, String className) throws CannotCompileException {
        CtMethod[] ctMethods = ctClass.getDeclaredMethods();
        if (className.equals("org/junit/runner/notification/RunListener.class")) {
            for (CtMethod m : ctMethods) {
                if (m.getName().equals("testRunStarted")) {
                    // getPatchForSuiteStart is evaluated here, at build time, so the project path,
                    // class map and version control data are fixed into the patched class.
                    m.insertBefore(getPatchForSuiteStart());
                }
            }
        } else if (className.equals("org/junit/runner/Result$Listener.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("testRunFinished")) {
                    // espressoExecutionFinished runs before the listener's own testRunFinished
                    // body.
                    method.insertBefore("com.browserstack.utils.EspressoUtils.espressoExecutionFinished(); \n");
                }
            }
        }
    }

    /**
     * Transforms JUnit4 test events in the given class by adding instrumentation code.
     *
     * @param ctClass   The CtClass representing the class to be transformed.
     * @param className The name of the class being transformed.
     * @throws CannotCompileException If the transformation fails to compile.
     */

    public static void transformJunit4TestEvents(CtClass ctClass, String className) throws CannotCompileException {
        CtMethod[] ctMethods = ctClass.getDeclaredMethods();
        CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
        // Starts are taken from RunListener, while finishes, failures, ignores and assumption
        // failures come from Result$Listener.
        if (className.equals("org/junit/runner/notification/RunListener.class")) {
            for (CtMethod m : ctMethods) {
                if (m.getName().equals("testStarted")) {
                    StringBuilder codeToInsert = new StringBuilder();
                    codeToInsert
                            .append(Junit4PatchUtils.getJunit4PatchForTest())
                            .append("  com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n ");
                    m.insertBefore(codeToInsert.toString());
                }
            }
        } else if (className.equals("org/junit/runner/Result$Listener.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("testFinished")) {
                    StringBuilder codeToInsert = new StringBuilder();
                    codeToInsert
                            .append(Junit4PatchUtils.getJunit4PatchForTest())
                            .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    method.insertBefore(codeToInsert.toString());
                }
                // Failure and assumption patches also call testFinished. Junit4ExecutionListener
                // keeps the first finish per test name, so the later plain testFinished for the
                // same name is dropped.
                if (method.getName().equals("testFailure")) {
                    StringBuilder codeToInsert = new StringBuilder();
                    codeToInsert
                            .append(Junit4PatchUtils.getPatchForFailedTest())
                            .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n");
                    method.insertBefore(codeToInsert.toString());
                }
                // JUnit reports an ignored test only through testIgnored, never testStarted, so
                // the patch sends both a start and a finish for it.
                if (method.getName().equals("testIgnored")) {
                    StringBuilder codeToInsert = new StringBuilder();
                    codeToInsert.append(Junit4PatchUtils.getPatchForIgnoredTest())
                            .append("com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n ")
                            .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    method.insertBefore(codeToInsert.toString());
                }

                if (method.getName().equals("testAssumptionFailure")) {
                    StringBuilder codeToInsert = new StringBuilder();
                    codeToInsert.append(Junit4PatchUtils.getPatchForAssumptionFailure())
                            .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n");
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }

        // This is empty when no JUnit or Cucumber 4 jar was matched. The version comes from the
        // jar file name, for example 4.13.2 from junit-4.13.2.jar.
        String junit4Version = UtilityMethods.getFrameworkDetail().getOrDefault("frameworkVersion", "");
        boolean junit4VersionLessThan410 = com.browserstack.utils.UtilityMethods.isComparableVersionSmall(junit4Version, "4.10");

        // Before 4.10 the parameterized runners are built in the Parameterized(Class) constructor,
        // so the patch goes after that constructor. From 4.10 it goes after
        // createRunnersForParameters, on Parameterized or its nested RunnersFactory, whichever
        // declares it.
        if (junit4VersionLessThan410) {
            if (className.equalsIgnoreCase("org/junit/runners/Parameterized.class")) {
                for (CtConstructor constructor : ctConstructors) {
                    String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                    // Only the single-argument constructor taking a Class is patched.
                    if (constructorDescriptor.equals("(Ljava/lang/Class;)V")) {
                        constructor.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                    }
                }
            }
        } else {
            if (className.equalsIgnoreCase("org/junit/runners/Parameterized.class")) {
                for (CtMethod method : ctMethods) {
                    if (method.getName().equals("createRunnersForParameters")) {
                        method.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                    }
                }
            } else if (className.equalsIgnoreCase("org/junit/runners/Parameterized$RunnersFactory.class")) {
                for (CtMethod method : ctMethods) {
                    if (method.getName().equals("createRunnersForParameters")) {
                        method.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                    }
                }
            }
        }

    }

    /**
     * Transforms JUnit4 hook events in the given class by adding instrumentation code.
     *
     * @param ctClass   The CtClass representing the class to be transformed.
     * @param className The name of the class being transformed.
     * @throws CannotCompileException If the transformation fails to compile.
     */

    public static void transformJunit4HookEvents(CtClass ctClass, String className) throws CannotCompileException, NotFoundException {
        CtMethod[] ctMethods = ctClass.getDeclaredMethods();
        if (className.equalsIgnoreCase("org/junit/runners/model/FrameworkMethod.class")) {
            for (CtMethod method : ctMethods) {
                // invokeExplosively invokes test methods as well as hook methods, so the inserted
                // code sees every such call.
                if (method.getName().equals("invokeExplosively")) {
                    String hookStartPatchCode = Junit4PatchUtils.getEspressoHookPatchCode("hookStart");
                    String hookFinishPatchCode = Junit4PatchUtils.getEspressoHookPatchCode("hookFinish");
                    method.insertBefore(hookStartPatchCode);
                    // The catch covers the whole method body and any Throwable. Its code must
                    // rethrow, or a failing method would appear to succeed.
                    method.addCatch(Junit4PatchUtils.getEspressoHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                    // insertAfter runs only on normal return, so the finish patch marks a method
                    // that completed. Failures go through the catch above instead.
                    method.insertAfter(hookFinishPatchCode);
                }
            }
        }
    }

    /**
     * Builds the code inserted at the start of the test suite run.
     *
     * @return the patch source carrying framework, project, class path map and version control details
     */
    public static String getPatchForSuiteStart() {
        // setProject, setFileMap and setClassNameFilePathMap must have run before this.
        // ModifyClassesTask.taskAction calls the last two before any class is transformed.
        String projectDir = UtilityMethods.getProject().getProjectDir().getAbsolutePath();
        // Each JSON text is escaped here because PatchUtils puts it inside a string literal.
        // projectDir is escaped inside PatchUtils instead.
        String classNameFilePathMap = UtilityMethods.sanitizeJsonString(UtilityMethods.getClassNameFilePathMap());
        String vcsInfo = UtilityMethods.sanitizeJsonString(EspressoUtils.getVersionControlDataString(projectDir));
        HashMap<String, String> frameworkDetail = UtilityMethods.getFrameworkDetail();
        String isCucumber = String.valueOf(UtilityMethods.isCucumberSession());
        return PatchUtils.getPatchForSuiteStart(frameworkDetail, isCucumber, projectDir, classNameFilePathMap, vcsInfo);
    }
}
