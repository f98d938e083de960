package lbfgs;

import edu.stanford.nlp.optimization.DiffFunction;
import edu.stanford.nlp.optimization.QNMinimizer;

import java.util.Arrays;

/**
 * Minimises a differentiable function by L-BFGS, handing on to CoreNLP's QNMinimizer. Subclasses
 * give the objective and its gradient; each round restarts the search from the last estimate.
 */
public abstract class LBFGSWrapper {

	/**
	 * The tolerance on the relative change of the objective.
	 */
	protected double m_eps = 1e-4;
	/**
	 * Zeros at first, then the argmin.
	 */
	protected double[] m_estimate;

	private int numRounds = 1;
	private int maxIterations = 100;
	private double[] lastPoint;

	public LBFGSWrapper() {
		this(0);
	}

	public LBFGSWrapper(int numParameters) {
		setNumParameters(numParameters);
	}

	public void setNumParameters(int numParameters) {
		m_estimate = new double[numParameters];
	}

	public void setNumRounds(int numRounds) {
		this.numRounds = numRounds;
	}

	public abstract double objectiveFunction(double[] x) throws Exception;

	public abstract double[] evaluateGradient(double[] x) throws Exception;

	public double[] findArgmin() throws Exception {
		DiffFunction function = new DiffFunction() {
			public double valueAt(double[] x) {
				try {
					lastPoint = x.clone();
					return objectiveFunction(x);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public double[] derivativeAt(double[] x) {
				try {
					// the gradient reads what the objective computed at the same point
					if (!Arrays.equals(x, lastPoint))
						valueAt(x);
					return evaluateGradient(x);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public int domainDimension() {
				return m_estimate.length;
			}
		};
		for (int round = 0; round < numRounds; round++) {
			QNMinimizer minimizer = new QNMinimizer(10);
			minimizer.shutUp();
			m_estimate = minimizer.minimize(function, m_eps, m_estimate, maxIterations);
		}
		return m_estimate;
	}
}
