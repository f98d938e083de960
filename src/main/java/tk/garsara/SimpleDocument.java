/*
 * Splits a text into sentences, finds noun-phrase and named-entity mentions in each sentence, and
 * groups mentions that refer to the same name into nodes. The constructor runs init, which
 * tokenizes and POS-tags the text once and maps each token's begin offset to its index. It also
 * cuts sentences and fills three parallel lists (sentence text, start offset, token count), then
 * runs NER through getNames. getKnowledgeGraph reads that shared state sentence by sentence to
 * pick mentions, filters them by concepts of interest, links them through a parent map, and turns
 * each resulting group into a Node.
 */
package tk.garsara;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.process.DocumentPreprocessor;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.calnovan.hadoop.WikipediaFullAnnotationExtration;

public class SimpleDocument implements Serializable {

  private static final long serialVersionUID = 2174026113902506051L;
  private String text;
  /**
   * Parallel lists indexed by sentence: the sentence text, the character offset of its first
   * token, and its token count.
   */
  private List<String> sentences;
  private List<Integer> offsets;
  private List<Integer> numTokens;
  /**
   * Maps a token's begin character offset to its index in allTokens; used to find where a sentence
   * or NER name starts in the token list.
   */
  private TIntIntHashMap offset2tokenId;
  private Tokens allTokens;
  private List<Name> names;
  /**
   * Accepted NER labels, filled lazily on the first getNames call.
   */
  private static Set<String> NETypes;

  public SimpleDocument(String text) {
    this.setText(text);
    init();
  }

