package inform.agent.web.data;

import inform.agent.scripts.Dataset;

import java.util.ArrayList;

/**
 * The datasets a control (with its children) is bound to. They are moved together: a step moves
 * each of them to its next record, and the enumeration goes on while any of them has one.
 */
public class Datamodel {

	/**
	 * Keeps the order of add; duplicates are found by contains (equals).
	 */
	private final ArrayList<Dataset> datasets = new ArrayList<Dataset>();

	/** Adds the dataset once; null is ignored. */
	public void add(Dataset dataset) {
		if (dataset != null && !datasets.contains(dataset))
			datasets.add(dataset);
	}

	/**
	 * Puts every dataset on a record: one not selected yet is selected, one without a current
	 * record moves to its first.
	 */
	public void first() throws Exception {
		for (Dataset d : datasets) {
			if (!d.isSelected())
				d.executeSelect();
			if (!d.isCurrentRowAvailable())
				d.next();
		}
	}

	/**
	 * Selects the datasets anew and calls the callback for each step over their records.
	 */
	public void enumerate(DatamodelCallback callback) throws Exception {
		// Unlike first(), every dataset is selected again, so the enumeration starts from the
		// beginning.
		for (Dataset d : datasets)
			d.executeSelect();
		while (step())
			callback.datamodelStep();
	}

	/**
	 * Every dataset is advanced on each step, with no early exit, so they move together. Datasets
	 * of 3 and 5 records give 5 steps. With no datasets the callback is never called.
	 */
	private boolean step() throws Exception {
		boolean any = false;
		for (Dataset d : datasets)
			if (d.next())
				any = true;
		return any;
	}
}
