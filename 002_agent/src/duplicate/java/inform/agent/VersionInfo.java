package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.TagVersionInfo;
import inform.agent.db.sql.ParserStringReader;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Tagged version info. String representation contains dots to separate
 * version components. See documentation on <code>TagVersionInfo</code> for
 * details. Version can also contain channel meta-info and update info.
 */
public final class VersionInfo extends TagVersionInfo {
    
    /**
     * Default constructor.
     */
    public VersionInfo() {  
    }
    
    /**
     * Copy constructor.
     * @param v a VersionInfo object
     */
    public VersionInfo(VersionInfo v) {
        // The base part is copied through its packed numeric form. Channel and update are fields
        // of this class, so they are copied separately.
        super(v.toNumber());
        channel = v.channel;
        update = v.update;
    }
    
    /**
     * Creates a new VersionInfo object with specified major, minor and release values.
     * Channel and update values will be set to defaults.
     *  
     * @param major a major component of new version
     * @param minor a minor component of new version
     * @param release a release component of new version
     */
    public VersionInfo(final long major, final long minor, final long release) {
        super(major, minor, release);
    }
        
    /**
     * Copies version info, channel and update from the specified source.
     *  
     * @param v  a source with version data
     */
    public void assign(VersionInfo v) {
        super.assign(v);
        channel = v.channel;
        update = v.update;
    }    
    
    /**
     * Clears version info. Comprises major, minor and release components as well as
     * metadata properties.
     */
    @Override
    public void clear() {
        super.clear();
        // Clearing restores the same channel and update that a new instance starts with.
        channel = ProductInfo.DEFAULT_CHANNEL;
        update = 0;
    }   
    
    /**
     * Gets a version channel metadata. 
     * 
     * @return a version channel
     */
    public String getChannel()
    {
        return channel;
    }
    
    /**
     * Sets the version channel metadata. 
     * 
     * @param c   a version channel
     */
    public void setChannel(final String c)
    {
        channel = c;
    }
    
    /**
     * Gets a version update. 
     * 
     * @return a version update
     */
    public int getUpdate()
    {
        return update;
    }
    
    /**
     * Sets the version update metadata. 
     * 
     * @param  upd a version update
     */
    public void setUpdate(int upd)
    {
        update = upd;
    }
    
    
    /**
     * An auxiliary data structure for <code>parse</code> methods that holds
     * parsed version info.
     * 
     * Can contain 3 number components, channel meta-info and update number
     */
    public static class VersionComponents {
        /**
         * Number components: major, minor and release
         */
        public final int numbers[];
        
        /**
         * The number of <code>numbers</code> components that has been set.
         */
        public int numberCount = 0;
        
        /**
         * A version channel - alpha, beta, RC, etc.
         */
        public String channel;
           
        /**
         * A version update
         */
        public int update;

        /**
         * Creates version components container.
         * 
         * @param major A default major component value
         * @param minor A default minor component value
         * @param newRelease A default release component value
         * @param channel A default version channel value
         * @param update A default version update value
         */
        public VersionComponents(int major, int minor, int newRelease, String channel, int update) {
            numbers = new int [] { major, minor, newRelease };
            this.channel = channel;
            this.update = update;
        }
    }
    
