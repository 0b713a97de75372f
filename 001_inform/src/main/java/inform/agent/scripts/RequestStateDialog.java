/*
 * Gives scripts control over a request progress dialog. Each setter stores its value in the
 * current Task and forwards it to the ServerSideHost. Tasks form a stack through parent links.
 * enter pushes a blank Task and notifies the host; leave notifies the host and pops back to the
 * outer Task, so nested work can show its own caption, text and progress. setProgressRange makes
 * the bar visible and sets its base before next is used.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class RequestStateDialog extends SmartScriptableObject {
	/**
	 * One level of the dialog stack; a null parent marks the root, which leave refuses to pop.
	 */
	private static class Task {
		private final Task parent;
		private String caption;
		private String text;
		private int pos;
		private String instruction;

		public Task(Task parent) {
			this.parent = parent;
		}
	}

	private ServerSideHost ssHost;
	private Task task = new Task(null);

	public RequestStateDialog(ServerSideHost ssHost) {
		this.ssHost = ssHost;
	}

	@Override
	public String getClassName() {
		return "RequestStateDialog";
	}

	@PropertyTag
	public String getCaption() {
		return task.caption;
	}

	public void setCaption(String caption) throws Exception {
		task.caption = caption;
		ssHost.putRequestStateCaption(caption);
	}

	@PropertyTag
	public String getText() {
		return task.text;
	}

	public void setText(String text) throws Exception {
		task.text = text;
		ssHost.putRequestStateText(text);
	}

	@PropertyTag
	public String getInstruction() {
		return task.instruction;
	}

	public void setInstruction(String instruction) throws Exception {
		task.instruction = instruction;
		ssHost.putRequestStateInstruction(instruction);
	}

	@PropertyTag
	public int getPosition() {
		return task.pos;
	}

	public void setPosition(int pos) throws Exception {
		task.pos = pos;
		ssHost.putRequestStateProgressPosition(pos);
	}

	@FunctionTag
	public void setProgressRange(int min, int max) throws Exception {
		// Position restarts at min; for example, range 5..10 followed by two next calls sends
		// position 7.
		task.pos = min;
		ssHost.putRequestStateProgressVisible(true);
		ssHost.putRequestStateProgressMin(min);
		ssHost.putRequestStateProgressMax(max);
		ssHost.putRequestStateProgressPosition(task.pos);
	}

	@FunctionTag
	public void next() throws Exception {
		// Pre-increment sends the new value; it is not clamped to max.
		ssHost.putRequestStateProgressPosition(++task.pos);
	}

	/**
	 * Static varargs form so scripts may pass any number of arguments; each is converted with
	 * ValueCaster and joined by single spaces, and the host is reached by casting thisObj.
	 */
	@FunctionTag
	public static void writeLog(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		StringBuilder buffer = new StringBuilder();
		boolean spaceNeed = false;
		for (Object o : args) {
			if (spaceNeed) {
				buffer.append(' ');
			}
			spaceNeed = true;
			buffer.append(ValueCaster.toString(o));
		}
		((RequestStateDialog) thisObj).ssHost.putRequestStateLog(buffer.toString());
	}

	@FunctionTag
	public void enter() throws Exception {
		// The new task starts with null caption, text and instruction and position 0, while the
		// parent keeps the outer values for leave.
		task = new Task(task);
		ssHost.putRequestStateEnter();
	}

	@FunctionTag
	public void leave() throws Exception {
		// The root is never popped, so enter and leave calls must balance.
		if (task.parent == null) {
			throw new IllegalStateException("requestState stack is empty");
		}

		ssHost.putRequestStateLeave();
		task = task.parent;
	}

	@PropertyTag
	public boolean getIsCancelled() {
		return ssHost.isCancelled();
	}
}
