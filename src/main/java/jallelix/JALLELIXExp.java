/*
 * Runs an entity-linking evaluation. It loads a tab-separated gold corpus into per-document text
 * and offset-keyed gold links, then sends each selected document to a remote StoreServer over RMI.
 * The server's links go through standardize and are re-keyed by character offset. evaluateStrong
 * or evaluateWeak then scores them against the gold links. Both sides use "mention::entity::type"
 * values keyed by start offset, so offsets built while loading must match offsets in the text sent
 * to the server.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jallelix.server.StoreServer;

import tk.garsara.Entity;
import tk.garsara.Mention;
import tk.calnovan.DataStore;
import tk.calnovan.Standardize;
import tk.calnovan.Utils;

public class JALLELIXExp {

	private int numberOfFiles = 0;
	/**
	 * Document title to its rebuilt text, where every token is followed by one space and each
	 * blank corpus line becomes a newline.
	 */
	private Map<String, String> file2text = new HashMap<String, String>();
	/**
	 * Document title to gold links keyed by the character offset of the mention's first token,
	 * each value "mention::entity::type".
	 */
	private Map<String, TIntObjectHashMap<String>> file2entities = new HashMap<String, TIntObjectHashMap<String>>();
	private Map<String, List<Mention>> file2mentions = new HashMap<String, List<Mention>>();
	private String filter;
	private StoreServer server = null;
	/**
	 * Maximum number of documents runExperiment scores; it is decremented per document, so a
	 * negative start never reaches zero and lets every document through.
	 */
	public static int LIMIT = 5;
	/**
	 * Picks exact-offset scoring (evaluateStrong) over overlap scoring (evaluateWeak).
	 */
	public static boolean evaluateStrong = false;
	public static String host = "store.example";
	
	private boolean wikiStyle = false;

	private String log = "";

	/**
	 * When false, evaluateWeak drops system mentions that overlap no gold mention from the
	 * precision denominator.
	 */
	public static boolean normalPRmeasure = false;
	/**
	 * Minimum linking score, the third field of the server output, for standardize to keep an
	 * entity.
	 */
	public static double threshold = 0.0;

	private static String nerModel = "./data/models/ner-conll-model.ser.gz";

	public JALLELIXExp(String corpus, String filter) {
		this.filter = filter;

		// wikiStyle is never set true here, so the corpus is always loaded.
		if (!wikiStyle) {
			try {
				loadCorpus(corpus);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// look up the remote store server
		Registry registry;
		// The registry on port 52306 of host must bind a StoreServer under "StoreServer_" plus the
		// host name; any lookup failure aborts construction.
		try {
			registry = LocateRegistry.getRegistry(host, 52306);
			server = (StoreServer) registry.lookup("StoreServer_"+host);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void loadCorpus(String corpus) throws Exception {

		FileInputStream fis = new FileInputStream(corpus);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);

		String line, str[];
		String text = "";
		String title = null;
		TIntObjectHashMap<String> targetEntities = null;
		List<Mention> mentions = null;
		int offset = 0;

		// offset always equals text.length(), so a mention's offset is where its token starts in
		// the rebuilt text; tokens "Norway" and "won" give text "Norway won " and offsets 0 and 7.
		while (true) {
			if ((line = bufReader.readLine()) == null)
				break;
			// sample line
			// Eliteserien I-MISC B-MISC
			// http://en.wikipedia.org/wiki/Eliteserien Eliteserien
			if (line.startsWith("-DOCSTART-")) {

				if (title != null) {
					file2text.put(title, text);
					file2entities.put(title, targetEntities);
					file2mentions.put(title, mentions);
				}

				// The title is the marker line minus its first 12 characters and its last one;
				// each new document resets text, offset and both annotation holders.
				title = line.substring(12, line.length() - 1);
				text = "";
				targetEntities = new TIntObjectHashMap<String>();
				mentions = new ArrayList<Mention>();
				offset = 0;
			} else {

				// A blank line ends a sentence and advances the offset by one for the newline.
				if (line.equalsIgnoreCase("")) {

					text += "\n";
					offset += line.length() + 1;
				} else {
					// Columns are token, B marker on a mention's first token, mention text,
					// URL-encoded entity and an optional type; only a mention's first token gets a
					// gold entry.
					str = line.split("\t");
					if (str.length > 2) {
						if (str[1].equalsIgnoreCase("B")) {
							Mention mention = new Mention();
							mention.setCharOffset(offset);
							mention.setMention(str[2]);
							mention.setGroundTruth(Standardize.unicodeConverter(URLDecoder.decode(str[3],"UTF-8")));
							mentions.add(mention);

							String s2 = Standardize.unicodeConverter(URLDecoder.decode(str[3],"UTF-8"));
							// only for ACE file
							if (corpus.indexOf("ACE.tsv")!=-1){
								// Bracket placeholders become parentheses, and excluded gold links
								// are treated as -NIL-, which evaluateWeak later rewrites to
								// --NME--.
								s2 = convertString(s2);
								if (s2.equalsIgnoreCase("-EXCLUDE-"))
									s2 = "-NIL-";
							}

							String type = "UNKNOWN";
							if (str.length > 4)
								type = str[4];
							s2 = str[2] + "::" + s2 + "::"+ type;
							targetEntities.put(offset, s2);
						}
						text += str[0] + " ";
						offset += str[0].length() + 1;
					} else {
						text += line + " ";
						offset += line.length() + 1;
					}
				}
			}
		}

		// Saves the last document, since no later marker flushes it.
		if (title != null) {
			file2text.put(title, text);
			file2entities.put(title, targetEntities);
			file2mentions.put(title, mentions);
		}

		isr.close();
		fis.close();
	}

	/**
	 * Counts a system mention only when the gold map has an entry at exactly the same offset,
	 * comparing entity (field 1) and type (field 2) case-insensitively. Returns {system count,
	 * gold count, type matches, entity matches}.
	 */
	@SuppressWarnings("static-access")
	private int[] evaluateStrong(TIntObjectHashMap<String> src,
			TIntObjectHashMap<String> dst) throws Exception {

		String s1, s2, ner1, ner2;
		int counter = 0, ner_counter = 0;

		for (int mention : src.keySet().toArray()) {

			if (dst.containsKey(mention)) {
				s1 = Standardize.unicodeConverter(src.get(mention).split("::")[1]);
				s2 = dst.get(mention).split("::")[1];
				ner1 = Standardize.unicodeConverter(src.get(mention).split("::")[2]);
				ner2 = dst.get(mention).split("::")[2];
				// A system entity that is not valid URL encoding makes URLDecoder throw
				// IllegalArgumentException, so the raw string is compared with the same counting.
				try 
				{
					s2 = Standardize.unicodeConverter(URLDecoder.decode(s2,"UTF-8"));
				} catch(IllegalArgumentException e){
					s2 = Standardize.unicodeConverter(s2);
					if (ner1.equalsIgnoreCase(ner2))
						ner_counter++;
					if (s1.equalsIgnoreCase(s2))
						counter++;
					continue;
				}


				if (ner1.equalsIgnoreCase(ner2))
					ner_counter++;

				if (s1.equalsIgnoreCase(s2)) {
					counter++;
				} else {
					System.out.println(s1 + "..........--" + s2);
					log += s1 + "..........--" + s2 + "\n";
				}
			} else 
			{
				System.out.println(mention + " " + src.get(mention));
				log += mention + " " + src.get(mention) + "\n";
			}
		}
		System.out.println("Annotated: " + src.size() + ", read from corpus: "
				+ dst.size() + ", matching: " + counter);
		log += "Annotated: " + src.size() + ", read from corpus: "
				+ dst.size() + ", matching: " + counter + "\n";
		return new int[] { src.size(), dst.size(), ner_counter, counter };
	}

	/**
	 * Matches mentions by overlap rather than equal offsets and returns the same four counts as
	 * evaluateStrong. Each system mention is compared with each gold mention, so cost grows with
	 * the product of both sizes.
	 */
	private int[] evaluateWeak(TIntObjectHashMap<String> src,
			TIntObjectHashMap<String> dst) throws Exception {

		String info, s1, s2;
		String[] an, res;
		int counter = 0, ner_counter = 0,misMatched = 0;

		TIntHashSet set = new TIntHashSet();
		boolean matched;
		Set<String> checkNER = new HashSet<String>();
		Set<String> checkNED = new HashSet<String>();


		for (int mention : src.keys()) {
			res = src.get(mention).split("::");
			matched = false;
			for (int m : dst.keys()) {
				info = dst.get(m);
				// Gold -NIL- or -nil- becomes --NME--, the label standardize gives unlinked names.
				info = info.replaceAll("-NIL-", "--NME--");
				info = info.replaceAll("-NIL-".toLowerCase(), "--NME--");
				an = info.split("::");
				// the two mentions overlap in the text
				if (mention == m  
						|| (mention > m && mention - m < an[0].length())
						|| (mention < m && m - mention < res[0].length())) {
					// Example: a system mention "New York" at 10 and a gold "York" at 14 overlap,
					// since 14 - 10 = 4 is less than 8, the system mention's length.
					matched = true;
					set.add(m);

					s1 = Standardize.unicodeConverter(res[1]);
					s2 = an[1];

					
					// When decoding fails, the fallback counts and then the checks below run too;
					// checkNER and checkNED, keyed by gold offset plus value, stop a gold mention
					// being counted twice for one value.
					try {
						s2 = Standardize.unicodeConverter(URLDecoder.decode(s2,"UTF-8"));
					} catch(IllegalArgumentException e){
						s2 = Standardize.unicodeConverter(s2);
						if (res[2].equalsIgnoreCase(an[2])
								&& !checkNER.contains(Integer.toString(m)+an[2]))
						{
							ner_counter++;
							checkNER.add(Integer.toString(m)+an[2]);
						}

						if (s1.equalsIgnoreCase(s2) && !checkNED.contains(Integer.toString(m)+s2))
						{
							counter++;
							checkNED.add(Integer.toString(m)+s2);
						}
					}


					if (res[2].equalsIgnoreCase(an[2])
							&& !checkNER.contains(Integer.toString(m)+an[2]) )
					{
						ner_counter++;
						checkNER.add(Integer.toString(m)+an[2]);
					}
					else if (!res[2].equalsIgnoreCase(an[2])) 
					{
						System.out.println(res[2] + " ============= wrong ner =========== " + an[2] + "\t"+s1+"\t"+s2);
						log += res[2] + " ============= wrong ner =========== " + an[2] + "\t"+s1+"\t"+s2+"\n";
					}

					if (s1.equalsIgnoreCase(s2) && !checkNED.contains(Integer.toString(m)+s2))
					{
						counter++;
						checkNED.add(Integer.toString(m)+s2);
					}
					else if (!s1.equalsIgnoreCase(s2)) 
					{
						System.out.println(s1 + "..........--" + s2);
						log += s1 + "..........--" + s2+"\n";
					}
				}
			}
			// A system mention overlapping no gold mention is logged and counted in misMatched.
			if (!matched) 
			{
				System.out.println(mention + "====== wrong annotation ==========="
						+ src.get(mention));
				log += mention + "====== wrong annotation ==========="
						+ src.get(mention)+"\n";
				misMatched++;
			}
		}

		// Gold mentions that no system mention overlapped are logged as missed; they still count
		// toward recall through dst.size().
		for (int m : dst.keys()) {
			if (!set.contains(m)) {
				System.out.println(m + "============ miss annotation ==========="
						+ dst.get(m));
				log += m + "============ miss annotation ==========="
						+ dst.get(m) +"\n";
			}
		}
		System.out.println("Annotated: " + src.size() + ", read from corpus: "
				+ dst.size() + ", matching: " + counter);
		log += "Annotated: " + src.size() + ", read from corpus: "
				+ dst.size() + ", matching: " + counter+"\n";

		int[] results = { src.size(), dst.size(), ner_counter, counter };
		// Example: 10 system mentions with 2 overlapping nothing give a precision denominator of
		// 8.
		if (!normalPRmeasure)
		{
			results[0] = src.size() - misMatched;
			System.out.println(-misMatched);
		}
		return results;

	}

	/**
	 * Turns the server's map, values "type::entity::score", into labelled spans. Mentions are
	 * sorted by Mention's natural order, and consecutive ones with the same entity name merge into
	 * one span.
	 */
	private Map<Mention, Entity> standardize(Map<Mention, String> mentionEntity,
			String document) {
		Map<Mention, Entity> result = new HashMap<Mention, Entity>();

		Mention[] mentions = new Mention[mentionEntity.size()];
		int counter = 0;
		for (Mention mention : mentionEntity.keySet())
			mentions[counter++] = mention;
		Arrays.sort(mentions);

		for (Mention mention : mentions) 
		{
			System.out.println(mention.getMention() + "\t"
					+ mentionEntity.get(mention));
		}

		for (int vt = 0; vt < mentions.length; vt++) {
			Mention mention = mentions[vt];

			String info = mentionEntity.get(mention);
			

			String[] str = info.split("::");

			// Mentions of type O are skipped.
			if (str[0].equalsIgnoreCase("O")) {
				continue;
			}

			int i = 1;

			// i ends as the size of the run sharing this entity name; mentions at 0 and 4 with one
			// entity and one at 9 with another give i = 2.
			while (vt + i < mentions.length && mentionEntity.get(mentions[vt + i]).split("::")[1]
					.equalsIgnoreCase(str[1])) {
				i++;
			}

			Mention m = new Mention();
			m.setCharOffset(mention.getCharOffset());
			m.setEndOffset(mentions[vt + i - 1].getEndOffset());
			m.setCharLength(m.getEndOffset() - m.getCharOffset());

			m.setType(str[0]);
		
			// The name runs from the first mention's start to one character before the next
			// unmerged mention, or to the document end; the example above gives
			// document.substring(0, 8).
			int end = ((vt + i) < mentions.length) ? mentions[vt + i]
					.getCharOffset() - 1 : document.length();

			String name = document.substring(mention.getCharOffset(), end);
			if (name.length() == 0)
				continue;

			// Mentions labelled --NM-- get no entry.
			if (str[1].equalsIgnoreCase("--NM--")) {
				continue;
			}

			m.setMention(name);
			// DataStore.getIdforEntity supplies the id; the test below treats an id above zero as
			// a known entity.
			Entity entity = new Entity(str[1], DataStore.getIdforEntity(str[1]));

			// Unknown or below-threshold links become --NME-- only when the name starts with an
			// ASCII capital; otherwise the span is left out.
			if (!(entity.getId() > 0 && Double.parseDouble(str[2]) >= threshold)) 
			{

				char ch = m.getMention().charAt(0);
				if (ch >= 'A' && ch <= 'Z') 
				{
					result.put(m, new Entity("--NME--", -1));
				}
			} else 
			{
				// PERSON links also need a score of at least 0.3, or they fall back to --NME--.
				if (str[0].equalsIgnoreCase("PERSON"))
				{

					if (Double.parseDouble(str[2]) >= 0.3)
					{
						result.put(m, entity);
					} else {

						result.put(m, new Entity("--NME--", -1));
					}
				} else

					result.put(m, entity);
			}

			// skip the merged mentions; the loop step adds the last one
			vt += i - 1;
		}
		return result;
	}

	/**
	 * Returns true when every character is an ASCII digit, so the empty string also gives true.
	 */
	public static boolean isNumber(String token) {
		char ch;
		for (int i = 0; i < token.length(); i++) {
			ch = token.charAt(i);
			if (ch < '0' || ch > '9') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Restores round brackets written as -LRB- and -RRB- placeholders.
	 */
	private String convertString(String str)
	{
		str = str.replaceAll("-LRB-", "(");
		str = str.replaceAll("-RRB-", ")");
		return str;
	}

	@SuppressWarnings("static-access")
	public void runExperiment(String corpus) throws Exception {

		log = "";
		String mentionEntityLog = "";
		long beginTime = System.currentTimeMillis();
		TIntObjectHashMap<String> mentionEntity;
		Map<Mention, Entity> result;
		int[] tmp = null;
		String document;

		int r = 0, m = 0, p = 0, ner = 0;
		// Iteration follows HashMap order, so which documents fall under LIMIT is not fixed.
		for (String title : file2text.keySet()) {

			if (filter != null && title.indexOf(filter) == -1)
				continue;

			// LIMIT is static and stays decremented after the run; LIMIT 5 lets exactly five
			// documents pass, and the printed value is how many remain.
			if (this.LIMIT-- == 0)
				break;
			System.out.println(title + " " + LIMIT);
			mentionEntityLog += "-DOCSTART-\t" + title +"\n";
			log += title +"\n";
			numberOfFiles++;

			mentionEntity = null;
			document = file2text.get(title);

			// The whole document text and the NER model path go to the server, and standardize
			// converts its answer.
			result = standardize(server.disambiguate(document,nerModel), document);
			Map<Mention, Entity> res = new HashMap<Mention, Entity>();

			Entity entity;
			Mention men;

			for (Mention mention :result.keySet()) {

				System.out.println(mention.getMention() + " "
						+ mention.getCharOffset() + " "
						+ result.get(mention).getName());
				{
					mentionEntityLog += mention.getCharOffset() + "\t" + mention.getMention()+ "\t"
							+ result.get(mention).getName() + "\t" + mention.getType()+"\n";
					men = new Mention();
					men.setCharOffset(mention.getCharOffset());
					// The copy's length is its surface text length, not the merged span length.
					men.setCharLength(mention.getMention().length());
					men.setType(mention.getType());
					men.setMention(mention.getMention());
					entity = result.get(mention);

					res.put(men, new Entity(entity.getName(), (entity.getId())));
				}

			}

			// Keyed by start offset like the gold map; two results at one offset keep only the
			// last one put.
			mentionEntity = new TIntObjectHashMap<String>();
			for (Mention mention : res.keySet())
				mentionEntity.put(mention.getCharOffset(), mention.getMention()
						+ "::" + res.get(mention).getName() + "::"
						+ mention.getType());

			tmp = null;
			if (evaluateStrong)
				tmp = evaluateStrong(mentionEntity, file2entities.get(title));
			else
				tmp = evaluateWeak(mentionEntity, file2entities.get(title));

			// p sums system counts, r gold counts, m entity matches and ner type matches over all
			// documents.
			p += tmp[0];
			r += tmp[1];
			m += tmp[3];
			ner += tmp[2];
		}

		System.out.println("==============Disambiguation results===========");
		log += "==============Disambiguation results===========\n";

		// Example: m = 80, p = 100, r = 120 give precision 0.8, recall about 0.667 and F1 about
		// 0.727; with no documents scored all are 0 and the results print as NaN.
		double pre = m * 1.0 / p;
		double re = m * 1.0 / r;
		double f = pre * re * 2 / (pre + re);
		System.out.println("Pre: " + pre + "\t Rec: " + re + "\t F1: " + f);
		log += "Pre: " + pre + "\t Rec: " + re + "\t F1: " + f + "\n";
		pre = ner * 1.0 / p;
		re = ner * 1.0 / r;
		f = pre * re * 2 / (pre + re);
		System.out.println("NER Pre: " + (ner * 1.0 / p) + "\t NER Rec: "
				+ (ner * 1.0 / r) + "\t F1: " + f);
		long time = System.currentTimeMillis() - beginTime;
		System.out.println("Disambiguate " + numberOfFiles + " files with " + r
				+ " mentions in: " + time + "ms.");
		log += "NER Pre: " + (ner * 1.0 / p) + "\t NER Rec: " + (ner * 1.0 / r)
		+ "\t F1: " + f + "\n";
		log += "Disambiguate " + numberOfFiles + " files with " + r
		+ " mentions in: " + time + "ms." + "\n";
		{
			// Writes the score report and the per-mention system output to files named after the
			// filter.
			Utils.writeContent("./results-"+filter,log);
			Utils.writeContent("./results-"+filter+"-alllog",mentionEntityLog);
		}
	}


	
	String f1log = "";
	public static void main(String[] args) throws Exception {

		JALLELIXExp exp = null;
		String corpus = null;
		String filter = "testb";

		// args[0] picks the corpus, conll or ace; optional later args set filter, LIMIT, host,
		// threshold and NER model in that order, before the constructor connects to host.
		if (args[0].equalsIgnoreCase("conll")) 
		{
			corpus = "./data/jallelix/CoNLL-YAGO2.tsv";
		} 
		else if (args[0].equalsIgnoreCase("ace")) 
		{
			corpus = "./data/jallelix/ACE.tsv";
		} 
		
		if (args.length > 1)
			filter = args[1];
		if (args.length > 2)
			LIMIT = Integer.parseInt(args[2]);
		if (args.length > 3)
			host = args[3];
		if (args.length > 4)
			threshold = Double.parseDouble(args[4]);
		if (args.length > 5)
			nerModel = args[5];
		
		exp = new JALLELIXExp(corpus, filter);
		exp.runExperiment(corpus);
	}
	

}
