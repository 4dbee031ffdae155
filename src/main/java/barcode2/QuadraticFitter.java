/*
 * Accumulates power sums of added points and solves the least-squares fit y = c0 + c1·x + c2·x²,
 * returning {c0, c1, c2}.
 */
package barcode2;

class QuadraticFitter {
    private int count = 0;
    private double sumX = 0;
    private double sumX2 = 0;
    private double sumX3 = 0;
    private double sumX4 = 0;
    private double sumY = 0;
    private double sumXY = 0;
    private double sumX2Y = 0;

    void addPoint(double x, double y) {
        count++;
        sumX += x;
        sumY += y;
        sumXY += x*y;
        double x2 = x*x;
        sumX2 += x2;
        sumX2Y += x2*y;
        double x3 = x2*x;
        sumX3 += x3;
        sumX4 += x3*x;
    }

    /**
     * Inverts the 3×3 normal-equation matrix through its cofactors a-g and determinant det. Points
     * (0,1), (1,2), (2,5) give {1, 0, 1}. With fewer than three distinct x values det is zero, and
     * the doubles come out infinite or NaN.
     */
    double[] solve() {
        double[] coeffs = new double[3];
        double a = sumX4*sumX2-sumX3*sumX3;
        double b = sumX2*sumX3-sumX*sumX4;
        double c = sumX*sumX3-sumX2*sumX2;
        double e = count*sumX4-sumX2*sumX2;
        double f = sumX*sumX2-count*sumX3;
        double g = count*sumX2-sumX*sumX;
        double det = count*a+sumX*b+sumX2*c;
        coeffs[0] = (a*sumY+b*sumXY+c*sumX2Y)/det;
        coeffs[1] = (b*sumY+e*sumXY+f*sumX2Y)/det;
        coeffs[2] = (c*sumY+f*sumXY+g*sumX2Y)/det;
        return coeffs;
    }
}
