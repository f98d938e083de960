package jallelix;

import mpi.tokenizer.data.Token;

/**
 * One token of a sentence in a CRF graph, with its candidate "NER::entity" domains.
 */
public class CRFNode {

	private Token token;
	private String[] domains;
	/**
	 * Document character offset of the token's sentence; token begin indexes are relative to it.
	 */
	private int sentenceOffset;

	public CRFNode(Token token, String[] domains, int sentenceOffset) {
		this.token = token;
		this.domains = domains;
		this.sentenceOffset = sentenceOffset;
	}

	public Token getToken() {
		return token;
	}

	public String[] getDomains() {
		return domains;
	}

	public int getSentenceOffset() {
		return sentenceOffset;
	}
}
