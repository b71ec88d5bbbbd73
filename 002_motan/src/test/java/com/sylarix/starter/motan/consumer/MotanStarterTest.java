/*
 * Runs ZooKeeper inside this JVM, then a provider context and a consumer context configured only
 * through motan.* properties. The provider scans the provider package, where EchoServiceImpl is
 * exported. The consumer scans this package and imports Caller, so Caller's referer gets injected.
 * Both contexts share Motan's static switcher state, and the last test closes them both, so it
 * must stay last.
 */
package com.sylarix.starter.motan.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.weibo.api.motan.common.MotanConstants;
import com.weibo.api.motan.config.springsupport.annotation.MotanReferer;
import com.weibo.api.motan.exception.MotanServiceException;
import com.weibo.api.motan.util.MotanSwitcherUtil;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * Starts a provider and then a consumer Spring Boot application, set up by the starter from
 * motan.* properties alone, against a ZooKeeper started in this JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MotanStarterTest{

    /** The service that the provider exports and the consumer refers. */
    public interface EchoService{
        String echo(String text);
    }

    /** The consumer's bean, in its annotation package. */
    public static class Caller{
        /**
         * Filled by the annotation scanning set up from motan.annotation-package, not by Spring
         * autowiring.
         */
        @MotanReferer
        EchoService echoService;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class ProviderApplication{
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Caller.class)
    static class ConsumerApplication{
    }

    private static String zookeeper;
    private static ConfigurableApplicationContext provider;
    private static ConfigurableApplicationContext consumer;

    @BeforeAll
    static void start() throws Exception{
        File data = Files.createTempDirectory("zookeeper").toFile();
        // Port 0 takes a free loopback port, and 50 is the connection limit per client.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 50);
        factory.startup(new ZooKeeperServer(data, data, 2000));
        zookeeper = "127.0.0.1:" + factory.getLocalPort();
        int port;
        // Opened only to find a free port, and closed before the provider exports on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The 1024 limit is what the second test exceeds, and the consumer sets no export-port, so
        // it gets no basic service config.
        provider = run(ProviderApplication.class, "motan.annotation-package=com.sylarix.starter.motan.provider",
                "motan.producer.export-port=" + port, "motan.max-content-length=1024");
        consumer = run(ConsumerApplication.class, "motan.annotation-package=com.sylarix.starter.motan.consumer",
                "motan.consumer.request-timeout=2000");
    }

    private static ConfigurableApplicationContext run(Class<?> application, String... properties){
        // Both applications get the registry address, and properties given through the builder act
        // as default properties.
        return new SpringApplicationBuilder(application).web(WebApplicationType.NONE)
                .properties("motan.registry-center.address=" + zookeeper).properties(properties).run();
    }

    @Test
    @Order(1)
    void callThroughRefererReachesService(){
        // "hello" has 5 characters and the service answers with the length, so the reply is "echo
        // 5".
        assertEquals("echo 5", consumer.getBean(Caller.class).echoService.echo("hello"));
    }

    @Test
    @Order(2)
    void requestOverMaxContentLengthIsRefused(){
        EchoService echoService = consumer.getBean(Caller.class).echoService;
        // 4096 characters exceed the provider's 1024 limit, so the call is expected to throw
        // MotanServiceException.
        assertThrows(MotanServiceException.class, () -> echoService.echo("x".repeat(4096)));
    }

    @Test
    @Order(3)
    void heartbeatIsOnWhileUpAndOffOnceClosed(){
        ZkClient zkClient = new ZkClient(zookeeper, 5000);
        String servers = "/motan/ralbero/" + EchoService.class.getName() + "/server";
        // One child under the server node means the single provider is registered while the
        // heartbeat is on.
        assertEquals(1, zkClient.getChildren(servers).size());
        // Closing fires ContextClosedEvent, whose listener turns the heartbeat off, and after that
        // the provider's node is expected to be gone.
        consumer.close();
        provider.close();
        assertFalse(MotanSwitcherUtil.switcherIsOpenWithDefault(MotanConstants.REGISTRY_HEARTBEAT_SWITCHER, true));
        assertTrue(zkClient.getChildren(servers).isEmpty());
    }
}
