/*
 * Keeps a CRF named-entity classifier in a static field, loaded from the model path either
 * explicitly or on first use by either lookup method. getNames merges consecutive tokens sharing a
 * label other than "O" into one Name, and also takes in any following tokens made only of I, X and
 * V. getTokenNames makes one Name per token with its label. Both use character offsets into the
 * given text.
 */
package tk.calnovan.wrapper;

import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.ie.crf.CRFCliqueTree;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;

import java.util.ArrayList;
import java.util.List;

import tk.garsara.Name;

public class StanfordNERWapper {

	/**
	 * The path is read at each load, so changing it before the first load selects a different
	 * model.
	 */
	public static String model = "./data/models/ner-conll-model.ser.gz";
	private static CRFClassifier<CoreLabel> classifier;
	
	public static void loadNERModel(){
		classifier=CRFClassifier.getClassifierNoExceptions(model);
	}
	
	/**
	 * Labels are compared ignoring case. With "World/MISC War/MISC II/O began/O", the MISC run
	 * ends before "II", which is all roman numeral letters and is taken in, giving the Name "World
	 * War II" at offset 0 labelled MISC.
	 */
	public static List<Name> getNames(String text) {
		if(classifier==null)
			classifier=CRFClassifier.getClassifierNoExceptions(model);
		List<Name> names = new ArrayList<Name>();
		List<List<CoreLabel>> out = classifier.classify(text);
		for (List<CoreLabel> cl : out) {
			CRFCliqueTree<String> cliqueTree=classifier.getCliqueTree(cl);
			int i = 0;
			while (i < cliqueTree.length()) {
				CoreLabel word=cl.get(i);
				if(word.get(CoreAnnotations.AnswerAnnotation.class).equalsIgnoreCase("O")){
					i++;
					continue;
				}
				int j=i;
				while(j<cl.size() && cl.get(j).get(CoreAnnotations.AnswerAnnotation.class).equalsIgnoreCase(word.get(CoreAnnotations.AnswerAnnotation.class))){
					j++;
				}
				while(j<cl.size() && isRomanNumeral(text.substring(cl.get(j).beginPosition(), cl.get(j).endPosition())))
					j++;
				String str=text.substring(word.beginPosition(),cl.get(j-1).endPosition());									
				Name name = new Name(str,word.beginPosition(),
						str,word.get(CoreAnnotations.AnswerAnnotation.class));
				names.add(name);
				i=j;
			}
		}		
		return names;
	}

	public static List<Name> getTokenNames(String text) {
		if(classifier==null)
			classifier=CRFClassifier.getClassifierNoExceptions(model);
		List<Name> names = new ArrayList<Name>();
		List<List<CoreLabel>> out = classifier.classify(text);
		for (List<CoreLabel> cl : out) {
			CRFCliqueTree<String> cliqueTree=classifier.getCliqueTree(cl);
			for (int i = 0; i < cliqueTree.length(); i++) {
				CoreLabel word=cl.get(i);
				// Each token's text is cut from the input by its begin and end positions, and its
				// label is taken as is, including "O".
				String str=text.substring(word.beginPosition(),word.endPosition());									
				Name name = new Name(str,word.beginPosition(),
						str,word.get(CoreAnnotations.AnswerAnnotation.class));
				names.add(name);
			}
		}
		return names;
	}
	
	// true if s is made only of the roman numeral letters I, X and V
	private static boolean isRomanNumeral(String s){
		if(s==null) { return false;}
		for(int i=0;i<s.length();i++){
			char ch=s.charAt(i);
			if(ch!='I' && ch!='X' && ch!='V')
				return false;
		}
		return true;
	}
	
	public static void main(String[] args) throws Exception {
		
	}

}
