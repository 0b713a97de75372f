package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Channel to a replica file: a zip of the parts replica.1 .. replica.N, the summary .info and a
 * readme.txt, as ScriptReplicationsPack.loadReplicationFile reads it. The file is written beside
 * its place and moved there when the replica is ready; a cancelled replica leaves no file.
 */
public class FileChanel extends PackedChanel {

	public FileChanel(double id, String path, ServerSideHost ssHost) {
		super(id, ssHost);
		this.path = path;
	}

	@Override
	public SendReadyTaggedWriter connect(double replicaId) throws InformException, IOException {
		if (!isValid()) throw new InformException("Не задан файл реплики");
		close();
		File file = new File(path);
		Core.logger.info("Репликация через файл {}", file.getAbsolutePath());
		// The temporary file is in the same directory, so the move at ready stays within one
		// directory.
		temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
		zip = new ZipOutputStream(new FileOutputStream(temp));
		// The writer must be open before the file name tag is written into it.
		SendReadyTaggedWriter out = openWriter();
		// The receiver records the name of the file in its journal.
		out.putString(ReplTags.TAG_REPLICA_FILE_NAME, file.getName());
		return out;
	}

	@Override
	protected void sendPart(byte[] data, int size) throws IOException {
		// The count is raised before sendPart, so entries are replica.1, replica.2 and so on.
		zip.putNextEntry(new ZipEntry("replica." + getChunkCount()));
		zip.write(data, 0, size);
		zip.closeEntry();
	}

	@Override
	protected void commit() throws IOException {
		// Only flushes; .info and readme.txt are added at ready.
		zip.flush();
	}

	@Override
	protected void ready(Readme target, byte[] readme, int readmeLength) throws InformException, IOException {
		zip.putNextEntry(new ZipEntry(".info"));
		zip.write(readme, 0, readmeLength);
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("readme.txt"));
		zip.write(target.getReadme().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		// The zip is closed before the move so the moved file is complete.
		zip.close();
		zip = null;
		Files.move(temp.toPath(), new File(path).getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Cleared after the move so a later close does not delete the finished file.
		temp = null;
	}

	@Override
	protected void rollback(Readme target, byte[] readme, int readmeLength) {
		cancel();
	}

	@Override
	public void cancel() {
		discard();
	}

	@Override
	public void close() {
		// A file not made ready by now is incomplete.
		discard();
	}

	private void discard() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException ex) {
				Core.logger.error(null, ex);
			}
			zip = null;
		}
		if (temp != null) {
			// A failed delete is only logged.
			if (!temp.delete()) Core.logger.warn("Не удалён файл {}", temp);
			temp = null;
		}
	}

	@Override
	public int getOperationCode() {
		return 4;
	}

	@Override
	public boolean isValid() {
		return path != null && !path.isEmpty();
	}

	@Override
	public String getName() {
		return "Репликация в файл";
	}

	private final String path;
	private File temp = null;
	private ZipOutputStream zip = null;
}
