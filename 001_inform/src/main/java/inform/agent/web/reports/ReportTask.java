/*
 * Prepares and runs a scripted web report, producing a Document. For an ordinary report the
 * constructor reads a tagged definition: script text, components registered by name as constants,
 * allowed output formats, names of the initialize and end-page functions, the main band and, when
 * no parameters were given, parameters stored in the body. generate runs inside execute with a
 * Rhino Context, binds the document and band for the script, evaluates it, calls the initialize
 * function, lets the band fill the document and finalizes it. A client report instead loads an
 * already built Document from the content. Scripts also get a table model of tables, rows and
 * cells with print row ranges, plus a rounding helper.
 */
package inform.agent.web.reports;

import inform.adt.InformException;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.AbstractScriptableTask;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.ComponentsFactory;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersDatasource;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;
import inform.agent.web.reports.controls.ReportBand;
import inform.agent.web.reports.document.Document;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Report execution task.
 */
public class ReportTask extends AbstractScriptableTask {

    /**
     * Output format numbers; GenerateReportRequest maps 1 to 7 to a generator, and ASYNCFORM is
     * what output keeps when the definition names no format.
     */
    public static final int REPORT_OUTPUT_ASYNCFORM = 0;
    public static final int REPORT_OUTPUT_HTML = 1;
    public static final int REPORT_OUTPUT_XLSX = 2;
    public static final int REPORT_OUTPUT_DOCX = 3;
    public static final int REPORT_OUTPUT_TXT = 4;
    public static final int REPORT_OUTPUT_PDF = 5;
    public static final int REPORT_OUTPUT_ODT = 6;
    public static final int REPORT_OUTPUT_ODS = 7;

    private static final int TAG_WEB_FORM_SCRIPT = 0x000B;
    private static final int TAG_WEB_COMPONENTS = 0x000C;
    private static final int TAG_WEB_ON_INITILIZE = 0x000D;
    private static final int TAG_WEB_BAND = 0x000E;
    public static final int TAG_WEB_REPORT_OUTPUT = 0x000F;
    public static final int TAG_WEB_REPORT_OUTPUTS = 0x0010;
    private static final int TAG_WEB_ON_ENDPAGE = 0x0013;
    private final String script;
    private final ReportBand controls;
    private final String onInitialize;
    private final String onEndPage;
    private final int output;
    /**
     * One bit per allowed format number, built from TAG_WEB_REPORT_OUTPUTS; outputs 1 and 5 give 2
     * | 32 = 34. Client reports leave it 0.
     */
    private final int outputsMask;
    private final boolean isClientReport;
    /**
     * Serialized Document for client reports; null for ordinary reports, whose definition is
     * parsed in the constructor instead.
     */
    private final byte[] nodeContent;

    /**
     * Callable that generates the report within its own server-side host.
     */
    public static class Async implements Callable<Document> {

        private final BasicNode node;
        private final byte[] content;
        private final Session.User user;
        private final ParametersList parameters;
        private final boolean isClientReport;

        public Async(BasicNode node, byte[] content, Session.User user, ParametersList parameters, boolean isClientReport) {
            this.node = node;
            this.content = content;
            this.user = user;
            this.parameters = parameters;
            this.isClientReport = isClientReport;
        }

        @Override
        public Document call() throws Exception {
            // Each call creates and owns a fresh WebServerSideHost for the node and user.
            WebServerSideHost host = new WebServerSideHost(node.getId(), user, null);

            try {
                // No modified constants are passed, and non-null parameters here stop the
                // constructor from loading those stored in the report body.
                ReportTask task = new ReportTask(host, node, content, null, parameters, isClientReport);

                // The task is closed before the host in the outer finally, so the host outlives
                // every use by the task.
                try {
                    return task.generate();
                } finally {
                    task.close();
                }
            } finally {
                host.close();
            }
        }
    }

