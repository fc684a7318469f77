/*
 * Turns a stream of visitor callbacks for binary XML chunks back into indented XML text held in a
 * growing buffer. A start tag is left open until the next event, which closes it with ">" when
 * children follow or with " />" when the element ends at once. Namespace and attribute
 * declarations are stored in an XmlNamespaces table, which supplies prefixes and xmlns attributes
 * while tags are written. getXml returns the text built so far.
 */
package identifier.xml;

import sdk.common.core.apk.util.text.XmlEscaper;
import sdk.common.core.apk.res.chunk.XmlAttribute;
import sdk.common.core.apk.res.chunk.XmlAttributeDecl;
import sdk.common.core.apk.res.chunk.XmlEndElement;
import sdk.common.core.apk.res.chunk.XmlNamespaceDecl;
import sdk.common.core.apk.res.chunk.XmlStartElement;
import sdk.common.core.apk.res.chunk.XmlText;

import java.util.List;

// Serializes visited XML nodes into tab-indented text.
public class XmlWriter implements XmlVisitor {
    private StringBuilder buffer;

    /**
     * Nesting level used for indentation; it goes up on each start element and down on each end
     * element.
     */
    private int depth;
    /**
     * True while the last start tag is still missing its closing ">".
     */
    private boolean inTag;

    private XmlNamespaces namespaces;

    public XmlWriter() {
        this.buffer = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        this.namespaces = new XmlNamespaces();

    }

    private void writeIndent(int depth) {
        for (int i = 0; i < depth; i++) this.buffer.append('\t');
    }

    private void writeAttribute(XmlAttribute attr) {

        this.buffer.append(' ');

        // A namespace with no known prefix falls back to the raw namespace string, and an empty
        // result writes no prefix.
        String prefix = this.namespaces.getPrefix(attr.getNamespace());
        if (prefix == null) {
            prefix = attr.getNamespace();
        }

        if (prefix != null && !prefix.isEmpty()) {
            this.buffer.append(prefix).append(':');
        }

        String value = XmlEscaper.escape(attr.getValue());

        // Only the value is escaped; the name is written as given.
        this.buffer.append(attr.getName()).append('=').append('\"').append(value).append('\"');
    }

    public String getXml() {
        return this.buffer.toString();
    }

    @Override
    public void writeText(XmlText text) {
        // Text inside an open start tag first closes it, so text becomes child content.
        if (this.inTag) {
            this.buffer.append(">\n");
        }
        writeIndent(this.depth);
        this.buffer.append(XmlEscaper.escape(text.getText())).append('\n');
        this.inTag = false;
    }

    @Override
    public void addNamespace(XmlNamespaceDecl attribute) {
        this.namespaces.addNamespace(attribute);
    }

    @Override
    public void addAttributeDecl(XmlAttributeDecl decl) {
        this.namespaces.addAttributeDecl(decl);
    }

    @Override
    public void writeEndElement(XmlEndElement element) {
        // Decrementing before indenting puts the closing tag at its opening tag's level: for
        // <a><b/></a>, b ends at depth 1 with " />", then a ends at depth 0 with "</a>".
        this.depth--;
        if (this.inTag) {
            // No child or text arrived since the start tag, so the element is self-closed.
            this.buffer.append(" />\n");
        } else {
            writeIndent(this.depth);
            this.buffer.append("</");
            if (element.getPrefix() != null) {
                this.buffer.append(element.getPrefix()).append(':');
            }
            this.buffer.append(element.getName()).append(">\n");
        }

        this.inTag = false;
    }

    @Override
    public void writeStartElement(XmlStartElement element) {
        if (this.inTag) {
            this.buffer.append(">\n");
        }

        // Indents at the current depth, then increments it for any children.
        writeIndent(this.depth++);

        this.buffer.append('<');

        if (element.getPrefix() != null) {
            String prefix = this.namespaces.getPrefix(element.getPrefix());
            if (prefix != null) {
                this.buffer.append(prefix).append(':');
            } else {
                this.buffer.append(element.getPrefix()).append(':');
            }
        }

        this.buffer.append(element.getName());

        // Namespace attributes are written before the element's own attributes.
        List<XmlNamespaces.NamespaceAttribute> namespaceDecl = this.namespaces.getAttributes();
        if (!namespaceDecl.isEmpty()) {
            for (XmlNamespaces.NamespaceAttribute d : namespaceDecl) {
                this.buffer.append(' ').append(d.name).append("=\"").append(d.value).append("\"");
            }

        }

        // Set before the attributes are written; the next event decides between ">" and " />".
        this.inTag = true;

        XmlAttribute[] attributes = element.getAttributes().getAttributes();
        for (XmlAttribute a : attributes) {
            writeAttribute(a);
        }
    }
}
