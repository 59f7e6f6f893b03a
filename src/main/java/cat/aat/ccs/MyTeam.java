/*
 * A serializable team record holding the name, three shirts, field and ball settings.
 */
package cat.aat.ccs;

import java.io.Serializable;

public class MyTeam implements Serializable {
    public String name;

    Shirt local;
    Shirt visitante;
    Shirt matchShirt;
    FieldConfig field;
    BallConfig ball;

}
