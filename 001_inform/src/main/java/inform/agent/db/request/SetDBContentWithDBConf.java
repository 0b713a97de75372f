package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.DBConf;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.Security;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;

/**
 * Sets the content of a database connection node; when the connection name is new or unverified,
 * the change is held back until the client proves the password in a challenge-response exchange.
 */
public class SetDBContentWithDBConf extends Request
{
//  | параметры узла
//  o   <узел> - идентификатор узла;
//  | план запроса запроса
//  1. Получение узла подключения
//  2. Проверка прав на узел подключения
//  3. Захват узла подключения
//  4. Чтение переданных передаваемых в свойствах (содержимое к установке)
//  5. Если имя для подключения не задано
//     5.1 вызываем Узел.УстановитьСодержимое()
//     5.2 возращаем результат
//  6. Читаем имя подключения из узла БД
//  7. Выбираем то ли имя подключения
//  8. Если признак проверенности выбранного имени подключения
//     9. То
//     9.1 вызываем Узел.УстановитьСодержимое()
//     9.2 возвращаем результат
//  10. Создаем структуру данных для аутентификации
//  11. Генерируем соль
//  12. Вычисляем хеш
//  13. Возвращаем одноразовый ключ и соль
//  14. Получаем хеш2
//  15. Сравниваем вычисленный хеш2 с переданным в теле запроса
//  16. Если хеши равны,
//      17. Вызываем Узел.УстановитьСодержимое()
//      18. Возвращаем результат
//      19. Завершаем запрос
//  20. Ошибка неправильного пароля
//  21. Завершение запроса

