package elrino.devicemanager.ui;

/**
 * Smooth curve through a series of knots: a cubic Bezier segment between each pair of neighbours,
 * with control points chosen so that the first and second derivatives are continuous at the knots.
 */
public class BezierCurve {

	/** Line steps drawn per segment */
	private static final int STEPS = 16;

	public static class Point {
		public double X;
		public double Y;

		public Point(double x, double y) {
			X = x;
			Y = y;
		}
	}

	/**
	 * Returns the smoothed curve through the knots as a polyline, ordered from the first knot to
	 * the last: each segment is sampled at STEPS points.
	 */
	public static Point[] getCurveControlPoints(Point[] knots) {
		int n = knots.length - 1;

		Point[] first = new Point[n];
		Point[] second = new Point[n];

		if (n == 1) {
			// Straight line: control points at one third and two thirds
			first[0] = new Point((2 * knots[0].X + knots[1].X) / 3, (2 * knots[0].Y + knots[1].Y) / 3);
			second[0] = new Point(2 * first[0].X - knots[0].X, 2 * first[0].Y - knots[0].Y);
		} else {
			// Right hand side of the tridiagonal system for the first control points
			double[] rhs = new double[n];
			for (int i = 1; i < n - 1; ++i)
				rhs[i] = 4 * knots[i].X + 2 * knots[i + 1].X;
			rhs[0] = knots[0].X + 2 * knots[1].X;
			rhs[n - 1] = (8 * knots[n - 1].X + knots[n].X) / 2.0;
			double[] x = solve(rhs);

			for (int i = 1; i < n - 1; ++i)
				rhs[i] = 4 * knots[i].Y + 2 * knots[i + 1].Y;
			rhs[0] = knots[0].Y + 2 * knots[1].Y;
			rhs[n - 1] = (8 * knots[n - 1].Y + knots[n].Y) / 2.0;
			double[] y = solve(rhs);

			for (int i = 0; i < n; ++i) {
				first[i] = new Point(x[i], y[i]);
				if (i < n - 1)
					second[i] = new Point(2 * knots[i + 1].X - x[i + 1], 2 * knots[i + 1].Y - y[i + 1]);
				else
					second[i] = new Point((knots[n].X + x[n - 1]) / 2, (knots[n].Y + y[n - 1]) / 2);
			}
		}

		// Sample the cubic segments
		Point[] curve = new Point[n * STEPS + 1];
		for (int i = 0; i < n; ++i) {
			for (int s = 0; s < STEPS; ++s) {
				double t = (double) s / STEPS;
				double u = 1 - t;
				double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
				curve[i * STEPS + s] = new Point(
						a * knots[i].X + b * first[i].X + c * second[i].X + d * knots[i + 1].X,
						a * knots[i].Y + b * first[i].Y + c * second[i].Y + d * knots[i + 1].Y);
			}
		}
		curve[n * STEPS] = new Point(knots[n].X, knots[n].Y);
		return curve;
	}

	/**
	 * Solves the tridiagonal system of the first control points for one coordinate.
	 */
	private static double[] solve(double[] rhs) {
		int n = rhs.length;
		double[] x = new double[n];
		double[] tmp = new double[n];

		double b = 2.0;
		x[0] = rhs[0] / b;
		for (int i = 1; i < n; i++) {
			tmp[i] = 1 / b;
			b = (i < n - 1 ? 4.0 : 3.5) - tmp[i];
			x[i] = (rhs[i] - x[i - 1]) / b;
		}
		for (int i = 1; i < n; i++)
			x[n - i - 1] -= tmp[n - i] * x[n - i];
		return x;
	}
}
