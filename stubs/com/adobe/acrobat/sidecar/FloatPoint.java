// Stand-in for the Acrobat viewer's point, used for a page's width (x) and height (y).
package com.adobe.acrobat.sidecar;

public class FloatPoint {
    public float x;
    public float y;

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
