// Stand-in for the Acrobat viewer's transform: the six values of a PDF matrix [a b c d e f].
package com.adobe.acrobat.sidecar;

public class AffineTransform extends java.awt.geom.AffineTransform {
    public AffineTransform(double a, double b, double c, double d, double e, double f) {
        super(a, b, c, d, e, f);
    }
}
