/*
 * Runs LBFGSTest.main with System.out captured and checks that its last printed line gives the
 * point (1, 1.5) to within 1e-6.
 */
package lbfgs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LBFGSTestTest {

	@Test
	public void mainPrintsTheArgminOfTheQuadratic() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			LBFGSTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString("UTF-8").trim().split("\n");
		// The last line is split at single spaces; its first two fields are the coordinates.
		String[] argmin = lines[lines.length - 1].trim().split(" ");
		assertEquals(1.0, Double.parseDouble(argmin[0]), 1e-6);
		assertEquals(1.5, Double.parseDouble(argmin[1]), 1e-6);
	}
}
