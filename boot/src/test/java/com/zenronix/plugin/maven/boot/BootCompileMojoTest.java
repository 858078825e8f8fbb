/*
 * Exercises BootCompileMojo by writing small Maven projects into a JUnit temporary folder, setting
 * the mojo's fields through reflection, and calling execute. Each test builds a project with
 * apiProject, builds a mojo from shared defaults plus name/value overrides, and then checks one of
 * three things: the rewritten pom.xml, lombok.config and main class files; the message of the
 * thrown exception; or the text sent to System.out, which printed captures. The last test writes a
 * pom at a fixed absolute path and expects MyTest.main to print it as JSON.
 */
package com.zenronix.plugin.maven.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mojo run as Maven runs it: its parameters set, then execute, on projects in a temporary folder. */
class BootCompileMojoTest {

    /**
     * Every service value here (SpringCloud, g0, 0.1, a0) differs from the mojo defaults (Dubbo,
     * g1, 2.0, app1). A rewrite therefore shows up, and an untouched file equals this constant
     * exactly.
     */
    private static final String LOMBOK = "config.stopBubbling = true\n"
        + "haotian.service.invokeTypes += SpringCloud\nhaotian.service.group = g0\n"
        + "haotian.service.version = 0.1\nhaotian.service.applicationName = a0\n";

    private static final String MAIN = "public class DemoApplication { /* old */ }\n";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so projects never leak
     * between tests.
     */
    @TempDir
    Path dir;

