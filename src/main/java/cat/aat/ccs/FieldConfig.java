package cat.aat.ccs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Field choice: id, type index into the image names, friction and size (both in hundredths).
 */
public class FieldConfig implements Serializable {

	boolean newField = false;

	/**
	 * The order matters: type indexes this list, and entry 0 is also the fallback.
	 */
	ArrayList<String> images = new ArrayList<String>(Arrays.asList("field_grass", "field_sand", "field_clay", "field_ice"));

	int id;
	int type;
	String image; // field image, "_icon" added for the small one
	int friction;
	int size;

	FieldConfig(int id, int type, int friction, int size) {
		this.id = id;
		this.type = type;
		// Types outside the list use the first image.
		if (type >= 0 && type < images.size())
			this.image = images.get(type);
		else
			this.image = images.get(0);
		this.friction = friction;
		this.size = size;
	}
}
