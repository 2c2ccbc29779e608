/*
 * A plain data holder describing one dashboard widget. Its type string picks a single value or a
 * chart kind from the WIDGET_TYPE constants, and its colours come from the WIDGET_COLOUR
 * constants. A new widget is a value widget of size 3, with the "success" progress colour and the
 * "none" colour. Chart data sits in an int array and a String array that start as null. Every
 * setter stores its argument as given, with no checks, so any string or number is accepted.
 */
package com.misario.pki.certman.model.dashboard;

/**
 * This class represents a dashboard widget (such as a graph or a value)
 */

public class DashboardWidget
{
    /**
     * setType does not check its argument against these values, so an unknown type string is
     * stored unchanged.
     */
    public static String WIDGET_TYPE_VALUE = "value";
    public static String WIDGET_TYPE_BAR_CHART = "bar";
    public static String WIDGET_TYPE_DOUGHNUT_CHART = "doughnut";
    public static String WIDGET_TYPE_PIE_CHART = "pie";
    public static String WIDGET_TYPE_LINE_CHART = "line";

    /**
     * Both colour and progressColour draw their defaults from this set, "none" and "success"
     * respectively.
     */
    public static String WIDGET_COLOUR_NONE = "none";
    public static String WIDGET_COLOUR_INFO = "info";
    public static String WIDGET_COLOUR_SUCCESS = "success";
    public static String WIDGET_COLOUR_DANGER = "danger";
    public static String WIDGET_COLOUR_PRIMARY = "primary";

    String name;
    String type = DashboardWidget.WIDGET_TYPE_VALUE;
    String progressColour = DashboardWidget.WIDGET_COLOUR_SUCCESS;
    String colour = DashboardWidget.WIDGET_COLOUR_NONE;
    String displayText;
    String helperText;
    /**
     * A size of 3 is the default; setSize applies no bounds, so zero or a negative size is stored
     * as given.
     */
    int size = 3;
    int value;
    /**
     * Nothing clamps this to 0–100, so setPercentage(150) stores 150.
     */
    int percentage;

    /**
     * Nothing ties the length of dataPoints to that of dataLabels; both stay null until their
     * setters run.
     */
    int[] dataPoints;
    String[] dataLabels;

    // Placeholder to hold secondary data for the graph
    String otherDataAsB64;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getProgressColour() {
        return progressColour;
    }

    public String getColour() {
        return colour;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getHelperText() {
        return helperText;
    }

    public int getSize() {
        return size;
    }

    public int getValue() {
        return value;
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * Returns the widget's own array rather than a copy, so changes the caller makes to it change
     * the widget.
     */
    public int[] getDataPoints() {
        return dataPoints;
    }

    public String[] getDataLabels() {
        return dataLabels;
    }

    public String getOtherDataAsB64() {
        return otherDataAsB64;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setProgressColour(final String progressColour) {
        this.progressColour = progressColour;
    }

    public void setColour(final String colour) {
        this.colour = colour;
    }

    public void setDisplayText(final String displayText) {
        this.displayText = displayText;
    }

    public void setHelperText(final String helperText) {
        this.helperText = helperText;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public void setValue(final int value) {
        this.value = value;
    }

    public void setPercentage(final int percentage) {
        this.percentage = percentage;
    }

    /**
     * Keeps the caller's array reference, so later edits to that array show through this widget.
     */
    public void setDataPoints(final int[] dataPoints) {
        this.dataPoints = dataPoints;
    }

    public void setDataLabels(final String[] dataLabels) {
        this.dataLabels = dataLabels;
    }

    public void setOtherDataAsB64(final String otherDataAsB64) {
        this.otherDataAsB64 = otherDataAsB64;
    }
}
