/*
 * Holds the search criteria for metatree nodes: a name pattern, allowed node types, a date range
 * with flags that choose which timestamps it applies to, and an optional slice of node ids. Each
 * has* flag records whether its criterion is active, so a matcher can skip unused checks. The
 * setters derive these flags, which makes call order matter: strict must be set before setName,
 * and setDateMask before setBeginDate and setEndDate.
 */
package inform.agent.mtd;

import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;

/**
 *     Данные на узлы
 */
public class SearchMetatreeNodeData {
	//-------------------------------------------------------------------------
	public static class Children implements DoubleHash.Entry {
		/**
		 * DoubleHash entry keyed by node id, holding the node's type and its child ids.
		 */
		public double id;
		public int type;
		public DoubleList children;

		public @Override double key() { return id; }
	}

	/**
	 * The low bits choose which timestamps the date range applies to: 1 for creation, 2 for
	 * modification, 4 for attributes. The two high bits mark that a begin or end date has been
	 * set. The begin bit is the sign bit, so a mask with it set is a negative int.
	 */
	public static final int DATE_COMPARISION_CREATION = 1;
	public static final int DATE_COMPARISION_MODIFICATION = 2;
	public static final int DATE_COMPARISION_ATTR = 4;
	public static final int DATE_MASK_BEGIN_DATE = 0x80000000;
	public static final int DATE_MASK_END_DATE = 0x40000000;

	public String name = null;
	public int[] nodeTypes = null;
	public int dateMask = 0;
	public double beginDate = 0;
	public double endDate = 0;

	public boolean strict = false;

	public boolean hasName = false;
	public boolean hasTypes = false;
	public boolean hasBeginCreationTime = false;
	public boolean hasEndCreationTime = false;
	public boolean hasBeginModifyTime = false;
	public boolean hasEndModifyTime = false;
	public boolean hasBeginAttrTime = false;
	public boolean hasEndAttrTime = false;
	public DoubleList nodeSlice = null;
	public int sliceCount = 0;
	public boolean needContent;

	//-------------------------------------------------------------------------
	public void setName( String value ) {
		// An empty or null value turns the name filter off, but the earlier name value is kept.
		// Without strict, the name is upper-cased, for example "abc" becomes "ABC".
		hasName = value != null && !value.isEmpty();
		if( hasName ) {
			name = strict ? value : value.toUpperCase();
		}
	}

	//-------------------------------------------------------------------------
	public void setNodeTypes( int[] types ) {
		hasTypes = false;
		// Null or empty input switches the type filter off and leaves the earlier array in place.
		if( types == null || types.length == 0 ) return;
		nodeTypes = types;
		hasTypes = nodeTypes != null && nodeTypes.length > 0;
	}

	//-------------------------------------------------------------------------
	public void setDateMask( int value ) {
		// Only stores the mask. The has* flags change only when setBeginDate or setEndDate runs,
		// so a later setDateMask call does not update them.
		dateMask = value;
	}

	//-------------------------------------------------------------------------
	public void setBeginDate( double value ) {
		beginDate = value;
		// When neither creation nor modification is chosen, modification is added. For example, a
		// mask of 4 (attributes only) becomes 6, which sets both hasBeginModifyTime and
		// hasBeginAttrTime.
		if( ( dateMask & ( DATE_COMPARISION_CREATION | DATE_COMPARISION_MODIFICATION ) ) == 0 ) {
			dateMask |= DATE_COMPARISION_MODIFICATION;
		}
		dateMask |= DATE_MASK_BEGIN_DATE;
		// These flags are only ever switched on here and are never cleared by any setter.
		if( ( dateMask & DATE_COMPARISION_CREATION ) != 0 ) hasBeginCreationTime = true;
		if( ( dateMask & DATE_COMPARISION_MODIFICATION ) != 0 ) hasBeginModifyTime = true;
		if( ( dateMask & DATE_COMPARISION_ATTR ) != 0 ) hasBeginAttrTime = true;
	}

	//-------------------------------------------------------------------------
	public void setEndDate( double value ) {
		endDate = value;
		if( ( dateMask & ( DATE_COMPARISION_CREATION | DATE_COMPARISION_MODIFICATION ) ) == 0 ) {
			dateMask |= DATE_COMPARISION_MODIFICATION;
		}
		dateMask |= DATE_MASK_END_DATE;
		if( ( dateMask & DATE_COMPARISION_CREATION ) != 0 ) hasEndCreationTime = true;
		if( ( dateMask & DATE_COMPARISION_MODIFICATION ) != 0 ) hasEndModifyTime = true;
		if( ( dateMask & DATE_COMPARISION_ATTR ) != 0 ) hasEndAttrTime = true;
	}

	//-------------------------------------------------------------------------
	public void setNodeSlice( DoubleList nodeSlice ) {
		// sliceCount caches the list size, so changing the list later does not update it. Null
		// gives 0.
		this.nodeSlice = nodeSlice;
		if( this.nodeSlice == null ) {
			sliceCount = 0;
		}
		else {
			sliceCount = this.nodeSlice.size();
		}
	}
}
