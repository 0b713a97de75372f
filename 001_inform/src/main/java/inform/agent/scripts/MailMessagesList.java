/*
 * Exposes a list of MailMessage objects to scripts as an indexable object with a read-only count
 * property. Index reads come from the backing ArrayList, and setMsgs replaces that whole list.
 */
package inform.agent.scripts;

import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailMessagesList extends ScriptableObject {
    
    /**
     * Список свойств доступных для чтения
     */
    private static final String[] jsRProperties = {
        "count"
    };
    
    MailMessagesList(){
        for (String propertyName : jsRProperties) {
            defineProperty(propertyName, MailMessagesList.class,
                    ScriptableObject.READONLY);
        }
        
    }
    
    ArrayList<MailMessage> msgs = new ArrayList<>();

    @Override
    public String getClassName() {
        return "MailMessagesList";
    }

    /**
     * An index inside the list returns that message; larger indices fall back to properties stored
     * on the scriptable object itself.
     */
    @Override
    public Object get(int index, Scriptable start) {
        if(index < msgs.size()){
            return msgs.get(index);
        }
        return super.get(index, start);
    }

    public ArrayList<MailMessage> getMsgs() {
        return msgs;
    }

    public void setMsgs(ArrayList<MailMessage> msgs) {
        this.msgs = msgs;
    }
    
    public int getCount(){
        return msgs.size();
    }
}
