// Stand-in for the Adjust SDK's AdjustEvent: an event token with an optional revenue. The getters
// are for tests reading Adjust.getTrackedEvents().
package com.adjust.sdk;

public class AdjustEvent {

    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public String getEventToken() {
        return eventToken;
    }

    /** null when no revenue was set. */
    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "AdjustEvent(" + eventToken + ", " + revenue + " " + currency + ")";
    }
}
