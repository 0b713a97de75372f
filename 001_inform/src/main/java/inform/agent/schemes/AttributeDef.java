/*
 * Attribute whose shape type code is 225 instead of the inherited default.
 */
package inform.agent.schemes;

public class AttributeDef extends Attribute {

	@Override
	public int shapeType() {
		return 225;
	}

}
