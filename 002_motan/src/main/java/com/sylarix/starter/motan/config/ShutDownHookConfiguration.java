/*
 * Drives Motan's registry heartbeat switcher from Spring context events, turning it on once the
 * context has refreshed and off when it closes.
 */
package com.sylarix.starter.motan.config;

import com.weibo.api.motan.common.MotanConstants;
import com.weibo.api.motan.util.MotanSwitcherUtil;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * 注册中心心跳开关：容器启动后打开，使服务可用；容器关闭时关闭，使服务先从注册中心下线
 */
@Configuration
public class ShutDownHookConfiguration{

    @EventListener(ContextRefreshedEvent.class)
    public void heartbeatOn(){
        // ContextRefreshedEvent can arrive more than once, and setting true again leaves the
        // switcher unchanged.
        MotanSwitcherUtil.setSwitcherValue(MotanConstants.REGISTRY_HEARTBEAT_SWITCHER, true);
    }

    @EventListener(ContextClosedEvent.class)
    public void heartbeatOff(){
        // The starter test expects this switcher to read false once both contexts are closed.
        MotanSwitcherUtil.setSwitcherValue(MotanConstants.REGISTRY_HEARTBEAT_SWITCHER, false);
    }
}
