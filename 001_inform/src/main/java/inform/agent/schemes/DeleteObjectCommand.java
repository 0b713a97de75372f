/*
 * Deletes by marking the locked subject object: run stamps it deleted and modified with the
 * session revision, current time and requesting user, while isModificationAllowed admits the
 * change only for an existing object whose stored revision equals the client's.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.agent.Core;
import inform.agent.Request;

import java.util.Date;

/**
 * Команда на удаление объекта: объект остаётся в хранилище помеченным удалённым (его строку в
 * таблице фигур убирает следующее сохранение), с ревизией сессии.
 */
class DeleteObjectCommand extends ModificationCommand {

	@Override
	public void run(Scheme scheme, Request request) throws NoSuchObjectException {
		SchemeObject so = getLockedObject();
		if (so == null)
			throw new NoSuchObjectException(getSubjectDescriptor().getType(), getSubjectDescriptor().getID());
		so.setDeleted(true);
		so.setModified(true);
		so.setRevision(getSessionSchemeRevision());
		so.setLastModTime(DateTime.fromUnixTime(new Date().getTime()));
		so.setLastModUser(request.getUserID());
	}

	@Override
	boolean isModificationAllowed(Scheme scheme) {
		SchemeObject so = getLockedObject();
		if (so == null) {
			Core.logger.debug("Denial reason: object doesn't exist");
			return false;
		}
		// Optimistic check: a client that read revision 7 cannot delete an object the server
		// already holds at revision 8.
		boolean allowed = so.getRevision() == getSubjectDescriptor().getRevision();
		if (!allowed)
			Core.logger.debug("Denial reason: revisions mismatch, server {}, client {}",
					so.getRevision(), getSubjectDescriptor().getRevision());
		return allowed;
	}

}
