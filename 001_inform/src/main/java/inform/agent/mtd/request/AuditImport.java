package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.UserRole;

/**
 * Writes a pex import done by the client to the replication journal (request 108), as the agent
 * writes its own imports (PexImportProcess): operation 3, node 2. Tags and answer are those of
 * RegistrateReplication: the export id of the package as the replica id, its file name and size,
 * its readme as the note, the success and the message.
 */
public class AuditImport extends RegistrateReplication
{
	public AuditImport( RequestHeader rq )
	{
		super( rq );
	}

	/**
	 * A user who is not an administrator needs the right to upload pex files, as for the import
	 * itself.
	 */
	@Override
	protected void complete( AuditJournal.ReplicationParams params ) throws InformException
	{
		// Administrators skip this check. Other users need canUploadPex, the same right
		// GetAccountPermissions reports for them.
		if( security().role() != UserRole.ADMIN && !security().getUserInterface().canUploadPex )
		{
			double userId = getUserID();
			// The user is named both by name and by id, so the message still says who was refused
			// if the name cannot be found.
			throw new InformException( "Пользователю " + MtdEngine.tryGetUserName( userId ) + " ["
				+ NumberConverter.doubleToString( userId ) + "] запрещено загружать пекс" );
		}
		// These are set only after the right check has passed.
		params.opCode = 3;
		params.replNodeId = 2;
	}
}