    public SetDBContentWithDBConf(RequestHeader rq)
    {
        super(rq,RequestDuration.COMPLEX);
    }
    long contentStamp;//: Число - штамп (время последнего изменения) содержимого узла конфигурации подключения, для которого требуются настройки;
    byte[] verifiedContent;
    byte[] salt;//: Буфер - cоль для вычисления ключа парольной фразы;
    byte[] hash;
    byte[] disposibleKey;
    private final static int TAG_DBCONTENT_CONF_DISPOSIBLE_KEY=1;
    private final static int TAG_DBCONTENT_CONF_SALT=2;
    private final static int TAG_DBCONTENT_CONF_HASH=3;
    @Override
    public void execute() throws Throwable
    {
        //  | параметры узла
        //  o   <узел> - идентификатор узла;
        double nodeId = this.getNodeID();//  1. Получение узла подключения
        Node node = MtdEngine.getNode(nodeId);
        if(node==null)
        	MtdEngine.throwDetailError("Не найден узел подключения", nodeId);
        if(!(node instanceof DatabaseNode))
        	MtdEngine.throwDetailError("Не найден узел подключения", nodeId);
        // The access mask value is passed as a raw number; the call only returns if the session
        // has that right on the node.
        checkAccess(node,AccessMask.WRITE);//  2. Проверка прав на узел подключения
        // The node is locked for this session before its stored content is read, so the comparison
        // and the later write see the same state.
        node.lockBarrier(this.getSessionID());//  3. Захват узла подключения

        //  4. Чтение переданных передаваемых в свойствах (содержимое к установке) и их запись в обратном TaggedWriter
        ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
        TaggedWriter conttentWriter = new TaggedWriter(contentStream);
        TaggedReader in = this.createRequestContentReader(); 
        String confName = null;
        boolean verified = false;
		// Reset here because the same field is read later in processInputChunk; a request without
		// tag 19 writes with stamp 0.
		contentStamp = 0;
        while(in.next())
        {
        	switch(in.getCurrentTag())
        	{
        		// The name is copied into the pending content, so the content saved after a good
        		// password carries the same name that was checked.
        		case 17: // имя подключения
        			confName = in.getString();
        			conttentWriter.putString(17, confName);
        			break;
        		// The client's verified flag is never copied into the pending content; the flag is
        		// only set again at line 170, after a challenge has been issued.
        		case 18: // признак проверенности
        			verified = true;
        			break;
        		case 19: // штамп содержимого узла
					contentStamp = in.getLong();
        			break;
                // Every other tag goes through unchanged, so the pending content equals the
                // request content minus tags 18 and 19.
                default:
                	in.transferTag(conttentWriter);
        	}
        }

        
        // With no connection name there is nothing to authenticate, and the raw request content is
        // stored as it is.
        if(Strings.isVoid(confName))//  5. Если имя для подключения не задано
        {
        	//  5.1 вызываем Узел.УстанавливитьСодержимое()
			MtdEngine.setNodeContent(getSSContext(),this,getNodeID(),contentStamp,getRequestContent(),getUserID(),getSessionID(),security()); // сохраняем данные в узле
			//  5.2 возращаем результат
			this.sendResult();
			return;
        }
        idle();
    	//  6. Читаем имя подключения из сохраненного содержимого узла БД
    	in = new TaggedReader(MtdEngine.getNodeContent(nodeId));
    	String dbConfName = null;
    	boolean dbVerified = false;
        while(in.next())
        {
        	switch(in.getCurrentTag())
        	{
        		case 17: // имя подключения
        			dbConfName = in.getString();
        			break;
        		case 18: // признак проверенности
					dbVerified = true;
        			break;
        	}
        }
        //  7. Выбираем то ли имя подключения
        if(!dbVerified)// любая проверка не пройдена
        {
        	verified=false;
        }
        // Changing the connection name always forces a new password check, even when both sides
        // claim verification.
        if(!Strings.equals(confName, dbConfName))// любая проверка не пройдена
        {
        	verified=false;
        }

        
        
        
        
        //  8. Если подключение проверено и имя, задаваемое к установке, совпадает с сохраненным
        if(verified)
        {
      	//  9.1 вызываем Узел.УстанавливитьСодержимое()
    		MtdEngine.setNodeContent(getSSContext(),this,getNodeID(),contentStamp,getRequestContent(),getUserID(),getSessionID(),security()); // сохраняем данные в узле
      //  9.2 возвращаем результат
      		this.sendResult();
      		return;
        }
        idle();
        // Загружаем конфигурацию подключения
        DBConf conf = new DBConf(confName);
        idle();

        //  10. Создаем структуру данных для аутентификации
        disposibleKey = Security.generateSalt();// Генерируем одноразовый ключ
        salt = Security.generateSalt();//  11. Генерируем соль

        //  12. Вычисляем хеш
    	hash = Security.calculateH1(confName.toUpperCase(),conf.password,salt);

      //  13. Возвращаем одноразовый ключ и соль
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        out.putRaw(TAG_DBCONTENT_CONF_DISPOSIBLE_KEY, disposibleKey);
        out.putRaw(TAG_DBCONTENT_CONF_SALT, salt);
        out.flush();
        idle();

        // The verified flag is added to the pending content now; it is stored only if the client's
        // hash matches later.
        conttentWriter.putEmpty(18);
        conttentWriter.flush();
        verifiedContent = contentStream.toByteArray();
        idle();

        // Chunked input has to be turned on before the challenge is sent, so the client's answer
        // is received as input chunks.
        setChunkedInput();
        this.sendChunk(result.internalBuffer(), result.size()); //  13. Возвращаем одноразовый ключ и соль
        idle();
        this.processChunkedInput();
    }
    @Override
    protected void processInputChunk(byte[] chunk) throws Throwable
    {
        TaggedReader in = new TaggedReader(chunk); 
        while(in.next())
        {
            switch(in.getCurrentTag())
            {
                case TAG_DBCONTENT_CONF_HASH: {
                  //  14. Получаем хеш2, пришедший от клиента
                    byte[] clientHash = in.getRaw();
            		// The expected answer is derived from the stored hash and the one-time key;
            		// without both from execute() no answer can match.
            		byte[] calcHash = Security.calculateH2(hash, disposibleKey);
                	//  15. Сравниваем вычисленный хеш2 с переданным в теле запроса
                	if(Security.isHashEquals(calcHash,clientHash))
                 		{
                        //  17. Вызываем Узел.УстановитьСодержимое()
                 		MtdEngine.setNodeContent(getSSContext(),this,getNodeID(),contentStamp,verifiedContent,getUserID(),getSessionID(),security()); // сохраняем данные в узле
                   //  18. Возвращаем результат
                   		this.sendResult();
                 		}
                    else
                        throw new InformException("Неправильный пароль");//  ошибка о неправильном пароле
                    break;
                    }
                default: 
                    break;
            }
        }
    }
}
