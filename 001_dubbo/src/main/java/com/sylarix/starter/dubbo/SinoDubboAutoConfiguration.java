/*
 * Declares a Spring configuration class that imports nothing and defines no beans.
 */
package com.sylarix.starter.dubbo;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({

})
public class SinoDubboAutoConfiguration {

}