    /**
     * Parses version string. 
     * 
     * @param v            a version
     * @param vc           a version components reference
     * @param fullParse a flag that indicates if the update number should be parsed
     *                     regardless of the number components found
     * @throws IOException if parse fails
     */
    public static void parseVersionString(final String v, final VersionComponents vc, boolean fullParse) throws IOException {
        // A null or empty string leaves vc untouched, so the defaults it was built with stand.
        if (Strings.isVoid( v )) {
            return;
        }

        // Dots and hyphens become spaces so that StreamTokenizer reads each component as its own
        // number. Left in place, "1.2.3" would tokenize as 1.2 and .3, and a hyphen would act as a
        // minus sign.
        final String str = v.replace('.', ' ')
                .replace('-', ' ');
        // Lowercasing lets the a-z word range also cover upper-case channel names.
        final ParserStringReader stringReader = new ParserStringReader(str.toLowerCase());
        final StreamTokenizer parser = new StreamTokenizer(stringReader);   
        parser.parseNumbers();   
        parser.wordChars('a', 'z');
        String channel = null;
        int token = 0;
        while(token != StreamTokenizer.TT_EOF){
            token = parser.nextToken();
            // Components beyond the third are ignored.
            if (token == StreamTokenizer.TT_NUMBER && vc.numberCount < vc.numbers.length) {
                vc.numbers[vc.numberCount] = (int) parser.nval;
                ++vc.numberCount;
            } else if (token == StreamTokenizer.TT_WORD) {
                int l;
                // A word starts with a letter and may continue with digits, e.g. "rc2". Its
                // leading letters become the channel and the rest becomes the update.
                for (l = 0; l < parser.sval.length(); ++l) {
                    final char c = parser.sval.charAt(l);
                    if ( 'a' <= c && c <= 'z' ) {
                        continue;
                    }
                    
                    break;
                }
                
                channel = parser.sval.substring(0, l);
                // Without a full parse, the update is read only after three numbers, or after two
                // numbers whose first is above 5. Otherwise only the channel is kept. E.g.
                // "5.1rc2" gives channel "rc" and leaves the update unchanged, while "6.1rc2" also
                // sets update 2.
                if (!fullParse && (vc.numberCount != 2 || vc.numbers[0] <= 5) && vc.numberCount != 3) {
                    break;
                }

                final String u = parser.sval.substring(l);
                if (!Strings.isVoid(u)) {
                    try {
                        // A remainder that is not a plain integer, such as "2b" from "rc2b", is
                        // logged and leaves the update unchanged.
                        vc.update = Integer.parseInt(u);
                    } catch (Throwable e) {
                        Core.logger.error( null, e );
                    }
                }
                // Only the first word is used, and nothing after it is read.
                break;
            }
        }
           
        // With no word found, the channel in vc keeps its default.
        if (!Strings.isVoid(channel)) {
            vc.channel = channel;
        } 
    }
    
    /**
     * Sets version of this object to <code>v</code>. If version is invalid
     * return <code>false</code>

     * @param v            a version
     * @param productInfo additional product info used to parse product defined channel names
     * @return was this parse successful or not
     * @throws IOException if parse failed
     */
    public boolean parse(String v, final ProductInfo productInfo) throws IOException
    {
        final String channel;
        if (productInfo == null) {            
            channel = ProductInfo.DEFAULT_CHANNEL;
            // Without product info, everything before the first digit is dropped, e.g. "v5.1.3"
            // becomes "5.1.3". A string with no digit is kept whole. In both branches v must not
            // be null.
            for (int index = 0; index < v.length(); ++index) {
                final char c = v.charAt(index);
                if ('0' <= c && c <= '9') {
                    v = v.substring(index);
                    break;
                }
            }        
        } else {
            channel = productInfo.channel();
            final String prefix = productInfo.prefix();
            final String suffix = productInfo.suffix();
            // Prefix and suffix are removed only when both are present; otherwise the string is
            // parsed as is.
            if (v.startsWith(prefix) && v.endsWith(suffix)) {
                v = v.substring(prefix.length(), v.length() - suffix.length());
            }
        } 
        
        if (Strings.isVoid(v)) {
            return false;
        }
        
        final VersionComponents vc = new VersionComponents(0, 0, 0, channel, 0);        
        parseVersionString(v, vc, productInfo == null);  
        
        // Two numbers are read as major and release with minor 0, e.g. "7.3" becomes 7.0.3. On a
        // false return this object is left unchanged.
        if (vc.numberCount == 3) {
            set(vc.numbers[0], vc.numbers[1], vc.numbers[2]);
        } else if (vc.numberCount == 2) {
            set(vc.numbers[0], 0, vc.numbers[1]);
        } else {
            return false; 
        }
        
        this.channel = vc.channel; 
        update = vc.update;
        
        return true;
    }
    
