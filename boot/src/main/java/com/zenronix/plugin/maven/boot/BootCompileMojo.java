/*
 * When enabled and its parameters pass validation, this Maven goal rewrites files of the project
 * being built in place. It first normalizes and checks the configured invoke type. Then it sets a
 * version in the project's pom.xml to projectVersion. For a project whose name contains "api" or
 * "API" and is not in the exclude set, it rewrites the service keys in the first lombok.config
 * found under the project. When main replacement is on and mainObjectMap has an entry for the
 * project, it overwrites that main class source with a .txt template chosen by invoke type and an
 * optional suffix, and each failure stops the build as a RuntimeException.
 */
package com.zenronix.plugin.maven.boot;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "BootCompileMojo", defaultPhase = LifecyclePhase.CLEAN)
public class BootCompileMojo extends AbstractMojo {

    private static final String PLUGIN_NAME = "plugin-boot-compile";

    /**
     * The api check matches only these two spellings, so a name such as "order-Api" is not treated
     * as an api project.
     */
    private static final String API_BIG = "API";

    private static final String API_MIN = "api";

    private static final String LOMBOK_CONFIG = "lombok.config";

    /**
     * These keys are searched for inside lombok.config lines, and none is a substring of another,
     * so a line can match at most one of them.
     */
    private static final String INVOKE_TYPES_KEY = "haotian.service.invokeTypes";

    private static final String GROUP_KEY = "haotian.service.group";

    private static final String VERSION_KEY = "haotian.service.version";

    private static final String APPLICATIONNAME_KEY = "haotian.service.applicationName";

    private static final String POMXML = "pom.xml";

    /* 当前pom为父pom的标志 */
    private static final String PACKAGE_POM = "pom";

    /* 当前pom为子pom的标志 */
    private static final String PACKAGE_JAR = "jar";

    private static final String JAVA_SUFFIX = ".java";

    private static final String TXT_SUFFIX = ".txt";

    /* 当前插件的groupId */
    private static final String PLUGIN_GROUP_ID = "com.zenronix.plugin.maven";

    /* 当前插件的artifactId */
    private static final String PLUGIN_ARTIFACT_ID = PLUGIN_NAME;

    /**
     * Used to rebuild the exact "<version>X</version>" text that replaceVersions searches for in
     * the raw pom.
     */
    private static final String VERSION_STR = "<version>";

    private static final String VERSION_STR_REV = "</version>";

    /**
     * Joins the invoke type and mainObjectExtName in the template file name, e.g. Dubbo-test.txt.
     */
    private static final String MAIN_OBJECT_LINK = "-";

    /* 调用类型 , 可选值 Dubbo,HSF,SpringCloud */
    private Set<String> invokeTypesSet = new HashSet<>();

    /* 插件是否可用 */
    @Parameter
    private boolean enable;

    /* 调用类型 */
    @Parameter
    private String invokeTypes;

    /* 服务分组 */
    @Parameter
    private String group;

    /* 版本号 */
    @Parameter
    private String version;

    /* 应用名称 */
    @Parameter
    private String applicationName;

    /* 工程名称 */
    @Parameter
    private String projectName;

    /* 当前工程绝对路径 */
    @Parameter
    private String projectPath;

    /* 工程package信息 */
    @Parameter
    private String packaging;

    /**
     * Fills the accepted invoke types; validate rewrites the configured invokeTypes to one of
     * these exact spellings, which later become part of template file names.
     */
    public BootCompileMojo() {
        invokeTypesSet.add("Dubbo");
        invokeTypesSet.add("HSF");
        invokeTypesSet.add("SpringCloud");
    }

