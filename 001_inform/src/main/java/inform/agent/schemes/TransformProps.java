package inform.agent.schemes;

/**
 * Placement of a graphic object in its parent (see SchemeEngine.GenTransform): the local point
 * (-CenterX, -CenterY) is the pivot put at the object's OrgX, OrgY; the object is scaled, skewed
 * and turned by Angle (degrees, clockwise on the y-down scheme plane) around it.
 */
public class TransformProps
{
	/**
	 * The defaults are the identity placement: pivot at the origin, no turn or skew, and scale 1.
	 */
	public double CenterX = 0;
	public double CenterY = 0;
	public double Angle = 0;
	public double ScaleX = 1;
	public double ScaleY = 1;
	public double SkewX = 0;
	public double SkewY = 0;
}
