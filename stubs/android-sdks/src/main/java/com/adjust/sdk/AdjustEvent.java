/* Stand-in for Adjust's AdjustEvent: an event token with an optional revenue. */
package com.adjust.sdk;

public class AdjustEvent {
    private final String token;
    private String revenue = "";

    public AdjustEvent(String token) {
        this.token = token;
    }

    public void setRevenue(double amount, String currency) {
        revenue = " revenue " + amount + " " + currency;
    }

    @Override
    public String toString() {
        return token + revenue;
    }
}
