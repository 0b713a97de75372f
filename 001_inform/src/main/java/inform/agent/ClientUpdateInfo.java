/*
 * Serves client software updates from per-product folders under Ini.PatchPath, where each update
 * is a .zip file and each withdrawn version is marked by a .bad file. getBadVersions collects the
 * withdrawn versions, and getMaxVersion uses that list to pick the newest usable archive.
 * getClientUpdateInfo writes the bad list, the chosen version with its file size, path and product
 * data, and optionally a changelog as tagged fields for the client. getChanges pulls that
 * changelog out of the archive's phx.exe entry, and getMaxRenewal is a separate scan of a named
 * folder for any strictly newer archive.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClientUpdateInfo {

	public static final int TAG_VERSION_MAJOR = 1;
	public static final int TAG_VERSION_MINOR = 2;
	public static final int TAG_VERSION_RELEASE = 3;
	public static final int TAG_VERSION_FILE_SIZE = 4;
	public static final int TAG_VERSION_FILE_NAME = 5;

	public static final int TAG_VERSION_ABSENT = 6;
	public static final int TAG_VERSION_BAD_LIST = 7;
	public static final int TAG_VERSION_MIRROR = 8;
	public static final int TAG_VERSION_CHANGES = 9;
	public static final int TAG_PRODUCT_INFO = 10;

	/**
	 * A missing product folder yields an empty list rather than an error, so callers can always
	 * iterate the result.
	 */
	public static ArrayList<VersionInfo> getBadVersions(ProductInfo product) throws IOException {

		ArrayList<VersionInfo> versions = new ArrayList<>();

		final File dir = new File(Ini.PatchPath, product.folder());
		if (!dir.isDirectory()) {
			return versions;
		}

		String[] files = dir.list(badFilter);
		// One parser instance is reused for every name, so each accepted version is copied before
		// it is added.
		VersionInfo info = new VersionInfo();
		for (String file : files) {
			if (info.parse(file, true))
				versions.add(new VersionInfo(info));
		}
		return versions;
	}

	public static File getMaxVersion(final VersionInfo currentVersion, final ArrayList<VersionInfo> badVersions,
			final VersionInfo maxVersion, final ProductInfo product) throws IOException {

		// maxVersion is both the running best and the output, so it is cleared first and each
		// accepted archive must not be lessThen the best found so far.
		maxVersion.clear();

		final File dir = new File(Ini.PatchPath, product.folder());
		if (!dir.isDirectory()) {
			return null;
		}

		File maxFile = null;
		File[] files = dir.listFiles(zipFilter);
		VersionInfo info = new VersionInfo();
		for (File file : files) {
			// With StrictUpdateClient set and a known current version, only archives with the same
			// major and minor qualify; for example, current 5.1.x accepts 5.1.9 but not 5.2.0.
			// Empty files are skipped.
			if (!file.isDirectory() && info.parse(file.getName(), true) && (currentVersion == null ||
					!Ini.StrictUpdateClient ||
					(currentVersion.getMajor() == info.getMajor() &&
							currentVersion.getMinor() == info.getMinor())) &&
					!info.lessThen(maxVersion) &&
					file.length() != 0) {
				boolean isBad = false;
				for (VersionInfo bad : badVersions) {
					if (info.equals(bad)) {
						isBad = true;
						break;
					}
				}

				// Because the test is !lessThen rather than strictly greater, a later archive with
				// an equal version replaces an earlier one.
				if (!isBad && Core.checkFileSafeOpen(file.getAbsolutePath())) {
					maxVersion.assign(info);
					maxFile = file;
				}
			}
		}
		return maxFile;
	}

	public static String getChanges(final File file, final VersionInfo from) throws IOException {

		char PREFIX[] = "+ - Новая возможность".toCharArray();
		// The terminator is the separator line of the client's own version, release padded to
		// three digits; for example, from 5.1.7 gives "--- 5.1.007 ---", so only entries newer
		// than the client are returned.
		char SUFFIX[] = String.format("--- %d.%d.%03d ---", from.getMajor(), from.getMinor(), from.getRelease())
				.toCharArray();

		ZipFile zip = new ZipFile(file);
		try {

			ZipEntry exe = zip.getEntry("phx.exe");
			if (exe == null) {
				return null;
			}

			InputStreamReader reader = new InputStreamReader(zip.getInputStream(exe), TaggedWriter.ANSI);
			try {

				char[] buffer = new char[ 8 * 1024];
				int offset = 0;
				for (;;) {

					int readed = reader.read(buffer, offset, buffer.length - offset);
					if (readed < 0) {
						return null;
					}
					readed += offset;

					// The search covers only the chars filled so far, readed, including the
					// carried-over tail at the front.
					int pidx = Strings.indexOf(buffer, readed, PREFIX, PREFIX.length);
					if (pidx >= 0) {
						// The match is moved to the buffer start and the rest of the buffer is
						// filled, so the suffix has to lie within that one buffer.
						offset = readed - pidx;
						System.arraycopy(buffer, pidx, buffer, 0, offset);
						readed = reader.read(buffer, offset, buffer.length - offset);
						if (readed == -1) {
							readed = offset;
						} else {
							readed += offset;
						}

						int sidx = Strings.indexOf(buffer, readed, SUFFIX, SUFFIX.length);
						if (sidx == -1) {
							return null;
						}

						// Inner version separator lines between entries collapse to a single
						// newline, and the first line holding a Revision marker, plus an optional
						// dashed rule after it, is dropped.
						return new String(buffer, 0, sidx).replaceAll("[\r\n]+--- \\d\\.\\d+\\.\\d+ ---.*[\r\n]+", "\n")
								.replaceFirst("[\r\n].*\\{\\$Revision.*[\r\n](?:[\r\n]+-{10,})?", "").trim();
					}

					// keep the buffer tail so a prefix split across reads is still found
					int unshift = readed - PREFIX.length;
					if (unshift > 0) {
						offset = PREFIX.length;
						System.arraycopy(buffer, unshift, buffer, 0, PREFIX.length);
					} else {
						offset = readed;
					}
				}

			} finally {
				reader.close();
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Unlike getMaxVersion, this skips bad-version checks and requires a strictly greater version.
	 * It raises maxVersion in place, so on return it holds the version of the returned file.
	 */
	public static File getMaxRenewal(final String folder, final VersionInfo maxVersion) throws IOException {

		File dir = new File(new File(Ini.PatchPath), folder);
		File[] fileList = dir.listFiles(zipFilter);
		if (fileList == null) {
			return null;
		}

		File maxFile = null;
		VersionInfo version = new VersionInfo();
		for (File file : fileList) {
			if (!file.isDirectory() &&
					version.parse(file.getName(), false) &&
					!version.equals(maxVersion) &&
					!version.lessThen(maxVersion) &&
					file.length() != 0) {
				maxVersion.assign(version);
				maxFile = file;
			}
		}
		return maxFile;
	}

	public static File getRecommendedVersion(final VersionInfo currentVersion, final VersionInfo maxVersion,
			final ProductInfo product) throws IOException {
		ArrayList<VersionInfo> badVersions = getBadVersions(product);
		return getMaxVersion(currentVersion, badVersions, maxVersion, product);
	}

	public static void getClientUpdateInfo(final VersionInfo currentVersion, final ProductInfo product,
			final TaggedWriter out) throws IOException {

		ByteArrayOutputStream badStream = null;
		ArrayList<VersionInfo> badVersions = getBadVersions(product);
		if (!badVersions.isEmpty()) {

			badStream = new ByteArrayOutputStream();

			// The bad list is written as a nested tagged block of major, minor and release triples
			// and embedded raw under TAG_VERSION_BAD_LIST; it is omitted when there are no .bad
			// files.
			TaggedWriter stream = new TaggedWriter(badStream);
			for (VersionInfo version : badVersions) {
				stream.putInt32(TAG_VERSION_MAJOR, version.getMajor());
				stream.putInt32(TAG_VERSION_MINOR, version.getMinor());
				stream.putInt32(TAG_VERSION_RELEASE, version.getRelease());
			}
			stream.flush();
		}

		if (badStream != null) {
			out.putRaw(TAG_VERSION_BAD_LIST, badStream);
		}

		long fileSize;

		VersionInfo maxVersion = new VersionInfo();
		File maxFile = getMaxVersion(currentVersion, badVersions, maxVersion, product);
		if (maxFile != null && (fileSize = maxFile.length()) != 0) {
			out.putInt32(TAG_VERSION_MAJOR, maxVersion.getMajor());
			out.putInt32(TAG_VERSION_MINOR, maxVersion.getMinor());
			out.putInt32(TAG_VERSION_RELEASE, maxVersion.getRelease());
			out.putInt32(TAG_VERSION_FILE_SIZE, (int) fileSize);
			out.putAnsi(TAG_VERSION_FILE_NAME, maxFile.getAbsolutePath());
			product.storeTo(TAG_PRODUCT_INFO, out);

			// Without a known client version there is no start point for the changelog, so only
			// the version fields are sent.
			if (currentVersion == null) {
				return;
			}

			String changes;
			// Any failure while reading the changelog is logged and swallowed, so the version data
			// already written still reaches the client.
			try {
				changes = getChanges(maxFile, currentVersion);
			} catch (Throwable e) {
				Core.logger.error("cannot fetch update changes", e);
				changes = null;
			}

			if (changes != null) {
				out.putAnsi(TAG_VERSION_CHANGES, changes);
			}

		} else {
			// The client gets an explicit absent marker instead of silence when no archive
			// qualifies.
			out.putEmpty(TAG_VERSION_ABSENT);
		}
	}

	public static byte[] getClientUpdateInfo(final VersionInfo currentVersion, final ProductInfo product)
			throws IOException {

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		TaggedWriter out = new TaggedWriter(result);
		getClientUpdateInfo(currentVersion, product, out);
		// Flushing before toByteArray makes sure buffered tagged data is in the returned bytes.
		out.flush();

		return result.toByteArray();
	}

	private static class FileExtentionFilter implements FilenameFilter {

		String ends;

		public FileExtentionFilter(final String ends) {
			this.ends = ends;
		}

		/**
		 * The match is a plain case-sensitive suffix test on the name, and the directory argument
		 * is ignored.
		 */
		public boolean accept(final File d, final String name) {
			return name.endsWith(ends);
		}
	}

	private static final FileExtentionFilter badFilter = new FileExtentionFilter(".bad");
	private static final FileExtentionFilter zipFilter = new FileExtentionFilter(".zip");

}
