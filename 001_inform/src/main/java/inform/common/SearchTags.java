/*
 * Holds integer tag codes for the parts of a search definition. The codes are split into groups,
 * and each group starts its own numbering at 1, or at 0 for the generation codes, so the same
 * number means different things in different groups and a value can only be read against the group
 * it belongs to. The constants are compile-time constants, so each class that uses them carries
 * the values it was compiled with, and changing a value means rebuilding those classes. The groups
 * cover the top-level search, optimizer options, sorting, entries, periodic arguments,
 * expressions, parameters, parameter values, fields, binds and custom fields.
 */
package inform.common;

/**
 * Holds no state and no methods, so every use is a direct reference to a constant.
 */
public class SearchTags {

  /**
   * The top-level group runs from 1 to 30 with 5 and 22 not assigned, so code that walks this
   * group cannot assume the numbers are consecutive.
   */
  public static final int TAG_FS_ROOT_TABLE = 1;
  public static final int TAG_FS_TABLES = 2;
  public static final int TAG_FS_FILTER = 3;
  public static final int TAG_FS_PARAMS = 4;
  public static final int TAG_FS_FIELDS = 6;
  public static final int TAG_FS_HAVING = 7;
  public static final int TAG_FS_EXP_DISIGN = 8;
  public static final int TAG_FS_DISTINCT = 9;
  public static final int TAG_FS_SUBQUERY = 10;
  public static final int TAG_FS_SUBFINDS = 11;
  public static final int TAG_FS_CONNECTBY = 12;
  public static final int TAG_FS_STARTWITH = 13;
  public static final int TAG_FS_DENDRITIC = 14;
  public static final int TAG_FS_FIND_KIND = 15;
  public static final int TAG_FS_STORED_PROC_NAME = 16;
  public static final int TAG_FS_FIND_NODE_ID = 17;
  public static final int TAG_FS_ORDER_SIBLINGS = 18;
  public static final int TAG_FS_FETCH_LIMIT = 19;
  public static final int TAG_FS_SORTING = 20;
  public static final int TAG_FS_EXCLUDE_METHOD = 21;
  public static final int TAG_FS_INLINE_PARAMS = 23;
  public static final int TAG_FS_RESULT_FIELDS = 24;
  public static final int TAG_FS_SQL_OPTIMIZER = 25;
  public static final int TAG_FS_DONT_CONVERT_FIELD_EXPR_ARGS = 26;
  public static final int TAG_FS_GENERATION_TYPE = 27;
  public static final int TAG_FS_JAVASCRIPT = 28;
  public static final int TAG_FS_JAVASCRIPT_TEXT = 29;
  public static final int TAG_FS_ON_INITIALIZE = 30;

  /**
   * These are not tags but three codes, 0 to 2, with 0 as the default. Their 1 and 2 equal
   * TAG_FS_ROOT_TABLE and TAG_FS_TABLES, so they must not be read as top-level tags.
   */
  public static final int SEARCH_GENERATION_DEFAULT = 0;
  public static final int SEARCH_GENERATION_CPP = 1;
  public static final int SEARCH_GENERATION_JAVA = 2;

  /**
   * These four codes number from 1 again and share values with the top-level group; for example
   * TAG_FS_SO_ORACLE_HINT and TAG_FS_FILTER are both 3.
   */
  public static final int TAG_FS_SO_ORACLE_OPTIMIZERINDEXCACHING = 1;
  public static final int TAG_FS_SO_ORACLE_OPTIMIZERINDEXCOSTADJ = 2;
  public static final int TAG_FS_SO_ORACLE_HINT = 3;
  public static final int TAG_FS_SO_ORACLE_LEADING = 4;

  /**
   * The sorting codes 1 to 3 restart the count, so TAG_FS_SORTING_ASCENDING has the same value, 3,
   * as TAG_FS_FILTER and TAG_FS_SO_ORACLE_HINT.
   */
  public static final int TAG_FS_SORTING_ENTRY_ID = 1;
  public static final int TAG_FS_SORTING_FIELD_ID = 2;
  public static final int TAG_FS_SORTING_ASCENDING = 3;