    /**
     * Set only while generate runs and reset to null in its finally block, so getDocument returns
     * null outside a generation.
     */
    private Document document = null;
    /**
     * Context of the latest generate; endPage calls the script handler through it, so endPage
     * needs generate to have started.
     */
    private Context context = null;

    /**
     * Null until the first addTable; the count methods treat null as zero tables.
     */
    private ArrayList<ArrayList<ArrayList<String>>> pageContent = null; // Страница задается 3мя списками: таблиц (их может

    // быть несколько, т.к. при простановке в области интерфейса разрывов страниц создается новая таблица), строк (их в таблице
    // всегда столько же, сколько строк в tableView), ячеек строки.

    private IntegerList beginRows = null; //Номера строк, начиная с которых необходимо выводить таблицу на печать.
    /**
     * Entry i belongs to table i; addTable appends 0 to beginRows and -1 here, until setBeginRow
     * and setEndRow overwrite them.
     */
    private IntegerList endRows = null; //Номера строк, до которых необходимо выводить таблицу на печать.

    public ReportTask(ServerSideHost ssHost, BasicNode node, byte[] content, byte[] constants,
            ParametersList params, boolean isClientReport) throws InformException, IOException {
        // A null params list is replaced with an empty one, which the tag 152 branch may then fill
        // from the report body.
        super(node, null, ssHost, params != null ? params : new ParametersList(), null, constants);
        this.isClientReport = isClientReport;

        // A client report skips parsing: no band, empty script and no handlers, with the content
        // kept for generate to load as a Document.
        if (isClientReport) {
            controls = null;
            output = REPORT_OUTPUT_ASYNCFORM;
            outputsMask = 0;
            script = "";
            onInitialize = null;
            onEndPage = null;
            nodeContent = content;
        } else {
            nodeContent = null;

            // Ordinary reports fall back to the node's stored definition when no content was
            // passed.
            if (content == null) {
                content = node.getContent();
            }

            controls = new ReportBand(this, this, new ComponentHeader(0, 0, 0));

            TaggedReader in = new TaggedReader(content);

            String _script = "";
            String _initCall = null;
            String _endPageCall = null;
            int _out = REPORT_OUTPUT_ASYNCFORM;
            int _outm = 0;

            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case TAG_WEB_FORM_SCRIPT:
                        _script = in.getAnsi();
                        break;

                    case TAG_WEB_COMPONENTS: {
                        TaggedReader r = in.getSubStreamReader();

                        while (r.next()) {
                            // Only entries tagged 2 in the components stream create components;
                            // entries for which the factory returns null are dropped.
                            if (r.getCurrentTag() == 2) {
                                ServerSideComponent c
                                        = ComponentsFactory.readAndCreateComponent(
                                                ssHost.getSSContext(), this, this, r);

                                if (c != null) {
                                    String name = c.getName();

                                    // Each component becomes a constant property named after it on
                                    // the task scope, so the script can refer to it by name.
                                    putConstProperty(this, name, c);
                                    components.add(c);
                                }
                            }
                        }

                        break;
                    }

                    case TAG_WEB_REPORT_OUTPUT:
                        _out = in.getInt();
                        break;

                    case TAG_WEB_REPORT_OUTPUTS: {
                        TaggedReader r = in.getStreamReader();

                        while (r.next()) {
                            if (r.getCurrentTag() == TAG_WEB_REPORT_OUTPUT) {
                                // Repeating a format sets the same bit again, so duplicates have
                                // no effect.
                                _outm = _outm | (1 << r.getInt());
                            }
                        }

                        break;
                    }

                    case TAG_WEB_ON_INITILIZE:
                        _initCall = in.getAnsi();
                        break;

                    case TAG_WEB_ON_ENDPAGE:
                        _endPageCall = in.getAnsi();
                        break;

                    case TAG_WEB_BAND:
                        controls.load(in.getSubStreamReader());
                        break;

                    case 152: {
                        // Parameters passed by the caller take precedence; the body's list is read
                        // only when none were given, and only the first tag-153 sub-stream is
                        // loaded.
                        if (params == null) {
                            //параметры еще не проинициализированы, пытаемся их загрузить из тела отчета
                            TaggedReader r = in.getSubStreamReader();

                            while (r.next()) {
                                if (r.getCurrentTag() == 153) {
                                    parameters.load(this.constants, r.getSubStreamReader());
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }

            // The underscore locals hold values until the whole stream is read, so a later tag of
            // the same kind overwrites an earlier one before the finals are set once.
            output = _out;
            outputsMask = _outm;
            script = _script;
            onInitialize = _initCall;
            onEndPage = _endPageCall;

            // Parameters are also exposed as a datasource component, added before afterLoad runs
            // on the components and then on the band.
            ParametersDatasource parametersDatasource = new ParametersDatasource(this, this, parameters);

            components.add(parametersDatasource);
            components.afterLoad();
            controls.afterLoad();
        }
    }

    public int reportOutput() {
        return output;
    }

    public int reportOutputMask() {
        return outputsMask;
    }

    /**
     * Calls the script function named by TAG_WEB_ON_ENDPAGE with no arguments and converts its
     * result to a String; returns an empty string when the definition names no such function.
     */
    public String endPage() {
        String result = "";
        if (onEndPage != null) {
            result = (String) Context.jsToJava(ScriptableObject.callMethod(context, this, onEndPage, new Object[0]), String.class);
        }
        return result;
    }

    public void addTable() {
        // The three lists are created lazily, so tableCount stays 0 until the first table.
        if (pageContent == null) {
            pageContent = new ArrayList<>();
        }
        //таблица добавляется всегда в начале веб-интерфейса, поэтому увеличиваем первый индекс массива.
        pageContent.add(new ArrayList<>());

        if (beginRows == null) {
            beginRows = new IntegerList(4);
        }
        //Пока заполняем нулями... Не допечатали - узнаем при печати. 
        beginRows.add(0);

        if (endRows == null) {
            endRows = new IntegerList(4);
        }
        // -1 is the end-row placeholder, the same value endRow returns for a table index past the
        // end.
        endRows.add(-1);
    }

    /**
     * _table is the index of a table added by addTable; its entries start as 0 and -1.
     */
    public void setBeginRow(int _table, int val) {
        beginRows.set(_table, val);
    }

    public void setEndRow(int _table, int val) {
        endRows.set(_table, val);
    }

    /**
     * Requires a prior addTable, because rows always go to the most recently added table.
     */
    public void addRow() {
        //Добавление строки всегда происходит в конец таблицы, поэтому увеличиваем последий индекс массива.
        ArrayList<ArrayList<String>> table = pageContent.get(pageContent.size() - 1);
        table.add(new ArrayList<>());
    }

    /**
     * Requires a prior addRow, as the cell always goes to the last row of the last table.
     */
    public void addCell(String data) {
        //Все ячейки добавляются в конец, соответственно увеличиваем последние 2 индекса массива.
        ArrayList<ArrayList<String>> table = pageContent.get(pageContent.size() - 1);
        ArrayList<String> row = table.get(table.size() - 1);
        row.add(data);
    }

    @FunctionTag
    public int tableCount() {
        return (pageContent == null) ? 0 : pageContent.size();
    }

    @FunctionTag
    public int rowCount(int _table) {
        if (_table < tableCount()) {
            return pageContent.get(_table).size();
        }
        return 0;
    }

    @FunctionTag
    public int cellCount(int _table, int _row) {
        if (_row < rowCount(_table)) {
            return pageContent.get(_table).get(_row).size();
        }
        return 0;
    }

    @FunctionTag
    public String getTableValue(int _table, int _row, int _cell) {
        // Each accessor checks its index only against the count below it; getTableValue(0, 5, 0)
        // on a table with 3 rows returns "" because cellCount sees rowCount 3 and returns 0.
        if (_cell < cellCount(_table, _row)) {
            return pageContent.get(_table).get(_row).get(_cell);
        }
        return "";
    }

    @FunctionTag
    public int beginRow(int _table) {
        // A table index at or past tableCount gives -1.
        if (_table < tableCount()) {
            return beginRows.get(_table);
        }
        return -1;
    }

    @FunctionTag
    public int endRow(int _table) {
        if (_table < tableCount()) {
            return endRows.get(_table);
        }
        return -1;
    }

    public Document generate() throws Exception {
        return execute(new ExecuteAction<Document>() {
            @Override
            public Document execute(Context context) throws Exception {
                ReportTask task = ReportTask.this;

                ReportTask.this.context = context;

                // The new Document is kept in the field so getDocument can reach it while
                // generation runs.
                ReportTask.this.document = new Document(task, context, task);

                try {
                    if (isClientReport) {
                        TaggedReader in = new TaggedReader(nodeContent);

                        // Profile 0 opened here stays open after generate returns;
                        // GenerateReportRequest ends it after rendering a client report file.
                        document.beginProfile(0);
                        document.load(in);
                        document.finalizeDocument();
                    } else {
                        // The script globals document and report are bound before the script is
                        // evaluated, so top-level script code can use them.
                        putConstProperty(task, "document", document);
                        putConstProperty(task, "report", controls);

                        context.evaluateString(task, script, node.toLogString(), 1, null);

                        if (onInitialize != null) {
                            ScriptableObject.callMethod(context, task, onInitialize, new Object[0]);
                        }

                        // The band fills the document only after the initialize handler has run.
                        controls.generate(document);
                        document.finalizeDocument();
                    }

                    // The return value is taken before the finally clears the field, so callers
                    // still receive the Document.
                    return document;
                } finally {
                    document = null;
                }
            }
        });
    }

    public Document getDocument() {
        return document;
    }

    @Override
    public String getClassName() {
        return "Report";
    }

    public void assignParameters(HttpServletRequest rq) throws InformException, ParseException {
        // Each HTTP parameter is matched by exact name and set with setWebValue. Otherwise a name
        // starting with @ is looked up without the @, first by name and then through the int
        // lookup, and set with setAsmoWebValue; "@3" with no parameter named "3" uses
        // parameters.get(3). Other names are ignored.
        Enumeration<String> i = rq.getParameterNames();

        while (i.hasMoreElements()) {
            String n = i.nextElement();
            String v = rq.getParameter(n);
            Parameter p = parameters.get(n);

            if (p != null) {
                p.setWebValue(v);
            } else {
                if (n.startsWith("@")) {
                    n = n.substring(1);

                    p = parameters.get(n);

                    if (p == null) {
                        try {
                            // A non-numeric remainder leaves p null, so that request parameter is
                            // skipped.
                            p = parameters.get(Integer.parseInt(n));
                        } catch (NumberFormatException e) {
                            // not a numeric index, ignore
                        }
                    }

                    if (p != null) {
                        p.setAsmoWebValue(v);
                    }
                }
            }
        }
    }

    @FunctionTag
    public double roundTo(double value, int digits) {
        // Non-positive digits count decimal places: roundTo(3.14159, -2) uses shift 100,
        // rint(314.159) = 314 and returns 3.14. Math.rint rounds halves to even, so roundTo(2.5,
        // 0) gives 2.0.
        if (digits <= 0) {
            //Округление до любого знака после запятой включительно.
            double shift = Math.pow(10, -digits);
            double d = Math.rint(value * shift);
            return d / shift;
        } else {
            //Округление до разряда перед запятой включительно.
            double shift = Math.pow(10, digits);
            // Positive digits round to tens, hundreds and so on: roundTo(1234, 2) uses shift 100,
            // rint(12.34) = 12 and returns 1200.
            double d = Math.rint(value / shift);
            return d * shift;
        }
    }
}
