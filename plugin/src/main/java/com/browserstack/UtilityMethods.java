/*
 * Holds the plug-in's build-time state in static fields shared by all callers: the Gradle project,
 * the source files found under it, a map from class name to path, and the detected test framework.
 * setProject must come first, because setFileMap and relativePath read the project. setFileMap
 * must run before setClassNameFilePathMap and getFeatureFileList, which read its list.
 * insertRequiredClassPath fills the framework map that getFrameworkDetail and isCucumberSession
 * read, and two of the getters return JSON text.
 */
package com.browserstack;

import groovy.json.JsonOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.gradle.api.Project;

/**
 * Build-time state of the plug-in: the project, its source files and the detected test framework.
 */
public class UtilityMethods {
    /**
     * The whole file name must match and the version must be 4.x: "junit-4.13.2.jar" gives group 1
     * "junit" and group 2 "4.13.2", and "cucumber-core-4.8.1.jar" gives "cucumber-core" and
     * "4.8.1".
     */
    private static final Pattern FRAMEWORK_JAR = Pattern.compile("(cucumber-core|junit)-(4\\.[\\d.]+)\\.jar");
    private static Project project;
    private static List<Path> fileList = new ArrayList<>();
    private static Map<String, String> classNameFilePathMap = new TreeMap<>();
    private static HashMap<String, String> frameworkDetail = new HashMap<>();

    public static void setProject(Project project) {
        UtilityMethods.project = project;
    }

    public static Project getProject() {
        return project;
    }

    public static void setFileMap() throws IOException {
        // Any path under the build directory is skipped, so nothing from the build output is
        // listed.
        Path buildDir = project.getLayout().getBuildDirectory().get().getAsFile().toPath();
        try (Stream<Path> paths = Files.walk(project.getProjectDir().toPath())) {
            // matches needs the whole path to end in .java, .kt or .feature; the try block closes
            // the walk stream, which holds directory handles.
            fileList = paths.filter(path -> !path.startsWith(buildDir) && path.toString().matches(".*\\.(java|kt|feature)"))
                    .collect(Collectors.toList());
        }
    }

    public static void setClassNameFilePathMap() {
        // A fresh map on each call, so entries from an earlier scan do not linger; only .java
        // files are read, and if two files declare the same class, the one later in fileList wins.
        classNameFilePathMap = new TreeMap<>();
        for (Path path : fileList) {
            if (path.toString().endsWith(".java")) {
                for (String className : ClassExtractor.extract(path.toString())) {
                    classNameFilePathMap.put(className, relativePath(path));
                }
            }
        }
    }

    public static String getClassNameFilePathMap() {
        return JsonOutput.toJson(classNameFilePathMap);
    }

    public static String getFeatureFileList() {
        return JsonOutput.toJson(fileList.stream().filter(path -> path.toString().endsWith(".feature"))
                .map(UtilityMethods::relativePath).collect(Collectors.toList()));
    }

    private static String relativePath(Path path) {
        // Paths are relative to the project folder and use forward slashes on every platform, e.g.
        // src/androidTest/java/com/example/SampleTest.java.
        return project.getProjectDir().toPath().relativize(path).toString().replace('\\', '/');
    }

    /** Escapes a text so that it stands inside a Java string literal of the inserted source. */
    public static String sanitizeJsonString(String json) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslashes
        // just added for the quotes would be doubled too.
        return json.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Puts every jar on the pool and detects the test framework: Cucumber 4 over JUnit 4. */
    public static void insertRequiredClassPath(List<String> jarPaths, ClassPool pool) throws NotFoundException {
        // Rebuilt on each call, so the result reflects only this jar list.
        frameworkDetail = new HashMap<>();
        for (String jarPath : jarPaths) {
            // Every jar goes into the pool whether or not it names a framework; a path the pool
            // cannot find throws NotFoundException and ends the loop.
            pool.insertClassPath(jarPath);
            Matcher matcher = FRAMEWORK_JAR.matcher(Path.of(jarPath).getFileName().toString());
            // cucumber-core always overwrites, while junit only writes when no Cucumber jar has
            // been found yet, so [cucumber, junit] and [junit, cucumber] both end as cucumber;
            // among several JUnit jars the last one wins.
            if (matcher.matches() && (matcher.group(1).equals("cucumber-core") || !isCucumberSession())) {
                frameworkDetail.put("frameworkName", matcher.group(1).equals("junit") ? "junit4" : "cucumber");
                frameworkDetail.put("frameworkVersion", matcher.group(2));
            }
        }
    }

    public static HashMap<String, String> getFrameworkDetail() {
        return frameworkDetail;
    }

    public static boolean isCucumberSession() {
        return "cucumber".equals(frameworkDetail.get("frameworkName"));
    }
}
