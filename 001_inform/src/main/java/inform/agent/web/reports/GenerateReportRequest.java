/*
 * Runs a web report for the requested node and returns either the serialized Document or a file
 * rendered in a chosen format. execute collects the request tags, falls back to the node's stored
 * content, and builds a ReportTask whose client-report flag comes from the request. After
 * generation, a file request picks a generator by format number; the rendered bytes go out under
 * tag 140, followed by images for HTML and profiler text for client reports. Without a file
 * request, or for a format number no case matches, Document.store writes the document itself. The
 * task is closed before the reply is flushed and sent.
 */
package inform.agent.web.reports;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.generators.DocxGenerator;
import inform.agent.web.reports.generators.HtmlGenerator;
import inform.agent.web.reports.generators.ODSGenerator;
import inform.agent.web.reports.generators.ODTGenerator;
import inform.agent.web.reports.generators.PdfGenerator;
import inform.agent.web.reports.generators.TxtGenerator;
import inform.agent.web.reports.generators.WebReportGenerator;
import inform.agent.web.reports.generators.XlsxGenerator;

/**
 * Agent request that generates a web report.
 */
public class GenerateReportRequest extends Request {

    private static final int TAG_MODIFIED_CONSTANTS = 1;
    private static final int TAG_NODE_CONTENT = 2;
    private static final int TAG_GENERATE_FILE = 3;
    private static final int TAG_CLIENT_REPORT = 4;

    private static final int TAG_RESULT = 1;

    public GenerateReportRequest(RequestHeader rq) {
        super(rq, RequestDuration.MIDDLE);
    }

    @Override
    public void execute() throws Throwable {
        //Подготавливаем параметры отчета.
        byte[] modifiedConstantsContent = null;
        byte[] inputParametersContent = null;
        byte[] webReportContent = null;
        boolean generateFile = false;
        // HTML is only the default; it matters only when tag 3 also sets generateFile, and the int
        // read there replaces it.
        int reportOutputFile = ReportTask.REPORT_OUTPUT_HTML;
        TaggedReader reader = createRequestContentReader();
        boolean isClientReport = false;

        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_MODIFIED_CONSTANTS:
                    modifiedConstantsContent = reader.getRaw();
                    break;

                case TAG_NODE_CONTENT:
                    webReportContent = reader.getRaw();
                    break;

                case TAG_GENERATE_FILE:
                    generateFile = true;
                    reportOutputFile = reader.getInt();
                    break;

                // With this flag set, ReportTask loads the content as a stored Document instead of
                // parsing a definition and running its script and band.
                case TAG_CLIENT_REPORT:
                    isClientReport = true;
                    break;

                case 153:
                    inputParametersContent = reader.getSubStreamData();
                    break;
            }

        }

        double nodeId = getNodeID();

        BasicNode node = (BasicNode) MtdEngine.getValidNode(nodeId);

        if (webReportContent == null) {
            webReportContent = node.getContent();
        }

        //Выполняем отчет.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        // Null parameters make a non-client ReportTask start from an empty list, which it may fill
        // from parameters stored in the report body.
        ReportTask task = new ReportTask(this, node, webReportContent, modifiedConstantsContent, null, isClientReport);

        try {
            if (inputParametersContent != null) {
                task.getParameters().loadParametersValues(task.getConstants(), new TaggedReader(inputParametersContent));
            }

            Document document = task.generate();

            if (generateFile) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(content);
                WebReportGenerator generator = null;

                // Format numbers are the ReportTask.REPORT_OUTPUT_* constants; every file
                // generator except HTML also gets the node name, and TXT is given the cp1251
                // encoding. REPORT_OUTPUT_ASYNCFORM or any other number leaves generator null.
                switch (reportOutputFile) {
                    case ReportTask.REPORT_OUTPUT_HTML:
                        generator = new HtmlGenerator(document);
                        break;

                    case ReportTask.REPORT_OUTPUT_XLSX:
                        generator = new XlsxGenerator(document, node.getName());
                        break;

                    case ReportTask.REPORT_OUTPUT_DOCX:
                        generator = new DocxGenerator(document, node.getName());
                        break;

                    case ReportTask.REPORT_OUTPUT_TXT:
                        generator = new TxtGenerator(document, node.getName(), "cp1251");
                        break;

                    case ReportTask.REPORT_OUTPUT_PDF:
                        generator = new PdfGenerator(document, node.getName());
                        break;

                    case ReportTask.REPORT_OUTPUT_ODT:
                        generator = new ODTGenerator(document, node.getName());
                        break;

                    case ReportTask.REPORT_OUTPUT_ODS:
                        generator = new ODSGenerator(document, node.getName());
                        break;
                }

                if (generator == null) {
                    document.store(out);
                } else {
                    // Profile 3 brackets only generateBody.
                    if (isClientReport) {
                        document.beginProfile(3);
                    }

                    generator.generateBody(stream, "cp1251");

                    // Profile 3 ends first, then profile 0, which ReportTask.generate began before
                    // loading the client document; getServerProfilerInfo is read only after both
                    // have ended.
                    if (isClientReport) {
                        document.endProfile(3);
                        document.endProfile(0);
                    }

                    // Flushing moves anything still held by the little-endian stream into content
                    // before its buffer and size are copied under tag 140.
                    stream.flush();

                    //Заполняем исходящий поток.
                    out.putRaw(140, content.internalBuffer(), content.size());

                    //Передаем набор изображений.
                    if (reportOutputFile == ReportTask.REPORT_OUTPUT_HTML) {
                        // Only HTML output carries separate images; each id from 0 through
                        // getLastImageId() becomes one tag-141 entry.
                        for (int i = 0; i <= document.getLastImageId(); i++) {
                            out.putRaw(141, document.getImageContent(i));
                        }
                    }

                    if (isClientReport) {
                        out.putAnsi(142, document.getServerProfilerInfo());
                    }
                }
            } else {
                document.store(out);
            }
        } finally {
            task.close();
        }

        // Flushed after the finally block, so the reply is built only once task.close() has run;
        // an exception from generation or rendering skips both the flush and sendResult.
        out.flush();

        //Отправляем результат.
        sendResult(result.internalBuffer(), result.size());
    }

}
