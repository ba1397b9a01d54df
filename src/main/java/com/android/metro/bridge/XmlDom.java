/*
 * Wraps one DOM Document (xmldoc) with XPath lookup, path-creating setters, deep cloning and
 * merging, and serialization to strings, files and streams. Reads go through Get and Gets, which
 * evaluate an XPath query relative to a context element. Add and Set walk a slash-separated path
 * and create missing elements, then apply attribute name/value pairs and an optional trailing text
 * value, stored as CDATA. Clone, Copy and Update rebuild or merge nodes into a document, and
 * Update matches child elements by tag name and "name" attribute. LoadNode and SaveNode use these
 * to merge a file into a subtree and to write a subtree out. A document must exist (from the
 * Document constructor, CreateRoot or SetDocElement) before nodes are created from xmldoc, and no
 * method in this class ever clears the update flag.
 */
package com.android.metro.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlDom {
	/**
	 * Builder used by CreateRoot, SetDocElement and Read; release() sets it to null.
	 */
	protected DocumentBuilder docbulider = null;
	private uDebug debug = new uDebug(32, "[XmlDom]");
	/**
	 * Wrapped document that owns every node created by Add, Set, Clone(Node) and parseBytes;
	 * root() and IsNull() inspect it.
	 */
	protected Document xmldoc = null;
	protected XPath xpath = null;
	/**
	 * Dirty flag that mutating methods set through update(true) and isUpdate() reports;
	 * storage_update below changes only through storage_update().
	 */
	protected Boolean bupdate = false;
	protected Boolean storage_update = false;
	
	
	/**
	 * Leaves xmldoc null until CreateRoot or SetDocElement creates it; if builder configuration
	 * fails, docbulider stays null.
	 */
	public XmlDom() {
		xpath = XPathFactory.newInstance().newXPath();
		try {
			if(null == docbulider) {
				docbulider = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps an existing document, so nodes created later belong to doc.
	 */
	public XmlDom(Document doc) {
		xpath = XPathFactory.newInstance().newXPath();
		try {
			if(null == docbulider) {
				docbulider = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		xmldoc = doc;
	}
	
	/**
	 * Serializes el with an identity Transformer as UTF-8 without indentation; returns "" for a
	 * null element or for any transform or stream failure.
	 */
	private String _element2string(Element el) {
		if(el == null) return "";
			
		String sxml = "";
		ByteArrayOutputStream baos = null;
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
		    Transformer t = tf.newTransformer();
		    t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		    t.setOutputProperty(OutputKeys.INDENT,"no");
		   	
		    
		    DOMSource source = new DOMSource(el);
		    baos = new ByteArrayOutputStream();
		    StreamResult result = new StreamResult(baos);

		    t.transform(source, result);
		    sxml = baos.toString();
		    
		    // strip the XML declaration
		    if(true == sxml.indexOf("?>") > 0) {
		    	// Skips past the two characters of "?>", so "<?xml version=\"1.0\"?><a/>" becomes
		    	// "<a/>".
		    	sxml = sxml.substring(sxml.indexOf("?>") + 2);
		    }
		    // Nulled after closing so the finally block does not close it a second time.
		    baos.close(); baos = null;
		    
		} catch (TransformerConfigurationException e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
			sxml = "";
		} catch (TransformerFactoryConfigurationError e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
			sxml = "";
		} catch (TransformerException e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
			sxml = "";
		} catch (IOException e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
			sxml = "";
		} finally {
			if(null != baos) {
				try {
					baos.close();
				} catch (IOException e) {
					debug.lm(31, "Error %s", e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		return sxml;
	}
	
	
	/**
	 * Splits query on '/' and walks it from el. Each step except the last reuses the first element
	 * that Get finds for the path accumulated so far, or creates it. The last step is always a new
	 * element appended to its parent, so repeated calls make siblings. Example: Add(root, "a/b",
	 * "id", 3, "x") finds or creates ./a, then appends a new <b id="3"> holding CDATA "x". Returns
	 * that new element, or null for a null argument or a refused query.
	 */
	public Node Add(Element el, String query, Object... opts) {
		if(el == null) return null;
		if(query == null) return null;
		
		String[] value = {null, null};
		
		String s = query.trim();
		
		Element el_node = null;
		value[0] = null;
		
		// Path steps become literal element names, so a query that Utils.Match flags for the '['
		// or '@' pattern is refused rather than turned into a bad tag.
		if(Utils.Match(s, ".*[\\x5b|@].*") == true) {
			debug.lm(31, "Error '[' or '@' query = %s", s);
			return null;
		}
		String spath = "";
		
		StringTokenizer to = new StringTokenizer(s, "/");
		String snode_name = null;
		Element el_node_old = null;
		el_node = el;
		// A relative query gets a "." prefix so that the accumulated path, such as "./a/b", is
		// evaluated relative to el; a leading '/' keeps the path absolute from the document root.
		if((s.startsWith(".") == false)&&(s.startsWith("/") == false)) {
			spath += ".";
		}
			
		
		// create each missing path element; the last one is always appended new
		while(to.hasMoreElements()) {
		
			snode_name = to.nextToken();
			// A "." token is added without a slash: for "./a" the path grows as "." and then
			// "./a".
			if("." .equals(snode_name)) 
				spath += snode_name;
			else
				spath += "/" + snode_name;
			el_node_old = el_node;
			// Forcing null on the last token skips the lookup, so the final element is always
			// newly created.
			if(to.hasMoreElements() == false) {
				el_node = null;
			}
			else {
				// Lookups always start from el with the full accumulated path, so every step
				// resolves to the first match in document order.
				el_node = (Element)Get(el, spath);
			}
			
			if(el_node == null) {
				el_node = xmldoc.createElement(snode_name);
				debug.cmd("add Node %s", spath);
				el_node_old.appendChild(el_node);
				update(true);
			}
		}
		
		if(el_node == null) {
			debug.lm(31, "Error add node el_node = %s", el_node);
			return null;
		}
		if(opts != null) {
			
			
			int i = 0;
			
			value[0] =  null;
			value[1] = null;
			// options are attribute name/value pairs, an odd trailing one is the content
			for (Object opt:opts) {
				// Only String and Integer options count; any other type, such as a trailing
				// Element, ends the pair loop.
				if(opt instanceof String) {
					value[i] = (String)opt;
				}
				else if(opt instanceof Integer) {
					value[i] = ((Integer)opt).toString();
				}
				else {
					break;
				}
				// Every second option completes a name/value pair. Example: options ("id", 3, "x")
				// set id="3", and "x" is left over as the content.
				if (2 <= ++i)
				{
					debug.cmd("setAttribute(%s,%s)", value[0], value[1]);
					el_node.setAttribute(value[0], value[1]);
					i = 0;
				}
			}
			// An odd option count means the last option is the element content; with an even count
			// no content is set.
			if(1 == opts.length%2) {
				Object obj = opts[opts.length-1];
				value[0] = null;
				if(obj instanceof String) {
					value[0] = (String)obj;
				}
				else if(obj instanceof Integer) {
					value[0] = ((Integer)obj).toString();
				}
				if(value[0] == null) {
				}
				// The final element is freshly created with only attributes, and attributes are
				// not child nodes, so the content normally lands in the else branch as a new CDATA
				// section.
				if(el_node.hasChildNodes()) {
					switch(el_node.getFirstChild().getNodeType()) {
					case Node.TEXT_NODE:
						if(value[0] != null) {
							debug.lm("setTextContent(%s)", value[0]);
							el_node.getFirstChild().setTextContent(value[0]);
						}
						break;
					case Node.CDATA_SECTION_NODE:
						if(value[0] != null) {
							debug.lm("setTextContent(%s)", value[0]);
							el_node.getFirstChild().setTextContent(value[0]);
						}
						break;
					default:
						break;
					}
				}
				else {
					if(value[0] != null) {
						CDATASection cdata = xmldoc.createCDATASection(value[0]);
						el_node.appendChild(cdata);
					}
					else {
						// A last option whose class name ends in "ElementImpl" is treated as a DOM
						// Element, deep-cloned into xmldoc and appended as a child.
						if(obj.getClass().getCanonicalName().endsWith("ElementImpl")) {
							Element clone = (Element)Clone((Element)obj);
							if(clone != null) {
								debug.lm("appendChild(clone = %s)", clone.getNodeName());
								el_node.appendChild(clone);
							}
						}
					}
					
				}
			}
			
		}
		
		update(true);
		return el_node;
	}
	
	/**
	 * Works from the document root; returns null when there is no document.
	 */
	public Node Add(String query, Object... opts) {
		return Add(root(), query, opts);
	}
	
	/**
	 * Appends a deep copy of adde built in xmldoc by Clone, so adde may come from another document
	 * and stays unchanged. Returns the copy, or null if either argument is null or the clone
	 * fails.
	 */
	public Element AppendChild(Element e, Element adde) {
		if(e == null) {
			debug.lm(31, "return null");
			return null;
		}
		if(adde == null) {
			debug.lm(31, "return null");
			return null;
		}
		
		Element newNode = (Element)Clone(adde);
		if(newNode == null) {
			debug.lm(31, "return null");
			return null;
		}
		e.appendChild(newNode);
		
		update(true);
		return newNode;
	}
	
	/**
	 * Turns JSON into child elements recursively. String and Integer values become child elements
	 * with CDATA text through Add, the key "att" sets attributes on el, a nested object becomes a
	 * new child that is filled recursively, and an array becomes one child into which each object
	 * entry is merged. Example: {"att":{"id":1},"v":"x"} gives el id="1" with a child <v> holding
	 * "x". Other value types, such as booleans or doubles, are skipped.
	 */
	public void AppendChild(Element el, JSONObject json) {
		
		if(el == null) {
			debug.lm(31, "return el=null");
			return ;
		}
		if(json == null) {
			debug.lm(31, "return json=null");
			return ;
		}
		Iterator<String> it = json.keys();
		while(it.hasNext()) {
			String skey = it.next();
			String svalue;
			if(skey == null || skey.length() <= 0) {
				debug.lm(31, "continue");
				continue;
			}
			Object obj = json.opt(skey);
			if(obj instanceof String) {
				svalue = (String)obj;
				if(svalue == null) svalue = "";
				Add(el, skey, svalue);
			}
			else if(obj instanceof Integer) {
				svalue = ((Integer)obj).toString();
				if(svalue == null) svalue = "";
				Add(el, skey, svalue);
			}
			else if(obj.getClass().getName().endsWith("JSONObject")) {
				// "att" holds the attributes of the current element
				if("att".equals(skey)) {
					SetAttribute(el, (JSONObject)obj);
				}
				else {
					Element nel = (Element)Add(el, skey);
					AppendChild(nel, (JSONObject)obj);
				}
			}
			else if(obj.getClass().getName().endsWith("JSONArray")) {
				Element nel = (Element)Add(el, skey);
				JSONArray jarr = (JSONArray)obj;
				// optJSONObject returns null for entries that are not objects, and the recursive
				// call returns early on null.
				for(int i=0;i<jarr.length();i++) {
					AppendChild(nel, jarr.optJSONObject(i));
				}
			}
			
		}
	}
	
	/**
	 * Rebuilds from inside doc: an element with its attributes and children, an attribute, a text
	 * node or a CDATA node. Any other node type, such as a comment, yields null and is left out by
	 * the child loop. If doc or from is null, from is returned unchanged. Attributes are copied by
	 * name and value only.
	 */
	public Node Clone(Document doc, Node from) {
		if((doc == null) || (from == null))
			return from;
		Node new_node = null;
		
		switch(from.getNodeType()) {
		case Node.ELEMENT_NODE:
			new_node = doc.createElement(from.getNodeName());
			if(from.hasAttributes()) {
				NamedNodeMap nnm = from.getAttributes();
				for(int i=0;i<nnm.getLength();i++) {
					((Element)new_node).setAttribute(nnm.item(i).getNodeName(), nnm.item(i).getNodeValue());
				}
			}
			
			// hasChildNodes guarantees a first child, so the do-while loop always starts on a real
			// node.
			if(from.hasChildNodes()) {
				Node n = from.getFirstChild();
				do {
					Node nn = Clone(doc, n);
					if(nn != null) {
						new_node.appendChild(nn);
					}
					n = n.getNextSibling();
				} while(n != null);
			}
			break;
		case Node.ATTRIBUTE_NODE:
			new_node = doc.createAttribute(from.getNodeName());
			new_node.setNodeValue(from.getNodeValue());
			break;
		case Node.TEXT_NODE:
			new_node = doc.createTextNode(from.getTextContent());
			break;
		case Node.CDATA_SECTION_NODE:
			new_node = doc.createCDATASection(from.getTextContent());
				break;
		}
		return new_node;
	}
	
	/**
	 * Clones into this object's document.
	 */
	public Node Clone(Node from) {
		return Clone(xmldoc, from);
	}
	
	/**
	 * Three cases: with no target it returns a detached clone; a target with a parent is removed
	 * and the clone is appended at the end of that parent, so sibling order changes if to was not
	 * the last child; a detached target is cast to Element and its attributes and children are
	 * replaced in place.
	 */
	public Node Copy(Document doc, Node from, Node to) {
		if((doc == null) || (from == null))
			return to;
		
		if(to == null) {
			Node newnode = Clone(doc, from);
			if(newnode != null) {
				to = newnode;
			}
		}
		else {   
			Node parent = to.getParentNode();
			if(parent != null) {
				Node newnode = Clone(doc, from);
				if(newnode != null) {
					parent.removeChild(to);
					parent.appendChild(newnode);
					to = newnode;
				}
			}
			else{
				// detached target: replace its attributes and children in place
				Element elto = (Element)to;
				Element elfrom= (Element)from;
				if(true == elto.hasAttributes()) {
					// The attribute map is live and shrinks on each removal, so it is walked from
					// the last index down.
					for(int i=elto.getAttributes().getLength()-1;i>=0;i--) {
						elto.removeAttribute(elto.getAttributes().item(i).getNodeName());
					}
				}
				if(true == elfrom.hasAttributes()) {
					for(int i=0;i < elfrom.getAttributes().getLength();i++) {
						elto.setAttribute(elfrom.getAttributes().item(i).getNodeName(), elfrom.getAttributes().item(i).getNodeValue());
					}
				}
				if(true == elto.hasChildNodes()) {
					// The child list is live as well, so removal also runs backwards.
					for(int i=elto.getChildNodes().getLength()-1;i >= 0;i--) {
						elto.removeChild(elto.getChildNodes().item(i));
					}
				}
				if(elfrom.hasChildNodes()) {
					for(int i=0;i < elfrom.getChildNodes().getLength();i++) {
						// Children are cloned with Clone(Node), which builds them in xmldoc
						// whatever doc was passed.
						Node n = Clone(elfrom.getChildNodes().item(i));
						if(n != null) {
							elto.appendChild(n);
						}
					}
				}
				// Only the in-place branch sets the update flag.
				update(true);
			}
		}
		
		return to;
	}
	
	public Node Copy(Node from, Node to) {
		return Copy(xmldoc, from, to);
	}
	
	
	/**
	 * Creates the document if needed, then a root element named name. Its args are attribute
	 * name/value pairs, and an odd trailing argument becomes CDATA content. Example:
	 * CreateRoot("cfg", "ver", "2", "hi") gives <cfg ver="2"> containing CDATA "hi". DOM allows
	 * only one document element, so calling this when a root already exists makes appendChild
	 * throw.
	 */
	public Element CreateRoot(String name, String... args) {
		if(xmldoc == null) {
			xmldoc = docbulider.newDocument();
		}
		Element newNode = xmldoc.createElement(name);
		
		int i = 0;
		String[] value = {null, null};
		for (String str:args) {
			value[i] = str;
			if (2 <= ++i)
			{
				newNode.setAttribute(value[0], value[1]);
				value[0] = null;
				value[1] = null;
				i = 0;
			}
		}
		// i is 1 only after an odd number of args, with the last one held in value[0].
		if(i%2 == 1) {
			CDATASection cdata = xmldoc.createCDATASection(value[0]);
			newNode.appendChild(cdata);
		}
		
		xmldoc.appendChild(newNode);
		update(true);
		
		return newNode;
	}
	
	public void DebugPrintElement(Element el) {
		String sxml = ToString(el);
		debug.lm("-------------------");
		debug.lm("xml = %s", sxml.toString());
	}
    @Override
    protected void finalize() throws Throwable {
    	// Drops the document and resets the builder when the object is collected.
    	if(xmldoc != null) {
    		xmldoc = null;
    		
    	}
   		if(docbulider != null) {
   			docbulider.reset();
    		docbulider = null;
   		}
    	super.finalize();
    }
    
	/**
	 * Builds the query from format and args through Utils.StringFormat and evaluates it against
	 * el. Returns the first matching node in document order, or null when el is null, nothing
	 * matches or the expression is invalid; errors are logged.
	 */
	public Node Get(Element el, String format, Object... args)
	{
		if(el == null) return null;
		String query = Utils.StringFormat(format, args);
		if(query == null) return null;
		
		Node node = null;
		
		try
		{
			// "./" by itself is not a valid XPath location path, so it is rewritten to ".", which
			// selects el itself.
			if("./".equals(query)) {
				query = ".";
			}
			node = (Node) xpath.evaluate(query, el, XPathConstants.NODE);
		}
		catch (XPathExpressionException e)
		{
			debug.lm(31, "Error %s", e.getMessage());
			debug.lm(31, "Error query %s", query);
			e.printStackTrace();
		}
		return node;
	}
	
	public Node Get(String format, Object... args)
	{
		return Get(root(), format, args);
	}
	
	/**
	 * DOM always gives an Element a null node value, so for an element this returns
	 * getTextContent, the joined text of all its descendants.
	 */
	public String GetCDATA(Element e) {
		if(xmldoc == null) return "";
		if(e == null) return "";
		if(e.getNodeValue() != null) return e.getNodeValue();
		if(e.getTextContent() != null) return e.getTextContent();
		
		return "";
	}
	
	/**
	 * Takes the first direct child whose node name equals name and returns all of its text, or ""
	 * when there is no such child or no document.
	 */
	public String GetChildCDATA(Element element, String name) {
		if(xmldoc == null) return "";
		if(element == null) return "";
		
		if (true == element.hasChildNodes()) {
			Element e = null;
			for(int i=0;i<element.getChildNodes().getLength();i++) {
				if(true == element.getChildNodes().item(i).getNodeName().equals(name)) {
					e = (Element)element.getChildNodes().item(i);
					break;
				}
			}
			
			if(null == e) return "";
			if(e.getNodeValue() != null) return e.getNodeValue();
			if(e.getTextContent() != null) return e.getTextContent();
		}
		return "";
		
	}
	
	
	/**
	 * Same as Get but returns every match in document order; returns null for a null el or an
	 * invalid expression.
	 */
	public NodeList Gets(Element el, String format, Object... args)
	{
		if(el == null) return null;
		String query = Utils.StringFormat(format, args);
		if(query == null) return null;
		NodeList nodeList = null;
		try
		{
			if("./".equals(query)) {
				query = ".";
			}
			nodeList = (NodeList) xpath.evaluate(query, el, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			debug.lm(31, "Error %s", e.getMessage());
			debug.lm(31, "Error query %s", query);
			e.printStackTrace();
		}
		
		return nodeList;
	}
	
	
	public NodeList Gets(String format, Object... args)
	{
		return Gets(root(), format, args);
	}
	
	/**
	 * An element yields the text of its first child only, and only when that child is text or
	 * CDATA. An element whose first child is an element returns null. An attribute yields its
	 * value, and a text or CDATA node its content. Example: for <a>\n<b/></a> the result is "\n".
	 */
	public String GetString(Element el, String format, Object... args) {
		Node node = Get(el, format, args);
		String svalue = null;
		if(node == null) {
			return null;
		}
		
		switch(node.getNodeType()) {
		case Node.ELEMENT_NODE:
			if(node.hasChildNodes()) {
				switch(node.getFirstChild().getNodeType()) {
				case Node.TEXT_NODE:
					debug.lm("TEXT_NODE");
					svalue = node.getFirstChild().getTextContent();
					break;
					
				case Node.CDATA_SECTION_NODE:
					debug.lm("CDATA_SECTION_NODE");
					svalue = node.getFirstChild().getTextContent();
					break;
				}
			}
			break;
			
		case Node.ATTRIBUTE_NODE:
			debug.lm("ATTRIBUTE_NODE");
			svalue = node.getNodeValue();
			break;
		case Node.TEXT_NODE:
			debug.lm("TEXT_NODE");
			svalue = node.getTextContent();
			break;
		case Node.CDATA_SECTION_NODE:
			debug.lm("CDATA_SECTION_NODE");
			svalue = node.getTextContent();
			break;
		}
		
		return svalue;
	}
	
	
	public String GetString(String format, Object... args) {
		return GetString(root(), format, args);
	}
	
	
	/**
	 * True when the query matches at least one node; an invalid query counts as no match.
	 */
	public boolean Has(Element el, String format, Object... args) {
		Node node = Get(el, format, args);
		return node != null;	
	}
	
	public boolean Has(String format, Object... args) {
		return Has(root(), format, args);
	}
	
	/**
	 * True when there is no document or the document has no root element.
	 */
	public Boolean IsNull() {
		if(xmldoc == null) return true;
		if(xmldoc.getDocumentElement() == null) return true;
		return false;
	}
	
	public Boolean isUpdate() {
		return bupdate;
	}
	
	public Boolean isStorageUpdate() {
		return storage_update;
	}
	
	/**
	 * Finds the target element at path and reads the whole file. It parses the file with
	 * parseBytes into detached elements of xmldoc and merges them into the target with Update, so
	 * existing children are updated and new ones added, but none are removed. A missing target or
	 * file makes it return silently, and those early returns skip the final update(true); an I/O
	 * error still reaches it.
	 */
	public void LoadNode(String path, String filename, Object... args) {
		Element el = (Element)Get(xmldoc.getDocumentElement(), path);
		if(el == null) return;
		
		String sxml = "";
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		String filepath = Utils.StringFormat(filename, args);
		boolean loadFromTmp = false;
		File file = null;
		try {
			file = new File(filepath);
			if(file.isFile() == false) {
				// a missing storage file may still exist as its ".tmp" copy, which is renamed back afterwards
				if(true == (null != filepath && filepath.contains("storage.xml"))) {
					file = new File(filepath + ".tmp"); 
					if(file.isFile() == true) {
						loadFromTmp = true;
					}
				}
				if(file.isFile() == false) {
					return;
				}
			}
			
			fis = new FileInputStream(file);
			baos = new ByteArrayOutputStream();
		
        	// Reads 1024-byte chunks until read returns -1.
        	byte[] buffer = new byte[1024];
        	int readsize = 0;
       		do {
        		readsize = fis.read(buffer, 0, buffer.length);
        		if(-1 == readsize) break;
        		baos.write(buffer, 0, readsize);
        	} while(true);
        	sxml = baos.toString();
        	baos.close(); baos = null;
        	// parseBytes returns null for text that is not wrapped in '<' and '>', and Update then
        	// leaves the target unchanged.
        	Element newel = parseBytes(sxml.getBytes());
        	Update(xmldoc, newel, el);
		}
		catch(FileNotFoundException e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
		}
		finally {
			    try {
				   if(fis != null) fis.close();
				   if(baos != null) baos.close();
				   // In finally, so the ".tmp" file is renamed back even when reading or parsing
				   // failed.
				   if(file != null && loadFromTmp) file.renameTo(new File(filepath));
			        } catch(IOException e) {
				    debug.lm(31, "Error %s", e.getMessage());
				    e.printStackTrace();
			}
		        }
			update(true);
	}
	
	/**
	 * Builds detached elements of xmldoc from XML bytes and returns the root element, which is not
	 * attached to the document. The text must start with '<' and end with '>', so "<a/>\n" returns
	 * null because of the trailing newline. If the parser fails part way, the partial tree built
	 * so far is returned.
	 */
	public Element parseBytes(byte[] xmlbytes) {
		
		Element rootel = null;
		String stxt = new String(xmlbytes);
		if((stxt.startsWith("<") == false) || (stxt.endsWith(">") == false)) {
			return rootel;
		}		
		XmlPullParser parser = null;
		Element newel = null;
		Element oldel = null;
		
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(xmlbytes);
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(bais, "UTF-8");
			int ievent = parser.getEventType();
			int ideep = 0;
			
			// build detached elements of xmldoc; text is stored as CDATA
			while(XmlPullParser.END_DOCUMENT != ievent) {
				switch(ievent) {
				case XmlPullParser.START_TAG:
					newel = xmldoc.createElement(parser.getName());
					for(int i=0;i<parser.getAttributeCount();i++) {
						newel.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					if(oldel != null) {
						oldel.appendChild(newel);
					}										
					if(rootel == null) rootel = newel;
					oldel = newel;
					ideep++;
					break;
				case XmlPullParser.END_TAG:
					// At the root's end tag oldel stays on the root, because the root has no
					// parent element to climb to.
					if(rootel.equals(oldel) == false)
						oldel = (Element)oldel.getParentNode();
					// Clearing newel drops text that follows a closing tag. In "<a>
					// <b>x</b>\n</a>" the " " after <a> and the "x" are kept, but the "\n" after
					// </b> is lost.
					newel = null;
					ideep--;
					break;
					
				case XmlPullParser.TEXT:
					if((parser.getText() != null) && (newel != null)) {
						newel.appendChild(xmldoc.createCDATASection(parser.getText()));
					}
					break;
					
				case XmlPullParser.CDSECT:
					if((parser.getText() != null) && (newel != null)) {
						newel.appendChild(xmldoc.createCDATASection(parser.getText()));
					}
					break;
				}
				ievent = parser.next();
			}	
		} catch (XmlPullParserException e) {
			debug.lm(31, "Error %s", e.getMessage());
			debug.m("stxt = %s", stxt);
			e.printStackTrace();
		} catch (IOException e) {
			debug.lm(31, "Error %s", e.getMessage());
			debug.m("stxt = %s", stxt);
			e.printStackTrace();
		} finally {
			if(bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					debug.lm(31, "Error %s", e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return rootel;
	}
	
	/**
	 * Parses a new document from the stream and returns it without replacing xmldoc; returns null
	 * on a parse or I/O error. The update flag is set either way.
	 */
	public Document Read(InputStream is) {
		if(is == null) return null;
		
		Document document = null;
		try {
			document = docbulider.parse(is);
		}
		catch (SAXException e) {	
			debug.lm(31, e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e) {
			debug.lm(31, e.getMessage());
			e.printStackTrace();
		}
		update(true);
		return document;
	}
	
	/**
	 * Removes all child nodes, walking the live list backwards, but keeps attributes; a null or
	 * childless element is returned unchanged.
	 */
	public Element RemoveChildren(Element el) {
		if(null != el && el.hasChildNodes()) {
			for(int i=el.getChildNodes().getLength()-1;i >= 0;i--) {
				el.removeChild(el.getChildNodes().item(i));
			}
			update(true);
		}
		return el;
	}
	
	public void Reset(Element el, String format, Object... args) {
		Node node = Get(el, format, args);
		
		if (node != null) {
			if (node.getParentNode() != null) {
				node.getParentNode().removeChild(node);
				update(true);
			}
			else if (Node.ATTRIBUTE_NODE == node.getNodeType()) {
				Attr att = (Attr)node;
				if (att != null && att.getOwnerElement() != null) {
					att.getOwnerElement().removeAttribute(att.getName());
					update(true);
				}
			}
		}
	}
	
	public void Reset(String format, Object... args) {
		Reset(root(), format, args);
	}
	
	/**
	 * Does nothing when there is no document. Otherwise xpath and docbulider become null, so the
	 * object cannot be used for queries or parsing afterwards.
	 */
	public void release() {
		if(xmldoc != null) {
			xpath.reset();
			xpath = null;
			xmldoc = null;
			docbulider.reset();
			docbulider = null;

		}
		
	}
	
	public Element root() {
		return true == IsNull() ? null : xmldoc.getDocumentElement();
	}
	
	/**
	 * Serializes the element at path through ToString, without an XML declaration, and overwrites
	 * the file. If the path matches nothing, ToString(null) yields "" and an empty file is
	 * written. The Utils.exec call runs even when writing failed.
	 */
	public void SaveNode(String path, String filename, Object... args) {
		Element el = (Element)Get(xmldoc.getDocumentElement(), path);
		String sxml = ToString(el);
		FileOutputStream fos = null;
		File file = new File(Utils.StringFormat(filename, args));
		
		try {
			fos = new FileOutputStream(file);
			fos.write(sxml.getBytes());
			fos.flush();
		}
		catch(FileNotFoundException e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e) {
			debug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				if(fos != null) fos.close();
			} catch(IOException e) {
				debug.lm(31, "Error %s", e.getMessage());
				e.printStackTrace();
			}
		}
		Utils.exec("busybox sync");
		
	}
	
	/**
	 * Unlike Add, this changes an existing node in place: a single value option replaces the text
	 * of a found element, attribute or text node. When nothing matches, the path is walked, each
	 * existing step is reused and only the missing steps are created. The options are then applied
	 * as attribute pairs plus an optional trailing content value. Example: Set(root, "a/b", "v")
	 * turns an existing <b>old</b> into <b>v</b>, or creates ./a/b holding CDATA "v".
	 */
	public Node Set(Element el, String query, Object... opts)
	{
		if(el == null) return null;
		if(query == null) return null;
		String[] value = {null, null};
		Node node = null;
		String s = query.trim();
		node = Get(el, s);
		
		value[0] = null;
		// Only a single String or Integer option is taken as the replacement value; any other call
		// leaves it null, and it becomes "" below.
		if(opts != null && 1 == opts.length) {
			Object obj = opts[0];
			if(obj instanceof String) {
				value[0] = (String)obj;
			}
			else if(obj instanceof Integer) {
				value[0] = ((Integer)obj).toString();
			}
		}
		// an existing node only gets its value replaced
		if(node != null) {
			// With no value option, an attribute or text node is cleared to "".
			if(value[0] == null) value[0] = "";
			switch(node.getNodeType()) {
			case Node.ELEMENT_NODE:
				// A found element with no children, or a call with two or more options, falls
				// through to the attribute and content code below.
				if(node.hasChildNodes() && (opts == null || 2 > opts.length)) {
					switch(node.getFirstChild().getNodeType()) {
					case Node.TEXT_NODE:
						debug.lm("TEXT_NODE setTextContent(%s)", value[0]);
						node.getFirstChild().setTextContent(value[0]);
						update(true);
						return node;
					case Node.CDATA_SECTION_NODE:
						debug.lm("TEXT_NODE setTextContent(%s)", value[0]);
						node.getFirstChild().setTextContent(value[0]);
						update(true);
						return node;
					}
				}
				break;
				
			case Node.ATTRIBUTE_NODE:
				debug.lm("ATTRIBUTE_NODE setNodeValue(%s)", value[0]);
				node.setNodeValue(value[0]);
				update(true);
				return node;
				
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				debug.lm("TEXT_NODE setTextContent(%s)", value[0]);
				node.setTextContent(value[0]);
				update(true);
				return node;
			}
		}
		
		
		// Only a found element reaches this point, because attribute and text matches have already
		// returned.
		Element el_node = (Element)node;
		value[0] = null;
		String spath = "";
		if(el_node == null) {
			if(Utils.Match(s, ".*[\\x5b|@].*") == true) {
				debug.lm(31, "Error '[' or '@' query = %s", s);
				return null;
			}
			
			
			StringTokenizer to = new StringTokenizer(s, "/");
			String snode_name = null;
			Element el_node_old = null;
			el_node = el;
			if((s.startsWith(".") == false)&&(s.startsWith("/") == false)) {
				spath += ".";
			}
			
			while(to.hasMoreElements()) {
				snode_name = to.nextToken();
				if("." .equals(snode_name)) 
					spath += snode_name;
				else
					spath += "/" + snode_name;
				el_node_old = el_node;
				// Unlike Add, the last step is also looked up, so an existing element is reused
				// instead of duplicated.
				el_node = (Element)Get(el, spath);
				if(el_node == null) {
					el_node = xmldoc.createElement(snode_name);
					debug.cmd("add Node %s", spath);
					el_node_old.appendChild(el_node);
					update(true);
				}
			}	
		}
		
		if(el_node == null) {
			debug.lm(31, "Error add node el_node = %s", el_node);
			return null;
		}
		if(opts != null) {
			
			int i = 0;
			value[0] = null;
			value[1] = null;
			for (Object opt:opts) {
				if(opt instanceof String) {
					value[i] = (String)opt;
				}
				else if(opt instanceof Integer) {
					value[i] = ((Integer)opt).toString();
				}
				else {
					break;
				}
				if (2 <= ++i)
				{
					debug.lm("setAttribute(%s,%s)", value[0], value[1]);
					el_node.setAttribute(value[0], value[1]);
					i = 0;
				}
			}
			if(1 == opts.length%2) {
				Object obj = opts[opts.length-1];
				value[0] = null;
				if(obj instanceof String) {
					value[0] = (String)obj;
				}
				else if(obj instanceof Integer) {
					value[0] = ((Integer)obj).toString();
				}
				if(value[0] == null) {
				}
				
				// If the element's first child is text or CDATA it is overwritten; if it is
				// something else, such as an element, the content is logged as a failure and left
				// unchanged.
				if(el_node.hasChildNodes()) {
					switch(el_node.getFirstChild().getNodeType()) {
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
						if(value[0] != null) {
							debug.lm("setTextContent(%s)", value[0]);
							el_node.getFirstChild().setTextContent(value[0]);
						}
						break;
					default:
						debug.lm(31, "Fail Add Node (%s)", s);
						break;
					}
				}
				else {
					if(value[0] != null) {
						debug.lm("appendChild('%s')", value[0]);
						CDATASection cdata = xmldoc.createCDATASection(value[0]);
						el_node.appendChild(cdata);
						update(true);
					}
					else {
						// Clones a trailing Element option into xmldoc, just as Add does.
						if(obj.getClass().getCanonicalName().endsWith("ElementImpl")) {
							Element clone = (Element)Clone((Element)obj);
							if(clone != null) {
								debug.lm("appendChild(clone = '%s')", clone.getNodeName());
								el_node.appendChild(clone);
							}
						}
					}
					
				}
				
			}
			
		}
		update(true);
		return  el_node;
	}
	
	
	public Node Set(String query, Object... opts)
	{
		return Set(root(), query, opts);
	}
	
	/**
	 * Sets a String or Integer value as an attribute; nested objects and arrays are logged and
	 * skipped, and other value types are ignored.
	 */
	public void SetAttribute(Element el, JSONObject json) {
		
		if(el == null) {
			debug.lm(31, "return el=null");
			return ;
		}
		if(json == null) {
			debug.lm(31, "return json=null");
			return ;
		}
		Iterator<String> it = json.keys();
		while(it.hasNext()) {
			String skey = it.next();
			String svalue;
			if(skey == null || skey.length() <= 0) {
				debug.lm(31, "continue");
				continue;
			}
			Object obj = json.opt(skey);
			if(obj instanceof String) {
				svalue = (String)obj;
				if(svalue == null) svalue = "";
				SetAttribute(el, skey, svalue);
			}
			else if(obj instanceof Integer) {
				svalue = ((Integer)obj).toString();
				if(svalue == null) svalue = "";
				SetAttribute(el, skey, svalue);
			}
			else if(obj.getClass().getName().endsWith("JSONObject")) {
				debug.lm(31, "No Att skey = %s", skey);
			}
			else if(obj.getClass().getName().endsWith("JSONArray")) {
				debug.lm(31, "No Att skey = %s", skey);
			}
			
		}
	}
	
	/**
	 * Applies args as name/value pairs; an odd trailing argument is ignored, so ("id", "1", "x")
	 * sets only id.
	 */
	public void SetAttribute(Element e, String... args)
	{
		int i = 0;
		String[] value = {null, null};
		
		for (String str:args) {
			value[i] = str;
			if (2 <= ++i)
			{
				e.setAttribute(value[0], value[1]);
				i = 0;
			}
		}
		
		update(true);
	}
	
	/**
	 * For an element, DOM gives a null node value, so the first branch runs. It overwrites a first
	 * child that is text or CDATA only when the value differs, appends CDATA when the element has
	 * no children, and changes nothing when the first child is an element. A null value is treated
	 * as "". The update flag is set even when nothing changed.
	 */
	public void SetCDATA(Element e, String value) {
		if(xmldoc == null) {
			debug.lm(31, "return");
			return ;
		}
		if(e == null) {
			debug.lm(31, "return");
			return ;
		}
		if(value == null) {
			value = "";
		}
		if(e.getNodeValue() == null) {
			if(true == e.hasChildNodes()) {
				if(Node.CDATA_SECTION_NODE == e.getFirstChild().getNodeType()) {
					if(e.getFirstChild().getNodeValue().equals(value) == false) {
						e.getFirstChild().setTextContent(value);
					}
				}
				else if(Node.TEXT_NODE == e.getFirstChild().getNodeType()) {
					if(e.getFirstChild().getNodeValue().equals(value) == false) {
						e.getFirstChild().setTextContent(value);
					}
				}
			}
			else {
				e.appendChild(xmldoc.createCDATASection(value));
			}
		}
		else {
			if(e.getNodeValue().equals(value) == false) {
				e.setNodeValue(value);
			}
		}
		
		update(true);
	}
	
	/**
	 * Replaces the document root with a deep copy of elfrom, which may belong to another document.
	 * Returns the new root, or null when elfrom is null.
	 */
	public Element SetDocElement(Element elfrom) {
		
		if(elfrom == null) return null;
		
		if(xmldoc == null) {
			xmldoc = docbulider.newDocument();
		}
		else {
			if(xmldoc.hasChildNodes() && xmldoc.getDocumentElement() != null) {
				xmldoc.removeChild(xmldoc.getDocumentElement());
			}
		}
		// The placeholder root has the document as its parent, so Copy takes its parent branch: it
		// removes the placeholder and appends the full clone, which becomes the single new root.
		xmldoc.appendChild(xmldoc.createElement(elfrom.getNodeName()));
		Copy(xmldoc, elfrom, xmldoc.getDocumentElement());
		
		return xmldoc.getDocumentElement();
	}
	
	/**
	 * Returns null when there is no document.
	 */
	public String ToString() {
		return ToString(root());
	}
	
	public String ToString(Element el) {
		if(true == IsNull()) {
			return null;
		}
		
		
		return _element2string(el);
	}
	
	
	/**
	 * == compares references, which works for autoboxed true and false because boxing yields the
	 * shared Boolean.TRUE and Boolean.FALSE instances.
	 */
	public void update(Boolean update) {
		if(bupdate == update) {
			return ;
		}
		
		synchronized(bupdate) {
			bupdate = update;
		}
	}
	
	public void storage_update(Boolean update) {
		if(storage_update == update) {
			return ;
		}
		
		synchronized(storage_update) {
			storage_update = update;
		}
	}
	
	/**
	 * Merges from into to without removing anything from to except a text child. If to is null it
	 * returns a clone, and mismatched node types leave to unchanged. For elements, attributes are
	 * overwritten and added but extras are kept. Children are cloned in when to has none;
	 * otherwise they are matched and merged recursively. Example: merging <a><b
	 * name="x">1</b><c/></a> into <a><b name="x">0</b></a> sets b's text to 1 and appends <c/>.
	 */
	public Node Update(Document doc, Node from, Node to) {
		if((doc == null) || (from == null))
			return to;
		
		if(to == null) {
			to = Clone(doc, from);
			
		}else if(from.getNodeType() != to.getNodeType()) {
			
			debug.lm(31, "return true");
			return to;
		}
		else {
			switch(from.getNodeType()) {
			case Node.ELEMENT_NODE:
				if(from.hasAttributes()) {
					NamedNodeMap nnm = from.getAttributes();
					for(int i=0;i<nnm.getLength();i++) {
						((Element)to).setAttribute(nnm.item(i).getNodeName(), nnm.item(i).getNodeValue());
					}
					
				}
				
				// A childless source clears a text or CDATA first child of the target.
				if(from.hasChildNodes() == false) {
					if(to.hasChildNodes()) {
						switch(to.getFirstChild().getNodeType()) {
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE:
							to.removeChild(to.getFirstChild());
							break;
						}
					}
					break;
				}
				if(from.hasChildNodes()) {
					if(to.hasChildNodes() == false) {
						Node from_n = from.getFirstChild();
						do {
							Node from_nn = Clone(doc, from_n);
							if(from_nn != null) {
								to.appendChild(from_nn);
							}
							from_n = from_n.getNextSibling();
						} while(from_n != null);
					}
					else {
						
						Node from_n = from.getFirstChild();
						Node to_n = to.getFirstChild();
						// If the first children differ in type, for example text against element,
						// the merge stops here.
						if(from_n.getNodeType() != to_n.getNodeType()) {
							debug.lm(31, "from_n = %s",from_n.getClass().getCanonicalName());
							debug.lm(31, "to_n = %s",to_n.getClass().getCanonicalName());
							return to;
						}
						// child elements are matched by tag name and, if present, their "name" attribute
						if(Node.ELEMENT_NODE == from_n.getNodeType()) {
							do {
								String name = null;
								if(((Element)from_n).hasAttribute("name")) {
									name = ((Element)from_n).getAttribute("name");
								}
								
								if(name == null) {
									// Get picks the first match, so several source siblings with
									// the same tag and name all merge into one target child.
									to_n = Get((Element)to, "./%s", from_n.getNodeName());
								}
								else {
									to_n = Get((Element)to, "./%s[@name='%s']", from_n.getNodeName(), name);
								}
								if(to_n == null) {
									Node from_nn = Clone(doc, from_n);
									if(from_nn != null) {
										to.appendChild(from_nn);
									}
								}
								else {
									Update(doc, from_n, to_n);
								}
								from_n = from_n.getNextSibling();
							} while(from_n != null);
						}
						else{
							Update(doc, from_n, to_n);
						}
					}
				}
				
				break;
				
			case Node.ATTRIBUTE_NODE:
				((Element)to).setAttribute(from.getNodeName(), from.getNodeValue());
				break;

				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					to.setTextContent(from.getTextContent());
					break;
				
			}
			// Only the same-type branch sets the update flag; returning a fresh clone does not.
			update(true);
		}
		return to;
	}
	
	public Node Update(Node from, Node to) {
		return Update(xmldoc, from, to);
	}
	
	/**
	 * Merges child into the first matching child of parent, or appends a clone into xmldoc when
	 * none matches. A missing or empty name attribute makes getAttribute return "", so the match
	 * is by tag alone. Always returns null.
	 */
	public Element UpdateChild(Element child, Element parent) {

		if(parent == null) {
			return null;
		}
		Node parent_child = null;
		String name = child.getAttribute("name");
		if(name != null && name.length() > 0) {
			parent_child = Get(parent, "./%s[@name='%s']", child.getNodeName(), name);
		}
		else {
			parent_child = Get(parent, "./%s", child.getNodeName());
		}
		if(parent_child == null) {
			Node node_cloen = Clone(child);
			if(node_cloen != null) {
				parent.appendChild(node_cloen);
			}
			else {
				debug.lm(31, "Error Clone Node");		
			}
		}
		else {
			Update(child, parent_child);
		}
		
		return null;
	}
	/**
	 * Serializes the whole document, including the XML declaration, as UTF-8 without indentation.
	 * This method never closes os, and it does nothing when there is no document or os is null.
	 */
	public void Write(OutputStream os) {
		if((xmldoc == null) || (os == null)) return ;
		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
		    Transformer t = tf.newTransformer();
		    t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		    t.setOutputProperty(OutputKeys.INDENT,"no");
		   
		    DOMSource source = new DOMSource(xmldoc);
		    StreamResult result = new StreamResult(os);
		    t.transform(source, result);
		    
		} catch (TransformerConfigurationException e) {
			debug.lm(31, e.getMessage());
			e.printStackTrace();
		} catch (TransformerException e) {
			debug.lm(31, e.getMessage());
			e.printStackTrace();
		}
	}
	
}
