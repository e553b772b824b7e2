/*
 * Covers both ends of a run report: at build time it reads the project's git metadata, and at run
 * time it logs the run start once and then the run finish. A static flag shared by the
 * synchronized methods stops repeated start calls from logging again until the finish resets it.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import groovy.json.JsonOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EspressoUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(EspressoUtils.class);
    private static boolean executionStarted;

    /** Build time: the project's git state as a JSON object, {} outside a git work tree. */
    public static String getVersionControlDataString(String projectDir) {
        Map<String, String> data = new LinkedHashMap<>();
        // Each row is a JSON key followed by git arguments; the row {"branch", "rev-parse",
        // "--abbrev-ref", "HEAD"} runs git -C projectDir rev-parse --abbrev-ref HEAD.
        String[][] fields = {{"commitSha", "rev-parse", "HEAD"}, {"branch", "rev-parse", "--abbrev-ref", "HEAD"},
                {"author", "log", "-1", "--format=%an"}, {"message", "log", "-1", "--format=%s"}};
        try {
            for (String[] field : fields) {
                List<String> command = new ArrayList<>(List.of("git", "-C", projectDir));
                command.addAll(Arrays.asList(field).subList(1, field.length));
                // Standard error is discarded so that git's messages never fill an unread pipe.
                Process git = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // The output is read to its end before waitFor, so git cannot block on a full
                // pipe; trim removes the trailing newline.
                String value = new String(git.getInputStream().readAllBytes()).trim();
                if (git.waitFor() != 0) {
                    // A single failing command, e.g. one run outside a work tree, discards the
                    // fields gathered so far.
                    return "{}";
                }
                data.put(field[0], value);
            }
        } catch (IOException | InterruptedException e) {
            return "{}";
        }
        // The LinkedHashMap keeps the row order commitSha, branch, author, message in the JSON.
        return JsonOutput.toJson(data);
    }

    /** Run time: reports the run start once a run, with the values the build carried. */
    public static synchronized void espressoExecutionStarted(HashMap data) {
        if (!executionStarted) {
            executionStarted = true;
            logger.info("Run started: " + data);
        }
    }

    public static synchronized void espressoExecutionFinished() {
        // Clearing the flag lets the next run's start log again.
        executionStarted = false;
        logger.info("Run finished");
    }
}
