/*
 * Places a picture in a report. The bytes come from one of three sources, checked in order: a
 * bound dataset field, a node id read through MtdEngine, or an IconServlet icon chosen by index
 * and size. readTag stores the source ids and any fixed size, and a width or height tag turns off
 * auto sizing. afterLoad resolves the dataset binding. generate adds a DocImage, fills its content
 * and, under auto sizing, sets its size in millimetres from the image data.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.IconServlet;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.ImageInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportImage extends WebControl implements Control {

	private static final int TAG_WEB_IMAGE_NODEID = 0x28;
	private static final int TAG_WEB_IMAGE_INDEX = 0x29;
	private static final int TAG_WEB_IMAGE_SIZE = 0x2a;
	private static final int TAG_WEB_IMAGE_DATASOURCE = 0x2b;
	private static final int TAG_WEB_IMAGE_FIELD = 0x2c;
	private static final int TAG_WEB_IMAGE_PROPORTIONAL = 0x2f;

	@Override
	public void beforeGenerate() {
		// Only a resolved field counts as bound data; node and icon images do not.
		hasBindedData = (field != null);
	}

	@Override
	public void setupDatamodel(Datamodel datamodel) {
		if (field != null) {
			datamodel.add(datasource);
		}
	}

	@Override
	public boolean isSubControl() {
		return true;
	}

	@Override
	public void generate(Document document, Container container) throws Exception {
		if (null == container || !getVisible()) {
			return;
		}
		// The element is also skipped when isGenerated() reports false.
		if (!isGenerated()) {
			return;
		}
		final DocImage docImage = container.addImage();
		docImage.setVisible(isVisible());
		if (!autoSize) { // зафиксированное значение
			docImage.setWidth(getWidth());
			docImage.setHeight(getHeight());
		}
		byte[] imageContent = null;
		if (field != null) {
			if (!datasource.isSelected()) {
				datasource.executeSelect();
			}
			if (!datasource.isCurrentRowAvailable() && !datasource.next()) {
				// With no row available, the DocImage is already added but gets no content or
				// size.
				return;
			}
			if (!field.getIsNull()) {
				// A null field value leaves the content null rather than failing.
				imageContent = ValueCaster.toBytes(field.getAvailableValue());
			}
		} else if (nodeId != 0) {
			imageContent = MtdEngine.getNodeContent(nodeId);
		} else if (imageId >= 0) {
			final IconServlet.CacheEntry.Bytes[] images = IconServlet.image(imageId);
			int i = 1;
			if (images != null && images.length > 0) {
				// Scans while entries stay at or above the wanted size and takes the last such
				// entry, or entry 0 when entry 1 is already smaller. For example, with sizes 32,
				// 24, 16 and a wanted size of 24, index 1 (24) is picked.
				while (i < images.length && images[i].size >= imageSize) {
					++i;
				}
				imageContent = images[i - 1].data;
			}
		}
		// Content may be null here, for example with a null field or an empty icon list.
		docImage.setImageContent(imageContent);
		if (autoSize && imageContent != null) {
			ByteArrayInputStream bs = new ByteArrayInputStream(imageContent);
			ImageInfo ii = new ImageInfo();
			ii.setInput(bs);
			if (!ii.check()) {
				// Image data that ImageInfo cannot parse aborts generation with an exception.
				throw new Exception("Unsupported image format");
			}
			// Physical inches times 25.4 gives millimetres.
			double width_mm = ii.getPhysicalWidthInch() * 25.4;
			double height_mm = ii.getPhysicalHeightInch() * 25.4;
			if (!(width_mm >= 0.0 && height_mm >= 0.0)) { // попробуем на основе количества пикселов
				// Assumes 96 pixels per inch, so a 48-pixel-wide image becomes 12.7 mm. The
				// negated test above also catches NaN.
				width_mm = 25.4 * ii.getWidth() / 96;
				height_mm = 25.4 * ii.getHeight() / 96;
			}
			docImage.setWidth(width_mm);
			docImage.setHeight(height_mm);
		}
	}

	public ReportImage(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportImage(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		assert (scope instanceof WebControlContainer);
		return createClone(task, (WebControlContainer) scope);
	}

	public WebControl createClone(Task task, WebControlContainer container) {
		final ReportImage image = new ReportImage(task, container, task.generateId(), cloneName(container, getName()));
		image.assignProps(this);
		image.datasourceId = datasourceId;
		image.fieldIdPath = fieldIdPath;
		image.autoSize = autoSize;
		image.imageSize = imageSize;
		image.imageId = imageId;
		image.nodeId = nodeId;
		return image;
	}

	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
		switch (tag) {
		case 2: // ширина
			// Tags 2 and 3 are caught before the superclass; either one fixes the size and turns
			// off measuring from the image data.
			autoSize = false;
			width = in.getDouble();
			break;
		case 3: // высота
			autoSize = false;
			height = in.getDouble();
			break;
		case TAG_WEB_IMAGE_NODEID:
			in.skip();
			// The node id is read as a double after skipping one item.
			nodeId = in.getDouble(151);
			break;
		case TAG_WEB_IMAGE_INDEX:
			imageId = in.getInt();
			break;
		case TAG_WEB_IMAGE_SIZE:
			// Size codes 0, 1 and 2 map to 16, 24 and 32; any other code falls back to 16.
			switch (in.getInt()) {
			case 0:
				imageSize = 16;
				break;
			case 1:
				imageSize = 24;
				break;
			case 2:
				imageSize = 32;
				break;
			default:
				imageSize = 16;
			}
			break;
		case TAG_WEB_IMAGE_DATASOURCE:
			datasourceId = in.getInt();
			break;
		case TAG_WEB_IMAGE_FIELD:
			fieldIdPath = LittleEndian.toIntArray(in.getRaw());
			break;
		default:
			super.readTag(tag, in);
		}
	}

	@Override
	public void afterLoad() throws InformException {
		datasource = null;
		field = null;
		if (datasourceId != 0 && fieldIdPath != null) {
			datasource = task.getComponents().findDataset(datasourceId);
			if (datasource != null) {
				field = datasource.findFieldPath(fieldIdPath);
			}
		}
	}

	@Override
	public void print(Writer out) throws IOException {
		// Images have no text form, so print always throws.
		throw new IllegalStateException();
	}

	@Override
	public String getClassName() {
		return "Image";
	}

	private int datasourceId = 0;
	private int[] fieldIdPath = null;
	private Dataset datasource = null;
	private DatasetField field = null;

	/**
	 * Stays true until a width or height tag arrives.
	 */
	private boolean autoSize = true;
	private int imageSize = 16;
	private int imageId = 0;
	private double nodeId = 0;
}
