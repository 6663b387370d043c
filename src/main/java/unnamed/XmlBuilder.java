package unnamed;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The data of a printout as XML: a root "data" holding sections (location, user, transaction,
 * customer, items...), each made when first asked for. A print template (XSL) turns it into HTML.
 */
public class XmlBuilder {

	private final Document doc;
	private final Element root;

	public XmlBuilder() {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		root = doc.createElement("data");
		doc.appendChild(root);
	}

	/** The section of that name under the root, made when missing. */
	public Element getSection(String name) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		Element e = doc.createElement(name);
		root.appendChild(e);
		return e;
	}

	public Element findNode(String name) { return getSection(name); }
	public Element getElement(String name) { return getSection(name); }
	public Element createSection(String name) { return getSection(name); }
	public Element createNode(String name) { return getSection(name); }
	public Element createItem(String name) { return getSection(name); }

	public Element createElement(String name) {
		return doc.createElement(name);
	}

	public Element createElement(String name, String text) {
		Element e = doc.createElement(name);
		e.setTextContent(text == null ? "" : text);
		return e;
	}

	public Element newElement(String name, String text) { return createElement(name, text); }
	public Element createField(String name, String text) { return createElement(name, text); }
	public Element createAttribute(String name, String text) { return createElement(name, text); }

	public void appendChild(Element parent, Element child) {
		parent.appendChild(child);
	}

	public void addChild(Element parent, Element child) { appendChild(parent, child); }
	public void addField(Element parent, Element child) { appendChild(parent, child); }

	/** Adds a child element holding the text. */
	public void addField(Element parent, String name, String text) {
		parent.appendChild(createElement(name, text));
	}

	public void setChildText(Element parent, String name, String text) { addField(parent, name, text); }
	public void setValue(Element parent, String name, String text) { addField(parent, name, text); }

	public String toXml() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return "";
		}
	}

	/** The data turned into HTML by the XSL file at that path; empty when the file is missing. */
	public String transform(String xslPath) {
		File xsl = new File(xslPath);
		if (!xsl.isFile()) {
			return "";
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
			StringWriter w = new StringWriter();
			t.transform(new StreamSource(new StringReader(toXml())), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new IllegalStateException(e);
		}
	}

	public String renderXsl(String xslPath) { return transform(xslPath); }
}
