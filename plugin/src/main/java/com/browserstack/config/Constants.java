/*
 * Lists the JUnit 4 and Cucumber 4 classes whose bytecode the plug-in rewrites, written as jar
 * entry paths with slashes and with $ for nested classes, so an entry name taken from a jar can be
 * looked up directly.
 */
package com.browserstack.config;

import java.util.Set;

public class Constants {
    /** Jar entries that AndroidClassTransformer patches. */
    public static final Set<String> TRANSFORM_CLASSES_SET = Set.of(
            "org/junit/runner/notification/RunListener.class",
            "org/junit/runner/Result$Listener.class",
            "org/junit/runners/Parameterized.class",
            "org/junit/runners/Parameterized$RunnersFactory.class",
            "org/junit/runners/model/FrameworkMethod.class",
            "cucumber/runtime/model/CucumberFeature.class",
            "cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus.class");
}
