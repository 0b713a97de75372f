package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Изменение схемы (код 502): схема узла (ИД узла запроса) или блоба (TAG_LOCATION, за ним
 * необязательные настройки хранения TAG_KEEP_SETTINGS), затем команды по порядку: тэги 2
 * (добавить), 3 (изменить), 4 (удалить) с описателем объекта (SchemeObject), 6 и 7 - начало и
 * конец транзакции. Все команды получают новую ревизию схемы; команды транзакции применяются
 * вместе или не применяются. Изменённая схема сохраняется; ответ - TAG_REVISION с ревизией
 * изменений. Если команда отклонена (объект изменён другой сессией, отсутствует или уже есть),
 * применённое до неё сохраняется и отправляется ошибка.
 */
public class SchemeModificationRequest extends Request
{
	public static final int TAG_LOCATION = 1;
	public static final int TAG_KEEP_SETTINGS = 49;
	public static final int TAG_REVISION = 11;

	// ключи блокировок объектов, по одному на запрос
	private static final AtomicLong handles = new AtomicLong();

	private static final Comparator<ModificationCommand> BY_OBJECT_ID = new Comparator<ModificationCommand>()
	{
		public int compare(ModificationCommand c1, ModificationCommand c2)
		{
			// One global ID order for locking keeps two requests with overlapping objects from
			// each holding what the other waits for.
			return Double.compare(c1.getSubjectDescriptor().getID(), c2.getSubjectDescriptor().getID());
		}
	};

