/*
 * Reads a file written by java.beans.XMLEncoder without running it: XMLDecoder would call any
 * constructor and method the file names, this reader only takes the values. The file holds one
 * object of an expected class; its constructor arguments and its properties (<void property=..>)
 * are read as plain values: string, the primitives, null, and BigDecimal/BigInteger built from
 * their text. Anything else is refused when asked for.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.server.util.xml.XmlFactories;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class XmlObjectReader {

    /** Stands for a value of a kind this reader does not build. */
    private static final Object UNSUPPORTED = new Object();

    private final List<Object> arguments = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, Object> byId = new HashMap<>();

    private XmlObjectReader() {
    }

    /**
     * @return the values of the object in the file.
     * @throws InvalidObjectException
     *             if the file holds no object of the given class.
     * @throws IOException
     *             if the file cannot be read or is no XML.
     */
    public static XmlObjectReader read(Path file, Class<?> type) throws IOException {
        Document document;
        try (InputStream in = Files.newInputStream(file)) {
            document = XmlFactories.getDocumentBuilderFactory().newDocumentBuilder().parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(file + ": Not readable as XML: " + e, e);
        }
        Element root = document.getDocumentElement();
        Element object = "java".equals(root.getNodeName()) ? firstElement(root) : root;
        if (object == null || !"object".equals(object.getNodeName())
            || !type.getName().equals(object.getAttribute("class")))
        {
            throw new InvalidObjectException(file + ": No " + type.getName() + " found");
        }
        XmlObjectReader reader = new XmlObjectReader();
        for (Element child : elements(object)) {
            if (!"void".equals(child.getNodeName())) {
                reader.arguments.add(reader.value(child));
            } else if (child.hasAttribute("property")) {
                Element value = firstElement(child);
                reader.properties.put(child.getAttribute("property"),
                    value != null ? reader.value(value) : UNSUPPORTED);
            }
        }
        return reader;
    }

    /** @return the number of constructor arguments of the object. */
    public int getArgumentCount() {
        return arguments.size();
    }

    /** @return the constructor argument at the index (from 0), which may be null. */
    public <T> T getArgument(int index, Class<T> type) throws InvalidObjectException {
        if (index < 0 || index >= arguments.size()) {
            throw new InvalidObjectException("No argument " + index);
        }
        return cast("argument " + index, arguments.get(index), type);
    }

    /** @return the names of the properties in the file, in file order. */
    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    /** @return the value of a property of a primitive type (as its wrapper, e.g. Boolean); never null. */
    public <T> T getPrimitiveProperty(String name, Class<T> wrapperType) throws InvalidObjectException {
        T value = getObjectProperty(name, wrapperType);
        if (value == null) {
            throw new InvalidObjectException("Property " + name + " has no " + wrapperType.getSimpleName());
        }
        return value;
    }

    /** @return the value of a property, which may be null. */
    public <T> T getObjectProperty(String name, Class<T> type) throws InvalidObjectException {
        if (!properties.containsKey(name)) {
            throw new InvalidObjectException("No property " + name);
        }
        return cast("property " + name, properties.get(name), type);
    }

    private static <T> T cast(String what, Object value, Class<T> type) throws InvalidObjectException {
        if (value == null) {
            return null;
        }
        if (value == UNSUPPORTED || !type.isInstance(value)) {
            throw new InvalidObjectException("The " + what + " is no " + type.getSimpleName());
        }
        return type.cast(value);
    }

    /** @return the value an element of XMLEncoder stands for, or UNSUPPORTED. */
    private Object value(Element e) {
        if (e.hasAttribute("idref")) {
            return byId.getOrDefault(e.getAttribute("idref"), UNSUPPORTED);
        }
        Object value;
        try {
            value = plainValue(e);
        } catch (IllegalArgumentException ex) {
            value = UNSUPPORTED;
        }
        if (e.hasAttribute("id")) {
            byId.put(e.getAttribute("id"), value);
        }
        return value;
    }

    private Object plainValue(Element e) {
        String text = text(e);
        switch (e.getNodeName()) {
            case "null":
                return null;
            case "string":
                return text;
            case "boolean":
                return Boolean.valueOf(text.trim());
            case "int":
                return Integer.valueOf(text.trim());
            case "long":
                return Long.valueOf(text.trim());
            case "short":
                return Short.valueOf(text.trim());
            case "byte":
                return Byte.valueOf(text.trim());
            case "double":
                return Double.valueOf(text.trim());
            case "float":
                return Float.valueOf(text.trim());
            case "char":
                return e.hasAttribute("code") ? (char) Integer.decode(e.getAttribute("code")).intValue()
                    : text.charAt(0);
            case "object":
                List<Element> args = elements(e);
                Object arg = args.size() == 1 ? value(args.get(0)) : UNSUPPORTED;
                if (!(arg instanceof String)) {
                    return UNSUPPORTED;
                }
                if (BigDecimal.class.getName().equals(e.getAttribute("class"))) {
                    return new BigDecimal((String) arg);
                }
                if (BigInteger.class.getName().equals(e.getAttribute("class"))) {
                    return new BigInteger((String) arg);
                }
                return UNSUPPORTED;
            default:
                return UNSUPPORTED;
        }
    }

    /** The text of a string element; XMLEncoder writes unprintable characters as <char code="#hex"/>. */
    private static String text(Element e) {
        StringBuilder b = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                b.append(n.getNodeValue());
            } else if (n instanceof Element && "char".equals(n.getNodeName())
                && ((Element) n).hasAttribute("code"))
            {
                b.append((char) Integer.decode(((Element) n).getAttribute("code")).intValue());
            }
        }
        return b.toString();
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstElement(Element parent) {
        List<Element> list = elements(parent);
        return list.isEmpty() ? null : list.get(0);
    }
}
