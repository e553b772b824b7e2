/*
 * Hooks the test-class transform into the Android build for application variants. For each variant
 * it registers a ModifyClassesTask, and when the variant has an androidTest component it routes
 * that component's classes through the task. The task rewrites those classes before the later
 * steps of the build use them.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.android.build.api.artifact.ScopedArtifact;
import com.android.build.api.variant.ApplicationAndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.ScopedArtifacts;
import com.browserstack.logger.BrowserstackLoggerFactory;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskProvider;

/**
 * Gradle plugin that registers a class transformation task for each application variant.
 *
 * The SDK uses Artifacts APIs to perform the transformation of intermediate Artifacts
 */
public class BrowserstackGradleTool implements Plugin<Project> {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserstackGradleTool.class);
    @Override
    public void apply(Project project) {
        // Stored first so UtilityMethods.getProject, which getPatchForSuiteStart reads for the
        // project directory, is set before any task runs.
        UtilityMethods.setProject(project);
        logger.info("Starting Browserstack Helper plugin");
        ApplicationAndroidComponentsExtension androidComponents = project.getExtensions().getByType(ApplicationAndroidComponentsExtension.class);
        androidComponents.onVariants(androidComponents.selector().all(), (ApplicationVariant variant) -> {
            // The task name is the variant name plus a suffix, so variant "debug" gives
            // "debugModifyClasses".
            TaskProvider<ModifyClassesTask> taskProvider = project.getTasks().register(variant.getName() + "ModifyClasses", ModifyClassesTask.class);
            if (variant.getAndroidTest() == null) {
                return;
            }
            logger.info("Found AndroidTest");
            // The task receives every jar and class directory of the androidTest classes in ALL
            // scope, both project and dependencies, and the jar it writes replaces them.
            variant.getAndroidTest()
                    .getArtifacts()
                    .forScope(ScopedArtifacts.Scope.ALL)
                    .use(taskProvider)
                    .toTransform(
                            ScopedArtifact.CLASSES.INSTANCE,
                            task -> task.getAllJars(),
                            task -> task.getAllDirs(),
                            task -> task.getOutput()
                    );
        });
    }
}
