/*
 * Stand-in for the maker's location library (component_location): a position, x = longitude,
 * y = latitude.
 */
package com.allezo.component_location;

public class PointD {
    public final double x;
    public final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
