/*
 * Converts geometries between the agent's stored forms, Oracle SDO_GEOMETRY bind values and WKB.
 * Subclasses New and Old both bind themselves to a PreparedStatement through apply, and both
 * produce WKB through the shared static toWKB, which walks a JGeometry recursively. New keeps one
 * byte array that is handed to an Oracle STRUCT unchanged and decoded with JGeometry.load. Old
 * keeps the SDO parts (type, SRID, element info, ordinates, point) and rebuilds a JGeometry from
 * them. Old can also be built from WKB parsed by the PostGIS BinaryParser, which is how a geometry
 * of another kind reaches Oracle.
 */
package inform.agent.db.connect.oracle;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.postgis.ComposedGeom;
import org.postgis.GeometryCollection;
import org.postgis.MultiLineString;
import org.postgis.MultiPoint;
import org.postgis.MultiPolygon;
import org.postgis.Point;
import org.postgis.binary.BinaryParser;

public abstract class Geometry extends inform.agent.db.types.Geometry {

    /**
     * Version-1 form holding opaque bytes for Oracle; an empty array stands for a geometry with
     * nothing stored.
     */
    public static class New extends Geometry {
        private static final int TAG_WKB = 2;
        private final byte[] data;

        New(byte[] data) {
            super(1);
            this.data = data;
        }

        public New(TaggedReader reader) throws IOException, TaggedReaderException {
            super(1);
            // The raw tag is read only when the reader reports another item; otherwise the shared
            // empty array is used, which store then omits, so an empty value round-trips as no tag
            // at all.
            this.data = reader.next() ? reader.getRaw(TAG_WKB) : Empty.byteArray;
        }

        @Override
        protected void store(TaggedWriter out) throws IOException {
            if (data.length != 0) {
                out.putRaw(TAG_WKB, data);
            }
        }

        @Override
        protected void apply(Connection connection, java.sql.PreparedStatement statement, int parameterIndex) throws SQLException {
            // The bytes become the STRUCT's content under the descriptor supplied by the
            // Connection, so they must already match that descriptor; no JGeometry is built on
            // this path.
            STRUCT st = new STRUCT(connection.geometryDescriptor(), data, statement.getConnection());
            statement.setObject(parameterIndex, st);
        }

