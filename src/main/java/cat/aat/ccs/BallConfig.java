/*
 * Holds one ball choice: an id, a type that selects an image name from a fixed list, a weight and
 * a size.
 */
package cat.aat.ccs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class BallConfig implements Serializable{

	ArrayList<FieldConfig> balls;
	boolean newBall=false;
	
	/**
	 * Indexed by type; indices 0 and 1 hold the same standard image.
	 */
	ArrayList<String> images=new ArrayList<String>(Arrays.asList("ball_standard", "ball_standard", "ball_red", "ball_blue", "ball_blue2", "ball_green", "ball_green2", "ball_white", "ball_orange", "ball_yellow", "ball_pink", "ball_bluered", "ball_elbluew", "ball_eyellowred", "ball_eorange", "ball_ered", "ball_eredw", "ball_eblue", "ball_ebluew", "ball_eyellow", "ball_baseball", "ball_basketball", "ball_volley", "ball_tennis", "ball_pingpong", "ball_beach_blue", "ball_beach_green", "ball_beach_orange", "ball_beach_red", "ball_golden", "ball_bowling", "ball_poolw", "ball_pool1", "ball_pool2", "ball_pool3", "ball_pool4", "ball_pool5", "ball_pool6", "ball_pool7", "ball_pool8", "ball_pool9", "ball_pool10", "ball_pool11", "ball_pool12", "ball_pool13", "ball_pool14", "ball_pool15", "ball_luke"));

	int id;
	int type;  //Ball type...
	String image; //ball image
	int weight;
    int size;


	/**
	 * A type past the end of the list falls back to index 1; a negative type reaches images.get
	 * and throws.
	 */
	BallConfig(int id, int type, int weight, int size){
		this.id = id;
		this.type = type;
		if (type<images.size())
			this.image = images.get(type);
		else
			this.image = images.get(1);
		this.weight = weight;
        this.size = size;
	}
}
