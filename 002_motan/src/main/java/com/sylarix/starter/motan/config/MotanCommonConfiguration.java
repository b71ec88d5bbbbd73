/*
 * Builds the default motan protocol bean and the default registry bean from MotanProperties, under
 * the names "motan" and "registry". The protocol holds the request size limit and the worker
 * thread range. The registry holds the registry center's address, port and connect timeout.
 */
package com.sylarix.starter.motan.config;

import com.sylarix.starter.motan.properties.MotanProperties;
import com.weibo.api.motan.config.springsupport.ProtocolConfigBean;
import com.weibo.api.motan.config.springsupport.RegistryConfigBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 协议与注册中心配置，bean名称即consumer、producer的protocol-names、registry-names
 */
@Configuration
public class MotanCommonConfiguration{

    private MotanProperties motanProperties;

    public MotanCommonConfiguration(final MotanProperties motanProperties){
        this.motanProperties = motanProperties;
    }

    @Bean(name = "motan")
    public ProtocolConfigBean protocolConfig(){
        ProtocolConfigBean protocolConfig = new ProtocolConfigBean();
        protocolConfig.setDefault(true);
        protocolConfig.setName("motan");
        // Larger requests are refused, and the starter test sets 1024 and expects a 4096-character
        // call to fail.
        protocolConfig.setMaxContentLength(motanProperties.getMaxContentLength());
        // getWorkerThread() must not return null, or creating this bean fails here.
        protocolConfig.setMinWorkerThread(motanProperties.getWorkerThread().getMin());
        protocolConfig.setMaxWorkerThread(motanProperties.getWorkerThread().getMax());
        return protocolConfig;
    }

    // type is Motan's registry extension ("zookeeper"); regProtocol names the registry.
    @Bean(name = "registry")
    public RegistryConfigBean registryConfig(){
        // getRegistryCenter() must not return null, for the same reason.
        MotanProperties.RegistryCenter registryCenter = motanProperties.getRegistryCenter();
        RegistryConfigBean registryConfig = new RegistryConfigBean();
        registryConfig.setDefault(true);
        registryConfig.setRegProtocol(registryCenter.getType());
        registryConfig.setName(registryCenter.getRegProtocol());
        registryConfig.setAddress(registryCenter.getAddress());
        registryConfig.setPort(registryCenter.getPort());
        registryConfig.setConnectTimeout(registryCenter.getConnectTimeout());
        return registryConfig;
    }
}
