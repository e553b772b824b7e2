Feature: Cart

  Scenario: Adding items
    Given an empty cart
    When I add 2 items
    Then the cart holds 2 items

  Scenario: Miscounting items
    Given an empty cart
    When I add 1 items
    Then the cart holds 3 items