    /**
     * Parse string <code>v</code> for version range. During the parse, data of the
     * specified <code>minChannel</code>, major, minor, release arguments is used to
     * restore omitted parts and handle special cases. Always returns valid object even
     * if the parse failed.  
     * 
     * 
     * @param v          a version
     * @param major      a minimum major component
     * @param minor      a minimum minor component
     * @param release    a minimum release component
     * @param minChannel the minimum channel
     * @param minUpdate  the minimum update number
     * @return additional info for the range
     * @throws IOException if parse failed
     */
    public static VersionInfo parseRange(final String v, final int major, final int minor, final int release, final String minChannel, final int minUpdate ) throws IOException
    {                       
        final VersionComponents vc = new VersionComponents(major, minor, release, minChannel, minUpdate);       
        parseVersionString(v, vc, true);
             
        final VersionInfo version = new VersionInfo();
        // Missing components keep the minimum values given as arguments. A null or empty v yields
        // the minimum version itself, with minChannel and minUpdate.
        if (vc.numberCount == 2) {
            if (vc.numbers[0] == 5) {
                //two numbers starting with 5 are read as major and minor
                version.set(vc.numbers[0], vc.numbers[1], release);
            } else {
                // Any other two numbers are read as major and release, e.g. "7.3" with a minimum
                // minor of 2 gives 7.2.3.
                version.set(vc.numbers[0], minor, vc.numbers[1]);
            }
        } else {
            version.set(vc.numbers[0], vc.numbers[1], vc.numbers[2]);
        }
        
        version.channel = vc.channel;
        version.update = vc.update;
        
        return version; 
    }
    
    /**
     * Returns a string representation of the version info including metadata.
     * 
     * @return a string representation of the VersionInfo object
     */
    @Override
    public String toString()
    {
        final String str = super.toString();
        // With no channel the update is not shown at all. Otherwise channel and update are
        // appended with no separator, and the update is included even when it is 0, e.g. "rc0".
        if(Strings.isVoid(channel)){
            return str;
        }
        return str+channel + update;
    }
    
    /**
     * Returns string representation of this object including metadata.
     * 
     * @param twoNumberVersionMajor passed to the base class representation
     *
     */
    @Override
    public String toString( final int twoNumberVersionMajor)
    {
        final String str = super.toString(twoNumberVersionMajor);
        if(Strings.isVoid(channel)){
            return str;
        }
        return str+channel+update;
    }

     
    /**
     * Returns <code>true</code> if this version (or its update, when versions are equal)
     * is less than the specified one.
     * 
     * @param v another version
     * @return whether this version is less than v
     */    
    public boolean lessThen(VersionInfo v) {
        // Channel is not compared; update only decides between equal packed versions.
        return version == v.version ? update < v.update : version < v.version;
    }
    
    /**
     * Compares version, channel and update with another version info.
     * 
     * @param v the version info
     * @return wether this version info is equal to another one
     */
    public boolean equals(VersionInfo v) {
        return version ==  v.version && 
               Strings.equalsEmpty(channel, v.channel) &&
               update == v.update; 
    }
    
    /**  
     * Compares two VersionInfo objects.
     * 
     * @param obj the other version
     * @return true if version parts are equal
     */
    @Override
    public boolean equals(final Object obj) {
        // Objects that are not VersionInfo fall back to the base class comparison.
        if (obj instanceof VersionInfo) {
            return equals((VersionInfo) obj);
        }
        return super.equals(obj);
    }
    
    /**
     * @return the hash code of the version info
     */  
    @Override
    public int hashCode() {
        int hash = super.hashCode();       
        // A void channel adds nothing, so null and empty channels hash alike.
        if (!Strings.isVoid(channel)) {
            hash = 41*hash + channel.hashCode();
        }
        hash = 41*hash + update;
        return hash;
    } 
        
    /**
     * A channel of this version. 
     */ 
    private String channel = ProductInfo.DEFAULT_CHANNEL;
    
    /**
     * Version update number
     */
    private int update = 0;
}
