package tk.garsara;

/**
 * A knowledge-base entity: its name and id (-1 for the placeholders --NM-- and --NME--).
 */
public class Entity {

	private String name;
	private int id;

	public Entity(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Entity))
			return false;
		Entity e = (Entity) o;
		return id == e.id && name.equals(e.name);
	}

	public int hashCode() {
		return name.hashCode() * 31 + id;
	}

	public String toString() {
		return name;
	}
}