    /**
     * validate must run first: it rejects blank parameters and replaces invokeTypes with its
     * canonical form, which replaceLombokConfig and replaceMainObject both use.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

        System.out.println("invokeTypes=" + invokeTypes + ",packaging=" + packaging + ",projectName=" + projectName + ",projectPath=" + projectPath + ",projectVersion=" + projectVersion + ", version=" + version + " ,group=" + group);

        /* 是否开启当前插件功能 */
        System.out.println("replace main object switch is : " + enable);
        // With enable false nothing is validated or written.
        if (enable) {
            validate();
            replaceVersions();
            /* 是否是api包类型的工程 */
            if (projectName.contains(API_MIN) || projectName.contains(API_BIG)) {
                System.out.println(projectName + " start replace lombok.config file");
                // The exclude set may be absent from the configuration, hence the null check
                // before contains below.
                System.out.println("replaceLombokExcludeProjects:" + JSON.toJSONString(replaceLombokExcludeProjects));
                /* 是否需要进行lombok.config的替换 */
                if (replaceLombokExcludeProjects != null && replaceLombokExcludeProjects.contains(projectName)) {
                    System.out.println("工程：" + projectName + " 不需要替换lombok.config");
                } else {
                    /* 替换当前包目录的lombok.config文件 */
                    replaceLombokConfig();
                }
            }
            // Main replacement is decided apart from the api check, so it can run for any project,
            // api or not.
            if (replaceMainAble) {
                /* 进行main方法的替换 */
                replaceMainObject();
            }
        } else {
            System.out.println("plugin-boot-compile do not work");
        }
    }

    /**
     * For jar packaging the parent's version is the text replaced; for any other packaging the
     * project's own version is. The pom is parsed only to learn the old value, and the change is a
     * plain text replace on the raw file, so every "<version>old</version>" occurrence changes:
     * with parent 1.0.0 and projectVersion 1.1.0, a dependency also declared at 1.0.0 becomes
     * 1.1.0 as well.
     */
    private void replaceVersions() {
        String fileSeparator = File.separator;
        String thePomPath = projectPath + fileSeparator + POMXML;
        System.out.println("replaceVersions方法：thePomPath=" + thePomPath);
        if (PACKAGE_JAR.equalsIgnoreCase(packaging)) {
            String pomXmlToString = pomXmlToString(thePomPath);
            String pomToString = JsonXmlConvert.xmlToJson(pomXmlToString);
            String parentVersion = JSONObject.parseObject(pomToString).getJSONObject("project").getJSONObject("parent").getString("version");
            parentVersion = VERSION_STR + parentVersion + VERSION_STR_REV;
            String result = pomXmlToString.replace(parentVersion, VERSION_STR + projectVersion + VERSION_STR_REV);
            // The file is written back as UTF-8 with the \n line breaks that pomXmlToString
            // produced.
            FileUtil.writeUtf8String(result, thePomPath);
        } else {
            String pomXmlToString = pomXmlToString(thePomPath);
            String pomToString = JsonXmlConvert.xmlToJson(pomXmlToString);
            String pomVersion = JSONObject.parseObject(pomToString).getJSONObject("project").getString("version");
            pomVersion = VERSION_STR + pomVersion + VERSION_STR_REV;
            String result = pomXmlToString.replace(pomVersion, VERSION_STR + projectVersion + VERSION_STR_REV);
            FileUtil.writeUtf8String(result, thePomPath);
        }
        System.out.println("replaceVersions方法完成");
    }

    /**
     * Reads the file line by line, rejoins the lines with \n and then drops the final \n, so the
     * text has no trailing newline and CRLF breaks become \n. Any read error is rethrown unchecked
     * with its cause.
     */
    private String pomXmlToString(String thePomPath) {
        StringBuilder pomSb = new StringBuilder();
        try {
            List<String> strings = FileUtil.readUtf8Lines(thePomPath);
            for (String string : strings) {
                pomSb.append(string).append("\n");
            }
        } catch (Exception e) {
            throw new RuntimeException("api's Files.readLines exception:" + e.getMessage(), e);
        }
        String result = pomSb.toString();
        // For an empty file the builder is empty, length() - 1 is -1, and substring throws
        // StringIndexOutOfBoundsException.
        result = result.substring(0, result.length() - 1);
        return result;
    }

    /* 主object配置项 */
    @Parameter
    private Map<String, String> mainObjectMap;

    /* 是否替换主方法 */
    @Parameter
    private boolean replaceMainAble;

    /* 替换主方法运行的环境设置 */
    @Parameter
    private String mainObjectExtName;

	/* 工程version */
    @Parameter
    private String projectVersion;

    /**
     * Does nothing when projectName has no entry in mainObjectMap. Otherwise findConfigPath looks
     * up both the target class and the template anywhere under projectPath, and if either is not
     * found the build stops with a RuntimeException naming it.
     */
    private void replaceMainObject() {

        if (mainObjectMap.keySet().contains(projectName)) {

            System.out.println("replace main object map is : " + mainObjectMap);

            /* 2、获取要替换主类的名称 */
            String mainObjectStr = mainObjectMap.get(projectName);

            // A configured value "Application" becomes "Application.java"; a value already ending
            // in .java is left as it is.
            if (!mainObjectStr.endsWith(JAVA_SUFFIX)) {
                mainObjectStr = mainObjectStr + JAVA_SUFFIX;
            }

            /* 3、获取主目标替换类的绝对路径 */
            String absoluteMainPath = findConfigPath(projectPath, mainObjectStr);

            System.out.println("projectName(" + projectName + ") , main object name is : " + mainObjectStr);
            System.out.println("projectName(" + projectName + ") , main object absolute path is : " + absoluteMainPath);

            /* 校验目标替换主类是否存在 */
            if (absoluteMainPath != null) {

                /* 4、获取将要替换目标主类的名称 */
                StringBuilder mainSourceFileName = new StringBuilder(invokeTypes);

                // Example: invokeTypes HSF with mainObjectExtName prod gives HSF-prod.txt; a blank
                // extension gives HSF.txt.
                if (!isEmpty(mainObjectExtName)) {
                    mainSourceFileName.append(MAIN_OBJECT_LINK).append(mainObjectExtName);
                }

                mainSourceFileName.append(TXT_SUFFIX);

                /* 打印将要替换的目标配置类 */
                System.out.println("将要替换的目标主类为：" + mainSourceFileName.toString());

                /* 5、获取替换主方法的绝对路径 */
                String mainSourceFileAbsPath = findConfigPath(projectPath, mainSourceFileName.toString());

                System.out.println("projectName(" + projectName + ") , " + mainSourceFileName + " file absolute path is : " + mainSourceFileAbsPath);

                /* 校验当前配置是否存在 */
                if (mainSourceFileAbsPath != null) {

                    try {
                        /* 先清空老主类文件的内容 */
                        File oldMainFile = new File(absoluteMainPath);
                        // Truncating first matters because the channel below opens without
                        // TRUNCATE_EXISTING, so a shorter template would otherwise leave the tail
                        // of the old file after the copied bytes.
                        Files.asCharSink(oldMainFile, Charsets.UTF_8).write("");

                        FileChannel outChannel = FileChannel.open(Paths.get(absoluteMainPath), StandardOpenOption.WRITE , StandardOpenOption.READ , StandardOpenOption.CREATE);
                        FileChannel inChannel = FileChannel.open(Paths.get(mainSourceFileAbsPath));

                        // Copies the template from offset 0 into the start of the emptied target.
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                        inChannel.close();
                        outChannel.close();
                    } catch (IOException e) {
                        throw new RuntimeException("projectName(" + projectName + ") copy main object exception:" + e.getMessage(), e);
                    }
                } else {
                    throw new RuntimeException("projectName(" + projectName + ") ," + invokeTypes + ".txt(" + mainSourceFileName.toString() + ") file is not exists");
                }
            } else {
                throw new RuntimeException("projectName(" + projectName + ") ,main object(" + mainObjectStr + ") file is not exists");
            }
        }
    }

    private Map<String, String> saveLombokConfig() {
        Map<String, String> retMap = new HashMap<>();
        String fileSeparator = File.separator;
        String parentProjectPath = projectPath.substring(0, projectPath.lastIndexOf(File.separator));
        String parentPomPath = parentProjectPath + fileSeparator + POMXML;
        System.out.println("current api's parent path is : " + parentPomPath);
        StringBuilder parentSb = new StringBuilder();
        try {
            Files.readLines(new File(parentPomPath), Charsets.UTF_8).forEach(parentSb::append);
        } catch (Exception e) {
            throw new RuntimeException("create parent's BufferedReader exception:" + e.getMessage(), e);
        }

        String parentJson = JsonXmlConvert.xmlToJson(parentSb.toString());
        JSONObject pluginsObject = JSONObject.parseObject(parentJson).getJSONObject("project").getJSONObject("build").getJSONObject("plugins");
        boolean isJson = false;
        try {
            pluginsObject.getJSONArray("plugin");
        } catch (ClassCastException e) {
            isJson = true;
        }
        System.out.println("is json：" + isJson);
        if (!isJson) {
            JSONArray jsonArray = pluginsObject.getJSONArray("plugin");
            for (Object pluginObj : jsonArray) {
                JSONObject plugin = ((JSONObject) pluginObj);
                generateMap(retMap, plugin);
            }
        } else {
            JSONObject plugin = pluginsObject.getJSONObject("plugin");
            generateMap(retMap, plugin);
        }
        return retMap;
    }

    private void generateMap(Map<String, String> retMap, JSONObject plugin) {
        String groupId = plugin.getString("groupId");
        String artifactId = plugin.getString("artifactId");
		/* 校验规则 */
        if (PLUGIN_GROUP_ID.equals(groupId) && PLUGIN_ARTIFACT_ID.equals(artifactId)) {
            String group = plugin.getJSONObject("configuration").getString("group");
            String version = plugin.getJSONObject("configuration").getString("version");
            String applicationName = plugin.getJSONObject("configuration").getString("applicationName");
            /* 进行key/value值的保存 */
            retMap.put(GROUP_KEY, group);
            retMap.put(VERSION_KEY, version);
            retMap.put(APPLICATIONNAME_KEY, applicationName);
        }
    }

    /* 配置替换内容 */
    private void replaceLombokConfig() {
        // Rewrites lombok.config line by line: a line that contains one of the four keys is
        // replaced whole, so any comment or old value on it is dropped, and other lines are kept.
        // invokeTypes is written with += while group, version and applicationName use =.
        System.out.println("replaceLombokConfig方法");
        String findConfigPath = findConfigPath(projectPath, LOMBOK_CONFIG);
        /* 获取子工程中lombok.config文件的路径 */
        System.out.println(LOMBOK_CONFIG + " = " + findConfigPath);
        // A project with no lombok.config under projectPath is not an error and is left unchanged.
        if (isEmpty(findConfigPath)) {
            return;
        }
        File configFile = new File(findConfigPath);
        StringBuilder changedConfigValues = new StringBuilder();
        /* 读取原有配置文件中的内容 */
        List<String> configValues = FileUtil.readLines(configFile, Charsets.UTF_8);
        for (String value : configValues) {
            if (value.contains(INVOKE_TYPES_KEY)) {
                changedConfigValues.append(INVOKE_TYPES_KEY).append(" += ").append(invokeTypes).append("\n");
            } else if (value.contains(GROUP_KEY)) {
                changedConfigValues.append(GROUP_KEY).append(" = ").append(group).append("\n");
            } else if (value.contains(VERSION_KEY)) {
                changedConfigValues.append(VERSION_KEY).append(" = ").append(version).append("\n");
            } else if (value.contains(APPLICATIONNAME_KEY)) {
                changedConfigValues.append(APPLICATIONNAME_KEY).append(" = ").append(applicationName).append("\n");
            } else {
                // Every line, including the last, ends with \n in the rewritten file.
                changedConfigValues.append(value).append("\n");
            }
        }
        /* 写入配置文件 */
        FileUtil.writeUtf8String(changedConfigValues.toString(), findConfigPath);
    }

    /**
     * Whitespace-only strings count as empty, so a parameter set to spaces fails validate just
     * like a missing one.
     */
    private boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Normalizes invokeTypes before checking it. Only its first character is compared, and the
     * three accepted types start with different letters, so at most one can match. Example:
     * "springcloud" upper-cases to SPRINGCLOUD, its first character S matches SpringCloud, and
     * invokeTypes becomes "SpringCloud"; "xyz" matches nothing and fails the contains check below.
     */
    private void validate() {
        /* 非空校验 */
        if (isEmpty(invokeTypes)) {
            throw new RuntimeException("invokeTypes property can not be null");
        }
        /* 内容非法校验 */
        String invokeTypesBig = invokeTypes.toUpperCase();
        for (String type : invokeTypesSet) {
            String typeBig = type.toUpperCase();
            // The blank check above guarantees at least one character here.
            String firstChar = invokeTypesBig.substring(0, 1);
            /* 小写忽略判断 */
            if (typeBig.equalsIgnoreCase(invokeTypesBig) || typeBig.startsWith(firstChar)) {
                invokeTypes = type;
                break;
            }
        }
        // After normalization only an exact spelling from invokeTypesSet passes, so any input
        // whose first letter is not D, H or S, in either case, is rejected here.
        if (!invokeTypesSet.contains(invokeTypes)) {
            throw new RuntimeException("invokeTypes must be one of : " + invokeTypesSet);
        }
        /* 非空校验 */
        if (isEmpty(group)) {
            throw new RuntimeException("group property can not be null");
        }
        if (isEmpty(version)) {
            throw new RuntimeException("version property can not be null");
        }
        if (isEmpty(applicationName)) {
            throw new RuntimeException("applicationName property can not be null");
        }

        // The checks below only require presence. packaging may be any non-blank value, and
        // anything other than jar takes the non-jar branch of replaceVersions.
        if (isEmpty(projectVersion)) {
            throw new RuntimeException("projectVersion property can not be null");
        }
        if (isEmpty(projectName)) {
            throw new RuntimeException("projectName property can not be null");
        }
        if (isEmpty(projectPath)) {
            throw new RuntimeException("projectPath property can not be null");
        }
        if (isEmpty(packaging)) {
            throw new RuntimeException("packaging property can not be null");
        }
    }

    /* lombok.config排除工程.目前针对子工程 */
    @Parameter
    private Set<String> replaceLombokExcludeProjects;

    /**
     * The whole tree under projectPath is searched, including any build output, in depth-first
     * post-order. Files inside a directory are therefore seen before the directory itself. A file
     * matches when its path ends with a separator and fileName. Returns null when nothing matches.
     */
    private String findConfigPath(String projectPath, String fileName) {
        Iterable<File> files = Files.fileTraverser().depthFirstPostOrder(new File(projectPath));
        for (File file : files) {
            // Prefixing the separator keeps a name from matching the end of a longer name: a
            // search for Dubbo.txt does not match MyDubbo.txt.
            if (file.getAbsolutePath().endsWith(File.separator + fileName)) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
