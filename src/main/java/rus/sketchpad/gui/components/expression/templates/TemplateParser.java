/*
 * Turns an XML tree of group and template elements into a TemplateGroup hierarchy, swapping in
 * localized texts from an optional ResourceBundle. Each build overload gets a document from a
 * different source and passes its root to parseGroup, which recurses through subgroups.
 * parseTemplate then reads each template's script and arguments. When no bundle is given, every
 * text is used just as it appears in the XML.
 */
package rus.sketchpad.gui.components.expression.templates;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import rus.sketchpad.gui.LocaleManager;
import rus.sketchpad.helpers.ProjectContext;

/**
 * Parses XML file with scripting templates.
 */
public class TemplateParser {
	private static final Log log = LogFactory.getLog(TemplateParser.class);
	
	/**
	 * Attribute values starting with this prefix are bundle keys rather than literal text.
	 */
	private static final String I18N_PREFIX = "i18n:";
	
	public static TemplateGroup build(Document doc, ResourceBundle bundle) {
		return parseGroup(doc.getRootElement(), bundle);
	}

	public static TemplateGroup build(ProjectContext ctx) throws IOException, JDOMException {
		Document doc = createBuilder().build(ctx.getInputStream());
		return parseGroup(doc.getRootElement(), null);
	}

	/**
	 * Loads the XML through the class loader as resId plus ".xml", and throws
	 * IllegalArgumentException if it is not found.
	 */
	public static TemplateGroup build(String resId) throws IOException, JDOMException {
		// Get xml-file with templates
		InputStream openstream = TemplateParser.class.getClassLoader().getResourceAsStream(resId + ".xml");
		if (openstream == null) {
			throw new IllegalArgumentException("There is no resource with id=" + resId + ".xml found");
		}
		Element tElem = createBuilder().build(openstream).getRootElement();
		// The catch also covers parseGroup, so a key missing from the bundle halfway through also
		// ends up here. The file is then parsed again with no bundle, and the raw "i18n:" values
		// are kept as they are.
		try {
			return parseGroup(tElem, LocaleManager.getBundle(resId));
		} catch (MissingResourceException e) {
			log.error(e);
		}
		return parseGroup(tElem, null);
	}

    public static TemplateGroup build(ProjectContext ctx, ResourceBundle bundle) throws IOException, JDOMException {
        Document doc = createBuilder().build(ctx.getInputStream());
        return parseGroup(doc.getRootElement(), bundle);
    }

	// Template files are parsed without resolving external entities.
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	/**
	 * Subgroups are added before templates, so within a group all groups come first, whatever
	 * their order in the XML.
	 */
	private static TemplateGroup parseGroup(Element root, ResourceBundle bundle) {
		String gname = i18nAttribute(root, bundle, "name");
		String gdescription = extractDescription(root, bundle);
		// create root template group ...
		TemplateGroup groot = new TemplateGroup(gname, gdescription);
		// ... with all subgroups ...
		for (Iterator it = root.getChildren("group").iterator(); it.hasNext();) {
			Element sub_g = (Element) it.next();
			groot.addItem(parseGroup(sub_g, bundle));
		}
		// ... and templates
		for (Iterator it = root.getChildren("template").iterator(); it.hasNext();) {
			Element sub_t = (Element) it.next();
			groot.addItem(parseTemplate(sub_t, bundle));
		}
		return groot;
	}

	private static Template parseTemplate(Element sub_t, ResourceBundle bundle) {
		// Every template element must have a script child, because getChild returns null when it
		// is missing.
		String tscript = sub_t.getChild("script").getTextTrim();
		String tname = i18nAttribute(sub_t, bundle, "name");
		String tdescription = extractDescription(sub_t, bundle);
		Map args = new HashMap();
		for (Iterator itt = sub_t.getChildren("argument").iterator(); itt.hasNext();) {
			Element sub_a = (Element) itt.next();
			String aname = i18nAttribute(sub_a, bundle, "name");
			String adescription = i18nAttribute(sub_a, bundle, "description");
			String atype = sub_a.getAttributeValue("type", "default");
			String abefore = sub_a.getAttributeValue("before", "");
			String aafter = sub_a.getAttributeValue("after", "");
			String adefault = i18nAttribute(sub_a, bundle, "default");
			String aref = sub_a.getAttributeValue("ref");
			// When a name is given, the placeholder in the script is renamed from the ref to the
			// name. For example, ref="x" and name="width" turn "$x$" into "$width$". Without a
			// name, the ref itself becomes the key.
			if (aname != null) {
				tscript = tscript.replace("$" + aref + "$", "$" + aname + "$");
				// Arguments are keyed in a HashMap, so two arguments with the same key leave only
				// the last one, and the XML order is not kept.
				args.put(aname, new Template.ArgumentSpec(aname, adescription, atype, abefore, aafter, adefault));
			} else {
				args.put(aref, new Template.ArgumentSpec(aref, adescription, atype, abefore, aafter, adefault));
			}
		}
		return new Template(tname, tdescription, tscript, args);
	}

	private static String extractDescription(Element sub_t, ResourceBundle bundle) {
		String tdescription;
		// A description attribute takes priority over a description child element. If neither is
		// present, the result is null.
		if (sub_t.getAttribute("description") != null) {
			tdescription = i18nAttribute(sub_t, bundle, "description");
		} else {
			tdescription = i18nContent(sub_t.getChild("description"), bundle);
		}
		return tdescription;
	}

	private static String i18nContent(Element elem, ResourceBundle bundle) {
		if (elem == null) {
			return null;
		}
		String i18nk = elem.getAttributeValue("i18n");
		// If the element has an i18n attribute and a bundle is given, that attribute's value is
		// used as the bundle key. Otherwise the element's trimmed text is returned.
		if (i18nk != null && bundle != null) {
			return bundle.getString(i18nk);
		} else {
			return elem.getTextTrim();
		}
	}

	private static String i18nAttribute(Element root, ResourceBundle bundle, String attr) {
		String attrVal = root.getAttributeValue(attr);
		// Only prefixed values are looked up. For example, "i18n:sum.name" reads the key
		// "sum.name", and getString throws MissingResourceException if that key is missing.
		if (attrVal != null && bundle != null && attrVal.startsWith(I18N_PREFIX)) {
			return bundle.getString(attrVal.substring(I18N_PREFIX.length()));
		} else {
			return attrVal;
		}
	}
	
	public static void main(String[] args) throws Exception {
		TemplateGroup gr = TemplateParser.build("resources/script_templates");
		
		log.info(gr);
	}
}
