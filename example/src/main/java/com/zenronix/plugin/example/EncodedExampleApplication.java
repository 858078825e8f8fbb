package com.zenronix.plugin.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.cfc.ability.standin.CfcConfigCentreStandIn;
import com.zenronix.plugin.encoded.exception.CfcEncodedPluginBusinessException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The plugin's host: a Spring service that scans the plugin, gives it a database, a cache client
 * and the config centre, then answers calls read from standard input, one a line:
 * {@code <bean name> <method> <JSON argument>} (a JSON array of the arguments when the method
 * takes several). Each call prints one line: the result as JSON, or {@code error <code> <message>}.
 */
@SpringBootApplication(scanBasePackages = "com.zenronix.plugin.encoded")
@MapperScan("com.zenronix.plugin.encoded.dao")
public class EncodedExampleApplication {

    @Bean
    public CacheClient cacheClient() {
        return new CacheClient();
    }

    /** The config centre, answered from the file named by cfc.data, by default the sample. */
    @Bean
    public CfcConfigCentreStandIn cfcConfigCentre(@Value("${cfc.data:}") String file) throws IOException {
        if (file.isEmpty()) {
            try (BufferedReader sample = new BufferedReader(new InputStreamReader(
                EncodedExampleApplication.class.getResourceAsStream("/cfc-data.json"), StandardCharsets.UTF_8))) {
                return new CfcConfigCentreStandIn(sample.lines().collect(Collectors.joining("\n")));
            }
        }
        return new CfcConfigCentreStandIn(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        ConfigurableApplicationContext context = SpringApplication.run(EncodedExampleApplication.class, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println(call(context, line.trim()));
            }
        }
        System.exit(SpringApplication.exit(context));
    }

    /** Runs one call line against the context and gives the line to print. */
    static String call(ConfigurableApplicationContext context, String line) {
        String[] parts = line.split("\\s+", 3);
        try {
            if (parts.length < 2) {
                throw new IllegalArgumentException("expected: <bean name> <method> <JSON argument>");
            }
            Object bean = context.getBean(parts[0]);
            String argument = parts.length > 2 ? parts[2] : "[]";
            for (Method method : bean.getClass().getMethods()) {
                if (!method.getName().equals(parts[1])) {
                    continue;
                }
                Object[] values = new Object[method.getParameterCount()];
                if (values.length == 1) {
                    values[0] = JSON.parseObject(argument, method.getGenericParameterTypes()[0]);
                } else if (values.length > 1) {
                    JSONArray array = JSON.parseArray(argument);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = array.getObject(i, method.getGenericParameterTypes()[i]);
                    }
                }
                return JSON.toJSONString(method.invoke(bean, values));
            }
            throw new IllegalArgumentException("no method " + parts[1] + " on bean " + parts[0]);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            String code = cause instanceof CfcEncodedPluginBusinessException
                ? ((CfcEncodedPluginBusinessException) cause).getMsgCode() : cause.getClass().getSimpleName();
            return "error " + code + " " + String.valueOf(cause.getMessage()).replace('\n', ' ');
        }
    }
}
