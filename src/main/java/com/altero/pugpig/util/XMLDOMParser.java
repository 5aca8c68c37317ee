/*
 * Parses the given bytes into a DOM once, at construction, and answers XPath queries over it as
 * trimmed text, lists of text or Dictionary maps. Every query goes through nodes(), which yields
 * null when parsing failed or the expression could not be evaluated as a node set. The public
 * methods treat that null differently: stringFromQuery, stringsFromXPath and dictionaryFromQuery
 * return null, while categoriesFromQuery returns an empty Dictionary.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * XPath queries over an XML reply. Unparsable XML answers every query with null.
 */
public class XMLDOMParser {
    private org.w3c.dom.Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XMLDOMParser(byte[] data) {
        try {
            // Any failure to build or parse leaves document null, and nodes() then reports no
            // result for every query.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            document = null;
        }
    }

    private NodeList nodes(String query) {
        try {
            // An expression that does not evaluate to a node set throws here and is caught, so it
            // looks the same as an unparsed document.
            return document == null ? null : (NodeList) xpath.evaluate(query, document, XPathConstants.NODESET);
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the first matching node, or null when nothing matches. */
    public String stringFromQuery(String query) {
        NodeList list = nodes(query);
        // getTextContent includes the text of all descendants, so <title> <b>Hi</b> </title> gives
        // "Hi" after trimming.
        return list == null || list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    public ArrayList<String> stringsFromXPath(String query) {
        NodeList list = nodes(query);
        if (list == null) return null;
        ArrayList<String> strings = new ArrayList<>();
        // Results keep document order. The list is empty when nothing matches, and null only when
        // nodes() failed.
        for (int i = 0; i < list.getLength(); i++) strings.add(list.item(i).getTextContent().trim());
        return strings;
    }

    /** Matching category elements as scheme -> term. */
    public Dictionary categoriesFromQuery(String query) {
        Dictionary dictionary = new Dictionary();
        NodeList list = nodes(query);
        // The null check sits in the loop condition, so a failed query yields an empty Dictionary
        // instead of null.
        for (int i = 0; list != null && i < list.getLength(); i++) {
            Node node = list.item(i);
            // Matches that are not elements, such as attribute or text nodes, are skipped.
            if (node instanceof Element) {
                dictionary.setObject(((Element) node).getAttribute("term"), ((Element) node).getAttribute("scheme"));
            }
        }
        return dictionary;
    }

    /** Matching elements as (value of keyAttribute, e.g. "@name") -> text. */
    public Dictionary dictionaryFromQuery(String query, String keyAttribute) {
        NodeList list = nodes(query);
        if (list == null) return null;
        Dictionary dictionary = new Dictionary();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node instanceof Element) {
                // Every "@" is stripped from keyAttribute, so "@name" reads the element's name
                // attribute.
                dictionary.setObject(node.getTextContent().trim(), ((Element) node).getAttribute(keyAttribute.replace("@", "")));
            }
        }
        return dictionary;
    }
}
