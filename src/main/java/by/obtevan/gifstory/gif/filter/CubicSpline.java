/*
 * Solves for the spline's second derivatives once in buildSpline, then evaluates the curve piece
 * by piece in interpolate, which reads those derivatives. Because of that, buildSpline must run
 * before interpolate.
 */
package by.obtevan.gifstory.gif.filter;

/**
 * The natural cubic spline through a curve's points: second derivatives are zero at both ends.
 * The inputs must rise strictly. Outside the first and last input the curve keeps the end values,
 * as a colour curve does.
 */
public class CubicSpline {

    private double[] x;
    private double[] y;
    private double[] secondDerivatives;
    private int n;

    public void buildSpline(double[] x, double[] y, int n) {
        // The arrays are kept by reference, not copied, so changing them later changes
        // interpolate's results without a rebuild.
        this.x = x;
        this.y = y;
        this.n = n;
        // Entries 0 and n-1 stay 0, which are the natural end conditions.
        secondDerivatives = new double[n];

        // The tridiagonal system for the inner second derivatives, solved by the sweep method:
        // each one is expressed through the next as m[i] = alpha[i] * m[i + 1] + beta[i].
        double[] alpha = new double[n];
        double[] beta = new double[n];
        // alpha[0] and beta[0] stay 0, which encodes m[0] = 0. With n = 2 neither loop runs, and
        // the curve is a straight line.
        for (int i = 1; i < n - 1; i++) {
            double hPrevious = x[i] - x[i - 1];
            double hNext = x[i + 1] - x[i];
            double rightSide = 6 * ((y[i + 1] - y[i]) / hNext - (y[i] - y[i - 1]) / hPrevious);
            double divisor = hPrevious * alpha[i - 1] + 2 * (hPrevious + hNext);
            alpha[i] = -hNext / divisor;
            beta[i] = (rightSide - hPrevious * beta[i - 1]) / divisor;
        }
        for (int i = n - 2; i > 0; i--) {
            secondDerivatives[i] = alpha[i] * secondDerivatives[i + 1] + beta[i];
        }
    }

    public double interpolate(double value) {
        if (value <= x[0]) {
            return y[0];
        }
        if (value >= x[n - 1]) {
            return y[n - 1];
        }

        // A linear scan finds the first interval whose right end is at least the value.
        int i = 0;
        while (value > x[i + 1]) {
            i++;
        }
        double h = x[i + 1] - x[i];
        double a = (x[i + 1] - value) / h;
        double b = (value - x[i]) / h;
        // For x = {0, 1, 2}, y = {0, 1, 0}, buildSpline gives m[1] = -3. At 0.5 this yields 0.5 +
        // 1.125 / 6 = 0.6875.
        return a * y[i] + b * y[i + 1]
                + ((a * a * a - a) * secondDerivatives[i] + (b * b * b - b) * secondDerivatives[i + 1]) * h * h / 6;
    }
}
