/*
 * Small check of LBFGSWrapper that minimizes f(x) = (x0-1)^2 + (3x0-2x1)^2 over two variables and
 * prints the estimate; the exact minimum is x = (1, 1.5), where f is 0.
 */
package lbfgs;

public class LBFGSTest extends LBFGSWrapper {

    public LBFGSTest() {
        super(2);
        m_eps = 0.0;
        setNumRounds(2);
    }

    @Override
    public double objectiveFunction(double[] x) throws Exception {
        return Math.pow(x[0]-1, 2) + Math.pow(3*x[0]-2*x[1], 2);
    }

    @Override
    public double[] evaluateGradient(double[] x) throws Exception {
        // Hand-derived partial derivatives of f; at (1, 1.5) they give 20-18-2 = 0 and 12-12 = 0,
        // as a minimum requires.
        double[] g = new double[2];
        g[0] = 20*x[0] - 12 * x[1] - 2;
        g[1] = 8 * x[1] - 12 * x[0];
        return g;
    }

    public static void main(String[] args) throws Exception {
        LBFGSTest test = new LBFGSTest();
        test.findArgmin();

        for (int i = 0; i < test.m_estimate.length; i++) {
            System.out.print(test.m_estimate[i] + " ");
        }
        System.out.println();
    }

}
