package com.ohaotian.plugin.mq.proxy;

/**
 * Stand-in for the producer of the outside message-proxy jar.
 */
public interface ProxyMessageProducer {

    void send(ProxyMessage message);
}
