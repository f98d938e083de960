/*
 * Checks StanfordNERWapper's two views of one sentence by rendering each Name as text@offset:type,
 * where the offset is a character index into the input.
 */
package tk.calnovan.wrapper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tk.garsara.Name;

public class StanfordNERWapperTest {

	private static List<String> describe(List<Name> names) {
		List<String> res = new ArrayList<String>();
		for (Name name : names)
			res.add(name.getName() + "@" + name.getOffset() + ":" + name.getType());
		return res;
	}

	/**
	 * getNames joins the tokens of one label into a name; getTokenNames labels every token.
	 */
	@Test
	public void namesJoinTheTokensOfOneLabel() {
		String text = "Larry Page founded Google in California .";
		assertEquals("[Larry Page@0:PERSON, Google@19:ORGANIZATION, California@29:LOCATION]",
				describe(StanfordNERWapper.getNames(text)).toString());
		// Tokens labelled O are kept here, and "." stands at 40 because the input has a space
		// before it.
		assertEquals("[Larry@0:PERSON, Page@6:PERSON, founded@11:O, Google@19:ORGANIZATION, in@26:O, "
				+ "California@29:LOCATION, .@40:O]", describe(StanfordNERWapper.getTokenNames(text)).toString());
	}
}
