/*
 * Root configuration that enables binding of MotanProperties and imports the annotation-package,
 * common, consumer, producer and shutdown-hook configurations, so loading this one class brings in
 * all five.
 */
package com.sylarix.starter.motan.config;

import com.sylarix.starter.motan.properties.MotanProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 总的配置类
 */
@Configuration
@EnableConfigurationProperties(MotanProperties.class)
@Import({MotanAnnotationPackageConfiguration.class, MotanCommonConfiguration.class,
        MotanConsumerConfiguration.class, MotanProducerConfiguration.class, ShutDownHookConfiguration.class})
public class MotanConfiguration{

    private MotanProperties motanProperties;

    // Spring supplies the properties bean registered by @EnableConfigurationProperties through
    // this constructor.
    public MotanConfiguration(final MotanProperties motanProperties){
        this.motanProperties = motanProperties;
    }
}
