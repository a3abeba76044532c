package com.ixsadex.apollojj.rest.providers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client-side reader of an XML response into a Map&lt;String, Object&gt;. An element is keyed by
 * its "name" attribute when it has one (as in Solr's XML responses) and by its tag otherwise. An
 * element with neither child elements nor other attributes becomes its text; any other element
 * becomes a map of its other attributes and its children, with its text under "value" when there
 * is some. Repeated keys collect their values in a list.
 */
@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
public class XMLResponseMessageBodyProvider implements MessageBodyReader<Map<String, Object>> {

    private static final String NAME = "name";
    private static final String VALUE = "value";

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Map.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashMap.class);
    }

    @Override
    public Map<String, Object> readFrom(Class<Map<String, Object>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // No DOCTYPE, so no external entities are fetched or expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            root = builder.parse(entityStream).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not parse XML response", e);
        }

        Object value = toValue(root);
        if (value instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
            return map;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(keyOf(root), value);
        return map;
    }

    private static String keyOf(Element element) {
        return element.hasAttribute(NAME) ? element.getAttribute(NAME) : element.getTagName();
    }

    private static Object toValue(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();

        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!NAME.equals(attribute.getName())) {
                map.put(attribute.getName(), attribute.getValue());
            }
        }

        boolean hasChildElements = false;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hasChildElements = true;
                add(map, keyOf((Element) child), toValue((Element) child));
            }
        }

        if (hasChildElements) {
            return map;
        }
        String text = element.getTextContent();
        if (map.isEmpty()) {
            return text;
        }
        if (!text.trim().isEmpty()) {
            map.put(VALUE, text);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> map, String key, Object value) {
        if (!map.containsKey(key)) {
            map.put(key, value);
            return;
        }
        Object existing = map.get(key);
        // toValue never returns a list, so a list here holds earlier values of a repeated key.
        if (existing instanceof List) {
            ((List<Object>) existing).add(value);
        } else {
            List<Object> values = new ArrayList<>();
            values.add(existing);
            values.add(value);
            map.put(key, values);
        }
    }
}
