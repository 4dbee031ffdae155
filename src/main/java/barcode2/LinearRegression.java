/*
 * Fits y = slope*x + intercept by least squares from running sums. Samples are added one at a
 * time, and neither result is defined until two distinct x values are present.
 */
package barcode2;

class LinearRegression
{
	private int n=0;
	private double sx=0, sy=0;
	private double sxy=0, sxx=0;

	void addSample(int x, int y)
	{
		sx+=x;
		sy+=y;
		sxy+=(double)x*y;
		sxx+=(double)x*x;
		n++;
	}

	void addSample(double x, double y)
	{
		sx+=x;
		sy+=y;
		sxy+=x*y;
		sxx+=x*x;
		n++;
	}

	void addWeightedSample(double x, double y, int weight)
	{
		sx+=weight*x;
		sy+=weight*y;
		sxy+=weight*x*y;
		sxx+=weight*x*x;
		// A weight of w counts as w identical samples, so n is the total weight.
		n+=weight;
	}

	double slope()
	{
		// With fewer than two distinct x values the denominator is zero, and the double division
		// yields NaN or Infinity.
		return (n*sxy-sx*sy)/(n*sxx-sx*sx);
	}

	double intercept()
	{
		return (sxx*sy-sxy*sx)/(n*sxx-sx*sx);
	}
}