  private void init() {
    offsets = new ArrayList<Integer>();
    numTokens = new ArrayList<Integer>();
    offset2tokenId = new TIntIntHashMap();
    sentences = new ArrayList<String>();
    // The POS-tagged tokens are the single token list that every later index and offset refers to.
    allTokens = TokenizerManager.parse("tmpFile", text, Tokenizer.type.pos, true);

    for (int tokId = 0; tokId < allTokens.size(); tokId++) {
      offset2tokenId.put(allTokens.getToken(tokId).getBeginIndex(), tokId);
    }

    Reader reader = new StringReader(text);
    DocumentPreprocessor dp = new DocumentPreprocessor(reader);
    Iterator<List<HasWord>> it = dp.iterator();
    int tokenId = 0;
    // tokenId advances by each preprocessor sentence's word count, so the indices into allTokens
    // line up only when both tokenizers split the text into the same tokens.
    while (it.hasNext()) {
      List<HasWord> senList = it.next();
      int beginToken = tokenId;
      // Walks each adjacent token pair in the sentence. When the gap between them holds a newline
      // and the next token starts with A-Z, the sentence is cut there. For example, "Intro\nThe
      // cat sat." gives "Intro" and "The cat sat.".
      for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
        String textInBetween =
            text.substring(allTokens.getToken(i).getEndIndex(), allTokens
                .getToken(i + 1).getBeginIndex());
        if (textInBetween.indexOf("\n") != -1) {
          //TODO: Find a better heuristics.
          // check if the first letter is upper case.
          char firstChar = allTokens.getToken(i + 1).getOriginal().charAt(0);
          if ('A' <= firstChar && firstChar <= 'Z') {
            // new sentence.
            String senText =
                text.substring(allTokens.getToken(beginToken).getBeginIndex(),
                    allTokens.getToken(i).getEndIndex());
            sentences.add(senText);
            // Tokens from beginToken through i inclusive, so the count is i + 1 - beginToken.
            numTokens.add(i + 1 - beginToken);
            offsets.add(allTokens.getToken(beginToken).getBeginIndex());
            beginToken = i + 1;
          }
        }
      }
      // add last one.
      String senText =
          text.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens
              .getToken(tokenId + senList.size() - 1).getEndIndex());
      sentences.add(senText);
      numTokens.add(tokenId + senList.size() - beginToken);
      offsets.add(allTokens.getToken(beginToken).getBeginIndex());
      tokenId += senList.size();
    }
    // NER runs over the whole text, and names come back in token order, so their offsets are
    // ascending.
    names = getNames(text);
  }

  public List<Node> getKnowledgeGraph(int limitPathLength) {
    Set<String> conceptsOfInterest = new HashSet<String>();
    // Picks concepts by frequency: after stopword and short-token filtering, the most frequent
    // tokens are used as concepts of interest.
    TObjectIntHashMap<String> statistics = getStatistics(allTokens);
    double rate = 0.05;
    String[] toks = new String[statistics.size()];
    int vt = 0;
    for (String str : statistics.keySet()) {
      toks[vt++] = str;
    }
    // Swaps pairs so toks ends up in descending count order; tokens with equal counts keep the
    // hash iteration order.
    for (int i = 0; i < toks.length; i++) {
      for (int j = i + 1; j < toks.length; j++) {
        if (statistics.get(toks[i]) < statistics.get(toks[j])) {
          String tmp = toks[i];
          toks[i] = toks[j];
          toks[j] = tmp;
        }
      }
    }
    // Keeps the top 5 percent, rounded up by the double bound. With 40 distinct tokens, i < 2.0
    // keeps 2. With 10 tokens, i < 0.5 keeps 1, which then falls to the fallback below.
    for (int i = 0; i < toks.length * rate; i++) {
      conceptsOfInterest.add(toks[i]);
    }
    // With fewer than two concepts, every counted token becomes a concept.
    if (conceptsOfInterest.size() < 2) {
      for (int i = 0; i < toks.length; i++) {
        conceptsOfInterest.add(toks[i]);
      }
    }
    return getKnowledgeGraph(conceptsOfInterest, limitPathLength);
  }
  
  private TObjectIntHashMap<String> getStatistics(Tokens tokens) {
    TObjectIntHashMap<String> counter = new TObjectIntHashMap<String>();
    for (Token token : tokens) {
      String tok = token.getOriginal();
      
      // Skips stopwords, single characters, and tokens of up to three characters that do not start
      // with A-Z. So "cat" is dropped and "USA" is kept.
      if (WikipediaFullAnnotationExtration.isStopword(tok.toLowerCase()) || tok.length() == 1 || (tok.length() <= 3 && !isUpperCase(tok))) {
        continue;
      }
      if (counter.containsKey(tok)) {
        counter.put(tok, counter.get(tok) + 1);
      }
      else {
        counter.put(tok, 1);
      }
    }
    return counter;
  }

  /**
   * 
   * @param conceptsOfInterest
   *          a list of words that user are interested
   * @param limitPathLength
   *          the upper bound of the path length (currently unused)
   * @return a list of nodes, each grouping the mentions that refer to the same name
   */
  public List<Node> getKnowledgeGraph(Set<String> conceptsOfInterest, int limitPathLength) {
    List<Name> nameNodes = new ArrayList<Name>();
    for (int sentenceId = 0; sentenceId < sentences.size(); sentenceId++) {
      String sentence = sentences.get(sentenceId);

      // The first token of the sentence is found through its start offset.
      int tokenId = offset2tokenId.get(offsets.get(sentenceId));
      int size = numTokens.get(sentenceId);
      List<Pair<Integer, Integer>> nps =
          getNounPhrase(sentence, allTokens, tokenId, numTokens.get(sentenceId));

      List<Name> mentions = new ArrayList<Name>();
      Map<Name, int[]> name2position = new HashMap<Name, int[]>();
      // Start offset to the longest mention length already recorded there; a later candidate at
      // the same offset is kept only if it is longer.
      TIntIntHashMap foundOffset = new TIntIntHashMap();

      for (Pair<Integer, Integer> np : nps) {

        int startToken = np.first;

        int startOffset = allTokens.getToken(startToken).getBeginIndex();

        int numToken = np.second - np.first;
        int endOffset = allTokens.getToken(startToken + numToken - 1).getEndIndex();
        int limit = startToken + numToken;
        // Inside one noun-phrase span [first, second), repeatedly takes the longest mention
        // starting at startOffset, then jumps past it. If none is found, it moves one token on.
        while (startOffset < endOffset) {
          int longestLength = -1;
          String longestMention = null;
          String mainToken = null;
          for (int i = 0; i < numToken; i++) {
            // startToken moves forward while numToken stays fixed, so this check keeps candidate
            // ends inside the span.
            if (startToken + i >= limit) {
              break;
            }

            String possibleMention =
                text.substring(startOffset, allTokens.getToken(startToken + i).getEndIndex());

            // A one-token mention counts only when that token is a noun or PRP. Longer candidates
            // always count, because their length grows with i.
            if (i == 0
                && (allTokens.getToken(startToken).getPOS().startsWith("N") || allTokens.getToken(
                    startToken).getPOS().equalsIgnoreCase("PRP"))
                && longestLength < possibleMention.length()) {
              longestLength = possibleMention.length();
              longestMention = possibleMention;
              mainToken = allTokens.getToken(startToken).getOriginal();
            }
            else if (i > 0 && longestLength < possibleMention.length()) {
              longestLength = possibleMention.length();
              longestMention = possibleMention;

              boolean multiPhrase = false;
              // The main token is the token before the first "'s" or "of" in the candidate,
              // otherwise the last token. For "Bank of England", "of" is found and the main token
              // is "Bank".
              for (int j = startToken; j < startToken + i; j++) {
                String tokenStr = allTokens.getToken(j).getOriginal();
                if (tokenStr.equalsIgnoreCase("'s") || tokenStr.equalsIgnoreCase("of")) {
                  mainToken = allTokens.getToken(j - 1).getOriginal();
                  multiPhrase = true;
                  break;
                }
              }

              if (!multiPhrase) {
                mainToken = allTokens.getToken(startToken + i).getOriginal();
              }
            }
          }

          // Now check the named entity recognition results
          boolean isNE = false;
          String NEtype = null;
          // An NER name at the same start offset marks the mention as an entity and replaces it
          // when at least as long. Its type is copied only on an exact length match. The break
          // relies on names being ascending by offset.
          for (Name name : names) {
            if (startOffset == name.getOffset()) {
              if (longestLength == name.getName().length()) {
                NEtype = name.getType();
              }
              isNE = true;
              if (longestLength <= name.getName().length()) {
                longestLength = name.getName().length();
                longestMention = name.getName();
                mainToken = name.getMainToken();
              }
            }
            else if (name.getOffset() > endOffset) {
              break;
            }
          }

          if (longestMention != null
              && (!foundOffset.containsKey(startOffset) || foundOffset.get(startOffset) < longestLength)) {
            Name name = new Name(longestMention, startOffset, mainToken);
            name.setNE(isNE);
            if (isNE) {
              name.setType(NEtype);
            }
            mentions.add(name);
            foundOffset.put(startOffset, longestLength);

            // Advances i to the first token starting at or after the mention's end. name2position
            // stores [first token, token count].
            int i = startToken + 1;
            for (; i < allTokens.size()
                && allTokens.getToken(i).getBeginIndex() < startOffset + longestLength; i++) {}
            name2position.put(name, new int[] {startToken, i - startToken});
            startToken = i;
            startOffset = startToken < allTokens.size() ? allTokens.getToken(startToken).getBeginIndex() : text.length();
          }
          else {
            startToken++;
            startOffset = startToken < allTokens.size() ? allTokens.getToken(startToken).getBeginIndex() : text.length();
          }
        }
      }

      foundOffset = new TIntIntHashMap();
      Object[] tmpArr = mentions.toArray();
      // Sorts by Name's natural ordering, so Name must be Comparable or a ClassCastException is
      // thrown.
      Arrays.sort(tmpArr);
      mentions = new ArrayList<Name>();
      List<Object> objs = new ArrayList<Object>();

      //remove multiple NE for same offsets
      for(int i = 0; i < tmpArr.length; ) {
        Name name = (Name) tmpArr[i];
        int j = i + 1;
        for(; j < tmpArr.length; j++) {
          Name na = (Name) tmpArr[j];
          if(name.getOffset() != na.getOffset()){
            break;
          }
        }
        objs.add(tmpArr[j-1]);
        i = j;
      }

      //remove overlapping NE
      tmpArr = objs.toArray();
      // Keeps a mention only if it starts at or after the end of the last kept mention, so the
      // list holds non-overlapping mentions.
      for (int i = 0; i < tmpArr.length; i++) {
        if (tmpArr[i] != null) {
          Name name = (Name) tmpArr[i];
          if (i == 0) {
            mentions.add(name);
            foundOffset.put(name.getOffset(), name.getName().length());
          }
          else {
            Name prevName = mentions.get(mentions.size() - 1);

            if (name.getOffset() >= prevName.getOffset() + prevName.getName().length()) {
              mentions.add(name);
              foundOffset.put(name.getOffset(), name.getName().length());
            }
          }
        }
      }

      int index = 0; // index for mentions array
      // Adds NER names that start within this sentence and were not picked as mentions. One that
      // falls inside an earlier kept mention instead marks that mention as an entity. Otherwise it
      // is inserted so the list stays ordered by offset.
      for (Name name : names) {
        // only names inside the sentence that we currently consider
        if (name.getOffset() >= allTokens.getToken(tokenId).getBeginIndex()
            && name.getOffset() <= allTokens.getToken(tokenId + size - 1).getBeginIndex()) {

          if (!foundOffset.containsKey(name.getOffset())) {
            name.setNE(true);
            
            while (index < mentions.size() && mentions.get(index).getOffset() < name.getOffset()){
              index++;
            }
            if(index > 0 && mentions.get(index - 1).getOffset() + mentions.get(index - 1).getName().length() > name.getOffset()) {
              mentions.get(index - 1).setNE(true);
            } else {
              mentions.add(index, name);//this should be added in the correct order, so the array should be ordered
              foundOffset.put(name.getOffset(), name.getName().length());
              int startToken = offset2tokenId.get(name.getOffset());
              int i = startToken + 1;
              for (; i < allTokens.size()
                  && allTokens.getToken(i).getBeginIndex() < name.getOffset() + name.getName().length(); i++) {}
              name2position.put(name, new int[] {startToken, i - startToken});
            }
          }
        }
      }

      List<Name> prominentNames = new ArrayList<Name>();
      int startOffset = 0;
      // Entity mentions and mentions starting with A-Z are always kept. Other mentions are kept
      // only if one of their tokens is a concept of interest. startOffset skips any mention that
      // begins inside the last kept one.
      for (Name mention : mentions) {

        if (mention.getOffset() < startOffset) {
          continue;
        }
        if (!mention.isNE() && !isUpperCase(mention.getName())) {
          Tokens tokens =
              TokenizerManager.parse("tmpFile", mention.getName(), Tokenizer.type.tokens, true);
          for (Token token : tokens) {
            if (isConceptOfInterest(token.getOriginal(), conceptsOfInterest)) {
              prominentNames.add(mention);
              startOffset = mention.getOffset() + mention.getName().length();
              break;
            }
          }
        }
        else {
          prominentNames.add(mention);
          startOffset = mention.getOffset() + mention.getName().length();
        }
      }
      for (Name name : prominentNames) {
        nameNodes.add(name);
      }
    }

    // build Knowledge Graph. Now we take the heuristic way, just building the
    // graph based on the name.

    // LOCATION names are not linked to any other name.
    TIntIntHashMap map = new TIntIntHashMap(); // disjoint set map.

    // Each name starts as its own parent.
    for (int i = 0; i < nameNodes.size(); i++) {
      map.put(i, i);
    }

    // Goes from last to first. LOCATION names never get a parent and are never chosen as one.
    for (int i = nameNodes.size() - 1; i >= 0; i--) {
      String name = nameNodes.get(i).getName();
      if (nameNodes.get(i).getType() != null
          && nameNodes.get(i).getType().equalsIgnoreCase("LOCATION")) {
      }
      else {
        boolean found = false;
        for (int j = i - 1; j >= 0; j--) {
          if (nameNodes.get(j).getType() != null
              && nameNodes.get(j).getType().equalsIgnoreCase("LOCATION")) {
            continue;
          }
          
          String str = nameNodes.get(j).getName();
          
          // A name links to an earlier name with the same text (ignoring case). It also links to
          // an earlier name that is longer, whose tokens all start without a lowercase letter, and
          // which contains all its tokens, with the same containment holding between the main
          // tokens.
          if (str.equalsIgnoreCase(name)
              || (bound(str, name) && isAllUpperCase(str) && bound(nameNodes.get(j).getMainToken(),nameNodes.get(i).getMainToken()))) {
            // Skips a candidate that already points back to i, so a direct two-node loop is not
            // created.
            if (map.get(j) != i) {
              map.put(i, j);
              found = true;
              break;
            }
          }
        }
        if (!found) {
          // Only when no earlier match exists does it look at later names. Exact text matches are
          // excluded here.
          for (int j = i + 1; j < nameNodes.size(); j++) {
            if (nameNodes.get(j).getType() != null
                && nameNodes.get(j).getType().equalsIgnoreCase("LOCATION")) {
              continue;
            }
            String str = nameNodes.get(j).getName();
            
            if (str != null && name != null && bound(str, name) && isAllUpperCase(str) && !str.equalsIgnoreCase(name) && bound(nameNodes.get(j).getMainToken(), nameNodes.get(i).getMainToken())) {
              if (map.get(j) != i) {
                map.put(i, j);
                break;
              }
            }
          }
        }
      }
    }
    
    // Follows parent links to a root and stores it directly, so each index maps straight to its
    // group's root.
    for(int i = 0; i < nameNodes.size(); i++) {
      int root = i;
      while(map.get(root) != root) {
        root = map.get(root);
      }
      map.put(i, root);
    }
    
    List<Node> nodes = new ArrayList<Node>();
    TIntIntHashMap nameNodeId2nodeId = new TIntIntHashMap();
    TIntObjectHashMap<Node> id2node = new TIntObjectHashMap<Node>();
    
    // Creates one Node per root, in order of each group's first member. A Node is named after the
    // root's text and collects [offset, length] pairs. When i is the root itself, its pair is
    // added twice.
    for(int i = 0; i < nameNodes.size(); i++) {
      int root = map.get(i);
      
      if(id2node.containsKey(root)) {
        Node node = id2node.get(root);
        int[] index = {nameNodes.get(i).getOffset(), nameNodes.get(i).getName().length()};
        node.addIndex(index);
      } else {
        Node node = new Node(nameNodes.get(root).getName(), new ArrayList<String>());
        
        //save the node's unique key word offset
        int[] index = {nameNodes.get(root).getOffset(), nameNodes.get(root).getName().length()};
        node.addIndex(index);
        
        int[] indexI = {nameNodes.get(i).getOffset(), nameNodes.get(i).getName().length()};
        node.addIndex(indexI);
        
        nodes.add(node);
        nameNodeId2nodeId.put(root, nodes.size() - 1);
        id2node.put(root, node);
      }
      
    }
    
    return nodes;
  }

  private boolean isAllUpperCase(String s) {
    // True when no token starts with a lowercase a-z letter. Digits, punctuation and an empty
    // token list all give true.
    Tokens tokens = TokenizerManager.parse("tmpFile", s, Tokenizer.type.tokens, true);
    boolean res = true;
    for(Token token : tokens) {
      char firstCharacter = token.getOriginal().charAt(0);
      if ('a' <= firstCharacter && firstCharacter <= 'z') {
        res = false;
        break;
      }
    }
    
    return res;
  }

  /**
   * True when src is strictly longer than dst in characters and splits into a different number of
   * tokens. Neither may contain "'s" or "of", and every dst token must appear case-sensitively
   * among src's tokens. bound("New York City", "York") is true; bound("Bank of England",
   * "England") is false.
   */
  private boolean bound(String src, String dst) {
    if(src == null || dst == null) return false;
    if(src.length() <= dst.length()) return false;
    
    Tokens tokens = TokenizerManager.parse("tmpFile", dst, Tokenizer.type.tokens, true);
    Tokens toks = TokenizerManager.parse("tmpFile", src, Tokenizer.type.tokens, true);
    
    if(tokens.size() == toks.size()) return false;
    Set<String> set = new HashSet<String>();
    for(Token token : toks) {
      if(!token.getOriginal().equalsIgnoreCase("'s") && !token.getOriginal().equalsIgnoreCase("of")) {
        set.add(token.getOriginal());
      }
      else {
        return false;
      }
    }
    
    for(Token token : tokens) {
      if(token.getOriginal().equalsIgnoreCase("'s") || token.getOriginal().equalsIgnoreCase("of")) return false;
      if(!set.contains(token.getOriginal())) return false;
    }
    
    return true;
  }

  private boolean isConceptOfInterest(String concept, Set<String> conceptsOfInterest) {
    // A null set means every word counts as a concept of interest.
    if (conceptsOfInterest == null) {
      return true;
    }
    if (conceptsOfInterest.contains(concept)) {
      return true;
    }
    return false;
  }

  public List<String> getSentences() {
    return sentences;
  }

  public void setSentences(List<String> sentences) {
    this.sentences = sentences;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Returns token spans [i, j) within the given token range. A span grows over nouns, capitalized
   * adjectives, "of" between capitalized tokens, and "'s" after a capitalized token that is
   * followed by a noun.
   */
  public List<Pair<Integer, Integer>> getNounPhrase(String text, Tokens allTokens, int beginToken,
      int numTokens) {
    List<Pair<Integer, Integer>> names = new ArrayList<Pair<Integer, Integer>>();
    // cut string into named-entities.
    int i = beginToken;
    while (i < beginToken + numTokens) {
      if (isInNounPhrase(allTokens.getToken(i))) {
        int j = i + 1;
        while (j < beginToken + numTokens) {
          if (isInNounPhrase(allTokens.getToken(j))) {
            j++;
            continue;
          }
          else if (allTokens.getToken(j).getOriginal().equalsIgnoreCase("of")
              && j + 1 < beginToken + numTokens && isUpperCase(allTokens.getToken(j + 1).getOriginal()) 
              && isUpperCase(allTokens.getToken(j-1).getOriginal())){
            j++;
            continue;
          }
          else if (allTokens.getToken(j).getOriginal().equalsIgnoreCase("\'s")
              && j + 1 < beginToken + numTokens
              && allTokens.getToken(j + 1).getPOS().startsWith("N") && isUpperCase(allTokens.getToken(j - 1).getOriginal())) {
            j++;
            continue;
          }
          else {
            break;
          }
        }
        // TODO: To check if this is a good way to separate the entity terms.
        if (isUpperCase(allTokens.getToken(i).getOriginal())) {
          names.add(new Pair<Integer, Integer>(i, j));
          i = j; // jump to next location. The term is Upper case. If one of them is Upper case, we
                 // would say that is one of our interest.
        }
        else {
          boolean foundUpper = false;
          for (int t = i; t < j; t++) {
            if (isUpperCase(allTokens.getToken(t).getOriginal())) {
              foundUpper = true;
              break;
            }
          }
          if (!foundUpper) {
            names.add(new Pair<Integer, Integer>(i, j));
            i = j;
          }
          else {
            i++; // start searching next token.
          }
        }
      }
      else {
        i++;
      }
    }
    return names;
  }

  private boolean isInNounPhrase(Token token) {
    // Any noun tag counts, and so does a capitalized adjective such as "French".
    if (token.getPOS().startsWith("N")) {
      return true;
    }
    if (token.getPOS().equalsIgnoreCase("JJ") && isUpperCase(token.getOriginal())) {
      return true;
    }
    return false;
  }

  private boolean isUpperCase(String s) {
    // Looks only at the first character, so s must not be empty; only ASCII A-Z counts.
    char ch = s.charAt(0);
    if (ch >= 'A' && ch <= 'Z') {
      return true;
    }
    return false;
  }

  public static List<Name> getNames(String text) {
    if (NETypes == null) {
      NETypes = new HashSet<String>();
      NETypes.add("PERSON");
      NETypes.add("LOCATION");
      NETypes.add("ORGANIZATION");
      NETypes.add("MISC");
    }
    List<Name> names = new ArrayList<Name>();
    // Joins consecutive tokens carrying the same accepted label into one name, spanning from the
    // first token's begin to the last one's end. So two adjacent entities of the same type become
    // one name. The whole string is also used as the name's main token.
    Tokens tokens = TokenizerManager.parse("tmpFile", text, Tokenizer.type.ner, true);
    int i = 0;
    while (i < tokens.size()) {
      Token token = tokens.getToken(i);
      if (!NETypes.contains(token.getNE())) {
        i++;
        continue;
      }
      int j = i;
      while (j < tokens.size() && tokens.getToken(j).getNE().equalsIgnoreCase(token.getNE())) {
        j++;
      }
      String str = text.substring(token.getBeginIndex(), tokens.getToken(j - 1).getEndIndex());
      Name name = new Name(str, token.getBeginIndex(), str, token.getNE());
      names.add(name);
      i = j;
    }
    return names;
  }
}
