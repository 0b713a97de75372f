/*
 * Attribute whose shape type code is 226 instead of the inherited default.
 */
package inform.agent.schemes;

public class AttributeRef extends Attribute {

	@Override
	public int shapeType() {
		return 226;
	}

}
