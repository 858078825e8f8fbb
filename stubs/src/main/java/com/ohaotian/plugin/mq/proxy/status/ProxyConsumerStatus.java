package com.ohaotian.plugin.mq.proxy.status;

/**
 * Stand-in for the consumer status of the outside message-proxy jar.
 */
public enum ProxyConsumerStatus {
    CONSUME_SUCCESS
}
