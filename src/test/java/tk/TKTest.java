/*
 * Runs TK.main on a fixed corpus path and checks the counts it prints; when nothing exists at that
 * path, the test writes a three-line corpus there and afterwards deletes it and the directories
 * above it.
 */
package tk;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.junit.Test;

public class TKTest {

	@Test
	public void mainCountsRelationEntityAndFactFlags() throws Exception {
		File corpus = new File("./jallelix-rd/experiments/wikipedia/erd/large-scale/babel-ollie-full-test-K-random");
		boolean made = !corpus.exists();
		if (made) {
			corpus.getParentFile().mkdirs();
			PrintWriter writer = new PrintWriter(corpus, "UTF-8");
			// The flag pairs true-true, true-false and false-true give two true first flags, two
			// true second flags and one line with both, matching the expected "relation: 2 emtity:
			// 2 facts 1".
			writer.println("true-true:::a\tb:::c");
			writer.println("true-false:::a\tb:::c");
			writer.println("false-true:::a\tb:::c");
			writer.close();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			TK.main(new String[0]);
		} finally {
			System.setOut(out);
			if (made)
				for (File f = corpus; !f.getPath().equals("."); f = f.getParentFile())
					f.delete();
		}
		assertTrue(buffer.toString("UTF-8").contains("total: 3 relation: 2 emtity: 2 facts 1"));
	}
}
