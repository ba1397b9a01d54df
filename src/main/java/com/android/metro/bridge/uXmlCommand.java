/*
 * Wraps an XmlDom document as a command message: the root element's name is the command, and the
 * root attributes from, to, uptime and what form a header. The constructors, New, SetXml and
 * ReSetXml build or replace that document. The getters and setters then address nodes by paths
 * relative to the root, putting "/" plus the root name in front before handing the path to XmlDom.
 * Values are written as CDATA through XmlDom and attributes directly on DOM elements, with JSON
 * inputs copied one key at a time. A sent-response flag travels with the message and is cleared by
 * New and Del.
 */
package com.android.metro.bridge;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class uXmlCommand {
    private uDebug udebug = new uDebug(32, "[XmlCommand]");
    private XmlDom xml = null;
    /**
     * Tells whether a reply to this command has been sent; only SetSentResponse sets it, and New
     * and Del reset it to false.
     */
    private Boolean bsent_response = false;

    public uXmlCommand() {
        xml = new XmlDom();
        xml.xmldoc = xml.docbulider.newDocument();
    }

    public uXmlCommand(File file) {
        xml = new XmlDom();

        // A missing or empty file yields an empty document rather than a parse error.
        if(file == null || 0L >= file.length()) {
            xml.xmldoc = xml.docbulider.newDocument();
        } else {
            try {
                xml.xmldoc = xml.docbulider.parse(file);
			} catch (SAXException e) {
                udebug.lm(31, "Error = %s", e.getMessage());
                e.printStackTrace();
			} catch (IOException e) {
                udebug.lm(31, "Error = %s", e.getMessage());
                e.printStackTrace();
			}
        }
    }

    public uXmlCommand(String sxml) {
        xml = new XmlDom();

        if(sxml == null || sxml.length() <= 0) {
            xml.xmldoc = xml.docbulider.newDocument();
        } else {
            try {
                xml.xmldoc = xml.docbulider.parse(new InputSource(new StringReader(sxml)));
			} catch (SAXException e) {
                udebug.lm(31, "Error = %s", e.getMessage());
                e.printStackTrace();
			} catch (IOException e) {
                udebug.lm(31, "Error = %s", e.getMessage());
                e.printStackTrace();
			}
        }
    }

    public uXmlCommand(Element xmlroot) {
        xml = new XmlDom();
        xml.xmldoc = xml.docbulider.newDocument();
        SetXml(xmlroot);
    }

    public Node Add(String xmlpath, Object... args) {
        return xml.Add(xmlpath, args);
    }

    public Node Get(String xmlpath, Object... args) {
        return xml.Get(xmlpath, args);
    }

    public String GetString(String xmlpath, Object... args) {
        return xml.GetString(xmlpath, args);
    }

    public Node Set(String xmlpath, Object... args) {
        return xml.Set(xmlpath, args);
    }

    public Element AppendChild(Element newchild, String path,
        Object... args) {
        if(newchild == null) {
            return null;
        }

        Element parent = null;

        // With no path the child goes directly under the root. Otherwise the path is formatted
        // with args and resolved below the root, so a path such as list on root play looks up
        // /play/list. XmlDom.Set is asked to create that path when Get finds nothing.
        if(path == null || path.length() <= 0) {
            udebug.lm(33,"return xml.AppendChild(root(), newChild)");
            return xml.AppendChild(root(), newchild);
        } else {
            String xmlpath = "/" + cmd() + "/" + Utils.StringFormat(path, args);
            parent = (Element)xml.Get(xmlpath);
            if(null == parent)
                parent = (Element)xml.Set(xmlpath);
        }

        if(null == parent) {
            return null;
        }

        return xml.AppendChild(parent, newchild);
    }

    /**
     * The root element's tag name is the command name and forms the first step of every path built
     * in this class.
     */
    public String cmd() {
        if(true == xml.IsNull())
            return "";
        return xml.root().getNodeName();
    }

    public void Del() {
        // Removes only the document element and keeps the Document object, so New or SetXml can
        // reuse it.
        if(xml.xmldoc == null)
            ;
        else {
            if(true == xml.xmldoc.hasChildNodes()) {
                if(xml.xmldoc.getDocumentElement() != null)
                    xml.xmldoc.removeChild(xml.xmldoc.getDocumentElement());
            }
        }
        bsent_response = false;
    }

    public String from() {
        if(true == xml.IsNull())
            return "";
        return GetNodeAtt("", "from");
    }

    public String GetAtt(String name) {
        if(true == xml.IsNull())
            return "";
        return xml.root().getAttribute(name);
    }

    /**
     * Returns null rather than an empty list when the root has no children, so callers must check
     * for null.
     */
    public NodeList GetChildren() {
        if(true == xml.IsNull())
            return null;
        if(true == xml.root().hasChildNodes())
            return xml.root().getChildNodes();
        else
            return null;
    }

    public NodeList GetNodes( String xmlpath, Object... args ) {
        if(true == xml.IsNull())
            return null;
        if(xmlpath == null || xmlpath.length() <= 0)
            return xml.Gets("/%s",cmd());
        return xml.Gets("/%s/%s",cmd(), Utils.StringFormat(xmlpath,args));
    }

    public Element GetElement( String xmlpath, Object... args ) {
        return (Element) GetNode( xmlpath, args );
    }

    /** The first child element, past any text or comment before it. */
    public Element GetFirstChild() {
        if(true == xml.IsNull())
            return null;
        Node n = xml.root().getFirstChild();
        while(n != null && Node.ELEMENT_NODE != n.getNodeType())
            n = n.getNextSibling();
        return (Element) n;
    }

    /**
     * Returns an empty string both when the element is missing and when it lacks the attribute, so
     * callers cannot tell those cases from an empty attribute. Unlike GetNode, xmlpath is used as
     * given, without argument formatting.
     */
    public String GetNodeAtt(String xmlpath, String name) {
        if(true == xml.IsNull())
            return "";

        Element element = null;

        if(xmlpath == null || xmlpath.length() <= 0)
            element = (Element)xml.Get("/%s",cmd());
        else
            element = (Element)xml.Get("/%s/%s",cmd(), xmlpath);

        if(element == null)
            return "";

        if(element.hasAttribute(name) == false)
            return "";

        return element.getAttribute(name);
    }

    /**
     * An empty path returns the root itself; any other path is formatted with args and looked up
     * beneath the root.
     */
    public Node GetNode(String xmlpath, Object... args) {
        if(true == xml.IsNull())
            return null;

        if(xmlpath == null || xmlpath.length() <= 0)
            return xml.Get("/%s",cmd());

        return xml.Get("/%s/%s", cmd(), Utils.StringFormat(xmlpath, args));
    }

    public String GetNodeName(String xmlpath) {
        if(true == xml.IsNull()) {
            return "";
        }

        Element element = null;

        if(xmlpath == null || xmlpath.length() <= 0) {
            element = (Element)xml.Get("/%s",cmd());
        } else {
            element = (Element)xml.Get("/%s/%s",cmd(), xmlpath);
        }

        if(element == null)
            return "";

        return element.getNodeName();
    }

    public String GetNodeValue(String xmlpath) {
        if(true == xml.IsNull())
            return "";

        Element element = null;

        if(xmlpath == null || xmlpath.length() <= 0)
            element = (Element)xml.Get("/%s",cmd());
        else
            element = (Element)xml.Get("/%s/%s",cmd(), xmlpath);

        if(element == null)
            return "";

        return xml.GetCDATA(element);
    }

    public String GetValue() {
        if(true == xml.IsNull())
            return "";

        return xml.GetCDATA(xml.root());
    }

    public String GetXml() {
        if(true == xml.IsNull()) {
            return "";
        }

        return xml.ToString(xml.root());
    }

    /**
     * A message counts as a command only when its root carries all four header attributes; New
     * sets uptime alone, so from, to and what must be added with SetAtt before this returns true.
     */
    public Boolean IsCommand() {
        if(true == xml.IsNull())
            return false;

        if(xml.root() == null)
            return false;

        if(xml.root().hasAttribute("from") == false)
            return false;

        if(xml.root().hasAttribute("to") == false)
            return false;

        if(xml.root().hasAttribute("uptime") == false)
            return false;

        if(xml.root().hasAttribute("what") == false)
            return false;

        return true;
    }

    public Boolean IsEmpty() {
        // Tests the field for null before using it, so it still answers, with true, after release
        // has set the field to null.
        if(xml == null)
            return true;

        return xml.IsNull();
    }

    public Boolean isSentResponse() {
        return bsent_response;
    }

    public void New(String cmd, String... save) {
        // The cast to int keeps only the low 32 bits of the wall-clock milliseconds, so the stored
        // uptime attribute can be negative.
        int uptime = (int) System.currentTimeMillis();

        if(xml.xmldoc == null) {
            xml.xmldoc = xml.docbulider.newDocument();
        } else {
            // A DOM document allows only one document element, so the old root is removed before
            // CreateRoot adds the new one.
            if(true == xml.xmldoc.hasChildNodes()) {
                if( xml.xmldoc.getDocumentElement() != null)
                    xml.xmldoc.removeChild(xml.xmldoc.getDocumentElement());
            }
        }

        xml.CreateRoot( cmd, save );
        xml.root().setAttribute( "uptime", Integer.toString(uptime) );
        bsent_response = false;
    }

    public void NewNodeName(String xmlpath, String query, Object... args) {
        if(true == xml.IsNull())
            return;

        String path = null;
        Element el = null;

        if(xmlpath == null || xmlpath.length() <= 0) {
            path = String.format( "/%s",cmd() );
            el = (Element)xml.Get( path );
        } else {
            path = String.format( "/%s/%s", cmd(), xmlpath );
            el = (Element)xml.Get( path );
        }

        if(el == null) {
            // A missing node is created through XmlDom.Set only for plain paths: a path containing
            // '[' after its first character, such as /play/item[2], is left alone and nothing is
            // added.
            if(path == null || path.length() <= 0 || path.indexOf("[") > 0) {
                return;
            }

            el =  (Element) xml.Set( path );

            if(el==null) {
                return;
            }
        }
        xml.Add(el, query,args);
    }

    public Element ReSetXml(String xmlstring) {
        if(xmlstring == null || xmlstring.length() <= 0) {
            xml.xmldoc = xml.docbulider.newDocument();
        } else {
            try {
                // Clearing the document first means a failed parse leaves no document behind,
                // rather than the previous one.
                xml.xmldoc = null;
                xml.xmldoc = xml.docbulider.parse(new InputSource(new StringReader(xmlstring)));
			} catch (SAXException e) {
                udebug.lm(31, "Error = %s", e.getMessage());
                e.printStackTrace();
			} catch (IOException e) {
                udebug.lm(31, "Error = %s", e.getMessage());
                e.printStackTrace();
			}

        }
        return xml.root();
    }

    /**
     * After this the xml field is null; only IsEmpty, isSentResponse, SetSentResponse and XmlDom
     * can still be called without dereferencing it.
     */
    public void release() {
        xml.release();
        xml = null;
    }

    public Element root() {
        if(true == xml.IsNull())
            return null;
        return xml.root();
    }

    public void SetAtt( JSON json, String name ) {
        SetAtt(json, name, null);
    }

    public void SetAtt( JSON json, String name, String defaultvalue ) {
        if(true == xml.IsNull())
            return;
        if(json==null)
            return ;
        if(name==null || name.length() <= 0)
            return;
        // The key is the JSON wrapper's root name joined to name with a dot, so rootName msg and
        // name to read msg.to. A null result falls back to defaultvalue, and with no default
        // nothing is written.
        String value = json.getString("%s.%s",json.rootName(), name);
        if(value==null) {
            if(defaultvalue == null)
                return;
            value = defaultvalue;
        }

        xml.root().setAttribute( name, value );
    }

    public void SetAtt(JSONObject json, String name) {
        SetAtt(json, name, null);
    }

    public void SetAtt(JSONObject json, String name, String defaultvalue) {
        if(true == xml.IsNull())
            return;
        if(json==null)
            return ;
        if(name==null || name.length() <= 0)
            return;
        // A missing or JSON-null key returns here, before defaultvalue is considered, so the
        // default applies only when getString itself gives null.
        if(true == json.isNull(name))
            return;

        String value = "";
        try {
            value = json.getString(name);
			if(value==null)
                value = defaultvalue;
		} catch (JSONException e) {
            udebug.lm(31, "Error %s", e.getMessage());
            e.printStackTrace();
		}

        if(value==null)
            return;

        xml.root().setAttribute(name,value);
    }

    public void SetAtt( String name, String value, Object... args ) {
        if(true == xml.IsNull())
            return ;

        xml.root().setAttribute(name, Utils.StringFormat(value, args));
    }

    public void AppendChild( String xmlpath, JSONObject json ) {
        if(true == xml.IsNull()) {
            udebug.lm(31,"return xml null");
            return ;
        }
        if(json==null) {
            udebug.lm(31,"return json null");
            return ;
        }

        Element el = null;

        if(xmlpath == null || xmlpath.length() <= 0)
            el = (Element)xml.Get("/%s",cmd());
        else
            el = (Element)xml.Get("/%s/%s",cmd(), xmlpath);

        // Nothing is appended when the path does not already exist; unlike NewNodeName, this
        // method does not create it.
        if(el == null)
            return;

        xml.AppendChild(el, json);
    }

    public void SetNodeAtt(String xmlpath, JSONObject json, String name) {
        SetNodeAtt(xmlpath, json, name, null);
    }

    public void SetNodeAtt(String xmlpath, JSONObject json, String name, String defaultvalue) {
        if(true == xml.IsNull())
            return;
        if(json==null)
            return ;
        if(name==null || name.length() <= 0)
            return;
        if(true == json.isNull(name))
            return;

        // Here the attribute is set inside the try, so a JSONException leaves the element
        // unchanged, unlike SetAtt with a JSONObject.
        String value = "";
        try {
            value = json.getString(name);
            if(value==null) {
                value = defaultvalue;
            }

            Element el = null;

            if(xmlpath == null || xmlpath.length() <= 0)
                el = (Element)xml.Get("/%s",cmd());
            else
                el = (Element)xml.Get("/%s/%s",cmd(), xmlpath);

            if(el == null)
                return;
            if(value == null)
                return;

            el.setAttribute(name,value);
        } catch (JSONException e) {
            udebug.lm(31, "Error %s", e.getMessage());
            e.printStackTrace();
        }
    }

    /** Sets attributes from name/value pairs; a null entry restarts the pairing. */
    public void SetNodeAtt( String xmlpath, String... att ) {
        if(true == xml.IsNull())
            return;

        Element el = null;

        if(xmlpath == null || xmlpath.length() <= 0)
            el = (Element)xml.Get("/%s",cmd());
        else
            el = (Element)xml.Get("/%s/%s",cmd(), xmlpath);

        if(el == null)
            return ;

        // Example: ("a","1",null,"b","2") sets a=1 and b=2; ("a",null,"b","2") drops the lone "a"
        // and sets only b=2; a final unpaired string is ignored.
        int pos = 0;
        String[] atts = new String[2];
        for( String s : att) {
            if(s == null) {
                pos = 0;
                continue;
            }

            atts[pos++] = s;

            if( 2 <= pos) {
                udebug.lm("el.setAttribute(%s,%s)",atts[0],atts[1]);
                el.setAttribute(atts[0],atts[1]);
                pos = 0;
            }
        }
    }

    /**
     * No default is taken here; a missing or null key, or a path that does not resolve, writes
     * nothing.
     */
    public void SetNodeValue(String xmlpath, JSONObject json, String name) {
        if(true == xml.IsNull()) {
            return;
        }
        if(json==null) {
            return ;
        }

        if(name==null || name.length() <= 0) {
            return;
        }

        if(true == json.isNull(name)) {
            return;
        }

        String value = "";
        try {
            value = json.getString(name);
            udebug.lm("value = %s", value);

            Element el = null;

            if(xmlpath == null || xmlpath.length() <= 0) {
                el = (Element)xml.Get("/%s",cmd());
            } else {
                el = (Element)xml.Get("/%s/%s",cmd(), xmlpath);
            }

            if(el == null) {
                return;
            }
            if(value == null) {
                return;
            }

            xml.SetCDATA(el, value);
        } catch (JSONException e) {
            udebug.lm(31, "Error %s", e.getMessage());
            e.printStackTrace();
        }
    }

    public void SetNodeValue( String xmlpath, String value, Object... args ) {
        if(true == xml.IsNull())
            return ;

        Element el = null;

        if(xmlpath == null || xmlpath.length() <= 0)
            el = (Element)xml.Get("/%s",cmd());
        else
            el = (Element)xml.Get("/%s/%s",cmd(), xmlpath);

        // A missing node is not created here, so the value is dropped without notice.
        if(el == null)
            return ;

        xml.SetCDATA( el, Utils.StringFormat(value, args));
    }

    public void SetSentResponse( Boolean sent ) {
        bsent_response = sent;
    }

    public void SetValue( JSONObject json, String name ) {
        SetValue( json, name, null );
    }

    /**
     * Follows the same key, default and exception rules as SetAtt with a JSONObject, but writes
     * the value as the root's CDATA content.
     */
    public void SetValue(JSONObject json, String name, String defaultvalue) {
        if(true == xml.IsNull())
            return ;
        if(json==null)
            return ;
        if(name==null || name.length() <= 0)
            return;
        if(true == json.isNull(name))
            return;

        String value = "";
        try {
            value = json.getString(name);
            if(value==null)
                value = defaultvalue;
		} catch (JSONException e) {
            udebug.lm(31, "Error %s", e.getMessage());
            e.printStackTrace();
		}

        if(value==null)
            return;
        xml.SetCDATA(xml.root(),value);
    }

    public void SetValue( String format, Object... args ) {
        if(true == xml.IsNull())
            return ;

        xml.SetCDATA(xml.root(), Utils.StringFormat(format, args));
    }

    public Element SetXml(Element root) {
        return xml.SetDocElement(root);
    }

    /**
     * Unlike ReSetXml, this keeps the existing Document, removes any old root and puts the parsed
     * element in its place.
     */
    public Element SetXml( String xmlstring ) {
        if(xml.xmldoc == null) {
            xml.xmldoc = xml.docbulider.newDocument();
        }

        if(true == xml.xmldoc.hasChildNodes()) {
            if(xml.xmldoc.getDocumentElement() != null) {
                xml.xmldoc.removeChild(xml.xmldoc.getDocumentElement());
            }
        }

        Element newchild = null;
        newchild = xml.parseBytes(xmlstring.getBytes());
        if(newchild == null) {
            // fall back to a full parse of the string
            return ReSetXml(xmlstring);
        } else {
            xml.xmldoc.appendChild(newchild);
        }
        return xml.root();
    }

    public String to() {
        if(true == xml.IsNull()) {
            return "";
        }
        return GetNodeAtt("", "to");
    }

    public int uptime() {
        if(true == xml.IsNull())
            return 0;
        // GetNodeAtt yields an empty string when the attribute is absent, and parseInt then throws
        // NumberFormatException, so this method and what need a message for which IsCommand holds.
        return Integer.parseInt(GetNodeAtt("", "uptime"));
    }

    public int what() {
        if(true == xml.IsNull())
            return 0;
        return Integer.parseInt(GetNodeAtt("", "what"));
    }

    public Element xmldoc() {
        if(true == xml.IsNull())
            return null;
        return xml.xmldoc.getDocumentElement();
    }

    public XmlDom XmlDom() {
        return xml;
    }
}
