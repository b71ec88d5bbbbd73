package com.sylarix.starter.dubbo.filter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sylarix.starter.dubbo.constant.DevDubboConstants;

/**
 * The lowest order makes this filter run before other activated filters. Both groups are named, so
 * it activates for consumers and providers.
 */
@Activate(group = {CommonConstants.CONSUMER, CommonConstants.PROVIDER}, order = Integer.MIN_VALUE)
public class DevFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(DevFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // An IP already in the context is kept, so the originating caller's address survives
        // through nested calls.
        Object ipAttachments = RpcContext.getContext().getAttachment(DevDubboConstants.START_LOCAL_IP);
        if (ipAttachments == null) {
            try {
                ipAttachments = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        // It is stored as a string because attachment values are strings. If this host's address
        // can't be resolved, there is none to set and the call goes on without it.
        RpcContext.getContext().setAttachment(DevDubboConstants.START_LOCAL_IP, Objects.toString(ipAttachments, null));
        return invoker.invoke(invocation);
    }
}
