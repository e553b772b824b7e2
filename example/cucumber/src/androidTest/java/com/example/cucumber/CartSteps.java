/*
 * Cucumber step definitions for a cart counter: a hook sets the count to zero before each
 * scenario, and the Given, When and Then steps check, add to and assert it.
 */
package com.example.cucumber;

import static org.junit.Assert.assertEquals;

import cucumber.api.java.Before;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

public class CartSteps {
    private int items = -1;

    @Before
    public void openShop() {
        items = 0;
    }

    @Given("an empty cart")
    public void emptyCart() {
        assertEquals(0, items);
    }

    @When("I add {int} items")
    public void addItems(int count) {
        items += count;
    }

    @Then("the cart holds {int} items")
    public void cartHolds(int count) {
        assertEquals("items in cart", count, items);
    }
}
