/*
 * Enumerates the kinds of query tree node, each with a fixed integer id and each able to build its
 * own node through create(query, parentNode). fromInt turns a stored id back into a constant
 * through kindMap, and toInt gives the id back, so stored ids and these constants must stay in
 * step.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.ArrayMap;

public enum QueryNodeKind {
	ERROR(0){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			// ERROR and ROOT build no node here, so create returns null for them.
			return null;
		}},
	ROOT(1){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			return null;
		}},
	UNION_ROOT(2){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			// A union root must hang off a RootQueryNode; any other parent, including null, fails
			// with IllegalStateException before the cast.
			if (!(parentNode instanceof RootQueryNode)) throw new IllegalStateException();
			return new UnionQueryNode(query, (RootQueryNode)parentNode);
		}},
	FOLDER(3){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			return new FolderQueryNode(query, parentNode, false);
		}},
	SUBJECT_FOLDER(4){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			return new QuerySubjectsNode(query, parentNode);
		}},
	TABLE(5){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			return new QueryNode(query, parentNode);
		}},
	QUERY(6){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			// QUERY, SEARCH and SUBJECT_SOURCE all produce a DataQueryNode, so nodes of these
			// three kinds share one class.
			return new DataQueryNode(query, parentNode);
		}},
	SEARCH(7){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			return new DataQueryNode(query, parentNode);
		}},
	DIRECTORY(8){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			return new DirectoryQueryNode(query, parentNode);
		}},
	SUBJECT_SOURCE(9){
		public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
			return new DataQueryNode(query, parentNode);
		}};

	private QueryNodeKind(int value) {
		this.typeId=value;
	}

	public int toInt() {
		return typeId;
	}

	private final int typeId;

	public static QueryNodeKind fromInt(int typeId) {
		return kindMap.get(typeId);
	}

	static final ArrayMap<QueryNodeKind> kindMap = new ArrayMap<QueryNodeKind>(QueryNodeKind.values());
	
	public GenericQueryNode create(Query query, GenericQueryNode parentNode) {
		return null;
	}
}
