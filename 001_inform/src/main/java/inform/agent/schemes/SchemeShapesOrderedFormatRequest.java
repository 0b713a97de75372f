/*
 * Answers a shapes-ordered-format request with a fixed tagged reply. getSchemeShapesOrderedFormat
 * writes a single boolean tag 16 set to true into an in-memory buffer, flushes the writer and
 * returns the buffer's bytes. execute then sends those bytes as the result. The reply is the same
 * for every request, because the reader built from the request content is not consulted when
 * building it.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SchemeShapesOrderedFormatRequest extends Request {
	
	public SchemeShapesOrderedFormatRequest(RequestHeader rq){
		// Registered with NORMAL duration, unlike the COMPLEX scheme-open request, since no scheme
		// is loaded here.
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable{
		
		TaggedReader reqReader = new TaggedReader(new ByteArrayInputStream(getRequestContent()));

		byte[] Content;

    Content = getSchemeShapesOrderedFormat(reqReader);
		
    if (Content != null) sendResult(Content);
		else sendResult();
	}
	
	private byte[] getSchemeShapesOrderedFormat(TaggedReader reqReader)throws InformException, IOException, TaggedReaderException, Exception{
		byte[] Content = null;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(out);
    writer.putBool(16, true);

    // Flushed before the buffer is read so that the returned bytes contain the written tag.
    writer.flush();

    Content = out.toByteArray();

    return Content;
	}
}
