package inform.agent.schemes;

import inform.adt.DateTime;
import inform.agent.Core;
import inform.agent.Request;

import java.util.Date;

/**
* Команда на модификацию существующего объекта.
* */
class ModifyObjectCommand extends ModificationCommand {
	
	/**
	 * Copies the client's descriptor onto the locked object. Geometry, LRS geometry, revision,
	 * modification time, user and caption are always overwritten. Params, parent, layer and order
	 * are copied only when their changed flag is set.
	 */
	@Override
	public void run(Scheme scheme, Request request)
	throws ObjectChangedException, NoSuchObjectException {
		SchemeObject subjDesc = getSubjectDescriptor();
		SchemeObject so = getLockedObject();
		
		assert(so != null);
		
		so.setGeometry(subjDesc.getGeometry());
		so.setGeometryLrs(subjDesc.getGeometryLrs());
		
		if (subjDesc.isContentChanged())
		{
			//TODO: do the deep copy of params
			so.setParams(subjDesc.getParams());
		}
		
		
		if (subjDesc.isParentChanged())
		{
			//TODO: check, if parent exists
			so.setParentID(subjDesc.getParentID());
		}
		
		if (subjDesc.isLayerChanged())
		{
			//TODO: check, if target layer exists 
			so.setLayerID(subjDesc.getLayerID());
		}
		
		if (subjDesc.isOrderChanged())
		{
			so.setOrder(subjDesc.getOrder());
		}
		
		if (subjDesc.isAclChanged())
		{
			//TODO: somehow check, WHO can set up
		}
		
		so.setRevision(getSessionSchemeRevision());
		so.setLastModTime(DateTime.fromUnixTime(new Date().getTime()));
		so.setLastModUser(request.getUserID());
		so.setCaption(subjDesc.getCaption());
		
		so.BGChanged=true;
	}

	/**
	 * Allowed only when the locked object exists and its revision equals the revision in the
	 * client's descriptor. Both revisions are logged on a mismatch.
	 */
	@Override
	boolean isModificationAllowed(Scheme scheme) {
		// TODO: add ACL check
		
		SchemeObject so = getLockedObject();
		boolean allowed = so != null;
		
		if (!allowed)
		{
			Core.logger.debug("Denial reason: object doesn't exist");
			return false;
		}
		
		allowed = allowed && so.getRevision() == getSubjectDescriptor().getRevision();
		
		if (!allowed)
		{
			Core.logger.debug("Denial reason: revisions mismatch, server {}, client {}",
					so.getRevision(), getSubjectDescriptor().getRevision());
		}
		
		return allowed;
	}

}
