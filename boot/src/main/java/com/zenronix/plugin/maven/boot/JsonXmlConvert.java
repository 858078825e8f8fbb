package com.zenronix.plugin.maven.boot;

import org.json.XML;

/**
 * XML text to JSON text: an element with one child of a name gives an object, repeated children
 * of a name give an array, and values are kept as strings.
 */
public class JsonXmlConvert {

    public static String xmlToJson(String xml) {
        return XML.toJSONObject(xml, true).toString();
    }
}
