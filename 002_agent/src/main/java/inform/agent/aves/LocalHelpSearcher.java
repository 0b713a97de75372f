/*
 * Answers a tagged help-search request. It reads a help archive path and a search text from the
 * request, unpacks the archive's index/ entries into a new temporary directory, runs a Lucene
 * query over them and returns the matching topics as a tagged reply. The request tags are all read
 * before any work starts, and the index is fully extracted before the searcher opens it. The
 * extracted files and the directory are deleted only after the reader and directory are closed.
 */
package inform.agent.aves;

import inform.adt.IO;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LocalHelpSearcher {

    /**
     * Tag numbers of the request and reply formats: 1 and 4 are read from the request, and 5 is
     * written to the reply.
     */
    private static final int TAG_HELP_FOLDER = 1;
    private static final int TAG_SEARCH_TOPIC = 4;
    private static final int TAG_TOPIC_LIST = 5;

    /**
     * Returns null when the request is null, lacks either tag, or names a file that does not
     * exist. Otherwise it returns the reply buffer, which has no topic-list tag when nothing
     * matched. If a tag repeats, the last value wins.
     */
    public static byte[] getLocalFoundTopics(byte[] request_content) throws Exception {
        if (request_content == null) {
            return null;
        }
        TaggedReader taggedReader = new TaggedReader(new ByteArrayInputStream(request_content));
        ByteArrayOutputStream m_data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(m_data);
        String fileName = null;
        String searchString = null;
        while (taggedReader.next()) {
            switch (taggedReader.getCurrentTag()) {
                case TAG_HELP_FOLDER:
                    fileName = taggedReader.getString();
                    break;
                case TAG_SEARCH_TOPIC:
                    searchString = taggedReader.getString();
                    break;
            }
        }
        if (Strings.isVoid(fileName) || Strings.isVoid(searchString)) {
            return null;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        // The whole archive is read into memory and unzipped from that byte array.
        byte[] content = Files.readAllBytes(file.toPath());
        Path indexTempDir = Files.createTempDirectory("indexTempDir");
        try (ZipInputStream zipHelpStream = new ZipInputStream(new ByteArrayInputStream(content))) {
            // Extracting the index entries into the temporary directory
            ZipEntry topicEntry = zipHelpStream.getNextEntry();
            while (topicEntry != null) {
                if (topicEntry.getName().startsWith("index/") && !topicEntry.isDirectory()) {
                    // The index/ prefix is stripped so that files land directly in the temporary
                    // directory; for example, index/segments_1 becomes <temp>/segments_1.
                    File target = new File(indexTempDir.toString(), topicEntry.getName().replace("index/", ""));
                    // skip entries that would resolve outside the temporary directory
                    if (target.toPath().normalize().startsWith(indexTempDir.normalize())) {
                        try (FileOutputStream fout = new FileOutputStream(target)) {
                            IO.transfer(zipHelpStream, fout);
                        }
                    }
                    topicEntry = zipHelpStream.getNextEntry();
                } else {
                    topicEntry = zipHelpStream.getNextEntry();
                }
            }
        }
        Directory indexDirectory = FSDirectory.open(indexTempDir);
        IndexReader indexReader = DirectoryReader.open(indexDirectory);
        IndexSearcher searcher = new IndexSearcher(indexReader);
        // The whole search text is passed as one term, so a document matches only if its
        // fileContent field holds that exact term. At most 10 hits are kept, best score first.
        TopDocs hits = searcher.search(new PhraseQuery("fileContent", searchString), 10);
        StringBuilder topicList = new StringBuilder();
        boolean isFirst = true;
        StoredFields storedFields = searcher.storedFields();
        for (ScoreDoc hit : hits.scoreDocs) {
            Document doc = storedFields.document(hit.doc);
            if (!isFirst) {
                topicList.append(";");
            }
            // Each hit adds entryName:entryCaption, and hits are joined by ";"; two hits give
            // "a:A;b:B".
            topicList.append(doc.get("entryName")).append(":").append(doc.get("entryCaption"));
            isFirst = false;
        }
        // Closed first so that the extracted index files are no longer in use when they are
        // deleted below.
        indexReader.close();
        indexDirectory.close();
        // Only top-level files are removed, because File.delete on the directory succeeds only
        // once it is empty.
        File[] extractedFiles = indexTempDir.toFile().listFiles();
        if (extractedFiles != null) {
            for (File extractedFile : extractedFiles) {
                extractedFile.delete();
            }
        }
        indexTempDir.toFile().delete();
        if (topicList.length() > 0) {
            out.putString(TAG_TOPIC_LIST, topicList.toString());
        }
        out.flush();
        return m_data.internalBuffer();
    }
}