  /**
   * The entry group runs from 1 to 18 without gaps once the two optimizer codes below are set
   * aside.
   */
  public static final int TAG_FS_ENTRY_HEADER = 1;
  public static final int TAG_FS_ENTRY_END = 2;
  public static final int TAG_FS_LINK_TYPE = 3;
  public static final int TAG_FS_ENTRY_NAME = 4;
  public static final int TAG_FS_CHILD_BEGIN = 5;
  public static final int TAG_FS_CHILD_END = 6;
  public static final int TAG_FS_DIR_REF_FIELD = 7;
  public static final int TAG_FS_EXTERNL_CONNECTION = 8;
  public static final int TAG_FS_SEARCH_PARAMS = 9;
  public static final int TAG_FS_SEARCH_FLD_BINDS = 10;
  public static final int TAG_FS_INCLUDE_ALWAYS = 11;
  public static final int TAG_FS_PERIODIC_BIND = 12;
  public static final int TAG_FS_VISIBLE_FIELDS = 13;
  public static final int TAG_FS_HIDE_UNUSED_FIELDS = 14;
  public static final int TAG_FS_IGNORE_UNVISIBLE_FIELDS = 15;
  public static final int TAG_FS_EXCLUDE_PERIODIC_DATA = 16;
  public static final int TAG_FS_ENTRY_OPTIMIZER = 17;
  /**
   * These two codes restart at 1 inside the entry group, so they equal TAG_FS_ENTRY_HEADER and
   * TAG_FS_ENTRY_END, and only the surrounding context, not the value, can tell them apart.
   */
  public static final int TAG_FS_ENTRY_OPTIMIZER_ORACLE_JOINT_TYPE = 1;
  public static final int TAG_FS_ENTRY_OPTIMIZER_ORACLE_INDEX = 2;
  /**
   * This code continues the entry count after TAG_FS_ENTRY_OPTIMIZER at 17, past the two nested
   * codes above.
   */
  public static final int TAG_FS_USE_CTE = 18;

  public static final int TAG_PERIODIC_ARG_FIELD = 1;
  public static final int TAG_PERIODIC_ARG_VALUE = 2;

  /**
   * The same value kinds get different numbers in each group. An int is 3 here, 10 for parameters
   * and fields, 3 for parameter values and 7 for binds, and null is 7 here, 14, 2 and 11, so a
   * kind code cannot be carried from one group to another.
   */
  public static final int TAG_FS_EXPRESSION_HEADER = 1;
  public static final int TAG_FS_OPERAND_FIELD = 2;
  public static final int TAG_FS_OPERAND_VALUE_INT = 3;
  public static final int TAG_FS_OPERAND_VALUE_DOUBLE = 4;
  public static final int TAG_FS_OPERAND_VALUE_STRING = 5;
  public static final int TAG_FS_OPERAND_VALUE_DATATIME = 6;
  public static final int TAG_FS_OPERAND_VALUE_NULL = 7;
  public static final int TAG_FS_OPERAND_PARAM = 8;
  public static final int TAG_FS_OPERAND_ROW_ID = 9;
  public static final int TAG_FS_OPERAND_FIELD_PRIOR = 10;
  public static final int TAG_FS_OPERAND_RIGHT_EXPRESSION = 11;
  public static final int TAG_FS_EXPRESSION_DATE_MOD = 12;
  public static final int TAG_FS_OPERAND_PROC = 13;
  public static final int TAG_FS_EXPRESSION_NOTE = 14;

  /**
   * The parameter group spans 1 to 43, with 5 and 24 not assigned.
   */
  public static final int TAG_FS_PARAM_HEADER = 1;
  public static final int TAG_FS_PARAM_CAPTION = 2;
  public static final int TAG_FS_PARAM_FORMAT_ID = 3;
  public static final int TAG_FS_PARAM_FIELD = 4;

  public static final int TAG_FS_PARAM_HIDE = 6;
  public static final int TAG_FS_PARAM_IGNORE = 7;
  public static final int TAG_FS_PARAM_GROUP_IDX = 8;
  public static final int TAG_FS_PARAM_FUNC = 9;
  /**
   * The value codes 10 to 14 have the same numbers as TAG_FS_FIELD_EXP_INT to
   * TAG_FS_FIELD_EXP_NULL, so the parameter and field groups agree on int, double, string,
   * date-time and null.
   */
  public static final int TAG_FS_PARAM_VALUE_INT = 10;
  public static final int TAG_FS_PARAM_VALUE_DOUBLE = 11;
  public static final int TAG_FS_PARAM_VALUE_STRING = 12;
  public static final int TAG_FS_PARAM_VALUE_DATATIME = 13;
  public static final int TAG_FS_PARAM_VALUE_NULL = 14;
  public static final int TAG_FS_PARAM_VALUE_ARRAY_COUNT = 15;
  public static final int TAG_FS_PARAM_IDENT = 16;
  public static final int TAG_FS_PARAM_CONST = 17;
  public static final int TAG_FS_PARAM_FIELD_ASSOC = 18;
  public static final int TAG_FS_PARAM_TABLE_ASSOC = 19;

  public static final int TAG_FS_PARAM_NOT_ASSIGNED = 20;
  public static final int TAG_FS_PARAM_PARAM = 21;

  public static final int TAG_FS_PARAM_NOTNULL = 22;
  public static final int TAG_FS_PARAM_ONEVALUE = 23;

