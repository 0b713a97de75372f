/*
 * Renders a web report as HTML for one request and replies with the markup and its images. execute
 * reads the tagged request body, falls back to the node's stored content, runs a non-client
 * ReportTask, renders the resulting Document with HtmlGenerator into a string, and closes the task
 * whatever the outcome.
 */
package inform.agent.web.reports;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.generators.HtmlGenerator;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Client Report Request.
 */
public class ClientReportRequest extends Request {

    private static final int TAG_MODIFIED_CONSTANTS = 1;
    private static final int TAG_NODE_CONTENT = 2;

    /**
     * Reply tag for the HTML text; replies have their own tag space, so sharing the value 1 with
     * TAG_MODIFIED_CONSTANTS causes no clash.
     */
    private static final int TAG_RESULT = 1;

    public ClientReportRequest(RequestHeader rq) {
        super(rq, RequestDuration.MIDDLE);
    }

    @Override
    public void execute() throws Throwable {
        byte[] modifiedConstantsContent = null;
        byte[] inputParametersContent = null;
        byte[] webReportContent = null;

        TaggedReader reader = createRequestContentReader();

        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_MODIFIED_CONSTANTS:
                    modifiedConstantsContent = reader.getRaw();
                    break;

                case TAG_NODE_CONTENT:
                    webReportContent = reader.getRaw();
                    break;

                // Kept as the sub-stream's raw data and read later by loadParametersValues through
                // a fresh TaggedReader.
                case 153:
                    inputParametersContent = reader.getSubStreamData();
                    break;
            }
        }

        double nodeId = getNodeID();

        BasicNode node = (BasicNode) MtdEngine.getValidNode(nodeId);

        // With no content in the request, the report definition stored on the node is run as is.
        if (webReportContent == null) {
            webReportContent = node.getContent();
        }

        StringWriter writer = new StringWriter();
        ReportTask task = new ReportTask(this, node, webReportContent, modifiedConstantsContent, null, false);
        try {
            // Parameter values must be applied before generate, which runs the report's script and
            // band against them.
            if (inputParametersContent != null) {
                task.getParameters().loadParametersValues(task.getConstants(), new TaggedReader(inputParametersContent));
            }

            Document document = task.generate();

            HtmlGenerator gen = new HtmlGenerator(document);

            gen.generateBody(new PrintWriter(writer));

            String result = writer.toString();

            if (!result.isEmpty()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TaggedWriter w = new TaggedWriter(out);
                w.putAnsi(TAG_RESULT, result);

                // Image ids run from 0 to getLastImageId() inclusive; with a last id of 2, three
                // tag-141 entries follow the HTML in id order.
                for (int i = 0; i <= document.getLastImageId(); i++) {
                    w.putRaw(141, document.getImageContent(i));
                }

                w.flush();

                sendResult(out.internalBuffer(), out.size());
            } else {
                // Empty markup gives a reply with no payload, and no images are sent.
                sendResult();
            }
        } finally {
            task.close();
        }
    }
}
