package com.ohaotian.plugin.mq.proxy.impl;

import com.ohaotian.plugin.mq.proxy.DefaultProxyMessageConfig;
import com.ohaotian.plugin.mq.proxy.ProxyMessage;
import com.ohaotian.plugin.mq.proxy.ProxyMessageConsumer;
import com.ohaotian.plugin.mq.proxy.ProxyMessageProducer;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Stand-in for the producer factory of the outside message-proxy jar, which talks to a message
 * broker. Its producer is an in-process broker: it logs each message and hands it, synchronously,
 * to every consumer bean of the context whose subject is the message's topic and whose tags hold
 * the message's tag or '*'.
 */
public class ProxyProducerFactoryBean implements FactoryBean<ProxyMessageProducer>, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(ProxyProducerFactoryBean.class);

    private DefaultProxyMessageConfig messageConfig;

    private ApplicationContext applicationContext;

    public void setMessageConfig(DefaultProxyMessageConfig messageConfig) {
        this.messageConfig = messageConfig;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void startup() {
        log.info("producer {} started", messageConfig.getId());
    }

    public void shutdown() {
        log.info("producer {} stopped", messageConfig.getId());
    }

    @Override
    public ProxyMessageProducer getObject() {
        return this::send;
    }

    @Override
    public Class<?> getObjectType() {
        return ProxyMessageProducer.class;
    }

    private void send(ProxyMessage message) {
        log.info("producer {} sends {}", messageConfig.getId(), message);
        for (ProxyMessageConsumer consumer : applicationContext.getBeansOfType(ProxyMessageConsumer.class).values()) {
            if (consumer instanceof DefaultProxyMessageConfig) {
                DefaultProxyMessageConfig config = (DefaultProxyMessageConfig) consumer;
                if (message.getTopic().equals(config.getSubject()) && config.getTags() != null
                    && Arrays.stream(config.getTags()).anyMatch(tag -> "*".equals(tag) || tag.equals(message.getTag()))) {
                    consumer.onMessage(message);
                }
            }
        }
    }
}