  public static final int TAG_FS_PARAM_ASSOC_FORM = 25;
  public static final int TAG_FS_PARAM_ASSOC_FORM_PARAM = 26;
  public static final int TAG_FS_PARAM_ASSOC_FORM_DSUID = 27;
  public static final int TAG_FS_PARAM_ASSOC_FORM_FIELD = 28;
  public static final int TAG_FS_PARAM_ASSOC_FORM_CTRL = 29;
  public static final int TAG_FS_PARAM_SELECTED_FIELD = 30;
  public static final int TAG_FS_PARAM_SELECTED_TABLE = 31;
  public static final int TAG_FS_PARAM_ASSOC_DS_UID = 32;
  public static final int TAG_FS_PARAM_ASSOC_FIELD_ID = 33;
  public static final int TAG_FS_PARAM_NODE_TYPE = 34;
  public static final int TAG_FS_PARAM_ALL_VALUE = 35;
  public static final int TAG_FS_PARAM_ASSOCTIATION_PERIAODIC_PARAM = 36;
  public static final int TAG_FS_PARAM_RETURN_VALUE = 37;
  public static final int TAG_FS_PARAM_VALUE_BLOB = 38;
  public static final int TAG_FS_PARAM_UNSTORABLE = 39;
  public static final int TAG_FS_FILE_DIALOG = 40;
  public static final int TAG_FS_PARAM_DISPLAY_EXPRESSION = 41;
  public static final int TAG_FS_PARAM_STORE_KIND = 42;
  public static final int TAG_FS_PARAM_NOTE = 43;

  /**
   * The parameter-value group runs from 1 to 13, and it lists date-time at 5 before string at 6,
   * the reverse of the order in the other groups.
   */
  public static final int TAG_FS_VAL_PARAM_ID = 1;
  public static final int TAG_FS_VAL_PARAM_NULL = 2;
  public static final int TAG_FS_VAL_PARAM_INT = 3;
  public static final int TAG_FS_VAL_PARAM_DOUBLE = 4;
  public static final int TAG_FS_VAL_PARAM_DATATIME = 5;
  public static final int TAG_FS_VAL_PARAM_STRING = 6;
  public static final int TAG_FS_VAL_PARAM_IGNORE = 7;
  public static final int TAG_FS_VAL_PARAM_DATATIME_P1 = 8;
  public static final int TAG_FS_VAL_PARAM_DATATIME_P2 = 9;
  public static final int TAG_FS_VAL_PARAM_BLOB = 10;
  public static final int TAG_FS_VAL_PARAM_UNICODE = 11;
  public static final int TAG_FS_VAL_PARAM_FUNCTION_ID = 12;
  public static final int TAG_FS_VAL_PARAM_CONST_ID = 13;

  /**
   * The field group uses 1 to 7 and then 10 to 18, with 8 and 9 not assigned.
   */
  public static final int TAG_FS_FIELD_ID = 1;
  public static final int TAG_FS_FIELD_AG_FUNC = 2;
  public static final int TAG_FS_FIELD_EXP_BRACE = 3;
  public static final int TAG_FS_FIELD_EXP_DS = 4;
  public static final int TAG_FS_FIELD_EXP_FIELD = 5;
  public static final int TAG_FS_FIELD_EXP_PREFUNC = 6;
  public static final int TAG_FS_FIELD_EXP_KIND = 7;
  public static final int TAG_FS_FIELD_EXP_INT = 10;
  public static final int TAG_FS_FIELD_EXP_DOUBLE = 11;
  public static final int TAG_FS_FIELD_EXP_STRING = 12;
  public static final int TAG_FS_FIELD_EXP_DATATIME = 13;
  public static final int TAG_FS_FIELD_EXP_NULL = 14;
  public static final int TAG_FS_FIELD_SCALE = 15;
  public static final int TAG_FS_FIELD_EXP_PARAM_ID = 16;
  public static final int TAG_FS_FIELD_EXP_TYPECAST = 17;
  public static final int TAG_FS_FIELD_EXP_VAL_TYPE = 18;

  /**
   * The bind group uses 1, 2, 4 and 7 to 14, with 3, 5 and 6 not assigned.
   */
  public static final int TAG_FS_BIND_FLD_ID = 1;
  public static final int TAG_FS_BIND_FLD_PARAM = 2;
  public static final int TAG_FS_BIND_FLD_FIELD = 4;
  public static final int TAG_FS_BIND_FLD_VALUE_INT = 7;
  public static final int TAG_FS_BIND_FLD_VALUE_DOUBLE = 8;
  public static final int TAG_FS_BIND_FLD_VALUE_STRING = 9;
  public static final int TAG_FS_BIND_FLD_VALUE_DATATIME = 10;
  public static final int TAG_FS_BIND_FLD_NULL = 11;
  public static final int TAG_FS_BIND_FLD_FIELD_DATASOURCE = 12;
  public static final int TAG_FS_BIND_DONT_ADD_NULL_BINDS = 13;
  public static final int TAG_FS_BIND_CONDITION = 14;

  /**
   * This group holds a single code, 1.
   */
  public static final int TAG_DM_VS_FIELD_ID = 1;

  // Custom fields tags.
  public static final int TAG_CUSTOM_ADD_EXPLICIT_EXPRESSION = 1;
  public static final int TAG_CUSTOM_EXCLUDE_ORDER_BY = 2;
  public static final int TAG_CUSTOM_SUBJECT_FIELD_ID = 3;
}
