/*
 * Holds the settings bound under the "motan" prefix, grouped into worker-thread, registry,
 * consumer and producer sections plus a log switch, each with defaults used when nothing is
 * configured. Lombok generates accessors, equals, hashCode and toString for the outer class and
 * every nested section.
 */
package com.sylarix.starter.motan.properties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "motan")
@Data
@ToString
@EqualsAndHashCode
public class MotanProperties{

    /**
     * With no default, this stays null unless an annotation package is configured.
     */
    public String annotationPackage;

    //默认10MB
    private Integer maxContentLength = 10485760;

    @NestedConfigurationProperty
    public WorkerThread workerThread = new WorkerThread();

    @NestedConfigurationProperty
    private RegistryCenter registryCenter = new RegistryCenter();

    @NestedConfigurationProperty
    private Consumer consumer = new Consumer();

    @NestedConfigurationProperty
    private Producer producer = new Producer();

    @NestedConfigurationProperty
    private Log log = new Log();

    @Data
    @EqualsAndHashCode
    @ToString
    public class WorkerThread{
        /**
         * The defaults span 20 (min) to 200 (max) threads.
         */
        private Integer max = 200;
        private Integer min = 20;
    }

    @Data
    @EqualsAndHashCode
    @ToString
    public class Log{
        private Boolean enable = false;
    }

    @Data
    @EqualsAndHashCode
    @ToString
    public class RegistryCenter{
        private String type = "zookeeper";
        private String regProtocol = "commondZookeeper";
        private String address = "127.0.0.1:2181";
        /**
         * With no default, the port stays null unless set; it is held apart from the host:port
         * string in address.
         */
        private Integer port;
        //默认5分钟
        private Integer connectTimeout = 300000;
    }

    @Data
    @EqualsAndHashCode
    @ToString
    public class Consumer{
        private String protocolNames = "motan";
        private String registryNames = "registry";
        /**
         * The consumer and producer sections default to the same group and registry name, so both
         * sides match when left unset.
         */
        private String group = "ralbero";
        //默认1分钟
        private Integer requestTimeout = 60000;
    }

    @Data
    @EqualsAndHashCode
    @ToString
    public class Producer{
        /**
         * With no default, the export port stays null unless configured.
         */
        private Integer exportPort;
        private String registryNames = "registry";
        private String group = "ralbero";
        //默认1分钟
        private Integer requestTimeout = 60000;
    }
}
