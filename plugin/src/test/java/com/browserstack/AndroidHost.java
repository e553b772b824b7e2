/*
 * main runs each given sample; evaluate builds and evaluates a Gradle project with both plugins;
 * run compiles, transforms and executes the sample. Two pieces of static state are shared: a flag
 * that adds Gradle's module jars to java.class.path once per JVM, and TARGET, the folder holding
 * the junit, cucumber and device jars. The device side runs in a new URLClassLoader whose parent
 * is the platform loader, so JUnit, Cucumber and the listeners come only from the output jar, with
 * fresh static state on every run.
 */
package com.browserstack;

import com.android.build.api.dsl.ApplicationExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.util.GradleVersion;

/**
 * Stand-in for Gradle and the device: applies the Android Gradle plugin and this plug-in to a sample project with
 * Gradle's ProjectBuilder, compiles its androidTest sources, runs its debugModifyClasses task, then runs the sample
 * tests with JUnit from the task's output jar alone.
 */
public class AndroidHost {
    /**
     * The parent of the location this class was loaded from; run expects the junit, cucumber and
     * device folders and the plug-in jar inside it.
     */
    static final File TARGET = new File(AndroidHost.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile();
    /**
     * Set only after a successful pass, so java.class.path is extended once per JVM.
     */
    private static boolean gradleModulesAdded;

    public static void main(String[] args) throws Exception {
        for (String projectDir : args) {
            // Every sample named on the command line runs against JUnit 4.13.2.
            run(new File(projectDir), "4.13.2");
        }
        System.exit(0); // Gradle's threads outlive the build
    }

    static Project evaluate(File projectDir) throws IOException {
        // Must come before ProjectBuilder, which needs Gradle's module jars on java.class.path.
        addGradleModuleJars();
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        // The Android plugin is applied first so that its ApplicationExtension can be fetched on
        // the next line.
        project.getPluginManager().apply("com.android.application");
        ApplicationExtension android = project.getExtensions().getByType(ApplicationExtension.class);
        // The Android plugin needs a namespace and a compileSdk before the project can be
        // evaluated.
        android.setNamespace("com.example");
        android.setCompileSdk(34);
        project.getPluginManager().apply("com.browserstack.gradle-sdk");
        ((ProjectInternal) project).evaluate();
        return project;
    }

    static void run(File projectDir, String junitVersion) throws Exception {
        Project project = evaluate(projectDir);
        // Serves as both the compile class path and the task's jar input: the requested JUnit jar,
        // the plug-in jar and every jar in the device folder.
        List<File> jars = new ArrayList<>(List.of(new File(TARGET, "junit/junit-" + junitVersion + ".jar"),
                new File(TARGET, "browserstack-gradle-sdk-1.0.0.jar")));
        Collections.addAll(jars, new File(TARGET, "device").listFiles());
        // Cucumber jars are added only when the sample holds a .feature file somewhere, so a plain
        // JUnit sample is detected as junit4.
        if (files(projectDir.toPath(), ".feature").findAny().isPresent()) {
            Collections.addAll(jars, new File(TARGET, "cucumber").listFiles());
        }
        // compile the androidTest sources and take its resources, as the Android build would
        File classes = Files.createTempDirectory("androidTest").toFile();
        Path sources = projectDir.toPath().resolve("src/androidTest");
        // -cp joins the jars with the platform's separator, ":" or ";".
        List<String> javacArgs = new ArrayList<>(List.of("-d", classes.getPath(), "-cp",
                jars.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator))));
        files(sources.resolve("java"), ".java").forEach(source -> javacArgs.add(source.toString()));
        // With null streams the compiler uses the standard ones; any nonzero status stops the run.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0])) != 0) {
            throw new IllegalStateException("androidTest sources do not compile");
        }
        // The empty suffix matches every regular file, and each file keeps its path below
        // resources, so resources/features/cart.feature lands at features/cart.feature in the
        // classes folder, where classpath:features finds it.
        for (Path resource : files(sources.resolve("resources"), "").collect(Collectors.toList())) {
            Path copy = classes.toPath().resolve(sources.resolve("resources").relativize(resource).toString());
            Files.createDirectories(copy.getParent());
            Files.copy(resource, copy);
        }

        // The task is driven by hand: the jars and the compiled folder become its inputs as
        // absolute project file handles.
        ModifyClassesTask task = (ModifyClassesTask) project.getTasks().getByName("debugModifyClasses");
        task.getAllJars().set(jars.stream().map(jar -> project.getLayout().getProjectDirectory().file(jar.getAbsolutePath()))
                .collect(Collectors.toList()));
        task.getAllDirs().set(List.of(project.getLayout().getProjectDirectory().dir(classes.getAbsolutePath())));
        // The jar sits next to the classes folder, e.g. a folder named androidTest123 gives
        // androidTest123.jar.
        File output = new File(classes.getParentFile(), classes.getName() + ".jar");
        task.getOutput().set(output);
        // Called directly, outside Gradle's task execution.
        task.taskAction();

        // the device: the output jar alone, unpacked as an installed test APK (Cucumber scans its folders)
        Path installed = Files.createTempDirectory("device");
        try (JarFile jar = new JarFile(output)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Parent folders are created for every entry, because a jar may hold files without
                // separate folder entries.
                Files.createDirectories(installed.resolve(entry.getName()).getParent());
                if (!entry.isDirectory()) {
                    Files.copy(jar.getInputStream(entry), installed.resolve(entry.getName()));
                }
            }
        }
        // Saved so that the finally block gives the host thread its own loader back, even when the
        // run throws.
        ClassLoader hostLoader = Thread.currentThread().getContextClassLoader();
        // Using the platform loader as parent keeps the host class path out, so every JUnit,
        // Cucumber and listener class is loaded from the unpacked output jar.
        try (URLClassLoader device = new URLClassLoader(new URL[]{installed.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // Set as the context loader so that code in the run which looks classes up through it
            // sees the installed folder.
            Thread.currentThread().setContextClassLoader(device);
            // JUnit is reached by reflection because the host's JUnit classes are different
            // classes from the device's, so a listener built on the host side would not match the
            // device type that addListener takes.
            Class<?> core = device.loadClass("org.junit.runner.JUnitCore");
            Class<?> listener = device.loadClass("org.junit.runner.notification.RunListener");
            Object junit = core.getConstructor().newInstance();
            Method addListener = core.getMethod("addListener", listener);
            // TextListener prints JUnit's usual summary, such as "Tests run: 6", to System.out.
            addListener.invoke(junit, device.loadClass("org.junit.internal.TextListener").getConstructor(PrintStream.class).newInstance(System.out));
            // A bare RunListener, whose class is one of the entries in
            // Constants.TRANSFORM_CLASSES_SET, so its events pass through the rewritten methods.
            addListener.invoke(junit, listener.getConstructor().newInstance());
            List<Class<?>> tests = new ArrayList<>();
            // Test classes are chosen by file name from the compiled folder:
            // com/example/SampleTest.class becomes com.example.SampleTest. RunCucumberTest is
            // picked up, while CartSteps and nested classes such as SampleTest$Checked are not.
            for (Path test : files(classes.toPath(), "Test.class").collect(Collectors.toList())) {
                String name = classes.toPath().relativize(test).toString().replace(File.separatorChar, '.');
                tests.add(device.loadClass(name.substring(0, name.length() - ".class".length())));
            }
            // The cast to Object passes the array as the single varargs argument instead of
            // spreading it into separate arguments.
            core.getMethod("run", Class[].class).invoke(junit, (Object) tests.toArray(new Class[0]));
        } finally {
            Thread.currentThread().setContextClassLoader(hostLoader);
        }
    }

    private static Stream<Path> files(Path dir, String suffix) throws IOException {
        // A missing folder, such as a sample without resources, yields an empty stream; sorting
        // fixes the order of compiled sources and test classes.
        return dir.toFile().isDirectory() ? Files.walk(dir).filter(path -> path.toFile().isFile() && path.toString().endsWith(suffix))
                .sorted() : Stream.empty();
    }

    /** Gradle finds its modules only through jars named gradle-[module]-[version].jar on java.class.path. */
    private static synchronized void addGradleModuleJars() throws IOException {
        if (gradleModulesAdded) {
            return;
        }
        // For each entry named gradle-X-classpath.properties in the jar holding ProjectBuilder, a
        // jar gradle-X-V.jar is written, with V the running Gradle version, holding only that
        // entry.
        File dir = Files.createTempDirectory("gradle-modules").toFile();
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        try (JarFile api = new JarFile(ProjectBuilder.class.getProtectionDomain().getCodeSource().getLocation().getPath())) {
            for (JarEntry entry : Collections.list(api.entries())) {
                if (entry.getName().matches("gradle-[\\w-]+-classpath\\.properties")) {
                    File module = new File(dir, entry.getName().replace("-classpath.properties", "-" + GradleVersion.current().getVersion() + ".jar"));
                    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(module))) {
                        out.putNextEntry(new JarEntry(entry.getName()));
                        // the outside jars that the module lists are not needed to build a project here
                        out.write(new String(api.getInputStream(entry).readAllBytes()).replaceAll("runtime=.*", "runtime=").getBytes());
                    }
                    // Each new jar is appended after the existing class path entries.
                    classPath.append(File.pathSeparator).append(module);
                }
            }
        }
        // Written back so that Gradle, which reads this property, sees the added jars.
        System.setProperty("java.class.path", classPath.toString());
        gradleModulesAdded = true;
    }
}
