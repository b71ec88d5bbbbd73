/*
 * Holds two string constants: an IP prefix for the SIT network and an RPC attachment key name.
 */
package com.sylarix.starter.dubbo.constant;

public class DevDubboConstants {

    /**
     * 联调环境所在的IP网段
     */
    public static final String START_SIT_IP = "10.29.";

    /**
     * 本地开发环境IP地址的attachment key
     */
    public static final String START_LOCAL_IP = "127.0.0";


}
