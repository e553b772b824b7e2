/*
 * Gradle task that builds one output jar from the androidTest class directories and jars. Classes
 * from the directories are copied first and are never altered. Jar entries whose names are in
 * Constants.TRANSFORM_CLASSES_SET are rewritten by AndroidClassTransformer, and every other entry
 * is copied unchanged. A set of written entry names is shared by both passes. The first writer of
 * a name wins, so a compiled class shadows a jar entry with the same path.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.Directory;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

/**
 * Task sub class modifies the class via javassist
 * Task has (1) Source input (2) Target output (3) Logic of task
 *
 */
public abstract class ModifyClassesTask extends DefaultTask {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ModifyClassesTask.class);

    /**
     * Holds entry names such as "org/junit/runner/Result$Listener.class". Duplicate entry names
     * would make JarOutputStream throw, so both writeEntity overloads check this set before
     * writing.
     */
    private final Set<String> visitedClasses = new HashSet<>();

    /**
     * Gradle supplies these abstract properties. toTransform in BrowserstackGradleTool wires them
     * to the input jars, the input directories and the single output jar.
     */
    @InputFiles
    public abstract ListProperty<RegularFile> getAllJars();

    @InputFiles
    public abstract ListProperty<Directory> getAllDirs();

    @OutputFile
    public abstract RegularFileProperty getOutput();

    @TaskAction
    public void taskAction() throws Exception {
        try (JarOutputStream jarOutput = new JarOutputStream(
                new BufferedOutputStream(
                        new FileOutputStream(getOutput().get().getAsFile()))
        )) {
            // These run before either pass, so the state they set is ready when
            // AndroidClassTransformer builds its suite-start patch.
            UtilityMethods.setFileMap();
            UtilityMethods.setClassNameFilePathMap();
            // Directories go first. Because of this order, a class compiled from source claims its
            // entry name before any jar copy of it.
            transformSourceCode(jarOutput);
            transformJars(jarOutput);
        }
    }
    private void transformJars(JarOutputStream jarOutput) throws Exception {
        // ClassPool(true) includes the system class path. The input jars are added to it as well,
        // so classes referenced by a patch can be found.
        ClassPool pool = new ClassPool(true);
        List<String> jarPaths = getAllJars().get().stream()
                .map(jar -> jar.getAsFile().getAbsolutePath())
                .collect(Collectors.toList());
        logger.info("Found List of Jar Paths");

        UtilityMethods.insertRequiredClassPath(jarPaths, pool);

        logger.info(String.format("Detected Framework %s, version %s", UtilityMethods.getFrameworkDetail().get("frameworkName"), UtilityMethods.getFrameworkDetail().get("frameworkVersion")));

        for (String file: jarPaths) {
            try(JarFile jarFile = new JarFile(file)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();

                    // Skips names already written by the directory pass or by an earlier jar.
                    if (visitedClasses.contains(jarEntry.getName())) {
                        continue;
                    }
                    // Only names listed in the set are parsed by Javassist. All other entries are
                    // streamed through unchanged.
                    if (Constants.TRANSFORM_CLASSES_SET.contains(jarEntry.getName())) {
                        performTransformation(pool, file, jarFile, jarEntry, jarOutput);
                    } else {
                        writeEntity(jarOutput, jarEntry.getName(), jarFile.getInputStream(jarEntry), jarEntry);
                    }
                }
                System.gc();
            }
        }
    }
    private void performTransformation(ClassPool pool, String file, JarFile jarFile, JarEntry jarEntry, JarOutputStream jarOutput) throws NotFoundException, IOException, CannotCompileException {
        try{
            // Adds the jar being read to the pool, so types referenced by the class being
            // rewritten can be resolved from it.
            pool.insertClassPath(file);
            InputStream jarFileInputStream = jarFile.getInputStream(jarEntry);
            CtClass ctClass = pool.makeClass(jarFileInputStream);
            logger.info("Starting Transformation");
            AndroidClassTransformer.transformer(ctClass, jarEntry.getName());
            writeEntity(jarOutput, jarEntry.getName(), ctClass.toBytecode());
            // detach removes the class from the pool, so the pool does not keep every rewritten
            // class in memory.
            ctClass.detach();
            jarFileInputStream.close();
        } catch (Throwable e) {
            logger.error("Error while patching " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
            // Any failure during rewriting falls back to copying the original entry from the jar,
            // so the class is still present in the output.
            writeEntity(jarOutput, jarEntry.getName(), jarFile.getInputStream(jarEntry), jarEntry);
        }
    }
    private void transformSourceCode(JarOutputStream jarOutput) throws Exception {
        /*
        At this point in the build, all your sources have been converted and compiled to class files stored in a directory
         */
        for (Directory directory : getAllDirs().get()) {
            try (Stream<Path> paths = Files.walk(Paths.get(directory.getAsFile().getAbsolutePath()))) {
                paths.forEach(path -> {
                    File file = path.toFile();
                    if (file.isFile()) {
                        try {
                            // Gives the entry path inside the jar. For example, directory
                            // /out/classes and file /out/classes/com/a/B.class give
                            // "com/a/B.class".
                            String relativePath = directory.getAsFile().toURI().relativize(file.toURI()).getPath();
                            String entryName = relativePath.replace(File.separatorChar, '/');
                            writeEntity(jarOutput, entryName, new FileInputStream(file), null);

                        } catch (Throwable e) {
                            logger.error("Failed Transforming Source Code: " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
                        }
                    }
                });
            }
        }
    }
    private void writeEntity(JarOutputStream jarOutput, String name, InputStream inputStream, JarEntry jarEntry) throws IOException {
        if (visitedClasses.contains(name)) {
            inputStream.close();
            return;
        }

        // The original JarEntry is reused when there is one, keeping its metadata. Otherwise, for
        // files from directories, a new entry is made from the name.
        jarOutput.putNextEntry(jarEntry != null ? jarEntry : new JarEntry(name));
        inputStream.transferTo(jarOutput);
        jarOutput.closeEntry();
        visitedClasses.add(name);
        inputStream.close();
    }

    /**
     * Writes rewritten bytecode under a fresh entry. Like the stream overload, it skips a name
     * that was already written.
     */
    private void writeEntity(JarOutputStream jarOutput, String relativePath, byte[] byteArray) throws IOException {
        if (visitedClasses.contains(relativePath)) {
            return;
        }
        jarOutput.putNextEntry(new JarEntry(relativePath));
        jarOutput.write(byteArray);
        jarOutput.closeEntry();
        visitedClasses.add(relativePath);
    }
}
