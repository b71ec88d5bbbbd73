/*
 * Turns motan.consumer.* into the default BasicRefererConfigBean: protocol and registry by bean
 * name, group and request timeout, with access logging taken from motan.log.enable.
 */
package com.sylarix.starter.motan.config;

import com.sylarix.starter.motan.properties.MotanProperties;
import com.weibo.api.motan.config.springsupport.BasicRefererConfigBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 服务调用方的基础配置：motan.consumer.*
 */
@Configuration
public class MotanConsumerConfiguration{

    private MotanProperties motanProperties;

    public MotanConsumerConfiguration(final MotanProperties motanProperties){
        this.motanProperties = motanProperties;
    }

    @Bean
    public BasicRefererConfigBean basicRefererConfig(){
        MotanProperties.Consumer consumer = motanProperties.getConsumer();
        BasicRefererConfigBean basicRefererConfig = new BasicRefererConfigBean();
        basicRefererConfig.setDefault(true);
        // These are names of protocol and registry beans, such as "motan" and "registry" from
        // MotanCommonConfiguration, not addresses.
        basicRefererConfig.setProtocol(consumer.getProtocolNames());
        basicRefererConfig.setRegistry(consumer.getRegistryNames());
        basicRefererConfig.setGroup(consumer.getGroup());
        basicRefererConfig.setRequestTimeout(consumer.getRequestTimeout());
        // Access logging follows the same motan.log.enable value as the producer side.
        basicRefererConfig.setAccessLog(motanProperties.getLog().getEnable());
        return basicRefererConfig;
    }
}
