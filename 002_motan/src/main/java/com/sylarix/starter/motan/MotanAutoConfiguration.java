/*
 * Spring Boot entry point that registers this package for auto-configuration and pulls in the
 * Motan configuration classes.
 */
package com.sylarix.starter.motan;

import com.sylarix.starter.motan.config.MotanConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@AutoConfigurationPackage
@Import(MotanConfiguration.class)
public class MotanAutoConfiguration{

}
