/*
 * A JUnit entry class that runs the feature files in the classpath folder features, with this
 * package's step definitions as glue.
 */
package com.example.cucumber;

import cucumber.api.CucumberOptions;
import cucumber.api.junit.Cucumber;

import org.junit.runner.RunWith;

@RunWith(Cucumber.class)
@CucumberOptions(features = "classpath:features", glue = "com.example.cucumber")
public class RunCucumberTest {
}
