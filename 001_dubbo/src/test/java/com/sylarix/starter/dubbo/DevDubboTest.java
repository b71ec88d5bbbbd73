/*
 * Exports two providers of EchoService in this JVM on free ports with no registry, then builds one
 * reference to both by direct URLs, using the failover cluster and the starter's DevLoadBalance.
 * Each reply shows where a call went and which caller IP arrived with it. The tests run in @Order
 * order and share the static providers and reference, and the second test unexports the provider
 * at this host's address.
 */
package com.sylarix.starter.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.NetUtils;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.core.io.support.SpringFactoriesLoader;

import com.sylarix.starter.dubbo.cluster.loadbalance.DevLoadBalance;
import com.sylarix.starter.dubbo.constant.DevDubboConstants;

/**
 * Runs the starter in real Dubbo: two providers of one service in this JVM, referred by direct
 * URLs under this host's address and another loopback address. The SIT segment is not on this
 * machine, so the load balance chooses among invokers there without calling them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DevDubboTest {

    /**
     * A second loopback address, so two providers on one machine appear as two hosts.
     */
    private static final String OTHER_IP = "127.0.0.2";

    /** Answers with the provider's address and the caller IP that arrived with the call. */
    public interface EchoService {
        String echo();
    }

    /**
     * Keyed by the IP in each provider's URL, so a test can unexport the one at a given address.
     */
    private static final Map<String, ServiceConfig<EchoService>> providers = new LinkedHashMap<>();
    private static String localIp;
    private static EchoService echo;

    @BeforeAll
    static void export() throws Exception {
        localIp = InetAddress.getLocalHost().getHostAddress();
        ApplicationConfig application = new ApplicationConfig("dev-test");
        application.setQosEnable(false);
        List<String> urls = new ArrayList<>();
        for (String ip : new String[] {localIp, OTHER_IP}) {
            int port = NetUtils.getAvailablePort();
            ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
            // Binds every interface, so one server answers under both this host's address and
            // OTHER_IP.
            protocol.setHost("0.0.0.0");
            ServiceConfig<EchoService> service = new ServiceConfig<>();
            service.setApplication(application);
            service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
            service.setProtocol(protocol);
            service.setScope("remote");
            service.setInterface(EchoService.class);
            service.setRef(() -> ip + "|" + RpcContext.getContext().getInvocation()
                    .getAttachment(DevDubboConstants.START_LOCAL_IP));
            service.export();
            providers.put(ip, service);
            urls.add("dubbo://" + ip + ":" + port);
        }
        ReferenceConfig<EchoService> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setInterface(EchoService.class);
        // Semicolon-separated direct URLs give the reference one invoker per provider for the load
        // balance to choose from.
        reference.setUrl(String.join(";", urls));
        reference.setScope("remote");
        reference.setCluster("failover");
        reference.setLoadbalance(DevLoadBalance.NAME);
        echo = reference.get();
    }

    @Test
    @Order(1)
    void filterCarriesTheFirstCallersIp() {
        // With no attachment set, the call is expected to reach this host's provider and carry
        // this host's IP.
        assertEquals(localIp + "|" + localIp, echo.echo());
        // An attachment set by the caller is expected to be kept and to steer the call to the
        // provider at that address.
        RpcContext.getContext().setAttachment(DevDubboConstants.START_LOCAL_IP, OTHER_IP);
        assertEquals(OTHER_IP + "|" + OTHER_IP, echo.echo());
    }

    @Test
    @Order(2)
    void loadBalancePrefersSameHostThenSitSegmentThenAny() {
        assertAllCallsReach(localIp);
        Invoker<EchoService> sit = invoker("10.29.0.1");
        Invoker<EchoService> other = invoker(OTHER_IP);
        RpcInvocation invocation = new RpcInvocation();
        invocation.setMethodName("echo");
        for (int i = 0; i < 5; i++) {
            // OTHER_IP comes first in the list, so getting sit five times shows a preference and
            // not list position.
            assertSame(sit, new DevLoadBalance().select(List.of(other, sit), other.getUrl(), invocation));
        }
        // With the same-host provider gone, every call is expected to fall back to the one at
        // OTHER_IP.
        providers.get(localIp).unexport();
        assertAllCallsReach(OTHER_IP);
    }

    @Test
    void springBootListsTheAutoConfiguration() {
        // Reads the EnableAutoConfiguration entries from the META-INF/spring.factories files on
        // the classpath, and null selects the default class loader.
        assertTrue(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, null)
                .contains(SinoDubboAutoConfiguration.class.getName()));
    }

    @SuppressWarnings("unchecked")
    private static Invoker<EchoService> invoker(String ip) {
        Invoker<EchoService> invoker = mock(Invoker.class);
        when(invoker.getUrl()).thenReturn(URL.valueOf("dubbo://" + ip + ":20880/echo"));
        when(invoker.isAvailable()).thenReturn(true);
        return invoker;
    }

    private static void assertAllCallsReach(String ip) {
        for (int i = 0; i < 5; i++) {
            // The pipe is escaped because split takes a regex, and element 0 is the provider's IP.
            assertEquals(ip, echo.echo().split("\\|")[0]);
        }
    }
}
