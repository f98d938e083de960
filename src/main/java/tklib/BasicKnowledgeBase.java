package tklib;

/**
 * Dictionary look-ups on a knowledge base of entities and their types.
 * Unknown names give id 0, unknown ids give null.
 */
public interface BasicKnowledgeBase {

	public String getTypeFromId(int id);

	public int getIdForType(String type);

	/** True when the entity has a named-entity type (PERSON, LOCATION, ORGANIZATION or MISC). */
	public boolean isNamedEntity(String entity);

	/** The type ids of an entity, or null when the entity has none. */
	public int[] getTypeIdsFromEntityId(int entityId);

	public String getEntityFromId(int id);

	public int getIdForEntity(String entity);

	/** The ids of all entities of the dictionary, in ascending order. */
	public int[] getAllEntities();
}
