/*
 * Feeds tokenizer output to a MaltParserService as tab-separated lines, each holding a 1-based id,
 * the word, a placeholder, the POS tag twice and a placeholder, and reads back the dependency
 * structure. parseSentence returns the parser's output as text. getParsedInfo turns each "(x->y
 * DEPREL:rel)" fragment of that output into a map from the 0-based index pair to its relation,
 * then rewires copula constructions. main tokenizes stdin lines with a model under
 * ./data/malt-parser/.
 */
package tk.calnovan.wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import org.maltparser.MaltParserService;
import org.maltparser.core.syntaxgraph.DependencyStructure;

public class MaltParserWrapper {

	private static int lengthThreshold=100;
	public static String parseSentence(String sentence, MaltParserService parser) throws Exception{
		Tokens toks = TokenizerManager.parse("tmpFile", sentence, Tokenizer.type.pos, true);
		String[] tokens=new String[toks.size()];
		int index=0;
		for(Token token:toks){
			// index is already incremented here, so the id is 1-based
			tokens[index++]=Integer.toString(index)+"\t"+
		      		  token.getOriginal()+"\t"+"_\t"+token.getPOS()+"\t"+
		      				  token.getPOS()+"\t"+"_";
		}
		
		return parser.parse(tokens).toString();
	}
	
	/**
	 * Calls are serialized on the class lock. A token list longer than lengthThreshold (100)
	 * returns an empty map without parsing.
	 */
	public synchronized static Map<Pair<Integer,Integer>,String> getParsedInfo(List<Token> toks, MaltParserService parser) throws Exception{
		if(toks.size()>lengthThreshold)
			return new HashMap<Pair<Integer,Integer>,String>();
		String[] tokens=new String[toks.size()];
		int index=0;
		for(Token token:toks){
			// index is already incremented here, so the id is 1-based
			tokens[index++]=Integer.toString(index)+"\t"+
		      		  token.getOriginal()+"\t"+"_\t"+token.getPOS()+"\t"+
		      				  token.getPOS()+"\t"+"_";
		}
		
		DependencyStructure structure = parser.parse(tokens);
		String info=structure.toString();
		Map<Pair<Integer,Integer>,String> res=new HashMap<Pair<Integer,Integer>,String>();
		for(String line:info.split("\n")){
			int begin=line.indexOf("(");
			if(begin!=-1){
				int end=line.indexOf(")",begin+1);
				if(end!=-1){
					String[] str=line.substring(begin+1, end).split(" ");
					String[] s=str[0].split("->");
					// Both ids are shifted down by one, so "(2->5 DEPREL:nsubj)" becomes key (1,4)
					// with "nsubj", and an id of 0 becomes -1, which the copula step looks up. A
					// fragment without a second word maps to "null", and a repeated pair keeps the
					// last relation.
					Pair<Integer,Integer> p=new Pair<Integer,Integer>(Integer.parseInt(s[0])-1,Integer.parseInt(s[1])-1);
					String relation=str.length>1?str[1].substring("DEPREL:".length()):"null";
					res.put(p, relation);
				}
			}
		}
		//if copula exists make it the root
		List<Pair<Integer,Integer>> keys=new ArrayList<Pair<Integer,Integer>>(res.keySet());
		boolean found=false;
		outer:
		for(int i=0;i<keys.size();i++){
			Pair<Integer,Integer> subj=keys.get(i);
			// Looks for an arc whose label ends in "subj", whose first index is a noun, and which
			// shares that first index with a "cop" arc. With subject (2,0) and copula (2,1), they
			// become (1,0) nsubj and (1,2) dobj. Then (-1,2) moves to (-1,1) as "null", and a
			// punct arc (2,last) moves to (1,last). Only the first match is rewired.
			if(res.get(subj).endsWith("subj") && toks.get(subj.first).getPOS().startsWith("N")){
				for(int j=0;j<keys.size();j++){
					if(i==j)
						continue;
					if(res.get(keys.get(j)).equalsIgnoreCase("cop") && subj.first==keys.get(j).first){
						Pair<Integer,Integer> dobj=keys.get(j);
						res.remove(subj);
						res.put(new Pair<Integer,Integer>(dobj.second,subj.second), "nsubj");
						res.remove(dobj);
						res.put(new Pair<Integer,Integer>(dobj.second,dobj.first), "dobj");
						for(int t=0;t<keys.size();t++){
							Pair<Integer,Integer> tmp=new Pair<Integer,Integer>(-1,dobj.first);
							if(res.containsKey(tmp)){
								res.remove(tmp);
								res.put(new Pair<Integer,Integer>(-1,dobj.second), "null");
								Pair<Integer,Integer> checkPunct=new Pair<Integer,Integer>(tmp.second,toks.size()-1);
								if(res.containsKey(checkPunct))
									if(res.get(checkPunct).equalsIgnoreCase("punct")){
										res.remove(checkPunct);
										res.put(new Pair<Integer,Integer>(dobj.second,toks.size()-1), "punct");
									}
								break;
							}
						}						
						found=true;
						break;
					}
				}
				if(found)
					break outer;
			}
		}
		return res;
	}
	
	/**
	 * Loads the engmalt.linear-1.7 configuration, then reads lines until end of input or "exit",
	 * printing each token's original form, POS and lemma. When a command-line argument is given,
	 * it replaces every line read.
	 */
	public static void main(String[] args) throws Exception {
		
		MaltParserService parser;
		parser = new MaltParserService();
		
		//basic options
		parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./data/malt-parser/ -lfi parser.log"); 
		
		Scanner sc=new Scanner(System.in);
		while(true){
			String sentence=sc.hasNextLine()?sc.nextLine():null;
			if(sentence==null || sentence.equalsIgnoreCase("exit"))
				break;
			if(args.length>0)
				sentence=args[0];
			Tokens allTokens=TokenizerManager.parse("tmpFile", sentence, Tokenizer.type.pos, true);
			List<Token> toks=new ArrayList<Token>();
			for(Token token:allTokens) {
				toks.add(token);
				System.out.println(token.getOriginal()+" "+token.getPOS()+" "+token.getLemma());
			}	
			getParsedInfo(toks, parser);
		}
		sc.close();		
	
    }

}
