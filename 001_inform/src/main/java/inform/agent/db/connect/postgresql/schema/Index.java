package inform.agent.db.connect.postgresql.schema;

import inform.adt.Strings;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.schema.DbIndex;

/** 
  Индекс таблицы PostgreSQL: с методом доступа и условием частичного индекса.
 */
class Index extends DbIndex {
	
	private final String condition;
	private final IndexDescriptor.Method method;
	
	Index(String name, Table table, boolean unique, String condition, IndexDescriptor.Method method){
		super(name, table, unique);
		// A blank condition is stored as null, so equals only has to test for null.
		this.condition = Strings.isVoid(condition) ? null : condition;
		this.method = method;
	}
	
	/**
	 * Besides the columns, the access method has to match; the default method of the descriptor
	 * is btree, and a geometry index without one is gist.
	 */
	@Override
	public boolean equals(IndexDescriptor id){
		if(!super.equals(id)) return false;
		IndexDescriptor.Method wanted = id.getMethod();
		// A geometry descriptor with DEFAULT wants GiST, so an existing btree index on a geometry
		// does not match it.
		if(wanted == IndexDescriptor.Method.DEFAULT) wanted = id.isSDOType() ? IndexDescriptor.Method.GiST : IndexDescriptor.Method.BTREE;
		// A stored DEFAULT counts as btree.
		IndexDescriptor.Method actual = method == IndexDescriptor.Method.DEFAULT ? IndexDescriptor.Method.BTREE : method;
		if(wanted != actual) return false;
		// A partial index differs from a full one; the texts themselves are normalized by the
		// server, so only the presence of a condition is compared.
		return (condition == null) == Strings.isVoid(id.getCondition());
	}
}
