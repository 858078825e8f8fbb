/*
 * Standalone program that reads a fixed pom.xml path, joins its lines the same way pomXmlToString
 * does, and prints the JSON that JsonXmlConvert.xmlToJson produces.
 */
package com.zenronix.plugin.maven.boot;

import cn.hutool.core.io.FileUtil;

import java.util.List;

public class MyTest {

    public static void main(String[] args) throws Exception {
        // The path is absolute and Windows-style, so the program finds its input only where that
        // file exists.
        String path = "E:\\all_codes\\dyc_code\\dyc-fsc\\pom.xml";


        StringBuilder pomSb = new StringBuilder();
        try {
            List<String> strings = FileUtil.readUtf8Lines(path);
            for (String string : strings) {
                pomSb.append(string).append("\n");
            }
        } catch (Exception e) {
            throw new RuntimeException("api's Files.readLines exception:" + e.getMessage(), e);
        }
        String result = pomSb.toString();
        result = result.substring(0, result.length() - 1);
        System.out.println(JsonXmlConvert.xmlToJson(result));
    }
}
