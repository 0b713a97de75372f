/*
 * Maps a node id to its counterpart, which Node.replaceDependencies uses to remap node references
 * in content.
 */
package inform.agent.mtd.nodes;

public interface Correlations {
	double getCorrelation(double id);
}
