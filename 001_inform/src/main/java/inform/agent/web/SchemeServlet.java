/*
 * Serves scheme map data over HTTP: a path whose first segment is layersConfig returns a JSON list
 * of layers, and any other path returns one PNG tile. Both read a storage node through
 * getKeepSettings to learn the scheme table and fields, then load the scheme through
 * SchemesManager with a ConnectionManager that is released in a finally block. Both answer 304
 * when If-None-Match equals an ETag built from the scheme's size and date. callCounts is shared by
 * all requests and counts hits per tile key, and that count is passed to the rasterizer. With
 * Ini.TraceScheme set, each request logs its path and elapsed time.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeKeepSettings;
import inform.agent.schemes.SchemeObject;
import inform.agent.schemes.SchemesManager;
import inform.agent.scripts.SSContext;

import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SchemeServlet extends AsmoServlet {
    /**
     * Keyed by the tile string built in executeTile; every read and update happens while
     * synchronized on the map itself.
     */
    HashMap<String, Integer> callCounts = new HashMap<>();

    private final SSContext ssContext = null;

    /**
     * Always throws InformException, so callers use it like a throw statement and nothing after
     * the call runs.
     */
    void error(String s) {
        throw new InformException(s);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
        String info = req.getPathInfo();
        // Index 1 is used because the path starts with a slash, which leaves an empty first
        // element after the split.
        String segment = info.split("/")[1];
        if (segment.equalsIgnoreCase("layersConfig")) {
            executeLayersConfig(req, resp);
        } else {
            executeTile(req, resp);
        }

    }

    /**
     * Expected path is /{node}/{scheme}/[{layersConfig}/]{z}s{x}s{y}. For /15/7/3s10s4 the split
     * gives four elements, so the coordinates come from index 3: z=3, x=10, y=4. For
     * /15/7/abc/3s10s4 it gives five, so layersConfig is abc and the coordinates come from index
     * 4.
     */
    protected void executeTile(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
        String pathInfo = null;
        long startTime = System.currentTimeMillis();
        try {
            pathInfo = req.getPathInfo();
            if (Ini.TraceScheme) {
                Core.logger.info("SCHEME: get tile({})", pathInfo);
            }
            String[] paths = pathInfo.split("/");
            String id = pathInfo.split("/")[1];
            double nodeId = Double.valueOf(id);
            SchemeKeepSettings keepSettings = getKeepSettings(nodeId);
            String sScheme = paths[2];
            double schemeId = Double.valueOf(sScheme);
            if (paths.length < 4) error("Неправильный путь к тайлу");
            int coordIdx = 3;
            String layersConfig = "";
            if (paths.length > 4) {
                layersConfig = paths[3];
                //сдвигаем текущий индекс
                coordIdx = 4;
            }
            String[] coords = paths[coordIdx].split("s");
            String sz = coords[0];
            String sx = coords[1];
            String sy = coords[2];
            if (sx != null && sy != null && sz != null) {
                int x = Integer.parseInt(sx);
                int y = Integer.parseInt(sy);
                int z = Integer.parseInt(sz);

                byte[] image = null;
                String eTag = null;

                // The key combines scheme, layer config and tile coordinates, for example
                // s:<scheme>,l:abc,x:10,y:4,z:3. It also ends the ETag, so each tile of each layer
                // config is cached separately.
                String callCountStr = "s:" + NumberConverter.doubleToString(schemeId) + ",l:" + layersConfig + ",x:" + x + ",y:" + y + ",z:" + z;
                Integer callCount;
                synchronized (callCounts) {
                    callCount = callCounts.get(callCountStr);
                    if (callCount == null) {
                        callCount = 0;
                    }
                    // The first request for a key yields 1, the next yields 2, and so on.
                    callCount++;
                    callCounts.put(callCountStr, callCount);
                }


                // In this mode no scheme is loaded, the debug rasterizer gets only ids and
                // coordinates, and no If-None-Match check is made.
                if (Ini.SchemeTailEmpty) {
                    SchemeEngine engine = new SchemeEngine(null);
                    image = engine.RasterDbg(schemeId, x, y, z, callCount);
                } else {
                    ConnectionManager dbMgr = new ConnectionManager(ssContext, "SchemeServlet");
                    try {
                        Scheme scheme = SchemesManager.getScheme(null, dbMgr, keepSettings.getSchemeTable(), schemeId, keepSettings.getSchemeBlob(), keepSettings.getSchemeDate(), true, true, keepSettings);
                        // A missing scheme ends the request without writing a body.
                        if (scheme == null) return;
                        // schemeDate is scaled by 86400 and truncated, so 1.5 becomes 129600,
                        // written as hex 1fa40. Together with the size in hex, this changes the
                        // ETag whenever the stored scheme's size or date changes.
                        eTag = Long.toHexString(scheme.schemeSize) + ' ' + Long.toHexString((long) (scheme.schemeDate * 24 * 3600)) + ' ' + callCountStr;
                        String ifNoneMatch = req.getHeader("If-None-Match");
                        if (eTag.equals(ifNoneMatch)) {
                            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                            return;
                        }

                        SchemeEngine engine = new SchemeEngine(scheme);
                        image = engine.Raster(dbMgr, layersConfig, x, y, z, callCount);
                    } finally {
                        // Runs on every exit, including the 304 return and the missing-scheme
                        // return.
                        dbMgr.release();
                    }
                }
                // A null image writes nothing and leaves the default status.
                if (image != null) {
                    resp.setHeader("Cache-Control", "public, max-age=10");
                    resp.setHeader("Content-Type", "image/png");
                    resp.setHeader("ETag", eTag);
                    ServletOutputStream stream = resp.getOutputStream();
                    stream.write(image);
                }
            } else error("Не заданы параметры");

        } finally {
            if (Ini.TraceScheme) {
                long totalTime = System.currentTimeMillis() - startTime;
                Core.logger.info("SCHEME: tile({}) done {}ms", pathInfo, totalTime);
            }
        }

    }

    /**
     * Expected path is /layersConfig/{node}/{scheme}, so the ids sit at indices 2 and 3. The
     * output is a JSON array with one {"n":caption,"v":visible} object per sorted layer that has a
     * background object, for example [{"n":"Roads","v":true}].
     */
    protected void executeLayersConfig(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
        String pathInfo = null;
        long startTime = System.currentTimeMillis();
        try {
            pathInfo = req.getPathInfo();
            if (Ini.TraceScheme) {
                Core.logger.info("SCHEME: get layers config({})", pathInfo);
            }
            String[] paths = pathInfo.split("/");
            String id = pathInfo.split("/")[2];
            double nodeId = Double.valueOf(id);
            SchemeKeepSettings keepSettings = getKeepSettings(nodeId);
            String sScheme = paths[3];
            double schemeId = Double.valueOf(sScheme);

            String eTag = null;

            ConnectionManager dbMgr = new ConnectionManager(ssContext, "SchemeServlet");
            try {
                Scheme scheme = SchemesManager.getScheme(null, dbMgr, keepSettings.getSchemeTable(), schemeId, keepSettings.getSchemeBlob(), keepSettings.getSchemeDate(), true, true, keepSettings);
                if (scheme == null) return;
                // Unlike the tile ETag, this one ends with the scheme id, because the answer
                // depends on neither layers nor coordinates.
                eTag = Long.toHexString(scheme.schemeSize) + ' ' + Long.toHexString((long) (scheme.schemeDate * 24 * 3600)) + ' ' + NumberConverter.doubleToString(schemeId);
                String ifNoneMatch = req.getHeader("If-None-Match");
                if (eTag.equals(ifNoneMatch)) {
                    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
                scheme.parse(dbMgr);
                scheme.sortObjects();
                scheme.calcSchemeBounds();
                SchemeObject so = null;
                String name = "";
                boolean visible = false;
                boolean needComma = false;
                // Set before getWriter so that the writer encodes captions in this charset; a call
                // made after getWriter would have no effect.
                resp.setCharacterEncoding("WINDOWS-1251");
                resp.setHeader("Cache-Control", "no-cache");
                resp.setHeader("Content-Type", "application/json");
                resp.setHeader("ETag", eTag);
                PrintWriter writer = resp.getWriter();
                writer.append('[');
                for (int i = 0; i < scheme.SortLayers.size(); i++) {
                    so = scheme.SortLayers.get(i);
                    if (so != null) {
                        // Each layer object is locked while its background, caption and visibility
                        // are read.
                        synchronized (so) {
                            if (so.BG != null) {
                                // needComma places a separator only between written entries, so
                                // skipped layers leave no stray commas.
                                if (needComma) {
                                    writer.append(',');
                                }
                                needComma = true;
                                name = "";
                                // A layer without string properties is written with an empty name.
                                if (so.BG.StringProps != null) {
                                    name = so.BG.StringProps.Caption;
                                }
                                visible = ((PhxLayer) so.BG).Visible;
                                writer.append("{\"n\":").append(JSON.toString(name));
                                writer.append(",\"v\":").append(JSON.toString(visible));
                                writer.append('}');
                            }
                        }
                    }
                }
                writer.append(']');
            } finally {
                dbMgr.release();
            }
        } finally {
            if (Ini.TraceScheme) {
                long totalTime = System.currentTimeMillis() - startTime;
                Core.logger.info("SCHEME: layers config{} done {}ms", pathInfo, totalTime);
            }
        }

    }

    /**
     * Resolves the node to its real node and accepts only type 52. The node's tagged content must
     * be non-empty and must set both a scheme table and a blob field to non-zero values; otherwise
     * error() throws with the reason. The returned settings are never null, because every other
     * path throws.
     */
    protected SchemeKeepSettings getKeepSettings(double nodeId) throws Throwable {
        SchemeKeepSettings keepSettings = null;
        BasicNode schemeNode;
        {
            schemeNode = MtdEngine.getValidNode(nodeId).getRealNode();
            if (schemeNode == null) {
                error("MtdEngine.getValidNode node == null");
            }
        }


        switch (schemeNode.getType()) {
            // scheme keeping node
            case 52:
                byte[] content = schemeNode.getContent();
                if (content.length > 0) {
                    TaggedReader reader = new TaggedReader(content);
                    keepSettings = new SchemeKeepSettings(reader);
                    if (keepSettings.getSchemeTable() == 0) {
                        error("Не установлена таблица схем в узле хранения схем");
                    }
                    if (keepSettings.getSchemeBlob() == 0) {
                        error("Не установлено поле схемы в узле хранения схем");
                    }
                } else {
                    error("Нулевой размер узла хранения схем");
                }
                break;
            default:
                error("Неверный тип узла хранения схем [" + NumberConverter.doubleToString(nodeId) + "] (" + schemeNode.getType() + ")");
        }
        return keepSettings;
    }

}
