/*
 * Holds sheet protection settings (an enabled flag, option bits and a password) as a scriptable
 * object that can be copied, loaded from a tagged stream and written back to one.
 */
package inform.agent.web.reports.controls;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class SheetProtection extends SmartScriptableObject {

	  public static final int TAG_WEB_PROTECTION_OPTIONS = 1;
	  public static final int TAG_WEB_PROTECTION_PASSWORD = 2;	
	  
	  public SheetProtection(Scriptable parentScope) {
		  setParentScope(parentScope);
	  }
	  
	  public void assign(SheetProtection p) {
		  enabled = p.enabled;
		  options = p.options;
		  password = p.password;
	  }
	  
	  /**
	   * Reading either tag marks protection as enabled, so a stream with neither tag leaves
	   * enabled as it was.
	   */
	  public void load(TaggedReader in) throws IOException {
	    while (in.next()) {
	      switch (in.getCurrentTag()) {
	      case TAG_WEB_PROTECTION_OPTIONS:
	        enabled = true;
	        options = in.getShort();
	        break;
	      case TAG_WEB_PROTECTION_PASSWORD:
	        enabled = true;
	        password = in.getAnsi();
	        break;
	      }
	    }
	  }

	  public void store(TaggedWriter out) throws IOException {
	    // Options are written as 16 bits, so only their low 16 bits are kept.
	    out.putInt16(TAG_WEB_PROTECTION_OPTIONS, (short)options);
	    out.putAnsi(TAG_WEB_PROTECTION_PASSWORD, password);
	  }

	  
	  /**
	   * Writes nothing when disabled. Otherwise the options and password are written into a
	   * separate buffer, then an empty entry under the given tag is written, followed by a raw
	   * entry holding that buffer.
	   */
	  public void storeAs(int tag, TaggedWriter out) throws IOException {
	    if (!enabled) {
	      return;
	    }
	    ByteArrayOutputStream data = new ByteArrayOutputStream();
	    TaggedWriter writer = new TaggedWriter(data);
	    store(writer);
	    out.putEmpty(tag);
	    // The flush is needed so that all of store's output is in the buffer before it is copied
	    // out.
	    writer.flush();
	    out.putRaw(202, data.internalBuffer(), data.size());
	  }
	  
	  @PropertyTag
	  public boolean getEnabled() {
	    return enabled;
	  }
	  
	  public void setEnabled(boolean enabled) {
	    this.enabled = enabled;
	  }	  
	  
	  @PropertyTag
	  public int getOptions() {
	    return options;
	  }
	  
	  public void setOptions(int options) {
	    this.options = options;
	  }
	  
	  @PropertyTag
	  public String getPassword() {
	    return password;
	  }
	  
	  public void setPassword(String password) {
	    this.password = password;
	  }
	  
	  private boolean enabled = false;
	  private int options = 0;
	  private String password = "";	  
}
