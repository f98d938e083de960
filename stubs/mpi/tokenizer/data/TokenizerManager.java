/* Stand-in for the mpi tokenizer's TokenizerManager (not on any registry): only the members this project calls.
 * Hands on to Stanford CoreNLP: tokens and sentences come from DocumentPreprocessor (PTBTokenizer with its default
 * options), so token counts agree with any DocumentPreprocessor run over the same text. */
package mpi.tokenizer.data;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.process.Morphology;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

public class TokenizerManager {
    private static final String POS_MODEL =
            "edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger";
    private static final String NER_MODEL =
            "edu/stanford/nlp/models/ner/english.conll.4class.distsim.crf.ser.gz";

    private static MaxentTagger tagger;
    private static CRFClassifier<CoreLabel> classifier;
    private static final Morphology morphology = new Morphology();

    private static synchronized MaxentTagger getTagger() {
        if (tagger == null) {
            tagger = new MaxentTagger(POS_MODEL);
        }
        return tagger;
    }

    private static synchronized CRFClassifier<CoreLabel> getClassifier() {
        if (classifier == null) {
            try {
                classifier = CRFClassifier.getClassifier(NER_MODEL);
            } catch (Exception e) {
                throw new RuntimeException("cannot load NER model " + NER_MODEL, e);
            }
        }
        return classifier;
    }

    private static String lemma(String word, String tag) {
        synchronized (morphology) {
            return morphology.lemma(word, tag);
        }
    }

    /**
     * Tokenizes text; with type pos also adds POS tags and lemmas, with ner also named-entity labels.
     * The name and the flag are not used.
     */
    public static Tokens parse(String name, String text, Tokenizer.type type, boolean flag) {
        Tokens result = new Tokens();
        if (text == null || text.isEmpty()) {
            return result;
        }
        boolean pos = type == Tokenizer.type.pos || type == Tokenizer.type.ner;
        boolean ner = type == Tokenizer.type.ner;

        DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text));
        for (List<HasWord> sentence : dp) {
            List<Token> sentenceTokens = new ArrayList<Token>(sentence.size());
            for (HasWord w : sentence) {
                CoreLabel label = (CoreLabel) w;
                int begin = label.beginPosition();
                int end = label.endPosition();
                // the text as it stands in the input ("(" rather than "-LRB-")
                sentenceTokens.add(new Token(text.substring(begin, end), begin, end));
            }
            if (pos) {
                List<TaggedWord> tagged = getTagger().tagSentence(sentence);
                for (int i = 0; i < sentenceTokens.size(); i++) {
                    Token token = sentenceTokens.get(i);
                    String tag = tagged.get(i).tag();
                    token.setPOS(tag);
                    token.setLemma(lemma(token.getOriginal(), tag));
                }
            }
            if (ner) {
                List<CoreLabel> input = new ArrayList<CoreLabel>(sentence.size());
                for (HasWord w : sentence) {
                    CoreLabel copy = new CoreLabel();
                    copy.setWord(w.word());
                    copy.setValue(w.word());
                    input.add(copy);
                }
                List<CoreLabel> labelled = getClassifier().classifySentence(input);
                for (int i = 0; i < sentenceTokens.size(); i++) {
                    String answer = labelled.get(i).get(CoreAnnotations.AnswerAnnotation.class);
                    sentenceTokens.get(i).setNE(answer == null ? "O" : answer);
                }
            }
            for (Token token : sentenceTokens) {
                result.addToken(token);
            }
        }
        return result;
    }
}
