package com.ohaotian.plugin.mq.proxy;

import lombok.Data;

/**
 * Stand-in for the message config of the outside message-proxy jar: id, subject (topic) and tags.
 */
@Data
public class DefaultProxyMessageConfig {

    private String id;

    private String subject;

    private String[] tags;
}
