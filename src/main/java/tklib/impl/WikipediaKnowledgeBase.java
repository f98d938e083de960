/*
 * Knowledge base over plain UTF-8 text files named in a properties file (java.util.Properties
 * format, see ./kb.properties); a key that is missing falls back to the path shown here. Each
 * file is read on first use. Lines that do not fit the format are skipped.
 *
 *   entity.dictionary  ./kb-data/entity-dictionary  entity<TAB>id
 *                      (getIdForEntity, getEntityFromId, getAllEntities, isNamedEntity)
 *   type.dictionary    ./kb-data/type-dictionary    TYPE<TAB>id, upper-case names such as
 *                      PERSON, LOCATION, ORGANIZATION, COMPANY, COUNTRY, CITY
 *                      (getIdForType, getTypeFromId)
 *   entity.types       ./kb-data/entity-Type        entityId<TAB>typeId<TAB>typeId...
 *                      (getTypeIdsFromEntityId)
 *   entity.netypes     ./kb-data/entity-neType      entityId<TAB>neTypeId with 1 = PERSON,
 *                      2 = LOCATION, 3 = ORGANIZATION, 4 = MISC (isNamedEntity)
 *
 * Ids are positive; unknown names give id 0 and unknown ids give null.
 */
package tklib.impl;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;

import tk.Settings;
import tk.calnovan.Utils;

import tklib.BasicKnowledgeBase;

public class WikipediaKnowledgeBase implements BasicKnowledgeBase {

	public static final String ENTITY_DICTIONARY = "entity.dictionary";
	public static final String TYPE_DICTIONARY = "type.dictionary";
	public static final String ENTITY_TYPES = "entity.types";
	public static final String ENTITY_NETYPES = "entity.netypes";

	private String entityDictionaryPath;
	private String typeDictionaryPath;
	private String entityTypesPath;
	private String entityNETypesPath;

	private volatile TObjectIntHashMap<String> entity2id;
	private volatile TIntObjectHashMap<String> id2entity;

	private volatile TObjectIntHashMap<String> type2id;
	private volatile TIntObjectHashMap<String> id2type;

	private volatile TIntObjectHashMap<int[]> entity2types;
	private volatile TIntIntHashMap entity2netype;

	public WikipediaKnowledgeBase(String propertiesFile) {
		Properties properties = new Properties();
		try {
			InputStreamReader reader = new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8");
			try {
				properties.load(reader);
			} finally {
				reader.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		entityDictionaryPath = properties.getProperty(ENTITY_DICTIONARY, Settings.ENTITY_DICTIONARY).trim();
		typeDictionaryPath = properties.getProperty(TYPE_DICTIONARY, "./kb-data/type-dictionary").trim();
		entityTypesPath = properties.getProperty(ENTITY_TYPES, Settings.ENTITY_TYPE).trim();
		entityNETypesPath = properties.getProperty(ENTITY_NETYPES, Settings.ENTITY_NETYPE).trim();
	}

	private synchronized void loadEntityDictionary() {
		if(id2entity != null)
			return;
		TObjectIntHashMap<String> e2id = new TObjectIntHashMap<String>();
		TIntObjectHashMap<String> id2e = new TIntObjectHashMap<String>();
		try {
			System.out.println("Loading entity-dictionary...");
			for(String line : Utils.getContent(entityDictionaryPath)) {
				String [] fields = line.split("\t");
				if(fields.length < 2)
					continue;
				int id = parseId(fields[1]);
				if(id == 0)
					continue;
				e2id.put(fields[0], id);
				id2e.put(id, fields[0]);
			}
			System.out.println("Entity-dictionary loaded!");
		} catch(IOException e) {
			e.printStackTrace();
		}
		entity2id = e2id;
		id2entity = id2e;
	}

	private synchronized void loadTypeDictionary() {
		if(id2type != null)
			return;
		TObjectIntHashMap<String> t2id = new TObjectIntHashMap<String>();
		TIntObjectHashMap<String> id2t = new TIntObjectHashMap<String>();
		try {
			System.out.println("Loading type-dictionary...");
			for(String line : Utils.getContent(typeDictionaryPath)) {
				String [] fields = line.split("\t");
				if(fields.length < 2)
					continue;
				int id = parseId(fields[1]);
				if(id == 0)
					continue;
				t2id.put(fields[0].trim().toUpperCase(), id);
				id2t.put(id, fields[0].trim());
			}
			System.out.println("Type-dictionary loaded!");
		} catch(IOException e) {
			e.printStackTrace();
		}
		type2id = t2id;
		id2type = id2t;
	}

	private synchronized void loadEntityTypes() {
		if(entity2types != null)
			return;
		TIntObjectHashMap<int[]> e2t = new TIntObjectHashMap<int[]>();
		try {
			System.out.println("Loading entity-types...");
			for(String line : Utils.getContent(entityTypesPath)) {
				String [] fields = line.split("\t");
				int entityId = parseId(fields[0]);
				if(entityId == 0 || fields.length < 2)
					continue;
				int [] typeIds = new int[fields.length - 1];
				int n = 0;
				for(int i = 1; i < fields.length; i++) {
					int typeId = parseId(fields[i]);
					if(typeId != 0)
						typeIds[n++] = typeId;
				}
				if(n > 0)
					e2t.put(entityId, Arrays.copyOf(typeIds, n));
			}
			System.out.println("Entity-types loaded!");
		} catch(IOException e) {
			e.printStackTrace();
		}
		entity2types = e2t;
	}

	private synchronized void loadEntityNETypes() {
		if(entity2netype != null)
			return;
		TIntIntHashMap e2ne = new TIntIntHashMap();
		try {
			System.out.println("Loading entity-neTypes...");
			for(String line : Utils.getContent(entityNETypesPath)) {
				String [] fields = line.split("\t");
				if(fields.length < 2)
					continue;
				int entityId = parseId(fields[0]);
				int neType = parseId(fields[1]);
				if(entityId != 0 && neType != 0)
					e2ne.put(entityId, neType);
			}
			System.out.println("Entity-neTypes loaded!");
		} catch(IOException e) {
			e.printStackTrace();
		}
		entity2netype = e2ne;
	}

	// 0 for anything that is not a number
	private static int parseId(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	public String getTypeFromId(int id) {
		if(id2type == null)
			loadTypeDictionary();
		return id2type.get(id);
	}

	public int getIdForType(String type) {
		if(type == null)
			return 0;
		if(type2id == null)
			loadTypeDictionary();
		return type2id.get(type.trim().toUpperCase());
	}

	public boolean isNamedEntity(String entity) {
		int entityId = getIdForEntity(entity);
		if(entityId == 0)
			return false;
		if(entity2netype == null)
			loadEntityNETypes();
		int neType = entity2netype.get(entityId);
		return neType >= 1 && neType <= 4;
	}

	public int[] getTypeIdsFromEntityId(int entityId) {
		if(entity2types == null)
			loadEntityTypes();
		return entity2types.get(entityId);
	}

	public String getEntityFromId(int id) {
		if(id2entity == null)
			loadEntityDictionary();
		return id2entity.get(id);
	}

	public int getIdForEntity(String entity) {
		if(entity == null)
			return 0;
		if(entity2id == null)
			loadEntityDictionary();
		return entity2id.get(entity);
	}

	public int[] getAllEntities() {
		if(id2entity == null)
			loadEntityDictionary();
		int [] ids = id2entity.keys();
		Arrays.sort(ids);
		return ids;
	}
}
