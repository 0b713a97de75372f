/*
 * Adds a new object to a scheme in two phases. First, lockObject registers the client's descriptor
 * as an unlinked object marked with revision -1, or revives a deleted object with the same ID.
 * Then isModificationAllowed accepts only a locked object that still carries that -1 marker.
 * Finally, run links the object last in the scheme and stamps it with the session revision, the
 * current time and the requesting user.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Request;

import java.util.Date;

class AddObjectCommand extends ModificationCommand {

    @Override
    public void run(Scheme scheme, Request request) throws InformException {
        SchemeObject so = getLockedObject();
        assert(so != null);
        so.setAdded(true);
        Core.logger.debug("Placing {} last because client did not specified position.", so.toString());
        scheme.placeLast(so);
        so.setRevision(getSessionSchemeRevision());
        so.setLastModTime(DateTime.fromUnixTime(new Date().getTime()));
        so.setLastModUser(request.getUserID());
    }

    @Override
    boolean isModificationAllowed(Scheme scheme) {
        // Check if there is no conflict from other sessions:
        SchemeObject so = getLockedObject();
        boolean allowed = so != null;
        if (!allowed) {
            Core.logger.debug("Denial reason: object doesn't exist");
            return false;
        }
        allowed = allowed && (so.getRevision() == -1);
        if (!allowed)
            Core.logger.debug("Denial reason: revisions mismatch, server {}, client {}", so.getRevision(), -1);
        return allowed;
    }

    @Override
    public void lockObject(Scheme scheme, long handle) throws InterruptedException {
        if (getLockedObject() == null) {
            SchemeObject so = getSubjectDescriptor();
            // Revision -1 marks the object as never committed, and isModificationAllowed checks
            // for exactly this value.
            so.setRevision(-1);
            so.lock(handle);
            try {
                try {
                    scheme.placeUnlinked(so); // Now this instance is registered in scheme.
                } catch (ObjectExistsException ex) {
                    // An object with the same ID is already registered: if it was deleted,
                    // treat it as completely new again - revision = -1, deleted = false.
                    Core.logger.error(null, ex);
                    // The descriptor was not registered, so the object already in the scheme is
                    // used instead; a live object that is not deleted keeps its current revision
                    // and is not reset here.
                    so = scheme.getObjectSilent(getSubjectDescriptor().getType(), getSubjectDescriptor().getID());
                    if (so != null && so.isDeleted()) {
                        so.setRevision(-1);
                        so.setDeleted(false);
                    }
                }
                super.lockObject(scheme, handle);
            } finally {
                try {
                    // The descriptor's lock is released whether registration succeeded, hit an
                    // existing object, or threw.
                    getSubjectDescriptor().unlock(handle);
                } catch (Throwable ex) {
                    Core.logger.error(null, ex);
                }
            }
        }
    }
    
    
}
