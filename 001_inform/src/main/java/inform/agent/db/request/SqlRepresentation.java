package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.sql.QueryTokenizer;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.GetQueryNodeSql;

import java.io.ByteArrayInputStream;

/**
 * Returns the SQL text of a generated query: either from a query node or from a table node with
 * access checks.
 */
public class SqlRepresentation extends Request
{
    public SqlRepresentation(RequestHeader rq)
    {
        super(rq,RequestDuration.NORMAL);
    }

        @Override
        public void execute() throws Throwable
        {
// | План запроса
//  1. Читаем параметры.
//  2. Если задан запрос по узлу запроса - получаем его SQL.
//  3. Иначе проверяем доступ к таблице и генерируем текст запроса.
//  4. Отправляем результат.
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(getRequestContent())); 
        double tableNodeId = 0;
        boolean inlineParams = false;
        String sqlText="";
        double databaseId = 0;
        SqlGenerator.Method method = SqlGenerator.Method.DEFAULT;
        // The value -500 is passed to the generator unchanged when tag 55 is absent.
        int databaseTypeId = -500;
        int generatorType = 0;
        ByteArrayOutputStream searchContent = new ByteArrayOutputStream();
        TaggedWriter _searchWriter = new TaggedWriter(searchContent);
        while(in.getNextTag()!=0)
        {
            switch(in.getCurrentTag())
            {
                // Tags 5 and 30 are both used here and copied into the search content for the
                // generator; tags 52 to 55 are used here only.
                case 5: //  o    <узел> - целевой узел;
                	tableNodeId = in.getDouble();
                    _searchWriter.putDouble(5,tableNodeId);
                    break;
                case 30: // подставлять параметры в текст
                	inlineParams = true; 
                    _searchWriter.putEmpty(30);
                    break;
                case 52: //  [<СпособГенерацииЗапроса>] - способ генерации запроса для формирования структуры полей и текстов запросов;
                	method = SqlGenerator.Method.fromInt(in.getInt());
                    break;
                case 53: //  o   <ТипГенерируемогоЗапроса> - тип (вид) генерируемого запроса.
                	generatorType = in.getInt();
                	break;
                case 54: //  [<Код>]           - Код подключения к БД;
                	databaseId = in.getDouble();
                            break;
                case 55: //  [<ТипБД>]           - Тип БД, использующийся для генерации SQL
                            databaseTypeId = in.getInt();
                        break;
                default:
                    in.transferTag(_searchWriter);
            }
        }
		// A missing query type gives an empty result, not an error.
		if(generatorType==0)
            {
			// тип генерируемого запроса не указан
            sendResult();
		    return;
            }
		// The writer has to be flushed before searchContent is read, or buffered tags would be
		// lost.
		_searchWriter.flush();
		
		// Type 506 reads the SQL from the node given in the request header and skips the table
		// access check below.
		if(generatorType==506) // запрос по узлу запроса
			{
			GetQueryNodeSql gqns = new GetQueryNodeSql(this.getNodeID(),this.client());
			gqns.setRequestContent(searchContent.toByteArray());
			gqns.execute();
			sqlText = QueryTokenizer.formatInsensitiveText(gqns.getSql());
			}
		else
		{
            Node node = getNode(tableNodeId);
            // When access is denied, an empty result is returned and no error is raised, so
            // callers cannot tell this apart from a missing type.
            if(AccessMask.accessDenied(AccessMask.READ_DATA,this.security().accessMask(node)))
                {
            	this.sendResult();
            	return;
                }
            
			// Генерируем текст запроса.
			SqlGenerator sqlGenerator = new SqlGenerator(this);
			sqlGenerator.setTableId(tableNodeId);
			// Zero means no connection was given, and the generator keeps its own default.
			if(databaseId!=0)
				sqlGenerator.setDatabaseId(databaseId);
			GeneratedSql sql = sqlGenerator.getGeneratedSql(method,databaseTypeId,searchContent.toByteArray());
			if(sql.isHasError())
			{
				throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
			}
			sqlText = sql.formatInsensitiveSql(inlineParams);

		}
        // 4. Отправляем результат.
			//  o   <ТекстЗапроса> - SQL запрос
        ByteArrayOutputStream resultContent = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(resultContent);
		        out.putAnsi(25,sqlText);
		out.flush();
		
		sendResult(resultContent.internalBuffer(),resultContent.size());
    }
}