        @Override
        public byte[] toWKB() throws SQLException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(out);
                JGeometry g = JGeometry.load(data);
                Geometry.toWKB(g, stream);
                stream.flush();
                return out.toByteArray();
            } catch (IOException e) {
                throw InformException.wrap(e);
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Tag numbers of the version-0 layout read by Old(TaggedReader); the point tag is read only
     * when another item follows the element info.
     */
    private static final int TAG_GEOM_TYPE = 2;
    private static final int TAG_GEOM_SRID = 3;
    private static final int TAG_GEOM_ORDS = 4;
    private static final int TAG_GEOM_ELEM = 5;
    private static final int TAG_GEOM_POINT = 6;

    public Geometry(int version) {
        super(version);
    }

    /**
     * Binds this geometry as parameter parameterIndex; PreparedStatement.setGeometry calls it
     * after turning any non-Oracle geometry into Old.
     */
    abstract void apply(Connection connection, java.sql.PreparedStatement statement, int parameterIndex) throws SQLException;

    /**
     * Version-0 form holding the SDO parts separately; dim and linfo are the GTYPE digits that
     * toGeometry folds back into type.
     */
    public static class Old extends Geometry {
        private final int type;
        private final int srid;
        private final int linfo;
        private final int dim;
        private final double[] cords;
        private final int[] elems;
        private final double[] point;

        public Old(TaggedReader reader) throws IOException, TaggedReaderException {
            super(0);
            type = reader.getInt(TAG_GEOM_TYPE);
            srid = reader.getInt(TAG_GEOM_SRID);
            cords = LittleEndian.toDoubleArray(reader.getRaw(TAG_GEOM_ORDS));
            elems = LittleEndian.toIntArray(reader.getRaw(TAG_GEOM_ELEM));
            // Without another item the point stays null, and toGeometry then uses the element-info
            // constructor instead of the point one.
            point = reader.next() ? LittleEndian.toDoubleArray(reader.getRaw(TAG_GEOM_POINT)) : null;
            // The tagged layout carries no dimension or LRS digits, so for records read here
            // toGeometry passes type through unchanged.
            dim = linfo = 0;
        }

        public Old(JGeometry g) throws IOException, TaggedReaderException {
            super(0);
            type = g.getType();
            srid = g.getSRID();
            cords = g.getOrdinatesArray();
            elems = g.getElemInfo();
            point = g.getPoint();
            linfo = g.getLRMDimension();
            dim = g.getDimensions();
        }

        @Override
        protected void store(TaggedWriter out) throws IOException {
            // Old can be read, built and bound, but writing it always fails, so callers must not
            // store it.
            throw new UnsupportedOperationException("Формат геометрии GeometryOld является устаревшим");
        }

        private JGeometry toGeometry() {
            // Rebuilds the full GTYPE from its digits: type 2, linfo 0, dim 2 gives 2002; type 2,
            // linfo 3, dim 3 gives 3302.
            int typ = type + (linfo * 100) + (dim * 1000);
            if (point == null) {
                return new JGeometry(typ, srid, elems, cords);
            } else {
                // Missing point coordinates default to 0, so a two-element point array gives z =
                // 0.
                return new JGeometry(typ, srid,
                    point.length > 0 ? point[0] : 0,
                    point.length > 1 ? point[1] : 0,
                    point.length > 2 ? point[2] : 0,
                    elems, cords
                );
            }
        }

        @Override
        protected void apply(Connection connection, java.sql.PreparedStatement statement, int parameterIndex) throws SQLException {
            JGeometry g = toGeometry();
            // Unlike New, the STRUCT comes from JGeometry.store applied to the rebuilt JGeometry.
            STRUCT st = JGeometry.store(g, statement.getConnection());
            statement.setObject(parameterIndex, st);
        }

        @Override
        public byte[] toWKB() throws SQLException {
            try {
                JGeometry g = toGeometry();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(out);
                Geometry.toWKB(g, stream);
                stream.flush();
                return out.toByteArray();
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }

        /**
         * Flattens every vertex into one array of d ordinates followed by M when the point is
         * measured; three measured 2D vertices give 3 * (2 + 1) = 9 values laid out x, y, m. The
         * length uses the geometry's isMeasured while the loop checks each point, so both flags
         * must agree for the array to be filled exactly.
         */
        private static double[] ords(org.postgis.Geometry g) {
            int d = g.getDimension();
            double[] ords = new double[g.numPoints() * (d + (g.isMeasured() ? 1 : 0))];
            int idx = 0;
            for (int i = 0; i < g.numPoints(); ++i) {
                Point p = g.getPoint(i);
                if (d > 0) {
                    ords[idx++] = p.getX();
                }
                if (d > 1)  {
                    ords[idx++] = p.getY();
                }
                if (d > 2) {
                    ords[idx++] = p.getZ();
                }
                if (p.isMeasured()) {
                    ords[idx++] = p.getM();
                }
            }
            return ords;
        }

        /**
         * Walks the measure at offset dim of every (dim+1)-wide vertex across all lines as one
         * sequence, keeping the previous two measures for the message and the last nonzero step in
         * sign; a step whose product with sign is negative raises InformException naming the line
         * and vertex index.
         */
        private static void checkLRS(int dim, double[]... ords) {
            int step = dim + 1;
            double sign = 0;
            double lm = Double.NaN;
            double llm = Double.NaN;
            for (int l =0; l<ords.length; ++l) {
                double[] o = ords[l];
                for (int p = dim, i = 0; p < o.length; p += step, i++) {
                    double m = o[p];
                    double s = m - lm;
                    if (s * sign < 0) {
                        throw new InformException("Значения пикетов не монотонны(" + llm + ',' + lm + ',' + m + ") (линия:" + l + ",вершина:" + i + ")");
                    }
                    llm = lm;
                    lm = m;
                    if (s != 0) {
                        sign = s;
                    }
                }
            }
        }

        /**
         * The PostGIS parser yields a typed geometry, a JGeometry factory or constructor is chosen
         * by its type and measure flag, and the fields are then copied from the result.
         */
        Old(byte[] wkb) throws IOException, TaggedReaderException {
            super(0);
            BinaryParser bp = new BinaryParser();
            org.postgis.Geometry g = bp.parse(wkb);
            JGeometry geo;
            if (g instanceof GeometryCollection || g instanceof MultiPoint || g instanceof MultiLineString || g instanceof MultiPolygon) {
                ComposedGeom cg = (ComposedGeom)g;
                int d = g.getDimension();
                // One flattened ordinate array per sub-geometry, in collection order, built by
                // ords.
                double[][] ords = new double[cg.numGeoms()][];
                for (int i = 0; i < cg.numGeoms(); i++) {
                    ords[i] = ords(cg.getSubGeometry(i));
                }
                switch (g.getType()) {
                    case org.postgis.Geometry.MULTIPOINT: {
                        // Measured multipoints are rejected rather than built.
                        if (g.isMeasured()) {
                            throw new UnsupportedOperationException("Неподдерживаемый тип(WKB:MULTIPOINT+LRS) мульти-геометрии");
                        } else {
                            geo = JGeometry.createMultiPoint(ords, d, g.getSrid());
                        }
                        break;
                    }
                    case org.postgis.Geometry.MULTILINESTRING: {
                        if (g.isMeasured()) {
                            geo = JGeometry.createLRSLinearMultiLineString(ords, d, g.getSrid());
                        } else {
                            geo = JGeometry.createLinearMultiLineString(ords, d, g.getSrid());
                        }
                        break;
                    }
                    case org.postgis.Geometry.MULTIPOLYGON: {
                        if (g.isMeasured()) {
                            geo = JGeometry.createLRSLinearPolygon(ords, d, g.getSrid());
                        } else {
                            geo = JGeometry.createLinearPolygon(ords, d, g.getSrid());
                        }
                        break;
                    }
                    case org.postgis.Geometry.GEOMETRYCOLLECTION: {
                        int oc = 0;
                        // GTYPE of the collection: d = 2 gives 2004; with measures the dimension
                        // digit grows by one and the LRS digit names the last position, so d = 2
                        // becomes 4 + 2000 + 1000 + 300 = 3304.
                        int gt = 4 + (1000 * d);
                        if (g.isMeasured()) {
                            // Measures are checked here, before the JGeometry is assembled
                            // directly from the arrays below.
                            checkLRS(d, ords);
                            gt += 1000 + (100 * (d + 1));
                        }
                        for (double[] o : ords) {
                            oc += o.length;
                        }
                        // three elem-info entries per sub-geometry: offset, etype, interpretation
                        int[] ee = new int[3 * ords.length];
                        double[] oo = new double[oc];
                        int ei = 0;
                        int oi = 0;
                        for (int i = 0; i < cg.numGeoms(); ++i) {
                            // Offsets are 1-based positions in oo: a 2D point (2 ordinates)
                            // followed by a 3-vertex line gives ee = [1,1,1, 3,2,1] and 8 values
                            // in oo.
                            ee[ei++] = oi + 1;
                            org.postgis.Geometry subGeom = cg.getSubGeometry(i);
                            switch (subGeom.getType()) {
                            case org.postgis.Geometry.POINT:
                                ee[ei++] = 1;
                                break;
                            case org.postgis.Geometry.LINESTRING:
                                ee[ei++] = 2;
                                break;
                            case org.postgis.Geometry.POLYGON:
                                ee[ei++] = 3;
                                break;
                            default:
                                throw new UnsupportedOperationException("Неподдерживаемый тип(WKB:" + subGeom.getType() + ") под-геометрии");
                            }
                            // Interpretation 1 is written for every element, whatever its etype.
                            ee[ei++] = 1;
                            double[] arr = ords[i];
                            System.arraycopy(arr, 0, oo, oi, arr.length);
                            oi += arr.length;
                        }
                        geo = new JGeometry(gt, g.getSrid(), ee, oo);
                        break;
                    }
                    default: {
                        throw new UnsupportedOperationException("Неподдерживаемый тип(WKB:" + g.getType() + ") мульти-геометрии");
                    }
                }
                if (geo == null && g.isMeasured()) {
                    checkLRS(d, ords);
                }
            } else {
                int d = g.getDimension();
                double[] ords = ords(g);
                switch (g.getType()) {
                    case org.postgis.Geometry.POINT: {
                        if (g.isMeasured()) {
                            geo = JGeometry.createLRSPoint(ords, d, g.getSrid());
                        } else {
                            geo = JGeometry.createPoint(ords, d, g.getSrid());
                        }
                        break;
                    }
                    case org.postgis.Geometry.LINESTRING: {
                        if (g.isMeasured()) {
                            geo = JGeometry.createLRSLinearLineString(ords, d, g.getSrid());
                        } else {
                            geo = JGeometry.createLinearLineString(ords, d, g.getSrid());
                        }
                        break;
                    }
                    case org.postgis.Geometry.POLYGON: {
                        if (g.isMeasured()) {
                            geo = JGeometry.createLRSLinearPolygon(ords, d, g.getSrid());
                        } else {
                            geo = JGeometry.createLinearPolygon(ords, d, g.getSrid());
                        }
                        break;
                    }
                    default: {
                        throw new UnsupportedOperationException("Неподдерживаемый тип(WKB:" + g.getType() +") геометрии");
                    }
                }
                if (geo == null && g.isMeasured()) {
                    checkLRS(d, ords);
                }
            }

            // Each branch above assigns geo from a factory or constructor or throws; copying dim
            // and linfo from geo lets toGeometry rebuild the same GTYPE later.
            assert geo != null;
            type = geo.getType();
            dim = geo.getDimensions();
            linfo = geo.getLRMDimension();
            srid = geo.getSRID();
            cords = geo.getOrdinatesArray();
            elems = geo.getElemInfo();
            point = geo.getPoint();
        }
    }

    /**
     * Writes g as little-endian extended WKB, the leading byte 1 marking that order; collections
     * recurse into their elements, so each element carries its own order byte, header and SRID.
     */
    private static void toWKB(JGeometry g, LittleEndianDataOutputStream stream) throws IOException {
        stream.writeByte(1);
        int dims = g.getDimensions();
        int srid = g.getSRID();
        int wkbType = 0;
        // An LRS geometry counts its measure in getDimensions, so Z is set only above 3 dimensions
        // there: 3 dimensions with LRS give just the M flag 0x40000000, while 3 without LRS give
        // the Z flag 0x80000000.
        if (g.isLRSGeometry()) {
            wkbType |= 0x40000000;
            if (dims > 3) {
                wkbType |= 0x80000000;
            }
        } else {
            if (dims > 2) {
                wkbType |= 0x80000000;
            }
        }
        // With the SRID flag the SRID follows the type code, ahead of the coordinates.
        if (srid != 0) {
            wkbType |= 0x20000000;
        }
        int geomType = g.getType();
        switch (geomType) {
        case JGeometry.GTYPE_POINT:
            stream.writeInt(org.postgis.Geometry.POINT | wkbType);
            if (srid != 0) stream.writeInt(srid);
            // A point may keep its coordinates in the ordinate array or in the separate point
            // field; the array is used when present.
            for (double v : g.getOrdinatesArray() != null ? g.getOrdinatesArray() : g.getPoint()) {
                stream.writeDouble(v);
            }
            break;
        case JGeometry.GTYPE_CURVE:
            stream.writeInt(org.postgis.Geometry.LINESTRING | wkbType);
            if (srid != 0) stream.writeInt(srid);
            stream.writeInt(g.getNumPoints());
            for (double v : g.getOrdinatesArray()) {
                stream.writeDouble(v);
            }
            break;
        case JGeometry.GTYPE_POLYGON:
            stream.writeInt(org.postgis.Geometry.POLYGON | wkbType);
            if (srid != 0) stream.writeInt(srid);
            // Exactly one ring is declared and every ordinate is written into it, so the ring's
            // point count is getNumPoints of the whole geometry.
            stream.writeInt(1);
            stream.writeInt(g.getNumPoints());
            for (double v : g.getOrdinatesArray()) {
                stream.writeDouble(v);
            }
            break;
        case JGeometry.GTYPE_COLLECTION:
        case JGeometry.GTYPE_MULTICURVE:
        case JGeometry.GTYPE_MULTIPOINT:
        case JGeometry.GTYPE_MULTIPOLYGON:
            switch (geomType) {
            case JGeometry.GTYPE_COLLECTION:
                stream.writeInt(org.postgis.Geometry.GEOMETRYCOLLECTION | wkbType);
                break;
            case JGeometry.GTYPE_MULTIPOINT:
                stream.writeInt(org.postgis.Geometry.MULTIPOINT | wkbType);
                break;
            case JGeometry.GTYPE_MULTICURVE:
                stream.writeInt(org.postgis.Geometry.MULTILINESTRING | wkbType);
                break;
            case JGeometry.GTYPE_MULTIPOLYGON:
                stream.writeInt(org.postgis.Geometry.MULTIPOLYGON | wkbType);
                break;
            }
            if (srid != 0) stream.writeInt(srid);
            JGeometry[] elements = g.getElements();
            // The element count precedes the elements, each written by a recursive call with its
            // own header.
            stream.writeInt(elements.length);
            for (JGeometry e : elements) {
                toWKB(e, stream);
            }
            break;
        default:
            throw new UnsupportedOperationException("Неподдерживаемый тип(ORACLE:" + geomType + ") геометрии");
        }
    }
}