	public SchemeModificationRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable
	{
		if (Ini.ReadonlyMode)
		{
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}

		double tableID = 0, recordID = 0;
		int fieldID = 0;
		SchemeKeepSettings keepSettings = null;
		List<ModificationCommand> commands = new ArrayList<ModificationCommand>();

		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0)
			switch (in.getCurrentTag())
			{
			case TAG_LOCATION:
				// ИД таблицы, ИД записи (double) и ИД поля (int), как в SchemeUpdatesRequest
				byte[] location = in.getRaw();
				// The table ID is at bytes 0-7, the record ID at 8-15 and the field ID at 16-19,
				// so the value is at least 20 bytes.
				tableID = LittleEndian.getDouble(location, 0);
				recordID = LittleEndian.getDouble(location, 8);
				fieldID = LittleEndian.getInt(location, 16);
				break;
			case TAG_KEEP_SETTINGS:
				keepSettings = new SchemeKeepSettings(in.getSubStreamReader());
				break;
			case 2:
			case 3:
			case 4:
				ModificationCommand command = ModificationCommand.createCommand(in.getCurrentTag());
				// A tag with its own data carries the descriptor. An empty tag is followed by a
				// substream holding it.
				byte[] data = in.getCurrentTagSize() > 0 ? in.getRaw() : in.getSubStreamData();
				command.setSubjectDescriptor(SchemeObject.readDescriptor(new TaggedReader(data)));
				commands.add(command);
				break;
			case 6:
			case 7:
				commands.add(ModificationCommand.createCommand(in.getCurrentTag()));
				break;
			}

		ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeModificationRequest");
		try
		{
			putRequestStateText("загрузка схемы");
			Scheme scheme;
			// A positive node ID takes precedence, and TAG_LOCATION and the keep settings are then
			// not used.
			if (getNodeID() > 0)
				scheme = SchemesManager.getScheme(MtdEngine.getValidNode(getNodeID()).getRealNode(), dbMgr.getSSHost(), null);
			else
				scheme = SchemesManager.getScheme(null, dbMgr, tableID, recordID, fieldID,
					keepSettings == null ? 0 : keepSettings.getSchemeDate(), keepSettings);
			if (scheme == null)
				throw new InformException("Схема не найдена");

			putRequestStateText("изменение схемы");
			// The revision is taken once per request, before any check, so it is consumed even
			// when every command is refused.
			int revision = scheme.getRevision().incrementAndGet();
			// Starts at 1, so a handle is never 0, which SchemeObject.lock treats as unlocked.
			long handle = handles.incrementAndGet();
			InformException refusal = null;
			int applied = 0;
			scheme.acquireForModification();
			try
			{
				int i = 0;
				while (i < commands.size())
				{
					// транзакция - от её начала до конца (или до последней команды), иначе одна команда
					int end = i + 1;
					if (commands.get(i) instanceof StartTransactionCommand)
					{
						// The group runs to the first EndTransactionCommand inclusive, or to the
						// end of the list. Example: Start, Add, Modify, End, Delete gives one
						// group of the first four commands, then Delete alone.
						while (end < commands.size() && !(commands.get(end - 1) instanceof EndTransactionCommand))
							end++;
					}
					refusal = apply(scheme, commands.subList(i, end), revision, handle);
					if (refusal != null)
						break;
					applied += end - i;
					i = end;
				}
			}
			finally
			{
				// Released even when a command or a lock wait throws.
				scheme.releaseFromModification();
			}

			// Groups applied before a refusal are saved, and the refusal is thrown only after the
			// save.
			if (applied > 0)
			{
				// изменённые объекты разбираются, сортируются и меряются заново
				scheme.Parsed = false;
				scheme.Sorted = false;
				scheme.BoundsCalculated = false;
				putRequestStateText("сохранение схемы");
				if (!SchemesManager.trySaveScheme(getSSContext(), dbMgr, this, scheme))
					Core.logger.debug("Scheme is being saved by another request, revision {} is saved later", revision);
			}
			if (refusal != null)
				throw refusal;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TaggedWriter writer = new TaggedWriter(out);
			writer.putInt32(TAG_REVISION, revision);
			writer.flush();
			sendResult(out.toByteArray());
		}
		finally
		{
			dbMgr.release();
		}
	}

	/**
	 * Применяет группу команд: блокирует их объекты (по возрастанию ИД, чтобы сессии не ждали друг
	 * друга), проверяет все и только тогда выполняет. Возвращает причину отказа или null; при отказе
	 * зарегистрированные группой новые объекты снова убираются.
	 */
	private InformException apply(Scheme scheme, List<ModificationCommand> group, int revision, long handle) throws InterruptedException
	{
		List<ModificationCommand> subjects = new ArrayList<ModificationCommand>();
		for (ModificationCommand command : group)
		{
			// Start and end markers get the revision too, but only commands with a descriptor are
			// locked.
			command.setSessionSchemeRevision(revision);
			if (command.getSubjectDescriptor() != null)
				subjects.add(command);
		}
		subjects.sort(BY_OBJECT_ID);
		try
		{
			for (ModificationCommand command : subjects)
				command.lockObject(scheme, handle);
			// Every command is checked before any runs, so a refused group runs none of its
			// commands.
			for (ModificationCommand command : group)
			{
				if (!command.isModificationAllowed(scheme))
				{
					command.log("Modification denied");
					for (ModificationCommand added : subjects)
						if (added instanceof AddObjectCommand && added.getLockedObject() != null && added.getLockedObject().getRevision() == -1)
							added.getLockedObject().setDeleted(true);
					return refusal(command);
				}
			}
			for (ModificationCommand command : group)
			{
				command.log();
				command.run(scheme, this);
			}
			return null;
		}
		finally
		{
			// Runs also when locking is interrupted or a command throws.
			for (ModificationCommand command : subjects)
				command.unlockObject(scheme, handle);
		}
	}

	private static InformException refusal(ModificationCommand command)
	{
		SchemeObject subject = command.getSubjectDescriptor();
		SchemeObject so = command.getLockedObject();
		// An add is refused as already existing. The reported revision is 0 when no object was
		// locked.
		if (command instanceof AddObjectCommand)
			return new ObjectExistsException(subject.getType(), subject.getID(), so == null ? 0 : so.getRevision());
		if (so == null)
			return new NoSuchObjectException(subject.getType(), subject.getID());
		return new ObjectChangedException(subject.getID(), so.getRevision(), subject.getRevision());
	}
}
