/*
 * Knowledge base over the UTF-8 text files that a properties file (./kb.properties) names; each
 * file is read on first use:
 *
 *   entity.dictionary  entity<TAB>id
 *   type.dictionary    TYPE<TAB>id, upper-case names such as PERSON, LOCATION, COMPANY, CITY
 *   entity.types       entityId<TAB>typeId<TAB>typeId...
 *   entity.netypes     entityId<TAB>neTypeId with 1 = PERSON, 2 = LOCATION, 3 = ORGANIZATION, 4 = MISC
 *
 * Unknown names give id 0 and unknown ids give null.
 */
package tklib.impl;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import tk.calnovan.Utils;

import tklib.BasicKnowledgeBase;

/**
 * Each map is filled by the first call that needs it, and the name→id and id→name maps of one file
 * are built together, so both sides of a dictionary always come from the same read.
 */
public class WikipediaKnowledgeBase implements BasicKnowledgeBase {

	private Properties properties = new Properties();

	private TObjectIntHashMap<String> entity2id;
	private TIntObjectHashMap<String> id2entity;
	private TObjectIntHashMap<String> type2id;
	private TIntObjectHashMap<String> id2type;
	private TIntObjectHashMap<int[]> entity2types;
	private TIntIntHashMap entity2netype;

	public WikipediaKnowledgeBase(String propertiesFile) {
		try {
			// A failed read only prints the stack trace, leaving the properties empty for every
			// later load.
			properties.load(new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8"));
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lines of the file that the property names, split at tabs.
	 */
	static String[][] getFields(Properties properties, String key) {
		try {
			// Prints one progress line each time a file is loaded, which happens once per map.
			System.out.println("Loading " + key + "...");
			List<String> lines = Utils.getContent(properties.getProperty(key));
			String[][] res = new String[lines.size()][];
			for(int i = 0; i < res.length; i++)
				res[i] = lines.get(i).split("\t");
			return res;
		} catch(IOException e) {
			e.printStackTrace();
			return new String[0][];
		}
	}

	private void loadEntityDictionary() {
		entity2id = new TObjectIntHashMap<String>();
		id2entity = new TIntObjectHashMap<String>();
		for(String [] fields : getFields(properties, "entity.dictionary")) {
			// A name or id repeated in the file keeps the value of its last line.
			entity2id.put(fields[0], Integer.parseInt(fields[1]));
			id2entity.put(Integer.parseInt(fields[1]), fields[0]);
		}
	}

	public String getTypeFromId(int id) {
		if(id2type == null)
			getIdForType("");
		return id2type.get(id);
	}

	public int getIdForType(String type) {
		if(type2id == null) {
			type2id = new TObjectIntHashMap<String>();
			id2type = new TIntObjectHashMap<String>();
			for(String [] fields : getFields(properties, "type.dictionary")) {
				// Keys are upper-cased here and in the lookup below, so "city" and "City" both
				// find CITY, while id2type keeps the name as written in the file.
				type2id.put(fields[0].toUpperCase(), Integer.parseInt(fields[1]));
				id2type.put(Integer.parseInt(fields[1]), fields[0]);
			}
		}
		return type2id.get(type.toUpperCase());
	}

	public boolean isNamedEntity(String entity) {
		if(entity2netype == null) {
			entity2netype = new TIntIntHashMap();
			for(String [] fields : getFields(properties, "entity.netypes"))
				entity2netype.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
		}
		// An unknown entity gets id 0, whose entry is missing, so the default 0 falls outside 1 to
		// 4 and the answer is false.
		int neType = entity2netype.get(getIdForEntity(entity));
		return neType >= 1 && neType <= 4;
	}

	public int[] getTypeIdsFromEntityId(int entityId) {
		if(entity2types == null) {
			entity2types = new TIntObjectHashMap<int[]>();
			for(String [] fields : getFields(properties, "entity.types")) {
				// A line with only an entity id stores an empty array, so null comes only for
				// entities absent from the file.
				int [] typeIds = new int[fields.length - 1];
				for(int i = 1; i < fields.length; i++)
					typeIds[i - 1] = Integer.parseInt(fields[i]);
				entity2types.put(Integer.parseInt(fields[0]), typeIds);
			}
		}
		return entity2types.get(entityId);
	}

	public String getEntityFromId(int id) {
		if(id2entity == null)
			loadEntityDictionary();
		return id2entity.get(id);
	}

	public int getIdForEntity(String entity) {
		if(entity2id == null)
			loadEntityDictionary();
		// A null name returns 0 without touching the map.
		return entity == null ? 0 : entity2id.get(entity);
	}

	public int[] getAllEntities() {
		if(id2entity == null)
			loadEntityDictionary();
		int [] ids = id2entity.keys();
		// Hash-map key order is arbitrary, so the ids are sorted to give the ascending order the
		// interface promises.
		Arrays.sort(ids);
		return ids;
	}
}
