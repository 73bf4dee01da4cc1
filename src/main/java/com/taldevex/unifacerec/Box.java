/*
 * Holds an axis-aligned rectangle with an optional score, storing both its origin and size and the
 * top, left, right and bottom edges derived from them in the constructors.
 */
package com.taldevex.unifacerec;

public class Box {
    public double score = 0;
    public double x;
    public double y;
    public double width;
    public double height;
    /**
     * Edges are computed only at construction, so later writes to x, y, width or height leave them
     * stale.
     */
    public double top;
    public double left;
    public double right;
    public double bottom;

    public Box(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.top = y;
        this.left = x;
        this.right = x+width;
        this.bottom = y+height;
    }

    public Box(double x, double y, double w, double h, double score) {
        this.score = score;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.top = y;
        this.left = x;
        this.right = x+width;
        this.bottom = y+height;
    }

    /**
     * Scales position and size alike, so s=2 turns (1,2,3,4) into (2,4,6,8); the score is not
     * carried over and resets to 0.
     */
    public Box rescale(double s) {
        return new Box(this.x * s, this.y * s, this.width * s, this.height * s);
    }

    public double getArea() {
        return width * height;
    }
}
