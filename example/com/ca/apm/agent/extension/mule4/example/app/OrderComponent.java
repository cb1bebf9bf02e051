package com.ca.apm.agent.extension.mule4.example.app;

/**
 * A component of the example application; the application's class loader loads it.
 */
public class OrderComponent {
    private int placed;

    public String place() {
        placed++;
        return "order-" + placed;
    }
}