    private static void write(Path file, String text) throws IOException {
        // Creates missing parents so nested source paths such as src/main/java/demo can be
        // written.
        Files.createDirectories(file.getParent());
        // Without open options this creates or truncates the file, so the new text replaces the
        // old entirely.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** A jar module demo-api (parent version 1.0.0) with lombok.config, main class and templates. */
    private Path apiProject(String name) throws IOException {
        Path project = dir.resolve(name);
        // Two version tags hold 1.0.0 (the parent and dependency x) and one holds 3.1. The version
        // test expects both 1.0.0 tags to become 2.0.0 and 3.1 to stay.
        write(project.resolve("pom.xml"), "<project>\n  <parent>\n    <artifactId>demo</artifactId>\n    <version>1.0.0</version>\n  </parent>\n"
            + "  <artifactId>" + name + "</artifactId>\n  <dependencies>\n    <dependency>\n      <artifactId>x</artifactId>\n"
            + "      <version>1.0.0</version>\n    </dependency>\n    <dependency>\n      <artifactId>y</artifactId>\n"
            + "      <version>3.1</version>\n    </dependency>\n  </dependencies>\n</project>\n");
        write(project.resolve("lombok.config"), LOMBOK);
        write(project.resolve("src/main/java/demo/DemoApplication.java"), MAIN);
        // Templates are named after the canonical invoke type, with an optional "-ext" suffix. No
        // HSF.txt exists, so a run with hsf that replaces the main class must fail.
        write(project.resolve("Dubbo.txt"), "dubbo main");
        write(project.resolve("Dubbo-prod.txt"), "dubbo prod main");
        return project;
    }

    /**
     * Settings alternate name then value and are applied after the defaults, so ("enable", false)
     * overrides enable=true.
     */
    private static BootCompileMojo mojo(Path project, String name, String packaging, Object... settings) throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("enable", true);
        values.put("invokeTypes", "dubbo");
        values.put("group", "g1");
        values.put("version", "2.0");
        values.put("applicationName", "app1");
        values.put("projectName", name);
        values.put("projectPath", project.toString());
        values.put("packaging", packaging);
        values.put("projectVersion", "2.0.0");
        values.put("replaceMainAble", true);
        // Maps the project name to the simple name of the main class that gets replaced.
        values.put("mainObjectMap", Collections.singletonMap(name, "DemoApplication"));
        for (int i = 0; i < settings.length; i += 2) {
            values.put((String) settings[i], settings[i + 1]);
        }
        BootCompileMojo mojo = new BootCompileMojo();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // A key that names no field declared on BootCompileMojo throws NoSuchFieldException
            // here.
            Field field = BootCompileMojo.class.getDeclaredField(value.getKey());
            field.setAccessible(true);
            field.set(mojo, value.getValue());
        }
        return mojo;
    }

    /**
     * Swaps System.out for an auto-flushing buffer while run executes and returns what it printed.
     */
    private static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void switchedOffChangesNothing() throws Exception {
        Path project = apiProject("demo-api");
        String pom = read(project.resolve("pom.xml"));
        BootCompileMojo mojo = mojo(project, "demo-api", "jar", "enable", false);
        // execute throws checked exceptions, so it is wrapped to fit a Runnable.
        String out = printed(() -> {
            try {
                mojo.execute();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // With enable false the mojo only prints this notice, and all three files stay
        // byte-identical.
        assertTrue(out.contains("plugin-boot-compile do not work"));
        assertEquals(pom, read(project.resolve("pom.xml")));
        assertEquals(LOMBOK, read(project.resolve("lombok.config")));
        assertEquals(MAIN, read(project.resolve("src/main/java/demo/DemoApplication.java")));
    }

    @Test
    void canonicalisesInvokeTypesByTheirFirstLetter() throws Exception {
        // Pairs of input and canonical form. "h" and "DUBBO" show that only the first letter
        // counts, whatever its case.
        String[][] forms = {{"dubbo", "Dubbo"}, {"DUBBO", "Dubbo"}, {"hsf", "HSF"}, {"h", "HSF"}, {"spring", "SpringCloud"}, {"SpringCloud", "SpringCloud"}};
        for (String[] form : forms) {
            // Each form needs its own project because a run rewrites lombok.config.
            Path project = apiProject("api-" + form[0]);
            // Main replacement is off because only the Dubbo templates exist.
            mojo(project, "api-" + form[0], "jar", "invokeTypes", form[0], "replaceMainAble", false).execute();
            assertTrue(read(project.resolve("lombok.config")).contains("haotian.service.invokeTypes += " + form[1] + "\n"), form[0]);
        }
    }

    @Test
    void rejectsBlankSettingsAndUnknownTypes() throws Exception {
        String[] required = {"invokeTypes", "group", "version", "applicationName", "projectVersion", "projectName", "projectPath", "packaging"};
        for (String name : required) {
            // A single space counts as blank. The bare temp folder holds no project, so each check
            // must fail before any file is read.
            BootCompileMojo mojo = mojo(dir, "demo-api", "jar", name, " ");
            assertEquals(name + " property can not be null", assertThrows(RuntimeException.class, mojo::execute).getMessage());
        }
        // "grpc" begins with none of the accepted letters.
        BootCompileMojo unknown = mojo(dir, "demo-api", "jar", "invokeTypes", "grpc");
        assertTrue(assertThrows(RuntimeException.class, unknown::execute).getMessage().startsWith("invokeTypes must be one of"));
    }

    @Test
    void rewritesTheVersionsOfTheParentOrTheProject() throws Exception {
        Path module = apiProject("demo-api");
        mojo(module, "demo-api", "jar", "replaceMainAble", false).execute();
        String pom = read(module.resolve("pom.xml"));
        // The limit -1 keeps trailing empty pieces, so the piece count minus one equals the number
        // of matches: "aXbXc" split on X gives 3 pieces, which means 2 matches.
        assertEquals(2, pom.split("<version>2.0.0</version>", -1).length - 1);
        assertTrue(pom.contains("<version>3.1</version>") && !pom.contains("1.0.0"));

        Path parent = dir.resolve("demo");
        // A parent pom whose own version is ${revision}; its plugin version 1.1 must survive the
        // rewrite.
        write(parent.resolve("pom.xml"), "<project>\n  <artifactId>demo</artifactId>\n  <version>${revision}</version>\n  <packaging>pom</packaging>\n"
            + "  <build><plugins><plugin><artifactId>p</artifactId><version>1.1</version></plugin></plugins></build>\n</project>\n");
        mojo(parent, "demo", "pom", "replaceMainAble", false).execute();
        String parentPom = read(parent.resolve("pom.xml"));
        assertTrue(parentPom.contains("<version>2.0.0</version>") && parentPom.contains("<version>1.1</version>"));
    }

    @Test
    void rewritesLombokConfigOfApiProjectsNotExcluded() throws Exception {
        // The upper-case "API" still counts as an api project.
        Path api = apiProject("demo-API");
        mojo(api, "demo-API", "jar").execute();
        // Keys and the stopBubbling line are kept, and only the four values change.
        assertEquals("config.stopBubbling = true\nhaotian.service.invokeTypes += Dubbo\nhaotian.service.group = g1\n"
            + "haotian.service.version = 2.0\nhaotian.service.applicationName = app1\n", read(api.resolve("lombok.config")));

        Path excluded = apiProject("other-api");
        // Listing the project in replaceLombokExcludeProjects leaves its lombok.config untouched.
        mojo(excluded, "other-api", "jar", "replaceLombokExcludeProjects", Collections.singleton("other-api")).execute();
        assertEquals(LOMBOK, read(excluded.resolve("lombok.config")));

        Path service = apiProject("demo-service");
        // A name without "api" is skipped, so the file stays as written.
        mojo(service, "demo-service", "jar").execute();
        assertEquals(LOMBOK, read(service.resolve("lombok.config")));
    }

    @Test
    void replacesTheMainClassWithTheTemplate() throws Exception {
        Path project = apiProject("demo-api");
        mojo(project, "demo-api", "jar").execute();
        // The whole file becomes the template text.
        assertEquals("dubbo main", read(project.resolve("src/main/java/demo/DemoApplication.java")));
        // mainObjectExtName prod selects Dubbo-prod.txt.
        mojo(project, "demo-api", "jar", "mainObjectExtName", "prod").execute();
        assertEquals("dubbo prod main", read(project.resolve("src/main/java/demo/DemoApplication.java")));

        BootCompileMojo missingClass = mojo(project, "demo-api", "jar", "mainObjectMap", Collections.singletonMap("demo-api", "Nowhere"));
        // A file whose name only ends in Nowhere.java must not count as the main class.
        write(project.resolve("src/test/java/demo/NotNowhere.java"), MAIN);
        assertTrue(assertThrows(RuntimeException.class, missingClass::execute).getMessage().contains("Nowhere.java"));
        BootCompileMojo missingTemplate = mojo(project, "demo-api", "jar", "invokeTypes", "hsf");
        // hsf becomes HSF, and the error names the missing HSF.txt.
        assertTrue(assertThrows(RuntimeException.class, missingTemplate::execute).getMessage().contains("HSF.txt"));
    }

    @Test
    void myTestPrintsThePomAsJson() throws Exception {
        Path pom = Paths.get("E:/all_codes/dyc_code/dyc-fsc/pom.xml");
        write(pom, "<project>\n  <modules>\n    <module>a</module>\n    <module>b</module>\n  </modules>\n  <version>1.0</version>\n</project>\n");
        String out = printed(() -> {
            try {
                MyTest.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Repeated module elements become an array, and the version stays the string "1.0".
        assertTrue(out.contains("\"modules\":{\"module\":[\"a\",\"b\"]}") && out.contains("\"version\":\"1.0\""), out);
    }
}
