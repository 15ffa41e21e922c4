package app.view;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.net.www.protocol.media.Handler;

/**
 * Image view of the editors. An image kept in the workbook's media store is referred to as
 * media:///key and is taken from the store; other sources load as in the standard view.
 */
public class ImageView extends javax.swing.text.html.ImageView {
    private static final Log log = LogFactory.getLog(ImageView.class);

    private static final String MEDIA_PROTOCOL = "media";
    /**
     * Document property that the standard view reads its images from.
     */
    private static final String IMAGE_CACHE_PROPERTY = "imageCache";
    /**
     * One handler shared by all media URLs; passing it to the URL constructor skips the JVM's
     * handler lookup.
     */
    private static final URLStreamHandler MEDIA_HANDLER = new Handler();

    public ImageView(Element elem) {
        super(elem);
        Document doc = elem.getDocument();
        // Installed only when the document has no image cache yet, so every later view of the
        // document shares the first loader and a cache put there earlier is kept.
        if (null == doc.getProperty(IMAGE_CACHE_PROPERTY)) {
            doc.putProperty(IMAGE_CACHE_PROPERTY, new ImageLoader());
        }
    }

    /**
     * Media URLs are made with the media handler, so they resolve without a protocol handler
     * registered with the JVM.
     */
    public URL getImageURL() {
        String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
        // Only a src that starts with the media scheme takes this path; any other src, and a
        // missing one, go through the standard lookup.
        if (src != null && src.startsWith(MEDIA_PROTOCOL + ":")) {
            try {
                return new URL(null, src, MEDIA_HANDLER);
            } catch (MalformedURLException e) {
                log.warn("Bad media reference " + src, e);
                // A malformed reference is logged and yields no URL, so the view has no image to
                // load.
                return null;
            }
        }
        return super.getImageURL();
    }

    /**
     * The image source of a document: the standard view asks it for the image of each URL. Media
     * images come from the media store (through the URL's content), others from the toolkit;
     * nothing is kept, so a changed store entry shows up on the next load.
     */
    private static final class ImageLoader extends Hashtable {
        /**
         * Synchronized like the Hashtable methods it overrides, so it takes the same lock as the
         * table.
         */
        public synchronized Object get(Object key) {
            Object image = super.get(key);
            // Entries put into the table win; a key that isn't a URL is answered from the table
            // only.
            if (image != null || !(key instanceof URL))
                return image;
            URL url = (URL) key;
            if (MEDIA_PROTOCOL.equals(url.getProtocol())) {
                try {
                    Object content = url.getContent();
                    // Content of any other type counts as no image.
                    return content instanceof Image ? content : null;
                } catch (IOException e) {
                    log.warn("Can't read " + url, e);
                    return null;
                }
            }
            // Made anew on each call and never put into the table.
            return Toolkit.getDefaultToolkit().createImage(url);
        }
    }
}
