/*
 * Serves icon images over HTTP as PNG bytes taken from ICO resources. execute answers 304 when the
 * client's copy is at least as new as the build, and otherwise reads a size and an id from the
 * path. It then asks image() for that icon's frames and writes one frame. image() keeps the
 * decoded frames in a shared IntegerHash cache that it guards by locking on the cache. Each cache
 * entry holds its frames through a soft reference, so entries the collector has cleared are
 * removed through the reference queue before a resource is decoded again.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.AgentJARVersion;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.image4j.codec.ico.ICODecoder;

public class IconServlet extends AsmoServlet {
	/**
	 * Cache entries whose frame arrays were cleared by the garbage collector are enqueued here;
	 * image() drains it to drop their stale ids from CACHE.
	 */
	static final ReferenceQueue<Object> queue=new ReferenceQueue<>();

	/**
	 * Keyed by icon id; the referent is that icon's frames sorted by descending size, and the
	 * collector may clear it under memory pressure.
	 */
	public static class CacheEntry extends SoftReference<CacheEntry.Bytes[]> implements IntegerHash.Entry {
		public static class Bytes {
			public final int size;
			public final byte[] data;
			Bytes(int size, byte[] data) {
				this.size=size;
				this.data=data;
			}
		}
		final int id;

		CacheEntry(int id, Bytes[] bytes) {
			super(bytes,queue);
			this.id=id;
		}

		@Override
		public int key() {
			return id;
		}
	}

	private static final IntegerHash<CacheEntry> CACHE=new IntegerHash<>();

	@Override protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		response.setDateHeader("Last-Modified",AgentJARVersion.BUILD_DATE);
		// The 1000 ms slack lets a header carrying whole seconds still match a BUILD_DATE that has
		// milliseconds.
		if (AgentJARVersion.BUILD_DATE<=request.getDateHeader("If-Modified-Since")+1000L) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		// A path info of "/32/7" gives size 32 and icon id 7.
		String[] spath=request.getPathInfo().substring(1).split("/");
		int size=Integer.parseInt(spath[0]);
		int id=Integer.parseInt(spath[1]);
		response.setHeader("Cache-Control","public, max-age=86400");
		try {
			CacheEntry.Bytes[] imgs=image(id);
			// Frames run largest first, so the scan stops on the smallest frame still at least the
			// requested size. With sizes 48, 32 and 16 and a request for 20, i moves to 2 and the
			// 32 frame is sent. A request for 64 leaves i at 1 and sends the 48 frame.
			int i=1;
			while (i<imgs.length&&imgs[i].size>=size) i++;
			response.setStatus(HttpServletResponse.SC_OK);
			response.getOutputStream().write(imgs[i-1].data);
		} catch (FileNotFoundException e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	public static CacheEntry.Bytes[] image(int id) throws IOException {
		CacheEntry entry;
		synchronized (CACHE) {
			entry=CACHE.get(id);
		}
		if (entry!=null) {
			CacheEntry.Bytes[] result=entry.get();
			if (result!=null) return result;
		}
		// Only reached on a miss or a cleared entry; every queued entry is removed under one lock
		// before the icon is decoded.
		entry=(CacheEntry) queue.poll();
		if (entry!=null) {
			synchronized (CACHE) {
				do {
					CACHE.remove(entry.id);
				} while ((entry=(CacheEntry) queue.poll())!=null);
			}
		}
		String fname="/images/icons/img"+id+".ico";
		InputStream in=IconServlet.class.getResourceAsStream("/WEB-ROOT"+fname);
		if (in==null) throw new FileNotFoundException(fname);
		CacheEntry.Bytes[] result;
		try {
			List<BufferedImage> images=ICODecoder.read(in);
			result=new CacheEntry.Bytes[images.size()];
			int idx=0;
			for (BufferedImage img: images) {
				// Frames must be square with a width divisible by 8; otherwise the whole icon
				// fails with InformException.
				if (img.getWidth()!=img.getHeight()) throw new InformException("width != height");
				if (img.getWidth()%8!=0) throw new InformException("width%8 != 0");
				ByteArrayOutputStream tmp=new ByteArrayOutputStream();
				ImageIO.write(img,"png",tmp);
				result[idx++]=new CacheEntry.Bytes(img.getWidth(),tmp.toByteArray());
			}
			// Descending order by size is what the frame choice in execute relies on.
			Arrays.sort(result,new Comparator<CacheEntry.Bytes>() {
				@Override public int compare(CacheEntry.Bytes a, CacheEntry.Bytes b) {
					return b.size<a.size?-1:b.size==a.size?0:1;
				}
			});
		} finally {
			in.close();
		}
		synchronized (CACHE) {
			CACHE.add(new CacheEntry(id,result));
		}
		return result;
	}
}
