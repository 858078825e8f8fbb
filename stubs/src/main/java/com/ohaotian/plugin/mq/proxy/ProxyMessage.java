package com.ohaotian.plugin.mq.proxy;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * Stand-in for the message of the outside message-proxy jar: topic, tag and content.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProxyMessage {

    private String topic;

    private String tag;

    private String content;
}
