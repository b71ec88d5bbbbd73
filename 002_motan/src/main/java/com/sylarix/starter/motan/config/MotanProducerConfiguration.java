/*
 * Defines the default BasicServiceConfigBean for exported Motan services, but only when
 * motan.producer.export-port is set. It exports on that port with the motan protocol and takes the
 * registry names, group, request timeout and access logging from MotanProperties.
 */
package com.sylarix.starter.motan.config;

import com.sylarix.starter.motan.properties.MotanProperties;
import com.weibo.api.motan.config.springsupport.BasicServiceConfigBean;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 服务提供方的基础配置：在motan.producer.export-port上以motan协议导出
 */
@Configuration
public class MotanProducerConfiguration{

    private MotanProperties motanProperties;

    public MotanProducerConfiguration(final MotanProperties motanProperties){
        this.motanProperties = motanProperties;
    }

    // Only a provider sets the export port; a consumer alone needs no basic service config.
    @Bean
    @ConditionalOnProperty(prefix = "motan.producer", name = "export-port")
    public BasicServiceConfigBean basicServiceConfig(){
        MotanProperties.Producer producer = motanProperties.getProducer();
        BasicServiceConfigBean basicServiceConfig = new BasicServiceConfigBean();
        basicServiceConfig.setDefault(true);
        // Export has the form "<protocol>:<port>", so export-port 8002 gives "motan:8002", which
        // refers to the protocol bean "motan" from MotanCommonConfiguration.
        basicServiceConfig.setExport("motan:" + producer.getExportPort());
        basicServiceConfig.setRegistry(producer.getRegistryNames());
        basicServiceConfig.setGroup(producer.getGroup());
        basicServiceConfig.setRequestTimeout(producer.getRequestTimeout());
        basicServiceConfig.setAccessLog(motanProperties.getLog().getEnable());
        return basicServiceConfig;
    }
}
