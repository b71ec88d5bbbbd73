package com.sylarix.starter.motan.config;

import com.weibo.api.motan.config.springsupport.AnnotationBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 注解扫描配置：导出motan.annotation-package下的@MotanService，注入其中的@MotanReferer
 */
@Configuration
public class MotanAnnotationPackageConfiguration{

    // AnnotationBean is a BeanFactoryPostProcessor, created before MotanProperties is bound, so the
    // package is read from the environment.
    @Bean
    public static AnnotationBean motanAnnotationBean(final Environment environment){
        AnnotationBean annotationBean = new AnnotationBean();
        annotationBean.setPackage(environment.getProperty("motan.annotation-package"));
        return annotationBean;
    }
}
