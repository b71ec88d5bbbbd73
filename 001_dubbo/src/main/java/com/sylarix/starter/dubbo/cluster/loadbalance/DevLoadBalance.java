package com.sylarix.starter.dubbo.cluster.loadbalance;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.cluster.loadbalance.RandomLoadBalance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import com.sylarix.starter.dubbo.constant.DevDubboConstants;

/**
 * <p>在SIT、TEST等测试环境中优先调用本机Provider的负载均衡</p>
 * <p>LoadBalance :负载均衡层，客户端需要集群时负载均衡，如同一个App提供了多个实例，RPC调用时就需要进行选择</p>
 * <ol>
 * <li>根据上下文 {@link RpcContext#getContext()} 的attachment获取调用方IP，没有则取本机IP</li>
 * <li>与将要调用的Invoker.getUrl().getIp()对比 </li>
 * <li>和将要调用的Invocation.getMethodName对比</li>
 * <li>如果1，2，3条件都满足，则该Consumer与Provider在同一机器，优先本机调用</li>
 * <li>否则在SIT网段内可用的Invoker中随机选择，没有则在全部Invoker中随机选择</li>
 * </ol>
 *
 */
public class DevLoadBalance extends RandomLoadBalance {
    private static final Logger log = LoggerFactory.getLogger(DevLoadBalance.class);

    public static final String NAME = "dev";

    /**
     * 本机调用映射的key格式：应用.服务.方法
     */
    public static final String METHOD_CALL_LOCAL_MAP_KEY = "%s.%s.%s";



    /**
     * Returns the same-host invoker only if it is available and its application.service.method key
     * was recorded. Otherwise it picks randomly among available invokers whose IP starts with the SIT
     * prefix, and falls back to all given invokers if none match.
     */
    @Override
    protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        // Both maps are rebuilt on every call, so nothing is cached between invocations.
        ConcurrentMap<String, Invoker> invokerLocalIpConcurrentMap = new ConcurrentHashMap<>();
        ConcurrentMap<String, Invoker> invokerMethodNameConcurrentMap = new ConcurrentHashMap<>();

        // DevFilter sets this attachment, which carries the first caller's IP across chained
        // calls. If it is absent, this host's address is used; if that can't be resolved either, no
        // same-host provider is preferred.
        Object ipAttachments = RpcContext.getContext().getAttachment(DevDubboConstants.START_LOCAL_IP);
        if (ipAttachments == null) {
            try {
                ipAttachments = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        String localIp = Objects.toString(ipAttachments, null);

        List<Invoker<T>> invokerList = getInvokerAddrList(invokers, localIp,
                invocation, invokerLocalIpConcurrentMap,
                invokerMethodNameConcurrentMap);

        if (StringUtils.isNoneEmpty(localIp)
                && invokerLocalIpConcurrentMap.containsKey(localIp)) {
            Invoker invoker = invokerLocalIpConcurrentMap.get(localIp);
            // The key includes the method name, so same-host preference is decided per method, not
            // per service.
            String invokerKey = generatorInvokerKey(invocation, invoker);
            log.info("invokerKey:{}", invokerKey);
            if (invoker.isAvailable()
                    && invokerMethodNameConcurrentMap.containsKey(invokerKey)) {
                return callInvoker(invoker) ;
            }
        }

        if (!CollectionUtils.isEmpty(invokerList)){
            invokerList.parallelStream()
                    .forEach(invoker -> log.debug("获取到测试环境相关的服务列表：{},状态：{}", invoker.getUrl(), invoker.isAvailable()));
            log.debug("select call RandomLoadBalance");
            return super.doSelect(invokerList, url, invocation);

        }

        log.debug("select super loadBalance");
        return super.doSelect(invokers, url, invocation);
    }

    private <T> List<Invoker<T>> getInvokerAddrList(List<Invoker<T>> invokers, String localIp, Invocation invocation,
                                 ConcurrentMap<String, Invoker> invokerLocalIpConcurrentMap,
                                 ConcurrentMap<String, Invoker> invokerMethodNameConcurrentMap) {

        List<Invoker<T>> invokerList = new ArrayList<>();
        for (Invoker<T> invoker : invokers) {
            // Only the IP is compared and the port is ignored, so with several providers on one
            // host the last one seen wins in the IP map.
            if (invoker.getUrl().getIp().equals(localIp) && invoker.isAvailable()) {
                String invokerKey = generatorInvokerKey(invocation, invoker);
                invokerMethodNameConcurrentMap.put(invokerKey, invoker);
                invokerLocalIpConcurrentMap.put(localIp, invoker);
            }
            // Only an IP that starts with the SIT segment is in it.
            if (invoker.getUrl().getIp().startsWith(DevDubboConstants.START_SIT_IP)
                    && invoker.isAvailable()) {
                invokerList.add(invoker);
            }
        }
        return invokerList;
    }

    private <T> String generatorInvokerKey(Invocation invocation, Invoker<T> invoker) {
        String remoteApplicationKey = invoker.getUrl().getParameter("remote.application");
        String serviceKey = invoker.getUrl().getServiceKey();
        String methodName = invocation.getMethodName();
        // Example: application "order", service key "demo.OrderService:1.0" and method "query"
        // give "order.demo.OrderService:1.0.query". A missing remote.application renders as
        // "null".
        return String.format(METHOD_CALL_LOCAL_MAP_KEY, remoteApplicationKey, serviceKey, methodName);
    }

    private <T> Invoker<T> callInvoker(Invoker<T> invoker) {
        log.info("call local invoker url :{}", invoker.getUrl());
        return invoker;
    }
}
