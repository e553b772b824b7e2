/*
 * Returns a per-class logger from the shaded SLF4J LoggerFactory.
 */
package com.browserstack.logger;

import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

public class BrowserstackLoggerFactory {
    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
