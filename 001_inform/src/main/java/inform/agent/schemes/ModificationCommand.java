package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Request;

/**
 * ModificationCommands represent modification instructions. Subclasses
 * correspond to each possible command represented as a message tag.
 */
public abstract class ModificationCommand {
    private SchemeObject subjectDescriptor;
    private SchemeObject resolvedObject;
    private SchemeObject precedingObject;
    private SchemeObject followingObject;
    private int revision;
    
    public ModificationCommand() {
        
    }
        
    /**
     * Factory method creates a modification command based on the tag value.
     * @param commandTag
     * @return
     * @throws UnknownModificationCommandException 
     */
    public static ModificationCommand createCommand(int commandTag) throws UnknownModificationCommandException {
        ModificationCommand command = null;
        switch(commandTag) {
            case 2:
                command = new AddObjectCommand();
                break;
            case 3:
                command = new ModifyObjectCommand();
                break;
            case 4:
                command = new DeleteObjectCommand();
                break;
            
            case 6:
                command = new StartTransactionCommand();
                break;
            case 7:
                command = new EndTransactionCommand();
                break;   
            default:
                throw new UnknownModificationCommandException(commandTag);
            
        }
        return command;
    }
    
    public abstract void run(Scheme scheme, Request request) throws InformException;
    
    /**
     * @return the subjectDescriptor
     */
    public SchemeObject getSubjectDescriptor() {
        return subjectDescriptor;
    }

    /**
     * @param subjectDescriptor the subjectDescriptor to set
     */
    public void setSubjectDescriptor(SchemeObject subjectDescriptor) {
        this.subjectDescriptor = subjectDescriptor;
    }
    
    public void setSessionSchemeRevision(int revision) {
        this.revision = revision;
    }
    /**
     * Returns the session scheme revision set for this command.
     * @return 
     */    
    public int getSessionSchemeRevision() {
        return revision;
    }
    
    public void log(String comment) {
        if(subjectDescriptor == null) {
            Core.logger.debug("{} {}", comment, getClass().getName());
        } else {
            // The comment is joined into the format string, so any "{}" in it is treated as a
            // placeholder.
            Core.logger.debug(comment+" {}, {}", getClass().getName(), getSubjectDescriptor());
        }
    }
    
    public void log() {
        log("");
    }
    
    /**
     * Checks to see if the modification is allowed
     * @param scheme
     * @return 
     */
    abstract boolean isModificationAllowed(Scheme scheme);
    
    /**
     * Returns the object resolved and locked by lockObject.
     * @return 
     */
    public SchemeObject getLockedObject() {
        return resolvedObject;        
    }
    /**
     * Returns the locked following object
     * @return 
     */
    public SchemeObject getLockedFollowingObject() {
        return followingObject;        
    }
    /**
     * Returns the locked preceding object
     * @return 
     */
    public SchemeObject getLockedPrecedingObject() {
        return precedingObject;        
    }
    /**
     * Resolves the subject object in the scheme by type and ID and locks it
     * @throws InterruptedException
     */
    public void lockObject(Scheme scheme, long handle) throws InterruptedException {
        if(resolvedObject == null)
        {
            SchemeObject so = scheme.getObjectSilent(subjectDescriptor.getType(), subjectDescriptor.getID());
            if(so != null) {
                so.lock(handle); 
                resolvedObject = so;
            }
        }
    }
    /**
     * Keeps the reference while the handle still owns the lock, as after a nested lock, so the
     * object is released only when ownership is actually given up.
     */
    public void unlockObject(Scheme scheme, long handle) {
        if(resolvedObject != null) {
            synchronized(resolvedObject) {
                resolvedObject.unlock(handle);
                if(resolvedObject.getLockOwner() != handle) {
                    resolvedObject = null;                    
                }
            }
        }
    }
}
