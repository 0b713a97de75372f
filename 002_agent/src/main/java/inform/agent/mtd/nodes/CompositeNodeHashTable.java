/*
 * Answers node lookups from the working copy first and falls back to the source nodes, which are
 * taken from the metadata cache once when the table is constructed.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.MtdEngine;

public class CompositeNodeHashTable implements GenericNodeHashTable {

	public CompositeNodeHashTable(GenericNodeHashTable workingCopyNodes) {
		this.workingCopyNodes = workingCopyNodes;
		this.originalNodes = MtdEngine.getMtdCache().getSourceNodes();
	}

	/**
	 * Получение без поиска в исходных нодах, только в рабочей копии
	 */
	public Node getUntouched(double id) {
		// Never falls back, so a null result means the node is not in the working copy.
		return workingCopyNodes.get(id);
	}

	@Override
	public Node get(double id) {
		Node node = workingCopyNodes.get(id);
		if (node == null) {
			return originalNodes.get(id);
		}

		return node;
	}

	@Override
	public Node getByIdent(String ident) {
		Node node = workingCopyNodes.getByIdent(ident);
		if (node == null) {
			return originalNodes.getByIdent(ident);
		}

		return node;
	}

	final GenericNodeHashTable workingCopyNodes;
	final GenericNodeHashTable originalNodes;
}
