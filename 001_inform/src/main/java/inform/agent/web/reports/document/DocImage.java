/*
 * Image component that is the child of a parent element. After its tags are read, afterLoad
 * fetches the bytes from a content node or from the icon cache; a small icon is padded to the
 * requested size as PNG. It then measures raster images so that width and height come out in
 * millimetres. beforeLoad is empty, so no parent-font link is made.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.web.IconServlet;
import inform.agent.web.utils.ImageInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DocImage extends DocComponent {
	public final static int IMAGE_TYPE_UNKNOWN = 0;
	public final static int IMAGE_TYPE_BMP = 1;
	public final static int IMAGE_TYPE_ICON = 2;
	public final static int IMAGE_TYPE_WMF = 3;
	public final static int IMAGE_TYPE_EMF = 4;
	public final static int IMAGE_TYPE_GIF = 5;
	public final static int IMAGE_TYPE_JPEG = 6;
	public final static int IMAGE_TYPE_PNG = 7;

	public DocImage(DocElement _parent) {
		super(_parent.document);
		parent = _parent;
		imageContent = null; 
		setParentScope(document);
	}
	
	@Override
	public Type getType() {
		return Type.IMAGE;
	}
	
	@Override
	public DocElement getParent() {
		return parent;
	}
	public byte[] getImageContent() {
		return imageContent;
	}
	public void setImageContent(byte[] imageContent) {
		this.imageContent = imageContent;
	}
	
	public int getImageType() {
		return imageType;
	}
	
	public String getUrlLink() {
		return urlLink;
	}
	
	@Override
	public void beforeLoad() throws InformException, IOException {
	}
	
	/**
	 * Tags 2 and 3 give an explicit size and turn off automatic sizing. Tag 42 maps 0, 1 and 2 to
	 * 16, 24 and 32 pixels, and anything else to 16. Tag 47 alone turns on proportional scaling.
	 * Font and color tags are not passed to DocElement.
	 */
	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, InformException {
		switch(tag) {
		case 2:
			width = in.getDouble();
			autoSize = false;
			break;
		case 3:
			height = in.getDouble();
			autoSize = false;
			break;
		case 40:
			in.skip();
			nodeId = in.getDouble(151);
			break;
		case 41:
			imageId = in.getInt();
			break;
		case 42:
			switch(in.getInt()) {
			case 0: imageSize = 16; break;
			case 1: imageSize = 24; break;
			case 2: imageSize = 32; break;
			default: imageSize = 16; break;
			}
			break;
		case 43:
			imageContent = in.getRaw();
			break;
		case 47:
			proportional = true;
			break;
		case 48:
			imageType = in.getInt();
			break;
		case 49:
			urlLink = in.getAnsi();
			break;
		}
	}
	
	/**
	 * Centers an icon smaller than the requested size on a transparent square canvas and
	 * re-encodes it as PNG; a 24-pixel icon asked for at 32 gets a 4-pixel border.
	 */
	private void updateIconContent(byte[] data, int size) throws IOException {
		if (size >= imageSize)
			return;
		int delta = Math.round((imageSize-size) / 2);
		ByteArrayInputStream in = new ByteArrayInputStream(data);
	    BufferedImage src = ImageIO.read(in);
	    BufferedImage dst = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2 = dst.createGraphics();
	    g2.drawImage(src, delta, delta, null);
	    g2.dispose();

	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    ImageIO.write(dst, "png", out);
	    imageContent = out.toByteArray();
	}
	
	@Override
	public void afterLoad() throws InformException, IOException{
		if (nodeId != 0) {
			imageContent = MtdEngine.getNodeContent(nodeId);
		} else if (imageId > 0) {
			IconServlet.CacheEntry.Bytes[] images = IconServlet.image(imageId);
			if (images != null && images.length > 0) {
				// Takes the entry just before the first one smaller than requested. With sizes 32,
				// 24 and 16, a request of 24 picks 24 and a request of 32 picks 32; a request of
				// 16 runs off the end and picks the last entry.
				int i;
				for(i=1;i<images.length;i++) {
					if (images[i].size < imageSize)
						break;
				}
				--i;
				imageContent = images[i].data;
				updateIconContent(images[i].data, images[i].size);
				imageType = IMAGE_TYPE_PNG;
			}
		}
		if (imageType == DocImage.IMAGE_TYPE_EMF || imageType == DocImage.IMAGE_TYPE_WMF) {
			/* EMF and WMF images are not measured */
			return;
		}
		if ((autoSize || proportional) && imageContent != null) {
			ByteArrayInputStream bs = new ByteArrayInputStream(imageContent);
			
			ImageInfo ii = new ImageInfo();
			ii.setInput(bs);
			
			// The originals are kept because width and height are zeroed and only refilled by
			// measuring; if either dimension is still zero at the end, both originals are
			// restored.
			double width_org = width;
			double height_org = height;
			width = 0;
			height = 0;
			
			if (imageType == IMAGE_TYPE_UNKNOWN || ((width_org == 0) && (height_org == 0))) {
				if (!ii.check())
					throw new InformException("Unsupported image format");
				switch (ii.getFormat()) {
				case 0: 
					imageType = IMAGE_TYPE_JPEG;
					break;
				case 1: 
					imageType = IMAGE_TYPE_GIF;
					break;
				case 2: 
					imageType = IMAGE_TYPE_PNG;
					break;
				case 3: 
					imageType = IMAGE_TYPE_BMP;
					break;
				}
				
				// Converts the physical size in inches to millimetres. When either dimension is
				// negative, pixels are taken at 96 per inch, so 96 pixels give 25.4 mm.
				double width_mm = ii.getPhysicalWidthInch() * 25.4;
				double height_mm = ii.getPhysicalHeightInch() * 25.4;
				
				
				if (width_mm >= 0 && height_mm >= 0) {
					width = width_mm;
					height = height_mm;
				} else {
					width = ii.getWidth() * 25.4 / 96;
					height = ii.getHeight() * 25.4 / 96;
				}
			}
			
			// Keeps the aspect ratio at the given width: an image measured at 50 by 25 mm with a
			// width of 100 becomes 100 by 50.
			if (proportional && (width != 0) && (width_org != 0)) {
				height = (height * width_org) / width;
				width = width_org;
			}
			
			if (height == 0 || width == 0) {
				height = height_org;
				width = width_org;
			}
		}
	}
	
	private final DocElement parent;
	private byte[] imageContent;
	/**
	 * Cleared by a width or height tag.
	 */
	private boolean autoSize = true;
	private int imageSize = 16;							// 0-icon 16, 1-icon 24, 2-icon 32
	private int imageId = 0;
	private double nodeId = 0;
	private boolean proportional = false;
	private int imageType = IMAGE_TYPE_UNKNOWN;
	private String urlLink = "";
}
